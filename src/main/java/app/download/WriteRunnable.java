/*
 * Holds one progress report for a download thread and, when run, passes that thread, offset and
 * length to the thread's listener.
 */
package app.download;

import download.DownloadListener;
import runtime.Checks;

public final class WriteRunnable implements Runnable {

        public final DownloadThread downloadThread;
        public final long offset;
        public final long length;

        // the bytesWritten value is not kept; offset and length are passed on
        public WriteRunnable(DownloadThread downloadThread, long bytesWritten, long offset, long length) {
            super();
            this.downloadThread = downloadThread;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public final void run() {
            long offset = this.offset;
            long length = this.length;
            DownloadThread thread = this.downloadThread;
            Checks.checkParameterIsNotNull(thread, "this$0");
            DownloadListener listener = thread.listener;
            // The listener is read when run executes, not when the task is built. A thread whose
            // listener is still null at that point fails this check and reports nothing.
            Checks.checkNotNull(listener);
            listener.onDownloadProgress(thread, offset, length);
        }
 }
