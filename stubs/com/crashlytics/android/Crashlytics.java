// Stand-in for Crashlytics: crash reporting is off, start records nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}
