package com.elvovia.ad.internal.ad.format_config;

// Which end card shows after view-through; EndCardView picks it by ordinal.
public enum EndCardKind {
    NONE,
    DIALOG,
    HTML,
    IMAGE
}
