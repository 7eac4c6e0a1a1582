/*
 * Constant rate: t = 5, b = 0, c = 100, d = 10 gives 50.
 */
package net.melvirix.android.jade.ui.easing;

public class Linear implements Easing {
   @Override
   public double easeIn(double t, double b, double c, double d) {
      return c * t / d + b;
   }
}
