package com.elvovia.ad.internal.ad.custom_layout;

// The height a layout needs per width: height = scaledSize * width / baseSize.
public class CustomLayoutScale {
    public final int scaledSize;
    public final int baseSize;

    public CustomLayoutScale(int scaledSize, int baseSize) {
        this.scaledSize = scaledSize;
        this.baseSize = baseSize;
    }
}
