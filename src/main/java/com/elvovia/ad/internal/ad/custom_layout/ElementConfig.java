package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.MediaResource;

// What an element shows: an image, or the video when the image is null.
public class ElementConfig {
    public final MediaResource image;

    public ElementConfig(MediaResource image) {
        this.image = image;
    }
}
