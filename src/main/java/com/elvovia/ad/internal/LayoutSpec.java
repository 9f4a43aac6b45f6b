package com.elvovia.ad.internal;

/**
 * Where an ad view shows its creative, in pixels: the creative's full size, the origin of the part
 * that is shown (the crop) and the size of the view that shows it.
 */
public class LayoutSpec {

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Frame {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Frame(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public final Size contentSize;
    public final Frame cropFrame;
    public final Frame viewFrame;

    public LayoutSpec(Size contentSize, Frame cropFrame, Frame viewFrame) {
        this.contentSize = contentSize;
        this.cropFrame = cropFrame;
        this.viewFrame = viewFrame;
    }
}
