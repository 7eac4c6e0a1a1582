/*
 * Pulses a view's size from 1 to 1.15 and back, 500 ms each way, until it is stopped. Every start
 * begins from a stopped view at full size. stop cancels and resets the scale to 1. release cancels
 * without resetting and drops the view, after which start does nothing.
 */
package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public class ClickMeAnimator {

    private View mView;
    private ObjectAnimator mAnimator;

    public ClickMeAnimator(View view){
        mView = view;
    }

    public void start(){
        // Cancels any earlier pulse first, so repeated starts never stack two animators on the
        // view.
        stop();
        if(mView == null){
            return;
        }
        mAnimator = ObjectAnimator.ofPropertyValuesHolder(mView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f));
        mAnimator.setDuration(500);
        // Lets a show() animation of the view end first.
        mAnimator.setStartDelay(300);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
    }

    public void stop(){
        if(mAnimator != null){
            mAnimator.cancel();
            mAnimator = null;
        }
        // A cancelled animator leaves the view at whatever scale it had reached, so the scale is
        // put back explicitly.
        if(mView != null){
            mView.setScaleX(1f);
            mView.setScaleY(1f);
        }
    }

    public void release(){
        if(mAnimator != null){
            mAnimator.cancel();
            mAnimator = null;
        }
        mView = null;
    }
}
