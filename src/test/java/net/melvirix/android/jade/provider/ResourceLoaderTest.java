/*
 * Serves files from a local HTTP server and checks that a successful download becomes the best
 * available source, while a failed one leaves the URL in place.
 */
package net.melvirix.android.jade.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import net.melvirix.android.jade.models.Resource;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

   @Test
   public void aDownloadedResourceIsCachedAndAFailedOneIsNot() throws Exception {
      // Port 0 lets the system choose a free port, which is read back below to build the base URL.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         byte[] body = exchange.getRequestURI().getPath().equals("/music.wav") ? "music".getBytes() : "missing".getBytes();
         // "music" is 5 bytes and "missing" is 7, so only /music.wav answers 200 and every other
         // path gets 404.
         exchange.sendResponseHeaders(body.length == 5 ? 200 : 404, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      Context context = RuntimeEnvironment.getApplication();
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      try {
         Resource music = new Resource();
         music.url = base + "/music.wav";
         // Before any download, the URL itself is the best source.
         assertEquals(music.url, ResourceLoader.getBestAvailableResource(context, music));
         File file = ResourceLoader.downloadFileSync(context, music.url);
         assertEquals("music", new String(Files.readAllBytes(file.toPath())));
         assertEquals(Uri.fromFile(file).toString(), ResourceLoader.getBestAvailableResource(context, music));

         Resource missing = new Resource();
         missing.url = base + "/missing.wav";
         // The 404 fails the future, so the sync call gives null and no cache file appears.
         assertNull(ResourceLoader.downloadFileSync(context, missing.url));
         assertEquals(missing.url, ResourceLoader.getBestAvailableResource(context, missing));
      } finally {
         // The server is stopped with no delay even when an assertion fails.
         server.stop(0);
      }
   }
}
