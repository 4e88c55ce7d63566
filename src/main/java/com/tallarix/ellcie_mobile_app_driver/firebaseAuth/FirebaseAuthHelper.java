package com.tallarix.ellcie_mobile_app_driver.firebaseAuth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton FirebaseAuthHelper.
 *
 * It contains all the methods used for authentication:
 *      Sign in with Google account
 *      Sign in with email and password
 *      Sign out
 *      ...
 *
 * ------------------------------------------------------------------------
 * How to use it correctly :
 * For the use to be correct, you must follow all the steps and do them according to the order described below.
 *
 * First, you need to call FirebaseAuthHelper.getInstance(Activity) somewhere. (can be in OnCreate(Bundle) of the activity)
 * It will instantiate correctly the project, and build a reference in sInstance that you can access later,
 *
 * Next, to log in with Google account, you need to call logInWithGoogle(Activity) method.
 * If you already know the mail and password, use instead logInWithPassword(activity, email, password, callback).
 *
 * getGoogleApiClient(Activity) builds and returns the google API client.
 * Once you have it, you can start the connection. The callback will be inside onActivityResult(int, int, intent).
 *
 * The google sign in triggers activity.onActivityResult(),
 * which must call onGoogleAccountChosen() to sign in.
 *
 * The sign in triggers firebaseAuthWithGoogle().
 *
 * Finally, to sign out the user, call signOut(Activity).
 *
 */
public class FirebaseAuthHelper {

    private static final String TAG = "FirebaseAuthHelper";

    private static FirebaseAuthHelper sInstance;

    /**
     * Instance de la connection à l'API Firebase
     */
    private FirebaseAuth mAuth;

    /**
     * Request code of the Google sign in activity
     */
    private static final int RC_SIGN_IN = 0;

    private FirebaseAuthHelper(AppCompatActivity activity) {
        // This compares two equal literals, so it is always false and the default FirebaseApp is
        // used.
        boolean isPreproduction = !"production".equals("production");
        mAuth = FirebaseAuth
                .getInstance(isPreproduction
                        ? FirebaseApp.getInstance("firebaseProjectTest")
                        : FirebaseApp.getInstance()
                );

        Logger.d(TAG, "FirebaseAuthHelper: lang: " + Locale.getDefault().getLanguage());
        // Firebase-sent messages, such as reset and verification emails, follow the device
        // language, e.g. "fr".
        mAuth.setLanguageCode(Locale.getDefault().getLanguage());
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        // Null when nobody is signed in.
        return mAuth.getCurrentUser();
    }

    /**
     * STEP 1 - build the google API client
     * @param activity - the current activity
     * @return - the google API client
     */
    public GoogleApiClient getGoogleApiClient(AppCompatActivity activity) {
        //Sélection de la façon de choisir un compte
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // On crée le point d'entrée vers l'API
        return new GoogleApiClient.Builder(activity.getApplication())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    /**
     * Design pattern singleton.
     */
    public static FirebaseAuthHelper getInstance(AppCompatActivity activity) {
        // Created on the first call; later calls return the same instance and ignore the activity
        // passed.
        if (sInstance == null) {
            sInstance = new FirebaseAuthHelper(activity);
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance(AppCompatActivity) has run at least once.
     */
    @Nullable
    public static FirebaseAuthHelper getInstance() {
        // unsafe: this method in singleton could return null.
        return (sInstance != null) ? sInstance : null;
    }

    /**
     * Sign out the user form the google API.
     * @param activity - the current activity
     */
    public void signOut(AppCompatActivity activity) {
        // Captured before the request so the callback can log how long Google took to answer the
        // sign-out.
        final long timeA = System.currentTimeMillis();

        // Google and Firebase sign-out sit in separate try blocks, so a failure in the first still
        // signs the user out of Firebase.
        try {
            // A fresh client is built for this call only.
            final GoogleApiClient client = this.getGoogleApiClient(activity);
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Auth.GoogleSignInApi.signOut(client).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                Logger.d(TAG, "Time of google disconnection = "+(System.currentTimeMillis() - timeA));
                                client.disconnect();
                            }
                        }
                    );
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
            client.connect();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(LogEnum.E4002, TAG);
        }

        try {
            mAuth.signOut();
        } catch (Exception e) {
            // The cause's message, when there is one, is put in front of the exception's own
            // message.
            String causeMessage = e.getCause() != null ? e.getCause().getMessage() : null;
            Logger.e(LogEnum.E4003, TAG, causeMessage + e.getMessage());
        }

    }

