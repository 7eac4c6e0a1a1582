/*
 * Fields Gson fills from one module entry of a scenario in DataProvider.
 */
package net.melvirix.android.jade.models;

public class Module {
   public String id, type, instruction, background, music;
   public int timeLimit, points, score, maxScore;
}
