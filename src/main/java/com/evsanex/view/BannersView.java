/*
 * A circular banner carousel that, once an adapter is set, keeps three children: the banner before
 * the current one, the current one and the one after, laid out off-screen left, on-screen and
 * off-screen right. A swipe slides all three by the view's width, then on animation end shifts the
 * three references one slot, removes the view that left, asks the adapter for the new neighbour
 * and clears translations so onLayout places them again. currentItem wraps around the adapter's
 * count, so the banner after the last is the first. Swipes do nothing until setAdapter is called;
 * startAutoUpdate repeatedly swipes left on a Handler delay.
 */
package com.evsanex.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class BannersView extends FrameLayout {

    public static final String LOG_TAG = "BannersView";

    /**
     * Length in milliseconds of each swipe animation.
     */
    private static final long DURATION = 500L;

    /**
     * getBanner may be asked for the same position for two slots at once (when getCount() is 1 or
     * 2), and each child needs its own View, so it should return a new View per call.
     */
    public interface BannersAdapter {

        int getCount();

        View getBanner(int position);
    }

    /**
     * Lets a banner hold off being swiped to until it is ready; checked in internalSwipe.
     */
    public interface FutureView {
        boolean isReady();
    }

    private BannersAdapter adapter;

    /**
     * leftView sits one width left of the visible area, rightView one width right and currentView
     * on screen; all are null until setAdapter.
     */
    private View leftView;
    private View currentView;
    private View rightView;

    /**
     * Adapter position of currentView, brought back into [0, count) after each swipe.
     */
    private int currentItem;

    /**
     * True while a swipe animation runs; further swipes are ignored until it ends.
     */
    private boolean isAnimated;

    /**
     * Tracked so a swipe that ends after detachment leaves the children in place.
     */
    private boolean attachedToWindow;

    /**
     * Delay in milliseconds before each automatic swipe, also used for the retry when the next
     * banner is not ready.
     */
    private int autoUpdateTimeOut = 7000;
    private boolean autoUpdate;
    private Handler autoUpdateHandler = new Handler();
    /**
     * The next run is posted again when that swipe's animation ends, which chains the automatic
     * swipes.
     */
    private Runnable autoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            swipeLeft();
        }
    };


    public BannersView(Context context) {
        super(context);
    }

    public BannersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void swipeRight() {
        internalSwipe(false);
    }

    public void swipeLeft() {
        internalSwipe(true);
    }

    public void setAdapter(BannersAdapter adapter) {
        // Replaces all children with fresh banners around currentItem; currentItem is not reset,
        // so it must be within the new adapter's count.
        this.adapter = adapter;
        populateViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // No adapter yet, so there are no banners to place.
        if (currentView == null) {
            return;
        }

        int w = right - left;
        int h = bottom - top;

        // Neighbours are placed fully outside the bounds, e.g. with w 1080 at [-1080,0] and
        // [1080,2160]; only translation during a swipe brings one into sight.
        leftView.layout(-w, 0, 0, h);
        currentView.layout(0,0,w,h);
        rightView.layout(w, 0, 2*w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;

        // Cancels the pending automatic swipe so it does not fire while detached.
        if (autoUpdate) {
            Log.d(LOG_TAG, "stopAutoUpdate");
            stopAutoUpdate();
        }
    }

    private void internalSwipe(final boolean left) {
        if (currentView == null || isAnimated) {
            return;
        }

        View target;
        // Swiping left moves content left and reveals the right neighbour, so that is the view
        // checked for readiness.
        if (left) {
            target = rightView;
        } else {
            target = leftView;
        }
        // A neighbour implementing FutureView blocks the swipe until it reports ready; auto-update
        // tries again after its time-out.
        if (target instanceof FutureView && !((FutureView) target).isReady()) {
            if (autoUpdate) {
                autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
                autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
            }
            return;
        }

        // Cancels a pending automatic swipe so another is not queued on top of this one; the timer
        // restarts when the animation ends.
        if (autoUpdate)
            autoUpdateHandler.removeCallbacks(autoUpdateRunnable);

        isAnimated = true;
        int width = getWidth();
        // All three move together: with width 1080 and a left swipe, rightView goes from 1080 to 0
        // and currentView from 0 to -1080.
        int moveTo = left ? -width : width;
        rightView.animate().translationXBy(moveTo).setDuration(DURATION);
        leftView.animate().translationXBy(moveTo).setDuration(DURATION);

        // Only currentView's animation gets the listener, so the swap runs once per swipe rather
        // than once per view.
        currentView.animate().translationXBy(moveTo).setDuration(DURATION).setListener(
                new AnimatorListenerAdapter() {
                    boolean called;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Guards against onAnimationEnd firing more than once for this listener,
                        // which would shift the items twice.
                        if (called) {
                            return;
                        }
                        called = true;
                        if (!attachedToWindow) {
                            // Detached mid-swipe: no swap; the banners go back and swipes run again.
                            leftView.setTranslationX(0);
                            currentView.setTranslationX(0);
                            rightView.setTranslationX(0);
                            isAnimated = false;
                            return;
                        }

                        int step = left ? 1 : -1;
                        currentItem += step;
                        // Example with count 3: a left swipe from item 2 makes currentItem 3,
                        // wrapped to 0, so rightIndex() then gives 1.
                        alignCurrentItem();
                        if (left) {
                            // The view that went off-screen is dropped, the other two references
                            // shift one slot, and the adapter supplies the banner now one step
                            // beyond on the new side.
                            removeView(leftView);
                            leftView = currentView;
                            currentView = rightView;
                            rightView = adapter.getBanner(rightIndex());
                            addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        } else {
                            removeView(rightView);
                            rightView = currentView;
                            currentView = leftView;
                            leftView = adapter.getBanner(leftIndex());
                            addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        }

                        // Translations are cleared so the shifted references sit at their layout
                        // positions, and the layout request reruns onLayout to place each one in
                        // its new slot.
                        leftView.setTranslationX(0);
                        currentView.setTranslationX(0);
                        rightView.setTranslationX(0);
                        getParent().requestLayout();
                        isAnimated = false;

                        // Schedules the next automatic swipe only after this one has finished.
                        if (autoUpdate)
                            autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
                    }
                });

    }

    private void populateViews() {
        if (adapter == null){
            return;
        }
        // Positions wrap: with currentItem 0 and count 4 the left slot shows item 3.
        leftView = adapter.getBanner(leftIndex());
        currentView = adapter.getBanner(currentItem);
        rightView = adapter.getBanner(rightIndex());
        removeAllViews();
        addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(currentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void stopAutoUpdate() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
    }

    public void startAutoUpdate() {
        // Setting autoUpdate makes later swipes and not-ready retries keep rescheduling; the first
        // automatic swipe runs after autoUpdateTimeOut.
        autoUpdate = true;
        autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
    }

    private int leftIndex() {
        // Returns -1 without an adapter; otherwise the previous position, wrapping 0 to count - 1.
        return adapter == null ? -1 : currentItem - 1 < 0 ? adapter.getCount()-1 : currentItem - 1;
    }

    private int rightIndex() {
        // Returns -1 without an adapter; otherwise the next position, wrapping count - 1 to 0.
        return adapter == null ? -1 : currentItem + 1 >= adapter.getCount() ? 0 : currentItem + 1;
    }

    // Wraps currentItem back into [0, count)
    private void alignCurrentItem(){
        while(currentItem < 0) {
            currentItem += adapter.getCount();
        }
        while(currentItem >= adapter.getCount()) {
            currentItem -= adapter.getCount();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

}
