/*
 * Keeps one cached copy per URL in the app's cache directory, named by the hex hash of the URL.
 * getBestAvailableResource points to that copy once it exists and to the URL until then.
 * downloadFile fills the cache, and when handed back a cached file: URI it returns that file at
 * once without downloading again. Downloads are written to a side file that is renamed into place
 * only on success.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;

import net.melvirix.android.jade.models.Resource;

/**
 * Downloads resources into the cache, each once: a cached copy is the best available source.
 */
public class ResourceLoader {

   private static final String TAG = ResourceLoader.class.getSimpleName();

   /**
    * A null resource gives null, and no download is started here.
    */
   public static String getBestAvailableResource(Context context, Resource resource) {
      if(resource == null) {
         return null;
      }
      File file = getCacheFile(context, resource.url);
      return file.exists() ? Uri.fromFile(file).toString() : resource.url;
   }

   /**
    * Blocks until the download finishes; any failure, including an HTTP error status, is logged
    * and gives null.
    */
   public static File downloadFileSync(Context context, String url) {
      try {
         return downloadFile(context, url).get();
      } catch(Exception e) {
         Log.e(TAG, "Unable to download " + url, e);
         return null;
      }
   }

   public static Future<File> downloadFile(Context context, String url) {
      if(url.startsWith("file:") && !url.startsWith("file:///android_asset/")) {
         return new SimpleFuture<>(new File(Uri.parse(url).getPath()));
      }
      final File file = getCacheFile(context, url);
      // Written aside first, so an interrupted download is never taken for a cached copy.
      final File part = new File(file.getPath() + ".part");
      return Ion.with(context).load(url).write(part).withResponse().thenConvert(response -> {
         if(response.getException() != null) {
            throw response.getException();
         }
         // Local loads (assets) have no headers
         if(response.getHeaders() != null && response.getHeaders().code() >= 400) {
            // Removing the side file keeps a failed response, such as a 404, out of the cache, so
            // the URL stays the best source.
            part.delete();
            throw new IOException("HTTP " + response.getHeaders().code() + " for " + url);
         }
         part.renameTo(file);
         return file;
      });
   }

   private static File getCacheFile(Context context, String url) {
      return new File(context.getCacheDir(), Integer.toHexString(url.hashCode()));
   }
}
