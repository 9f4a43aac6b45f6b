package com.elvovia.ad.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowManager;

import com.elvovia.ad.internal.util.Result;

// Facts about the device the SDK runs on: screen size and orientation, Google Play Services.
public class AdContext {

    public final Context context;
    private Orientation orientation;
    private int screenWidth;
    private int screenHeight;

    public AdContext(Context context) {
        this.context = context;
        this.update();
    }

    // Reads the screen facts again, e.g. after a rotation.
    public synchronized void update() {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.orientation =
                this.context.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE
                        ? Orientation.LANDSCAPE
                        : Orientation.PORTRAIT;
    }

    public synchronized Orientation getOrientation() {
        return this.orientation;
    }

    public synchronized int getScreenWidth() {
        return this.screenWidth;
    }

    public synchronized int getScreenHeight() {
        return this.screenHeight;
    }

    // The display's rotation, one of Surface.ROTATION_0/90/180/270.
    public int getRotation() {
        return ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    // The installed Google Play Services version code; 0 when it is not installed.
    public Result<Integer> getPlayServicesVersion() {
        try {
            return Result.success(
                    this.context.getPackageManager()
                            .getPackageInfo("com.google.android.gms", 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return Result.success(0);
        }
    }
}
