/*
 * Pages through tutorial screens in a ViewFlipper, driven by horizontal swipes or taps, with a
 * button to leave. Touches reaching the activity go to a GestureDetector whose callbacks are this
 * class. Only flings and single taps flip pages: the outgoing page slides off one side while the
 * next enters from the other over 500 ms.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class TutorialActivity extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Horizontal travel, in pixels, that a fling must exceed to flip a page.
     */
    private static final float FLING_MIN_DISTANCE = 15f;

    GestureDetector detector;
    ViewFlipper flipper;

    private Animation inFromLeftAnimation() {
        // Offsets are fractions of the parent's width. Here -1.0 starts one full width to the left
        // and 0.0 ends in place, with no vertical movement, and the four builders differ only in
        // these start and end X values.
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());

        return inFromLeft;
    }

    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());

        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToLeft.setDuration(500);
        outToLeft.setInterpolator(new AccelerateInterpolator());

        return outToLeft;
    }

    private Animation outToRightAnimation() {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToRight.setDuration(500);
        outToRight.setInterpolator(new AccelerateInterpolator());

        return outToRight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        detector = new GestureDetector(this, this);
        flipper = findViewById(R.id.flipper);

        findViewById(R.id.btnFinish).setOnClickListener(view -> finish());
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("TutorialActivity", "e1.X->" + e1.getX() + " e2.X->" + e2.getX() + "\n");
        // e1 is the down point and e2 the up point, so a positive difference means the finger
        // moved left. Example: 300 to 200 gives 100, which is over 15, so the next page shows; 200
        // to 300 goes back; a 10-pixel move returns false.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
            flipper.setInAnimation(inFromRightAnimation());
            flipper.setOutAnimation(outToLeftAnimation());
            // showNext and showPrevious wrap around at the ends, so paging never stops at the
            // first or last screen.
            flipper.showNext();
            return true;
        } else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
            flipper.setInAnimation(inFromLeftAnimation());
            flipper.setOutAnimation(outToRightAnimation());
            flipper.showPrevious();
            return true;
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // A tap always advances, using the same animations as a left swipe.
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Only touches no child view consumed reach the activity, and all of them go through the
        // detector.
        return detector.onTouchEvent(touchevent);
    }
}
