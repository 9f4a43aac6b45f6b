package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.Ad2;

// What an element shows: an image, or the video when the image is null.
public class ElementConfig {
    public final Ad2 image;

    public ElementConfig(Ad2 image) {
        this.image = image;
    }
}
