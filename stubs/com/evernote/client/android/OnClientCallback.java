// Stand-in for the Evernote Android SDK's result callback of a client call.
package com.evernote.client.android;

public interface OnClientCallback<T> {
    void onSuccess(T data);

    void onException(Exception exception);
}
