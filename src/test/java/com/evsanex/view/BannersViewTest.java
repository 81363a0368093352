/*
 * Drives BannersView under Robolectric with a three-banner adapter whose banners report ready from
 * a shared flag. Tests advance the paused main looper by fixed times so swipe animations and the
 * auto-update timer run. Each test calls show first to build the activity and view, then swipes or
 * detaches the view and checks getCurrentItem.
 */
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
        // Runs the main-looper tasks due within 600 ms, which these tests take to be enough for a
        // started swipe to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The auto-update's time-out, then its swipe. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        settle();
    }

    /** Banners that are ready while {@link #ready} is true. */
    private class Banner extends TextView implements BannersView.FutureView {
        Banner(Activity activity) {
            super(activity);
        }

        @Override
        public boolean isReady() {
            // Read on each call, so flipping the field mid-test changes whether the next banner
            // counts as ready.
            return ready;
        }
    }

    private boolean ready = true;
    private BannersView banners;
    private FrameLayout parent;

    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banners = new BannersView(activity);
        parent = new FrameLayout(activity);
        parent.addView(banners, 300, 100);
        activity.setContentView(parent);
        banners.setAdapter(new BannersView.BannersAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getBanner(int position) {
                TextView view = new Banner(activity);
                view.setText("banner " + position);
                return view;
            }
        });
        settle();
    }

    @Test
    public void swipesThroughThreeBannersWithWrapAroundAndAutoUpdate() {
        show();

        // From item 0 a right swipe wraps to the last of three banners, item 2.
        banners.swipeRight();
        settle();
        assertEquals(2, banners.getCurrentItem());

        // From item 2 a left swipe wraps forward to 0; if the second swipe were counted, the item
        // would end at 1.
        banners.swipeLeft();
        banners.swipeLeft(); // ignored: the first swipe is still animating
        settle();
        assertEquals(0, banners.getCurrentItem());

        banners.startAutoUpdate();
        tick();
        assertEquals(1, banners.getCurrentItem());
        ready = false; // the next banner is not ready: auto-update tries again later
        tick();
        assertEquals(1, banners.getCurrentItem());
        ready = true;
        tick();
        assertEquals(2, banners.getCurrentItem());
    }

    @Test
    public void aSwipeCutShortByADetachLeavesLaterSwipesWorking() {
        show();
        banners.swipeLeft();
        // Detaching before settle cuts the running swipe short, so the item stays 0; the later
        // swipe must still reach 1, so the detach must not leave a swipe marked as running.
        parent.removeView(banners);
        settle();
        parent.addView(banners, 300, 100);
        assertEquals(0, banners.getCurrentItem());
        banners.swipeLeft();
        settle();
        assertEquals(1, banners.getCurrentItem());
    }
}
