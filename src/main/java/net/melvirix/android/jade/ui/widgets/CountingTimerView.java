/*
 * Formats a stored time in milliseconds as minutes and seconds, optionally with hundredths, and
 * shows it as the view's text.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/** Text showing a time, e.g. "1:05" or "0:09.42". */
public class CountingTimerView extends AppCompatTextView {

   private long mTime;
   private boolean mHundredths;

   public CountingTimerView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setTime(long ms, boolean showHundredths, boolean update) {
      mTime = ms;
      mHundredths = showHundredths;
      if(update) {
         setText(elapsedTimeStr(mHundredths, true));
      }
   }

   public String elapsedTimeStr(boolean hundredths, boolean minutes) {
      // Whole seconds are rounded up, so "0:00" only shows once the time is over.
      long cs = hundredths ? mTime / 10 : (mTime + 999) / 1000 * 100;
      long s = cs / 100;
      // Without minutes the seconds do not wrap, so 75 s shows as "75".
      String str = minutes ? String.format(Locale.US, "%d:%02d", s / 60, s % 60) : String.format(Locale.US, "%02d", s);
      return hundredths ? str + String.format(Locale.US, ".%02d", cs % 100) : str;
   }

   public void showTime(boolean show) {
      // INVISIBLE keeps the view's space in the layout while it is hidden.
      setVisibility(show ? VISIBLE : INVISIBLE);
   }
}
