package com.elvovia.ad.internal;

import android.widget.FrameLayout;

/**
 * The layout of an in-feed ad in pixels: the frame the app gives it (screenSize), and the creative
 * fitted into that frame at its own aspect ratio and centred (contentSize at contentPosition). The
 * movie surface covers the content; the overlays sit in corners of the content area (padding).
 */
public class LayoutInfo extends LayoutSpec {

    public static class Position {
        public final int x;
        public final int y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class SurfaceSize {
        public final int width;
        public final int height;

        public SurfaceSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    // The area that the corner overlays are placed in.
    public static class Padding {
        public final int horizontal;
        public final int vertical;

        public Padding(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    public final Size screenSize;
    public final Position contentPosition;
    public final SurfaceSize surfaceSize;
    public final Padding padding;

    private LayoutInfo(int frameWidth, int frameHeight, int width, int height) {
        super(new Size(width, height),
                new Frame(0, 0, width, height),
                new Frame((frameWidth - width) / 2, (frameHeight - height) / 2, width, height));
        this.screenSize = new Size(frameWidth, frameHeight);
        this.contentPosition = new Position(this.viewFrame.x, this.viewFrame.y);
        this.surfaceSize = new SurfaceSize(width, height);
        this.padding = new Padding(width, height);
    }

    /**
     * Fits a creative of adWidth x adHeight into the frame. A 320x180 creative in a 640x640 frame
     * becomes 640x360 at (0, 140).
     */
    public static LayoutInfo fit(int frameWidth, int frameHeight, int adWidth, int adHeight) {
        int width = frameWidth;
        int height = frameWidth * adHeight / adWidth;
        if (height > frameHeight) {
            height = frameHeight;
            width = frameHeight * adWidth / adHeight;
        }
        return new LayoutInfo(frameWidth, frameHeight, width, height);
    }

    // Layout params that place the content within the frame.
    public FrameLayout.LayoutParams toLayoutParams() {
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(this.contentSize.width, this.contentSize.height);
        lp.leftMargin = this.contentPosition.x;
        lp.topMargin = this.contentPosition.y;
        return lp;
    }
}
