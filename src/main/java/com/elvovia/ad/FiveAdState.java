package com.elvovia.ad;

// The life of one ad as the app sees it.
public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    CLOSED,
    ERROR
}
