package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.EnabledState;

// A sound choice made through a controller, for SdkCore to keep and store.
public class SoundSettingUpdate {

    public final EnabledState enabledState;

    public SoundSettingUpdate(EnabledState enabledState) {
        this.enabledState = enabledState;
    }
}
