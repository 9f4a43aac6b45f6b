package com.elvovia.ad.internal.context;

// Handed by the SDK core to the selection policy, the selector and the ad repository, which keep
// it; none of them reads anything from it.
public class ContextSource {
}
