package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.context.LoadedAd;

/**
 * A video ad in a 320:180 frame: the view an app adds to its layout. Its height follows from the
 * width it is given; the ad is fitted into the frame, then the end card the ad asks for shows.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    public final String slotId;
    public final LegacyAdController adController;

    public FiveAdW320H180(Context context, String slotId) {
        super(context);
        this.slotId = slotId;
        this.adController = new LegacyAdController(
                context, SdkCoreHolder.getInstance().sdkCore, slotId, FiveAdFormat.W320_H180, this, this);
    }

    public void setListener(FiveAdListener listener) {
        this.adController.setListener(listener);
    }

    public void loadAd() {
        this.adController.load(true, new W320H180ListenerAdapter(this));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 180 / 320, MeasureSpec.EXACTLY));
    }

    // The loader calls this on the main thread: the video view is built and started.
    static void handleAdLoaded(FiveAdW320H180 w320h180, LoadedAd loadedAd) {
        w320h180.adController.startInContainer(loadedAd, 320, 180);
    }
}
