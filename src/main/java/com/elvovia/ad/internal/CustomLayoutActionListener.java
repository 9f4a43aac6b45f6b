package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;

// Receives the actions a custom layout's elements and buttons trigger, with the playback position.
public interface CustomLayoutActionListener {
    void onAction(CustomLayoutAction action, int position);
}
