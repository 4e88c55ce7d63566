package stubs.googlesignin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google's sign-in service (the account chooser that the Intent of
 * Auth.GoogleSignInApi.getSignInIntent opens, part of Google Play services, which can't run
 * here): it answers the sign-in request that the activity started with the account the user
 * chooses, packed in the result Intent as play-services-auth reads it back
 * (getSignInResultFromIntent). The account's id token is its email, which is what the
 * Firebase Auth stand-in takes a Google credential's id token for.
 */
public final class GoogleSignInService {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private GoogleSignInService() {
    }

    /**
     * The user chooses the Google account of this email in the request the activity started.
     */
    public static void chooseAccount(Activity activity, String email) throws JSONException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !ACTION_SIGN_IN.equals(request.intent.getAction())) {
            throw new IllegalStateException("No Google sign-in was started");
        }
        // The library's own form of a stored account (GoogleSignInAccount.zaa reads it back).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                .put("id", Integer.toHexString(email.hashCode()))
                .put("tokenId", email)
                .put("email", email)
                .put("expirationTime", String.valueOf(Long.MAX_VALUE / 1000))
                .put("obfuscatedIdentifier", Integer.toHexString(email.hashCode()))
                .put("grantedScopes", new JSONArray().put("email"))
                .toString());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_ACCOUNT, account));
    }
}
