package com.elvovia.ad;

// Shows the full-screen dialog once its content is set.
public class FullScreenShowTask implements Runnable {
    public final FullScreenAdController controller;

    public FullScreenShowTask(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.dialog.show();
    }
}
