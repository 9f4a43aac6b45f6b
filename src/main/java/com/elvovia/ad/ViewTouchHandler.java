package com.elvovia.ad;

import android.view.View;

// Hooks around the taps a content layout reports.
public interface ViewTouchHandler {

    // Asked before a tap's action is reported, and told after.
    interface Callback {
        boolean shouldHandle(Object rule);

        void onHandled(View v, Object rule);
    }
}
