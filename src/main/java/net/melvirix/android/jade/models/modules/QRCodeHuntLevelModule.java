/*
 * Level settings; levelBackground and marble are resource ids that QRCodeHuntLevelModel loads.
 */
package net.melvirix.android.jade.models.modules;

public class QRCodeHuntLevelModule extends QRCodeHuntModule {
   public String levelBackground, marble;
   public int reward, objective;
   public boolean multiplayer, testMode;
}
