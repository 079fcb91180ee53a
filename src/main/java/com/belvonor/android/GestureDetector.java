/*
 * Turns a stream of touch events into down, scroll, fling, single-tap-up and long-press calls on a
 * platform OnGestureListener, with a touch slop that can be changed after construction.
 * onTouchEvent feeds every event to a VelocityTracker and keeps its own copy of the down event and
 * the point of the last reported scroll. A runnable posted on the Handler at each down fires the
 * long press, unless a move past the slop, an up or a cancel removes it first. The runnable and
 * the event cases share the tap-region and long-press flags, and an up or a cancel ends the
 * gesture by recycling the tracker.
 */
package com.belvonor.android;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects scrolls, flings and long presses like android.view.GestureDetector, but with a touch
 * slop the caller can set. Events are reported to a platform OnGestureListener.
 */
public class GestureDetector {
    private final android.view.GestureDetector.OnGestureListener mListener;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the detector
     * must be created on a thread that has one, and the long press runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Not final because setTouchSlop replaces it; it starts at the scaled touch slop from
     * ViewConfiguration.
     */
    private int mTouchSlop;
    private boolean mIsLongpressEnabled = true;

    private VelocityTracker mVelocityTracker;
    /**
     * An owned copy of the last down, passed as the first event to onScroll, onFling and
     * onLongPress; it is recycled only when the next down replaces it.
     */
    private MotionEvent mDownEvent;
    /**
     * The point of the last reported scroll, not of the last event, so moves under a pixel add up
     * until they reach one.
     */
    private float mLastX;
    private float mLastY;
    /* True until the finger moves further than the touch slop from the down point. */
    private boolean mInTapRegion;
    /**
     * Set by the long-press runnable; while true, moves are ignored and the up reports neither a
     * tap nor a fling.
     */
    private boolean mInLongPress;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mInLongPress = true;
            mListener.onLongPress(mDownEvent);
        }
    };

    public GestureDetector(Context context, android.view.GestureDetector.OnGestureListener listener) {
        mListener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        mIsLongpressEnabled = isLongpressEnabled;
    }

    /**
     * Distance in pixels a touch may move before it counts as a scroll.
     */
    public void setTouchSlop(int touchSlop) {
        mTouchSlop = touchSlop;
    }

    /**
     * Returns true when a listener call consumed the event.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily because cancel recycles the tracker and nulls it at the end of each
        // gesture. Because it is obtained before any case runs, cancel always has a tracker to
        // recycle.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final float x = ev.getX();
        final float y = ev.getY();
        boolean handled = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A copy, since callers recycle or move the events they pass in.
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                }
                mDownEvent = MotionEvent.obtain(ev);
                mLastX = x;
                mLastY = y;
                mInTapRegion = true;
                mInLongPress = false;
                mHandler.removeCallbacks(mLongPress);
                if (mIsLongpressEnabled) {
                    mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                handled = mListener.onDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // A move with no down seen yet has no down event to measure from, so it is
                // dropped.
                if (mInLongPress || mDownEvent == null) {
                    break;
                }
                // The distance runs from the last point to the current one, so a finger moving 10
                // px right gives scrollX -10.
                float scrollX = mLastX - x;
                float scrollY = mLastY - y;
                if (mInTapRegion) {
                    float dx = x - mDownEvent.getX();
                    float dy = y - mDownEvent.getY();
                    // Squared distances avoid a square root. With a slop of 8 the limit is 64: a
                    // move of (5, 6) gives 61 and stays a tap, while (6, 6) gives 72 and starts a
                    // scroll.
                    if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
                        // The last point is still the down point here, so the first scroll carries
                        // the whole distance moved, slop included.
                        handled = mListener.onScroll(mDownEvent, ev, scrollX, scrollY);
                        mLastX = x;
                        mLastY = y;
                        mInTapRegion = false;
                        // Once the finger leaves the tap region, the pending long press no longer
                        // applies.
                        mHandler.removeCallbacks(mLongPress);
                    }
                } else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    // Later moves report only after at least one whole pixel on either axis since
                    // the last reported point.
                    handled = mListener.onScroll(mDownEvent, ev, scrollX, scrollY);
                    mLastX = x;
                    mLastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // An up after a long press only clears the flag, so nothing more is reported for
                // that gesture.
                if (mInLongPress) {
                    mInLongPress = false;
                } else if (mInTapRegion) {
                    handled = mListener.onSingleTapUp(ev);
                } else if (mDownEvent != null) {
                    // Units of 1000 give pixels per second, with each axis capped in magnitude at
                    // the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float velocityY = mVelocityTracker.getYVelocity();
                    // Either axis alone above the minimum is enough; for example, (0, -500) flings
                    // when the minimum is 50.
                    if (Math.abs(velocityX) > mMinFlingVelocity
                            || Math.abs(velocityY) > mMinFlingVelocity) {
                        handled = mListener.onFling(mDownEvent, ev, velocityX, velocityY);
                    }
                }
                // Ends the gesture, so the next event gets a new tracker and a new tap region.
                cancel();
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel gets here without passing the up branch that clears the long-press flag,
                // so it is cleared here.
                mInLongPress = false;
                cancel();
                break;
        }
        return handled;
    }

    /**
     * Stops the pending long press, recycles the tracker and leaves the tap region. The down event
     * and the last point are kept until the next down.
     */
    private void cancel() {
        mHandler.removeCallbacks(mLongPress);
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mInTapRegion = false;
    }
}