    /**
     * STEP 2 - Launch the google authentication activity.
     */
    public void logInWithGoogle(AppCompatActivity activity) {
        Logger.v(TAG, "LOG IN WITH GOOGLE");
        // The result comes back in activity.onActivityResult under request code RC_SIGN_IN (0),
        // and that handler must pass the intent to onGoogleAccountChosen.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient(activity));
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * STEP 4 - activity.onActivityResult() requires this method for the log in with google.
     * @param activity - the current activity
     * @param data - the data transmitted with onActivityResult
     * @param connectionGoogleCallback - a callback to call when we have successfully signed in the user
     */
    public void onGoogleAccountChosen(AppCompatActivity activity, Intent data, EllcieCallbackGetGeneric<FirebaseUser> connectionGoogleCallback) {
        // This is background :
        // STEP 3 On this step, we have sent the user to google sign in activity.
        // He choosed his account and give us the account.
        // The result is onActivityResult(). onActivityResult() need this method to continue.
        // This returns the account picked by the user.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // On failure the callback is never called; the user only sees a toast with the status
        // appended.
        if (result.isSuccess()) {
            Logger.d(TAG, "Account selected, going to signin");
            Logger.i(LogEnum.I4007, TAG);
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = result.getSignInAccount();
            // The account carries the ID token that getGoogleApiClient asked for through
            // requestIdToken.
            this.firebaseAuthWithGoogle(activity, account, connectionGoogleCallback);
        } else {
            // STEP 4 If status is no success...
            Logger.i(LogEnum.EF008, TAG, "Code : " + result.getStatus().getStatusCode() + ", message : "+result.getStatus().getStatusMessage());
            Toast.makeText(activity, activity.getString(R.string.google_signin_fail_message)+result.getStatus(), Toast.LENGTH_LONG).show();
            Logger.v(TAG, "Google Login failed");
        }
    }

    /**
     * STEP 5 - with the google account we authenticate our user in Firebase.
     * @param activity - The current activity
     * @param acct - the google account picked by the user
     * @param connectionGoogleCallback - a callback to call when we have successfully signed in the user
     */
    private void firebaseAuthWithGoogle(AppCompatActivity activity, GoogleSignInAccount acct, final EllcieCallbackGetGeneric<FirebaseUser> connectionGoogleCallback) {
        // The credential needs only the account's ID token; the access token argument is passed as
        // null.
        Logger.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // STEP 5 The google authentication is correct.
        // We create a Firebase credential with the google account.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        //Sign in with the google user credential.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    // This listener is tied to the activity, so it is dropped if the activity
                    // stops before sign-in completes.
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // STEP 5* => COMPLETE !
                            // STEP 6 Sign in success, give the signed-in user to the callback.
                            Logger.v(TAG, "signInWithCredential:success");
                            Logger.i(LogEnum.I4004, TAG);
                            FirebaseUser user = mAuth.getCurrentUser();
                            // Called only on success; on failure this callback is not called at
                            // all.
                            connectionGoogleCallback.done(user);

                        } else {
                            // Rethrowing the task's exception sends every failure into the single
                            // catch below.
                            try {
                                // STEP 6 * => FAIL
                                // If sign in fails, display a message to the user.
                                throw task.getException();
                            } catch(Exception e) {
                                Logger.e(LogEnum.EF009, TAG, e.getMessage());
                                e.printStackTrace();
                                Logger.v(TAG,"signInWithCredential:failure: message: "+task.getException());
                                Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Log in the user with his email and password (if he already added one)
     * @param activity - The current activity
     * @param email - The email of the user
     * @param password - The password of the user
     * @param connectionPasswordCallback - a callback to call when we have successfully signed in the user
     */
    public void logInWithPassword(AppCompatActivity activity, final String email, String password, final EllcieCallbackGetGeneric<FirebaseUser> connectionPasswordCallback) {

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "signInWithEmail:success");
                            Logger.d(TAG, "");
                            Logger.i(LogEnum.I4001, TAG);
                            FirebaseUser user = mAuth.getCurrentUser();
                            // The user is read back from mAuth once the task has finished.
                            connectionPasswordCallback.done(user);
                        } else {
                            try {
                                throw task.getException();
                            } catch(Exception e) {
                                Logger.e(LogEnum.EF010, TAG, e.getMessage());
                                e.printStackTrace();
                                Toast.makeText(activity, "Mauvais mot de passe ou email", Toast.LENGTH_SHORT).show();
                                // Unlike the Google path, a failure here still calls back, with
                                // null instead of a user.
                                connectionPasswordCallback.done(null);
                            }
                        }
                    }
                });

    }

    /**
     * Send a reset password email
     * @param activity - The current context
     * @param mail - The user's mail
     */
    public void forgotPassword(final AppCompatActivity activity, final String mail) {
        Logger.i(LogEnum.I4008, TAG);
        mAuth.sendPasswordResetEmail(mail)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.i(LogEnum.I4009, TAG);
                    // The message includes the address the reset email was sent to.
                    Snackbar.make(activity.getWindow().getDecorView(),
                            activity.getString(R.string.reset_password, mail), Snackbar.LENGTH_LONG).show();
                } else {
                    // Any failure, not only an unknown address, shows the "not found" message.
                    Logger.e(LogEnum.EF011, TAG);
                    Snackbar.make(activity.getWindow().getDecorView(),
                            activity.getString(R.string.reset_password_not_found), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * This method verify if a password is valid or not
     *
     *^ : Début de la chaîne de caractère. (vers la gauche)
     *$ : Fin de la chaîne de caractère. (vers la droite)
     *
     *(?=.*[]) : Les chiffres (en intervalles) sont au moins égaux à un.
     * '. est utilisé comme tous les caractères' (minimum : 1, maximum : infinis)
     *
     *^                         #début de la chaine
     *(?=.*[0-9])               #au moins un chiffre
     *(?=.*[a-z])               #au moins un caractère minuscule
     *(?=.*[A-Z])               #au moins un caractère majuscule
     *(?=\\S+$)                 #pas d'espace
     *.{8,}                     #8 caractères au minimum
     *$                         #fin de la chaine
     *
     * @param password - the password to verify
     * @return - true (is a password) or false (isn't a password)
     */
    public boolean isPasswordValid(String password) {

        // Patterns for verification
        final String PASSWORD_PATTERN =
                "^" +
                "(?=.*[0-9])" +         //au moins un chiffre
                "(?=.*[a-z])" +         //au moins un caractère minuscule
                "(?=.*[A-Z])" +         //au moins un caractère majuscule
                "(?=\\S+$)" +           //pas d'espace
                ".{8,}" +               //8 caractères au minimum
                "$";                    //fin de la chaine

        // The pattern is compiled on every call. matches() requires the whole string to fit, and
        // each lookahead scans from the start. Example: "Passw0rd" passes (8 chars, a digit, a
        // lowercase and an uppercase letter); "Passw0r" fails at 7 chars; "Pass w0rd" fails on the
        // space.
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);

        return matcher.matches();

    }

    /**
     * Create an account with Firebase Auth.
     * @param activity - The current activity
     * @param email - The user's email
     * @param password - The user's password
     * @param creationDone - Callback used to notify states
     */
    public void createAccount(final AppCompatActivity activity, String email, String password, final EllcieCallbackGetBoolean creationDone) {
        Logger.i(LogEnum.I4005, TAG);
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "createAccount: done: createUserWithEmail:success");
                            Logger.i(LogEnum.I4006, TAG);
                            Logger.d(TAG, "createAccount: done: user: "+mAuth.getCurrentUser());
                            // Account created, send the verification email
                            sendEmailVerification(activity);
                            // The verification email is requested before success is reported, and
                            // its own outcome never reaches creationDone.
                            creationDone.done(true);
                        } else {
                            try {
                                // Each known failure type gets its own message; Java requires the
                                // specific catches to come before the general Exception.
                                throw task.getException();
                            } catch(FirebaseAuthWeakPasswordException e) {
                                Logger.e(LogEnum.EF006, TAG, e.getReason());
                                Toast.makeText(activity, activity.getString(R.string.error_log_in_weak_password), Toast.LENGTH_LONG).show();
                            } catch(FirebaseAuthUserCollisionException e) {
                                Logger.e(LogEnum.EF007, TAG, e.getMessage());
                                Toast.makeText(activity, activity.getString(R.string.mail_already_sign_in), Toast.LENGTH_LONG).show();
                            } catch(Exception e) {
                                Logger.e(LogEnum.EF005, TAG, e.getMessage());
                                Toast.makeText(activity, activity.getString(R.string.impossible_to_create_account_retry), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }

                            // Reached after whichever catch ran, so every failure reports false
                            // exactly once.
                            creationDone.done(false);
                        }

                    }
                });
    }

    /**
     * Firebase check if user mail is validate. User can logIn if mail is validate
     */
    public void isEmailVerified(final EllcieCallbackGetBoolean cbEmailVerified) {
        Logger.d(TAG, "isEmailVerified()");

        // A local copy is used for the null check.
        FirebaseUser user = getCurrentUser();

        // verify if user = null to avoid crash when user didn't click on link in email
        // this prevent calling getCurrentUser().xxx when it's null by using a variable
        if (user == null) {
            Logger.e(LogEnum.W4003, TAG);
            cbEmailVerified.done(false);
        } else {
            // User is logged
            if (this.getCurrentUser().isEmailVerified()) {
                // Email is verified
                Logger.i(LogEnum.I4010, TAG, this.getCurrentUser().getEmail());
                cbEmailVerified.done(true);

            } else {
                // Email is not verified
                Logger.d(TAG, "isEmailVerified: call reload");
                // The cached flag can be stale after the user clicks the link; reload refreshes it
                // from the server before it is checked again.
                user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Logger.d(TAG, "isEmailVerified: reload completed");
                        Logger.d(TAG, "isEmailVerified: check if email is verified");
                        // This runs whether or not the reload succeeded, and it reports the flag
                        // as it stands after the attempt.
                        FirebaseUser reloadedUser = getCurrentUser();
                        boolean verified = reloadedUser != null && reloadedUser.isEmailVerified();
                        cbEmailVerified.done(verified);
                        if(verified) {
                            Logger.i(LogEnum.I4010, TAG, reloadedUser.getEmail());
                        } else if (reloadedUser != null) {
                            Logger.e(LogEnum.W4003, TAG, reloadedUser.getEmail());
                        } else {
                            Logger.e(LogEnum.W4003, TAG);
                        }
                    }
                });
            }
        }
    }

    /**
     * Try to send a verification email to the current user
     */
    public void sendEmailVerification(final AppCompatActivity activity) {
        final FirebaseUser firebaseUser = mAuth.getCurrentUser();
        // Without a signed-in user nothing is sent and no message is shown.
        if (firebaseUser == null){
            return;
        }

        firebaseUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.i(LogEnum.I4011, TAG, firebaseUser.getEmail());
                    Logger.d(TAG, "Email sent to "+firebaseUser.getEmail());
                    // The activity may be gone by the time the email request completes.
                    if(activity == null || activity.getWindow() == null) {
                        // verify is activity is " correct " before using snackbar to prevent crash. can be null when destroyed
                        Logger.e(TAG, "sendEmailVerification: impossible to show snackbar");
                        return;
                    }
                    Snackbar.make(activity.getWindow().getDecorView(),
                            activity.getString(R.string.verification_email), Snackbar.LENGTH_LONG).show();

                } else {
                    try {
                        // Rethrowing routes the task's failure into the catch so it is logged.
                        throw task.getException();
                    } catch(Exception e) {
                        Logger.e(LogEnum.EF012, TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
