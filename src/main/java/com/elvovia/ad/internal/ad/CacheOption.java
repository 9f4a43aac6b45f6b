package com.elvovia.ad.internal.ad;

// When a shown ad is marked used so it is not picked again: at its start (impression) or at its
// view-through. NONE (or no value) also marks it at view-through.
public enum CacheOption {
    NONE,
    START,
    VIEW_THROUGH
}
