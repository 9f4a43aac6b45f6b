package com.elvovia.ad;

// The store where the cached ads and their metadata are kept between runs (LocalAdFileStore).
public interface AdFileStore {
}
