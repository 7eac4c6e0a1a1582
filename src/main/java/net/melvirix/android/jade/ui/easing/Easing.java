/*
 * The contract every easing curve implements, taking time, start, change and duration.
 */
package net.melvirix.android.jade.ui.easing;

/** Easing curve: value at time t, from b changing by c over duration d. */
public interface Easing {
   double easeIn(double t, double b, double c, double d);
}
