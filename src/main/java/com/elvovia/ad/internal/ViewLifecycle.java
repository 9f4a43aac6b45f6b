package com.elvovia.ad.internal;

// A full-screen pane the content layout can ask to rebuild its overlays.
public interface ViewLifecycle {
    void refreshContent();
}
