// Stand-in for the Moat analytics SDK (test class path only): its start call, as the SDK's
// MoatManager makes it. It records what it was told so a test can read it back.
package com.moat.analytics.mobile.elvovia;

import android.content.Context;

public class Moat {
    public static volatile Context startedWith;

    public static void start(Context context) {
        startedWith = context;
    }
}
