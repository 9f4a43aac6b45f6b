package com.elvovia.ad;

// Content shown inside an ad (HTML or image end content) and the events it reports.
public interface AdContentView {

    // What the content reports to its controller.
    interface Listener {
        void onClick();

        void onClose();

        void onChoice(int choice);

        void onHtmlContentError(Throwable throwable);
    }
}
