// Stand-in for the Evernote Android SDK's values of a linked account.
package com.evernote.client.android;

/**
 * Returns each of the five constructor values unchanged through its getter.
 */
public class AuthenticationResult {
    private final String mAuthToken;
    private final String mNoteStoreUrl;
    private final String mWebApiUrlPrefix;
    private final String mEvernoteHost;
    private final int mUserId;

    public AuthenticationResult(String authToken, String noteStoreUrl, String webApiUrlPrefix,
            String evernoteHost, int userId) {
        mAuthToken = authToken;
        mNoteStoreUrl = noteStoreUrl;
        mWebApiUrlPrefix = webApiUrlPrefix;
        mEvernoteHost = evernoteHost;
        mUserId = userId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getNoteStoreUrl() {
        return mNoteStoreUrl;
    }

    public String getWebApiUrlPrefix() {
        return mWebApiUrlPrefix;
    }

    public String getEvernoteHost() {
        return mEvernoteHost;
    }

    public int getUserId() {
        return mUserId;
    }
}
