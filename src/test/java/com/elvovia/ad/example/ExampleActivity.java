/*
 * Lets the example be driven from outside. onCreate starts the SDK and returns without waiting;
 * loadAds, which the caller invokes once the SDK's first ads have been fetched, replaces the
 * content with a vertical layout holding four ad formats. Each format gets a PrintingListener
 * labelled with its name, so the printed lines show which ad each callback belongs to. The reward
 * ad is shown from its own onLoad callback, which reaches it through the reward field.
 */
package com.elvovia.ad.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvovia.ad.AdContainer;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdW320H180;
import com.elvovia.ad.RewardAdWrapper;
import com.elvovia.ad.SdkCoreHolder;

// The example host app: starts the SDK, puts one ad of each format into its layout, loads them with
// a listener that prints every callback, and shows the reward ad once it is loaded.
public class ExampleActivity extends Activity {

    /**
     * Kept in a field because the reward listener built in loadAds calls show on it once the ad
     * loads.
     */
    public RewardAdWrapper reward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the success flag of start is printed; loading ads happens later, in loadAds.
        System.out.println("start: " + SdkCoreHolder.start(this, new FiveAdConfig("example-app")).success);
    }

    // The user's "load ads" action, once the SDK has fetched its first ads.
    public void loadAds() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        FrameLayout customFrame = new FrameLayout(this);
        layout.addView(customFrame, new LinearLayout.LayoutParams(200, 112));
        // The custom layout ad renders into customFrame, which was added to the layout beforehand
        // at 200 by 112.
        AdContainer custom = new AdContainer(this, "layout-slot", null, customFrame, true, false);
        custom.adController.setListener(new PrintingListener("custom layout"));
        custom.adController.load(false);

        FiveAdInFeed inFeed = new FiveAdInFeed(this, "infeed-slot");
        layout.addView(inFeed, new LinearLayout.LayoutParams(200, 112));
        inFeed.setListener(new PrintingListener("in-feed"));
        inFeed.loadAd();

        FiveAdW320H180 w320h180 = new FiveAdW320H180(this, "w320-slot");
        // The W320H180 ad gets the layout's width of 200 and sets its own height.
        layout.addView(w320h180, new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT));
        w320h180.setListener(new PrintingListener("w320h180"));
        w320h180.loadAd();

        this.reward = new RewardAdWrapper(this, "reward-slot", null);
        this.reward.setListener(new PrintingListener("reward") {
            @Override
            public void onLoad(FiveAdInterface ad) {
                // The super call prints the onLoad line first, so the result of show is printed
                // after it.
                super.onLoad(ad);
                System.out.println("reward: show -> " + ExampleActivity.this.reward.show(ExampleActivity.this));
            }
        });
        // Loaded through its adManager only after the listener is set, so onLoad reaches the
        // overridden callback.
        this.reward.adManager.load(false);
    }

    /**
     * Prints each callback's name, prefixed with the format label it was built with.
     */
    static class PrintingListener implements FiveAdListener {
        private final String format;

        PrintingListener(String format) {
            this.format = format;
        }

        private void print(String callback) {
            System.out.println(this.format + ": " + callback);
        }

        public void onLoad(FiveAdInterface ad) { print("onLoad"); }
        public void onError(FiveAdInterface ad, ErrorCode errorCode) { print("onError " + errorCode); }
        public void onClick(FiveAdInterface ad) { print("onClick"); }
        public void onClose(FiveAdInterface ad) { print("onClose"); }
        public void onImpression(FiveAdInterface ad) { print("onImpression"); }
        public void onPlay(FiveAdInterface ad) { print("onPlay"); }
        public void onPause(FiveAdInterface ad) { print("onPause"); }
        public void onResume(FiveAdInterface ad) { print("onResume"); }
        public void onStall(FiveAdInterface ad) { print("onStall"); }
        public void onRecover(FiveAdInterface ad) { print("onRecover"); }
        public void onReplay(FiveAdInterface ad) { print("onReplay"); }
        public void onViewThrough(FiveAdInterface ad) { print("onViewThrough"); }
    }
}
