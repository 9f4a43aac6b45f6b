package com.elvovia.ad.internal;

// Told the new size of the area a view lays its content into.
public interface SizeChangeListener {
    void updateSize(int newWidth, int newHeight);
}
