/*
 * Stores each module's latest score under its id in the private "session" preferences, and
 * getTotalScore sums whatever is stored there; open must run before the other calls.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.content.SharedPreferences;

import net.melvirix.android.jade.models.Module;

/**
 * The scores of the current session, one per module, kept in SharedPreferences.
 */
public class SessionProvider {

   private static SharedPreferences sPreferences;

   public static void open(Context context, boolean newSession) {
      sPreferences = context.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
      if(newSession) {
         // Clearing only for a new session lets a recreated activity keep its scores.
         sPreferences.edit().clear().apply();
      }
   }

   public static void reportModuleScoreEvent(Module module) {
      // A repeated id overwrites the old value, so each module counts once.
      sPreferences.edit().putInt(module.id, module.score).apply();
   }

   public static int getTotalScore() {
      int total = 0;
      for(Object score : sPreferences.getAll().values()) {
         total += (Integer) score;
      }
      return total;
   }
}
