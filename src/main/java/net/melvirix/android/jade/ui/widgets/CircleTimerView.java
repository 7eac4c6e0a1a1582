/*
 * Draws a faint full ring and, over it, a solid arc that starts at the top and runs clockwise. The
 * arc's sweep is the passed fraction of the interval, or the remaining fraction in timer mode.
 * While running, each draw recomputes the passed time from the start and requests another frame
 * until the interval is over.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Ring showing the passed time of an interval, or in timer mode the remaining part. */
public class CircleTimerView extends View {

   private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final RectF mRect = new RectF();
   private int mColor = Color.WHITE;
   private boolean mTimerMode, mRunning;
   private long mInterval, mPassed, mStart;

   public CircleTimerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeCap(Paint.Cap.ROUND);
   }

   public void setTimerMode(boolean timerMode) {
      mTimerMode = timerMode;
   }

   public void setIntervalTime(long ms) {
      mInterval = ms;
   }

   /** Sets a fixed passed time; startIntervalAnimation() then lets it run on. */
   public void setPassedTime(long ms, boolean invalidate) {
      mPassed = ms;
      mRunning = false;
      if(invalidate) {
         invalidate();
      }
   }

   public void startIntervalAnimation() {
      // Backdating the start by the passed time lets the animation continue from a value set by
      // setPassedTime.
      mStart = SystemClock.uptimeMillis() - mPassed;
      mRunning = true;
      postInvalidateOnAnimation();
   }

   public void setColor(int color) {
      mColor = color;
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if(mRunning) {
         mPassed = SystemClock.uptimeMillis() - mStart;
         if(mPassed < mInterval) {
            postInvalidateOnAnimation();
         }else{
            mRunning = false;
         }
      }
      // An interval of 10000 with 2500 passed gives f = 0.25, a 90 degree sweep, or 270 in timer
      // mode; a zero interval draws no arc.
      float f = mInterval > 0 ? Math.min(1f, Math.max(0f, mPassed / (float) mInterval)) : 0f;
      float sweep = 360f * (mTimerMode ? 1f - f : f);

      float stroke = Math.min(getWidth(), getHeight()) * 0.08f;
      mRect.set(0, 0, getWidth(), getHeight());
      // Insetting by half the stroke plus one keeps the stroke inside the view; a 200 px square
      // gives a 16 px stroke and a 9 px inset.
      mRect.inset(stroke / 2 + 1, stroke / 2 + 1);
      mPaint.setStrokeWidth(stroke);
      mPaint.setColor(mColor);
      // setAlpha must come after setColor, because setColor replaces the alpha with the colour's
      // own.
      mPaint.setAlpha(60);
      canvas.drawOval(mRect, mPaint);
      mPaint.setAlpha(255);
      canvas.drawArc(mRect, -90, sweep, false, mPaint);
   }
}
