package app.download

import app.task.ProfileInstallTask
import download.DownloadListener
import task.Task
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

class DownloadThread(
    sourceUrl : String,
    @JvmField val file : File,
    val mMainThreadExecutor : Executor,
    @JvmField val listener : DownloadListener,
) : Thread(), Task {

    @Volatile var error : Exception? = null
    @Volatile var downloadedBytes : Long = 0
    @Volatile var cancelled : Boolean = false
    @JvmField var url : String = sourceUrl
    @Volatile var totalBytes: Long = -1
    // 1 starting, 2 downloading, 3 failed, 4 completed, 5 cancelled, 6 stopped
    @Volatile var status: Int = 1


    override val isRunning: Boolean
        get() = status == 1 || status == 2


    /// Cancels the task.
    override fun cancel() {
        if (!isRunning)
            return

        // The flag is set before interrupting so that run sees it when it notices the interrupt
        // and picks cancelled over stopped.
        cancelled = true
        interrupt()
    }

    override fun run() {
        var src: InputStream? = null
        var tar: OutputStream? = null

        var startIndex: Long = 0

        try {
            // Compute the offset
            if (file.exists()) {
                // The length of an existing file is the resume offset sent in the Range header.
                startIndex = file.length()
            }

            var contentLength: Long = -1

            // Repeats only for redirect responses (301, 302, 303, 307 and 308); every other status
            // either throws or leaves the loop.
            while (true) {
                // Open the URL connection
                val con = URL(url).openConnection() as HttpURLConnection
                con.useCaches = false

                // Disable redirects
                con.instanceFollowRedirects = false

                // Execute the request
                con.doInput = true

                if (startIndex > 0) {
                    // Request the range
                    con.setRequestProperty("Range", "bytes=" + startIndex + "-")
                }

                con.setRequestProperty("User-Agent", "Example Downloader")

                val statusCode = con.responseCode

                // Handle redirects
                if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308) {
                    src = null

                    // Fetch the new URL
                    val location = con.getHeaderField("Location")
                    // The Location value is used as an absolute URL with only spaces escaped; a
                    // missing header throws and fails the download.
                    url = location.replace(" ", "%20")

                    // Close the response stream as we do not need it
                    con.inputStream.close()

                    // Re-execute the request with the new URL
                    continue
                }

                // Error out if the server returns an error response
                if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    src = null
                    throw RuntimeException("HTTP error response: ${statusCode}")
                }

                // Parse the content-length
                val rangeHeader = con.getHeaderField("Content-Range")

                if (rangeHeader != null) {
                    // A Content-Range value shorter than six characters makes substring throw, so
                    // the download ends in the failed state.
                    if (!rangeHeader.substring(0, 6).startsWith("bytes ")) {
                        throw RuntimeException("invalid Content-Range type")
                    }

                    val responseRange = rangeHeader.substring(6).trim { it <= ' ' }
                    var hyphen = responseRange.indexOf('-')
                    if (hyphen == -1) {
                        throw RuntimeException("malformed Content-Range header")
                    }

                    val s = responseRange.substring(0, hyphen).toLong()

                    // The server ignored the requested offset and restarted at zero, so the file
                    // is rewritten rather than appended to.
                    if (s == 0.toLong()) {
                        // Start of the file, this must be a fresh download
                        startIndex = 0
                    } else if (s != startIndex) {
                        // Something is afoot
                        throw RuntimeException("invalid response range")
                    }

                    hyphen = responseRange.indexOf('/', hyphen + 1)
                    if (hyphen == -1) {
                        throw RuntimeException("malformed Content-Range header")
                    }

                    val rest = responseRange.substring(hyphen + 1)
                    // This is the full resource size after the slash, not the remaining part:
                    // "bytes 500-999/1000" gives 1000.
                    contentLength = if (rest != "*")
                        rest.toLong()
                    else
                        -1
                }

                // With no Content-Range the body is taken as the whole resource and the existing
                // file is truncated; with a "*" total the part is appended at the offset it names.
                if (contentLength == -1.toLong()) {
                    val lenHeader = con.getHeaderField("Content-Length")

                    if (lenHeader != null)
                        contentLength = lenHeader.toLong()

                    if (rangeHeader == null)
                        startIndex = 0
                }

                // Create the source stream
                src = con.inputStream
                tar = null

                // Go to download mode
                break
            }

            this.totalBytes = contentLength
            // Progress starts with a zero-byte report before any data is written.
            val writeTask = WriteRunnable(this, 0, downloadedBytes, totalBytes)
            mMainThreadExecutor.execute(writeTask)

            // Prepare the target stream
            tar = FileOutputStream(this.file, startIndex > 0)

            // Create the buffer to read data from the stream
            val buf = ByteArray(0x10000)

            // Switch to downloading
            status = 2

            while (!isInterrupted) {
                // Fetch the next chunk
                val r = src!!.read(buf)
                if (r <= 0)
                    break

                // Write it to disk
                tar.write(buf, 0, r)

                // Counts only bytes read in this run, not bytes already in the file.
                downloadedBytes += r.toLong()

                val task = WriteRunnable(this, r.toLong(), downloadedBytes, totalBytes)
                mMainThreadExecutor.execute(task)
            }

            // Is the thread interrupted
            if (isInterrupted) {
                // Change the reason of destruction
                status = if (cancelled) 5 else 6

                try {
                    tar.close()
                } catch (e: Exception) { }
                try {
                    src!!.close()
                } catch (e: Exception) { }

                // A cancelled download leaves no partial file behind
                if (cancelled && file.exists()) {
                    file.delete()
                }
                return
            }
        } catch (err: Exception) {
            err.printStackTrace()

            // Once the stopped or cancelled status is set, a later exception keeps that status and
            // reports nothing.
            if (status != 5 && status != 6) {
                try {
                    tar!!.close()
                } catch (e: Exception) { }
                try {
                    src!!.close()
                } catch (e: Exception) { }
                // A failed download leaves no partial file, so the next run restarts from zero.
                if (file.exists()) {
                    file.delete()
                }

                error = err

                status = 3
                val task = ProfileInstallTask(1, error, this)
                mMainThreadExecutor.execute(task)
            }
            return
        }

        try {
            tar!!.close()
        } catch (e: Exception) { }
        try {
            src!!.close()
        } catch (e: Exception) { }

        // Completed is set only after both streams are closed.
        status = 4
        val task = ProfileInstallTask(1, null, this)
        mMainThreadExecutor.execute(task)
    }

    companion object {
        const val NONE = 0
    }
}
