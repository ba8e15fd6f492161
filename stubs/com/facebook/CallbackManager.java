// Stand-in for com.facebook.CallbackManager (Facebook SDK), which can't be had here: hands activity results
// to the Facebook callbacks registered for their request code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Routes activity results to Facebook callbacks; Factory.create builds a CallbackManagerImpl.
 */
public interface CallbackManager {

    /** True when the result belonged to a registered Facebook request code and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
