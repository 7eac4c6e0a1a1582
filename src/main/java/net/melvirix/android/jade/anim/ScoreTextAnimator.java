/*
 * Each start restarts the whole sequence: any pending hide and running animation are cancelled,
 * then the text grows from half size while fading in over 300 ms. The hide runs 1300 ms after
 * start and fades over 400 ms before making the view invisible.
 */
package net.melvirix.android.jade.anim;

import android.view.View;
import android.widget.TextView;

/** Pops a text in (scale and fade), then fades it out after about a second. */
public class ScoreTextAnimator {

   private static final int IN_DURATION = 300;
   private static final int SHOW_DURATION = 1000;
   private static final int OUT_DURATION = 400;

   private final TextView mView;
   private final Runnable mHide;

   public ScoreTextAnimator(TextView view) {
      mView = view;
      mHide = () -> mView.animate().alpha(0f).setDuration(OUT_DURATION)
            .withEndAction(() -> mView.setVisibility(View.INVISIBLE));
   }

   public void start(String text) {
      // Without this, a hide posted by an earlier call would fade the new text out early.
      mView.removeCallbacks(mHide);
      mView.animate().cancel();
      mView.setText(text);
      mView.setAlpha(0f);
      mView.setScaleX(0.5f);
      mView.setScaleY(0.5f);
      mView.setVisibility(View.VISIBLE);
      mView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(IN_DURATION);
      mView.postDelayed(mHide, IN_DURATION + SHOW_DURATION);
   }
}
