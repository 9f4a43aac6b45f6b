package com.elvovia.ad;

import com.elvovia.ad.internal.AdException;

// What an ad view (movie, image, end card) reports to the controller that plays it.
public interface AdLifecycleListener {

    void onReady();

    void onVideoStart();

    void onMovieTimeUpdate(int position);

    void onPause(int position);

    void onResume(int position);

    void onStalled(int position);

    void onRecovered(int position);

    void onViewThrough(int position);

    void onError(AdException exception, int position);

    // The visible ratio of the ad view at the given wall-clock time.
    void onVisibleRatioChange(long time, double visibleRatio);
}
