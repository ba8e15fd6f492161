// Stand-in for com.facebook.FacebookException (Facebook SDK), which can't be had here.
package com.facebook;

/**
 * Lacks the SDK's cause-taking constructors.
 */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
