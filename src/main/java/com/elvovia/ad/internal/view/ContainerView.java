package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.FrameLayout;

// The frame an ad view puts its creative into; children added without their own params get
// childLayoutParams, which the ad view updates when its size or crop changes.
public class ContainerView extends FrameLayout {
    public FrameLayout.LayoutParams childLayoutParams;

    public ContainerView(Context context, FrameLayout.LayoutParams childLayoutParams) {
        super(context);
        this.childLayoutParams = childLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(this.childLayoutParams);
    }
}
