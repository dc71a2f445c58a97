// Stand-in for the Evernote Android SDK's store of session values.
package com.evernote.client.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPreferences {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("evernote.preferences", Context.MODE_PRIVATE);
    }
}
