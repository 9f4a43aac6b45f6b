package com.elvovia.ad.internal.ad.third_party;

// Which impression timing counts as the Open Measurement impression of an ad.
public enum ImpressionType {
    onePixel,
    viewable,
    other
}
