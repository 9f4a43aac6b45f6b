package com.elvovia.ad.internal.view;

import android.widget.FrameLayout;

import androidx.annotation.Nullable;

// The end card shown after view-through (dialog, HTML or image). getFrameLayout is the layout that
// holds its sound toggle, or null when it has none.
public interface EndCardContent {
    void prepare();

    void show();

    void clear();

    @Nullable
    FrameLayout getFrameLayout();
}
