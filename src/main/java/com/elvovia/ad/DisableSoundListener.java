package com.elvovia.ad;

import android.view.View;
import android.widget.FrameLayout;

// The sound toggle while sound is on: a tap mutes and redraws the toggle in its layout.
public class DisableSoundListener implements View.OnClickListener {
    public final LegacyAdController adController;
    public final FrameLayout toggleLayout;

    public DisableSoundListener(LegacyAdController adController, FrameLayout toggleLayout) {
        this.adController = adController;
        this.toggleLayout = toggleLayout;
    }

    @Override
    public void onClick(View view) {
        this.adController.setSound(false, this.toggleLayout);
    }
}
