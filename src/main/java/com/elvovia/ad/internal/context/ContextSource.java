package com.elvovia.ad.internal.context;

// Handed by the SDK core to the selection policy, the selector and the ad repository; none of them
// asks it for anything yet.
public class ContextSource {
}
