// Stand-in for com.google.android.gms.auth.api.Auth (Google Sign-In, play-services-auth), which can't be
// had here. There is no account picker: the sign-in Intent is a plain Intent that nothing needs to resolve,
// and getSignInResultFromIntent reads the account from the extras of the Intent that comes back to
// onActivityResult:
//   "serverAuthCode"  String  the server auth code
//   "idToken"         String  the ID token
//   "email"           String  the account's e-mail
//   "displayName"     String  the account's name
//   "statusCode"      int     a failure status code (CommonStatusCodes), read only when no account is given
// With "serverAuthCode" or "idToken" the result is a success; without them it fails with "statusCode",
// or, with no "statusCode" (e.g. an empty Intent after RESULT_CANCELED), it is canceled.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // The client and the GoogleSignInOptions it was built with are ignored here, so no
            // requested e-mail, ID token or server auth code shapes the result; the real sign-in
            // Intent carries those options to the account picker.
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // The client is ignored and sign-out reports SUCCESS on a later main-looper turn
            // whether or not the client is connected; the real call signs the account out through
            // Play services.
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String serverAuthCode = data == null ? null : data.getStringExtra("serverAuthCode");
            String idToken = data == null ? null : data.getStringExtra("idToken");
            if (serverAuthCode == null && idToken == null) {
                int statusCode = data == null ? CommonStatusCodes.CANCELED
                        : data.getIntExtra("statusCode", CommonStatusCodes.CANCELED);
                return new GoogleSignInResult(null, new Status(statusCode));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(idToken, data.getStringExtra("email"),
                    data.getStringExtra("displayName"), serverAuthCode);
            return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
        }
    };

    private Auth() {
    }
}
