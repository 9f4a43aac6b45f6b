package com.elvovia.ad;

// After a click-through from a layout that plays the video, suspends the video while the landing
// page is open; the layout's RESUME action continues it.
public class CompletionTask implements Runnable {
    public final FullScreenAdController controller;

    public CompletionTask(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        BaseAdView videoView = this.controller.playbackController;
        if (videoView.isPlaying()) {
            videoView.toggleSuspended();
        }
    }
}
