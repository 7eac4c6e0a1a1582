/*
 * Keeps one MediaPlayer per track name. Playing a name again first releases that name's old
 * player, so a name never has two players. All calls synchronize on the instance.
 */
package net.melvirix.android.jade.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Named music tracks, one MediaPlayer each.
 */
public class AudioPlayer {

   private final Context mContext;
   private final HashMap<String, MediaPlayer> mTracks = new HashMap<>();

   public AudioPlayer(Context context) {
      // Only the application context is kept, so the instance does not hold the caller's Context.
      mContext = context.getApplicationContext();
   }

   public synchronized void playTrack(String name, Uri uri, boolean loop) throws IOException {
      stop(name);
      MediaPlayer player = new MediaPlayer();
      // Stored before setDataSource and prepare, so if they throw, the player is still in the map
      // and a later stop or release frees it.
      mTracks.put(name, player);
      player.setDataSource(mContext, uri);
      player.setLooping(loop);
      // prepare() is synchronous, so this call blocks until the track is ready.
      player.prepare();
      player.start();
   }

   public synchronized void stop(String name) {
      MediaPlayer player = mTracks.remove(name);
      if(player != null) {
         player.release();
      }
   }

   public synchronized void release() {
      for(MediaPlayer player : mTracks.values()) {
         player.release();
      }
      mTracks.clear();
   }
}
