// Stand-in for the Evernote Android SDK's exception for a session in the wrong sign-in state.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
