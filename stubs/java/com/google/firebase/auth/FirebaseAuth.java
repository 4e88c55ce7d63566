package com.google.firebase.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (a sign-in service, not to be had here): it keeps the
 * accounts itself (uid, email, password, verified flag) and the signed-in one, in a JSON file in
 * the app's files folder, so they are there again on the next start. Passwords shorter than six
 * characters are refused as weak. A Google credential signs in (or creates) the account whose
 * email is the credential's id token. No mail is sent: {@link #markEmailVerified} does what the
 * link in the verification mail would. Results are play-services Tasks that have completed.
 */
public class FirebaseAuth {

    private static final String FILE_NAME = "firebase-auth.json";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth sInstance;

    private final Context mContext;
    private final File mFile;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private Account mCurrent;
    private String mLanguageCode;

    private FirebaseAuth(Context context) {
        mContext = context;
        mFile = new File(context.getFilesDir(), FILE_NAME);
        load();
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * The service of the app's process; a new Application gets a new one.
     */
    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        if (sInstance == null || sInstance.mContext != app.getApplicationContext()) {
            sInstance = new FirebaseAuth(app.getApplicationContext());
        }
        return sInstance;
    }

    public void setLanguageCode(String languageCode) {
        mLanguageCode = languageCode;
    }

    /**
     * The signed-in user, null when nobody is.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return mCurrent == null ? null : new FirebaseUser(this, mCurrent);
    }

    public synchronized void signOut() {
        mCurrent = null;
        save();
    }

    /**
     * Creates the account and signs it in; fails for a known email or a weak password.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (mAccounts.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The given password is invalid.",
                    "Password should be at least " + MIN_PASSWORD_LENGTH + " characters"));
        }
        return signIn(newAccount(email, password, false));
    }

    /**
     * Signs in the account of this email; fails for an unknown email or a wrong password.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = mAccounts.get(key(email));
        if (account == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this email."));
        }
        if (account.mPassword == null || !account.mPassword.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        return signIn(account);
    }

    /**
     * Signs in the account of the credential's email, creating it (verified, as Google's are)
     * when it is new.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.mIdToken;
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new Exception("The credential has no id token."));
        }
        Account account = mAccounts.get(key(email));
        return signIn(account != null ? account : newAccount(email, null, true));
    }

    /**
     * Succeeds for a known email; no mail is sent.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!mAccounts.containsKey(key(email))) {
            return Tasks.forException(new Exception("There is no user record corresponding to this email."));
        }
        return Tasks.forResult(null);
    }

    /**
     * For runs: marks the account's email as verified, as the link in the verification mail
     * would. The signed-in user sees it after reload().
     */
    public synchronized void markEmailVerified(String email) {
        Account account = mAccounts.get(key(email));
        if (account != null) {
            account.mVerified = true;
            save();
        }
    }

    synchronized boolean isVerified(Account account) {
        return account.mVerified;
    }

    private Task<AuthResult> signIn(Account account) {
        mCurrent = account;
        save();
        return Tasks.forResult(new AuthResult() {
        });
    }

    private Account newAccount(String email, String password, boolean isVerified) {
        Account account = new Account(UUID.randomUUID().toString().replace("-", "").substring(0, 28),
                email, password, isVerified);
        mAccounts.put(key(email), account);
        return account;
    }

    private static String key(String email) {
        return String.valueOf(email).trim().toLowerCase(Locale.ROOT);
    }

    private void load() {
        if (!mFile.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8));
            JSONArray accounts = json.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject item = accounts.getJSONObject(i);
                Account account = new Account(item.getString("uid"), item.getString("email"),
                        item.optString("password", null), item.getBoolean("verified"));
                mAccounts.put(key(account.mEmail), account);
                if (account.mUid.equals(json.optString("current"))) {
                    mCurrent = account;
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable accounts file " + mFile, e);
        }
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            JSONArray accounts = new JSONArray();
            for (Account account : mAccounts.values()) {
                accounts.put(new JSONObject().put("uid", account.mUid).put("email", account.mEmail)
                        .put("password", account.mPassword).put("verified", account.mVerified));
            }
            JSONObject json = new JSONObject().put("accounts", accounts)
                    .put("current", mCurrent == null ? null : mCurrent.mUid);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't write " + mFile, e);
        }
    }

    /**
     * An account kept by the stand-in.
     */
    static final class Account {
        final String mUid;
        final String mEmail;
        final String mPassword;
        boolean mVerified;

        Account(String uid, String email, String password, boolean isVerified) {
            mUid = uid;
            mEmail = email;
            mPassword = password;
            mVerified = isVerified;
        }
    }
}
