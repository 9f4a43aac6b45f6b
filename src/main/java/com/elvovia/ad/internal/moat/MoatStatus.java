package com.elvovia.ad.internal.moat;

// Whether Moat tracking can run: set once by MoatManager.initialize.
public enum MoatStatus {
    NOT_INITIALIZED,
    NOT_EXISTS,
    EXISTS_AND_DISABLED,
    EXISTS_AND_ENABLED
}
