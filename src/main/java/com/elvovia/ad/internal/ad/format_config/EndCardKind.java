package com.elvovia.ad.internal.ad.format_config;

// Which end card shows after view-through.
public enum EndCardKind {
    NONE,
    DIALOG,
    HTML,
    IMAGE
}
