/*
 * Reports whether the camera permission is already granted; it never asks the user for it.
 */
package net.melvirix.android.jade.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

   public static boolean checkCameraPermission(Activity activity) {
      return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
   }
}
