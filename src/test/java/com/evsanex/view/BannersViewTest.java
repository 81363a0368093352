package com.evsanex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannersViewTest {

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void swipesThroughThreeBannersWithWrapAroundAndAutoUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannersView banners = new BannersView(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(banners, 300, 100);
        activity.setContentView(parent);
        banners.setAdapter(new BannersView.BannersAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getBanner(int position) {
                TextView view = new TextView(activity);
                view.setText("banner " + position);
                return view;
            }
        });
        settle();

        banners.swipeRight();
        settle();
        assertEquals(2, banners.getCurrentItem());

        banners.swipeLeft();
        banners.swipeLeft(); // ignored: the first swipe is still animating
        settle();
        assertEquals(0, banners.getCurrentItem());

        banners.startAutoUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        settle();
        assertEquals(1, banners.getCurrentItem());
    }
}
