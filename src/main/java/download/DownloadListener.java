package download;

import app.download.DownloadThread;
import app.download.TempFileMover;

/** Hears how a download task goes; called on the main thread. */
public interface DownloadListener {
    void onDownloadProgress(DownloadThread thread, long progress, long size);

    void onDownloadFailed(DownloadThread thread, Exception error);

    /** mover renames the finished temporary file to its final name. */
    void onDownloadCompleted(DownloadThread thread, TempFileMover mover);
}
