package com.elvovia.ad.internal;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.internal.ad.Ad;

// Decides whether an ad can be played: its creative type is known and it holds the media that type needs.
public class AdValidator {

    public final FiveAdConfig config;

    public AdValidator(FiveAdConfig config) {
        this.config = config;
    }

    public boolean isPlayable(Ad ad, long now) {
        if (ad.creativeType == CreativeType.MOVIE) {
            return ad.movie != null;
        }
        if (ad.creativeType == CreativeType.IMAGE) {
            return ad.image != null;
        }
        return false;
    }
}
