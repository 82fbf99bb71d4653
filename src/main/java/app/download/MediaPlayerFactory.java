/*
 * Implements the player factory by passing key registration straight to static SeroPlayMediaPlayer
 * methods and by building players and download task factories. Both share the one executor given
 * at construction. createPlayer sets the source before it hands the player back.
 */
package app.download;

import app.scheduler.MainThreadExecutor;
import download.DownloadListener;
import com.miteto.apptoolkit.javaish.media.SeroPlayMediaPlayer;
import player.PlayerFactory;

import java.io.IOException;
import java.util.concurrent.Executor;

public final class MediaPlayerFactory implements PlayerFactory {

    public final Executor executor;

    @Override
    public void addUserKeyEncryptedDER(String sessionId, String contentDomain, byte[] encryptedKey) {
        SeroPlayMediaPlayer.addUserKeyEncryptedDER(sessionId, contentDomain, encryptedKey);
    }

    @Override
    public void addContentKeyEncrypted(String sessionId, String contentDomain, byte[] encryptedKey) {
        SeroPlayMediaPlayer.addContentKeyEncrypted(sessionId, contentDomain, encryptedKey);
    }

    @Override
    public SeroPlayMediaPlayer createPlayer(String sourceUri) {
        SeroPlayMediaPlayer player = new SeroPlayMediaPlayer(this.executor);
        try {
            player.setDataSource(sourceUri);
            return player;
        } catch (Exception e) {
            // setDataSource does not declare IOException, so it is caught here and wrapped
            if (e instanceof IOException) {
                throw new RuntimeException(e);
            }
            // Any other exception, such as a runtime failure inside setDataSource, is rethrown
            // unchanged, and the player built above is never returned.
            throw e;
        }
      }

      public DownloadTaskFactory createDownloader(DownloadListener listener) {
        // Each downloader gets the same executor as the players, so download callbacks and players
        // run on one executor.
        return new DownloadTaskFactory(this.executor, listener);
      }

      public MediaPlayerFactory(MainThreadExecutor executor) {
         super();
     this.executor = executor;
     }
}
