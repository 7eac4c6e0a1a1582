/*
 * Plays a one-shot vibration pattern of alternating wait and buzz times in milliseconds; nothing
 * happens when there is no vibrator.
 */
package net.melvirix.android.jade.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrationUtil {

   /**
    * GOOD buzzes twice for 60 ms with 80 ms between.
    */
   public static final long[] PATTERN_GOOD = {0, 60, 80, 60};
   public static final long[] PATTERN_BAD = {0, 400};

   public static void vibratePattern(Activity activity, long... pattern) {
      Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      if(vibrator != null) {
         vibrator.vibrate(pattern, -1);
      }
   }
}
