package download;

import app.download.DownloadThread;

/** Starts file downloads. */
public interface Downloader {
    /** Downloads sourceUrl to the file named by the file: URL destFileUrl; returns the running task. */
    DownloadThread createTask(String sourceUrl, String destFileUrl);

    void release();
}
