package com.elvovia.ad.internal.ad.third_party;

// When Moat tracking of an ad starts: once it is loaded and shown, or at its impression.
public enum MoatStartTiming {
    OnLoad,
    Impression
}
