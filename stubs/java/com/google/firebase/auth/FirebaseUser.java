package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase's FirebaseUser (a sign-in service, not to be had here): the signed-in
 * account of {@link FirebaseAuth}. Its verified flag is the one read when it was got, until
 * reload().
 */
public class FirebaseUser {

    private final FirebaseAuth mAuth;
    private final FirebaseAuth.Account mAccount;
    private boolean mEmailVerified;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        mAuth = auth;
        mAccount = account;
        mEmailVerified = auth.isVerified(account);
    }

    public String getUid() {
        return mAccount.mUid;
    }

    public String getEmail() {
        return mAccount.mEmail;
    }

    /**
     * The accounts have no name: null.
     */
    public String getDisplayName() {
        return null;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    /**
     * Reads the account's verified flag again.
     */
    public Task<Void> reload() {
        mEmailVerified = mAuth.isVerified(mAccount);
        return Tasks.forResult(null);
    }

    /**
     * No mail is sent; {@link FirebaseAuth#markEmailVerified} stands for its link.
     */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult());
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + mAccount.mUid + ", " + mAccount.mEmail + "}";
    }
}
