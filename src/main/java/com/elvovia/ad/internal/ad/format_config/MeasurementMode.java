package com.elvovia.ad.internal.ad.format_config;

// How viewability is measured; in OM_COMPATIBLE_MODE only views with an OMID purpose are excluded.
public enum MeasurementMode {
    DEFAULT,
    OM_COMPATIBLE_MODE
}
