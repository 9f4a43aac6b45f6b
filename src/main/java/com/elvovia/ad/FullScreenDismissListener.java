package com.elvovia.ad;

import android.content.DialogInterface;

// Closes the full-screen presentation when its dialog is dismissed from outside.
public class FullScreenDismissListener implements DialogInterface.OnDismissListener {
    public final FullScreenAdController controller;

    public FullScreenDismissListener(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.controller.close();
    }
}
