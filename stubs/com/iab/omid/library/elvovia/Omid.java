// Stand-in for the Open Measurement SDK (test class path only): activation, as the SDK's
// OmidManager makes it.
package com.iab.omid.library.elvovia;

import android.content.Context;

public class Omid {
    public static volatile Context activatedWith;

    public static void activate(Context context) {
        activatedWith = context;
    }
}
