/*
 * Holds the colours of the modules' views in one shared, lazily created instance whose public
 * fields can be changed at any time. Each apply method reads its field when it is called, so a
 * change affects only views themed afterwards. Plain and accent text get a black shadow.
 */
package net.melvirix.android.jade.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.melvirix.android.jade.ui.widgets.CircleTimerView;

/**
 * The colours of the modules' views.
 */
public class Theme {

   private static Theme sInstance;

   public int colorPrimary = 0xFF00796B;
   public int colorAccent = 0xFFFFB300;
   public int colorBackground = 0xFF212121;
   public int colorCard = 0xF0FFFFFF;
   public int colorCardText = 0xFF212121;
   public int colorError = 0xFFE53935;
   public int colorConfirm = 0xFF43A047;

   /**
    * Synchronized so that two threads asking at the same moment still get the same instance.
    */
   public static synchronized Theme getInstance() {
      if(sInstance == null) {
         sInstance = new Theme();
      }
      return sInstance;
   }

   public void applyBackground(View view) {
      view.setBackgroundColor(colorBackground);
   }

   public void apply(CardView card) {
      card.setCardBackgroundColor(colorCard);
   }

   public void applyForCardviewText(TextView text) {
      text.setTextColor(colorCardText);
   }

   public void apply(FloatingActionButton fab) {
      fab.setBackgroundTintList(ColorStateList.valueOf(colorAccent));
   }

   public void applyPrimary(FloatingActionButton fab) {
      fab.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
   }

   public void apply(TextView text) {
      // The text colour is fixed white rather than a field, and the shadow of radius 6 has no
      // offset.
      text.setTextColor(Color.WHITE);
      text.setShadowLayer(6, 0, 0, Color.BLACK);
   }

   public void applyAccent(TextView text) {
      text.setTextColor(colorAccent);
      text.setShadowLayer(6, 0, 0, Color.BLACK);
   }

   public void apply(CircleTimerView timer) {
      timer.setColor(colorAccent);
   }

   public void apply(ProgressBar progress) {
      progress.setIndeterminateTintList(ColorStateList.valueOf(colorAccent));
   }

   public void applyForModuleConfirmation(View confirmation) {
      // This is a fixed colour, not one of the fields, so changing the theme leaves this overlay
      // unchanged.
      confirmation.setBackgroundColor(0xB3000000);
   }
}
