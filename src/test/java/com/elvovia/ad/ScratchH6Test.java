package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchH6Test {
    @Test
    public void t() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        System.out.println("A " + decor.getWindowVisibility() + " " + decor.getVisibility());
        Object vri = decor.getViewRootImpl();
        System.out.println("B " + vri + " appVisible " + ReflectionHelpers.getField(vri, "mAppVisible"));
        ReflectionHelpers.callInstanceMethod(vri, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout f = new FrameLayout(a);
        a.setContentView(f);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("C " + f.getWindowVisibility() + " " + decor.getWindowVisibility());
        Object ai = ReflectionHelpers.getField(decor, "mAttachInfo");
        System.out.println("D " + ReflectionHelpers.getField(ai, "mWindowVisibility") + " hostvis " + ReflectionHelpers.callInstanceMethod(vri, "getHostVisibility"));
    }
}
