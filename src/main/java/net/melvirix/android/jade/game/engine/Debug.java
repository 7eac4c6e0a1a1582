/*
 * Global flags that QRCodeHuntLevelView reads on every draw; both default to false.
 */
package net.melvirix.android.jade.game.engine;

public class Debug {
    public static boolean DRAW_POSITIONS, DRAW_COLLISION_BOXES;
}
