// Stand-in for com.facebook.login.LoginManager (Facebook SDK, a remote sign-in service), which can't be had
// here. There is no Facebook dialog: logInWithReadPermissions starts a plain Intent (action
// "com.facebook.login.LOGIN", extra "permissions") that nothing needs to resolve, for result with the SDK's
// login request code 64206 (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()). The result that
// comes back to onActivityResult, handed on through CallbackManager.onActivityResult, is read so:
//   resultCode RESULT_CANCELED                 -> FacebookCallback.onCancel()
//   String extra "accessToken" (and "userId")  -> FacebookCallback.onSuccess(LoginResult)
//   no "accessToken" extra                     -> FacebookCallback.onError(FacebookException)
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra("accessToken");
        if (token == null) {
            callback.onError(new FacebookException("No access token in the login result"));
        } else {
            AccessToken accessToken = new AccessToken(token, null, data.getStringExtra("userId"));
            callback.onSuccess(new LoginResult(accessToken, new HashSet<String>(), new HashSet<String>()));
        }
        return true;
    }
}
