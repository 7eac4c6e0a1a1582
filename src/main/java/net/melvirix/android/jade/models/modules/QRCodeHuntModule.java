/*
 * codes starts as an empty list and stays so when the JSON omits it.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Module;

public class QRCodeHuntModule extends Module {
   public ArrayList<String> codes = new ArrayList<>();
}
