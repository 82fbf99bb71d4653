/*
 * Builds download tasks that write into a temporary file beside the destination named by a file
 * URL. Each task is a DownloadThread given that file plus the executor and listener passed at
 * construction, and it is started before being returned.
 */
package app.download;

import download.DownloadListener;
import download.Downloader;
import org.apache.commons.lang3.StringUtils;
import runtime.Checks;

import java.io.File;
import java.util.concurrent.Executor;

public final class DownloadTaskFactory implements Downloader {
    public final Executor executor;

    public final DownloadListener delegate;

    @Override
    public final DownloadThread createTask(String sourceUrl, String destUriHint) {
        // A null hint also fails here, since StringUtils.startsWith returns false for null, so it
        // gets the same IllegalArgumentException.
        if (!StringUtils.startsWith(destUriHint, "file:")) {
            throw new IllegalArgumentException("destinationUrlHint must be a file URL".toString());
        }
        // download into "<destination>.tmp" first
        java.io.File outputFile;
        if (StringUtils.startsWith(destUriHint, "file://")) {
            String path = destUriHint.substring(7);
            Checks.checkExpressionValueIsNotNull(path, "this as java.lang.String).substring(startIndex)");
            outputFile = new File(path + "" + ".tmp");
        }
        else {
            String path = destUriHint.substring(5);
            Checks.checkExpressionValueIsNotNull(path, "this as java.lang.String).substring(startIndex)");
            outputFile = new File(path + "" + ".tmp");
        }

        // Checked only after the hint is parsed, so a bad hint is reported first.
        Checks.checkNotNull(sourceUrl);

        Thread downloadTask = new DownloadThread((sourceUrl),
                outputFile,
                this.executor,
                this.delegate);
        // Callers receive a task that is already running and must not start it again.
        downloadTask.start();
        return (DownloadThread)downloadTask;
    }

    @Override
    public final void release() {

    }

    /**
     * Only executor is checked here; delegate must not be null, since each task reports to it.
     */
    public DownloadTaskFactory(Executor executor, DownloadListener delegate) {
        Checks.checkParameterIsNotNull(executor, "mMainThreadExecutor");
        this.executor = executor;
        this.delegate = delegate;
    }
}
