/*
 * Routes touches through a GestureDetector when enabled, turning them into single-tap, double-tap
 * and long-press calls on the cell's tap listener. A confirmed single tap also puts the cell in
 * action and arms a delayed runnable on the view. removeTimeoutForDeviceState cancels that
 * runnable when the device reports back. Otherwise, after 30 seconds, the cell is marked timed
 * out, rebuilt from its device values and redrawn.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A cell that takes taps: a single tap operates it and shows it in action until its device
 * answers, or until the timeout tells the device that the operation timed out.
 */
public class BubbleView extends CellView {

    public static final long OPERATION_TIMEOUT_MS = 30000;

    private final GestureDetector gestureDetector;
    private boolean useGestureDetector;

    private final Runnable operationTimeout = new Runnable() {
        public void run() {
            cellData.currentOperationTimedOut();
            cellData.updateCell();
            updateVisualState();
        }
    };

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to this view.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is confirmed only after the double-tap window has passed, so a
                // double tap never also starts an operation; without a listener nothing is put in
                // action.
                if (tapListener != null) {
                    tapListener.onSingleTap(cellData);
                    startInAction();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onDoubleTap(cellData);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onLongPress(cellData);
                }
            }
        });
    }

    public void setUseGestureDetector(boolean useGestureDetector) {
        this.useGestureDetector = useGestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the detector off or no cell bound, touches get the plain View handling.
        if (useGestureDetector && cellData != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void startInAction() {
        super.startInAction();
        // Cancelling first means a repeated tap restarts the 30-second window instead of leaving
        // an earlier timeout to fire early.
        removeCallbacks(operationTimeout);
        postDelayed(operationTimeout, OPERATION_TIMEOUT_MS);
    }

    public void removeTimeoutForDeviceState() {
        removeCallbacks(operationTimeout);
    }
}
