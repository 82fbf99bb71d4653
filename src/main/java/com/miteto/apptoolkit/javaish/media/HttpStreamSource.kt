package com.miteto.apptoolkit.javaish.media

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class HttpStreamSource : SeroPlayHttpDataSource {
    class HttpStreamSourceFactory : SeroPlayHttpDataSourceFactory {
        /**
         * The arguments are unused; connect supplies the URL later.
         */
        override fun newHttpDataSource(uri: String?, headers: Int): SeroPlayHttpDataSource? {
            return HttpStreamSource()
        }
    }

    // 0 closed, 1 connecting, 2 open, 3 reading, 4 closing
    private var state = 0
    /**
     * Every connect increments this. Work started under an older value stops with -38 instead of
     * touching the newer connection.
     */
    private var generation = 0

    private var connection: HttpURLConnection? = null
    private var inputStream: InputStream? = null

    private var uri: String? = null
    private var requestKeys: Array<String>? = null
    private var requestValues: Array<String>? = null

    private var position = 0.toLong()
    /**
     * -1 means the total size is unknown.
     */
    private var size = (-1).toLong()
    private var mimeType: String? = null

    /**
     * Callers in this class hold the monitor when they call this. State passes through 4 while the
     * streams close and ends at 0. Calling it on a closed source does nothing.
     */
    fun closeStreams() {
        if (state != 0) {
            state = 4
            if (inputStream != null) {
                try {
                    // A failing close is ignored so that the connection still gets disconnected.
                    inputStream!!.close()
                } catch (iox: IOException) {
                }
                inputStream = null
            }
            if (connection != null) {
                connection!!.disconnect()
                connection = null
            }
            state = 0
        }
    }

    override fun connect(
        uri: String?,
        requestKeys: Array<String>?,
        requestValues: Array<String>?,
        offset: Long
    ): Int {
        // Create URL
        val url: URL
        try {
            url = URL(uri)
        } catch (mux: MalformedURLException) {
            // Negative returns are error codes: -22 bad URL, -19 I/O or protocol failure, -38
            // source closed or reconnected meanwhile, -2 HTTP 404.
            return -22
        }

        // Create connection
        val myGeneration: Int
        synchronized(this@HttpStreamSource) {
            if (state != 0) closeStreams()
            this.uri = uri
            mimeType = "application/octet-stream"
            this.requestKeys = requestKeys
            this.requestValues = requestValues
            state = 1
            // The new generation marks any earlier connect or read still running as stale.
            generation++
            myGeneration = generation
            size = -1
            // Position starts at the requested offset, and reads advance it.
            position = offset
        }

        // Get URL connection
        val myCon: HttpURLConnection = try {
            url.openConnection() as HttpURLConnection
        } catch (iox: IOException) {
            // Close only if no newer connect has started
            synchronized(this@HttpStreamSource) {
                if (generation == myGeneration && state != 0) closeStreams()
            }
            return -19
        }

        // See if source has changed
        synchronized(this@HttpStreamSource) {
            if (state == 0 || generation != myGeneration) return -38
            connection = myCon
            myCon.useCaches = false
            // Redirects are handled below by a fresh connect, so each hop reapplies the Range
            // offset and the generation checks.
            myCon.instanceFollowRedirects = false
            myCon.setRequestProperty("User-Agent", "Demo Media Player")
            requestKeys?.forEachIndexed { i, key -> myCon.setRequestProperty(key, requestValues!![i]) }
            if (offset > 0) {
                // Open-ended range: offset 1000 sends "bytes=1000-".
                myCon.setRequestProperty("Range", "bytes=$offset-")
            }
            myCon.doInput = true
        }

        // Get input stream; an error status has none, and is told apart below.
        val myStream: InputStream?
        val responseCode: Int

        try {
            // The network round trip happens here, outside the lock, so disconnect and the getters
            // are not blocked meanwhile.
            responseCode = myCon.responseCode
            myStream = if (responseCode < 400) myCon.inputStream else null
        } catch (iox: IOException) {
            // If old con and stream not released, close it
            synchronized(this@HttpStreamSource) {
                if (generation == myGeneration && state != 0) closeStreams()
            }
            return -19
        }
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        ) {
            val location: String? = myCon.getHeaderField("Location")
            if (location != null) {
                // Encode spaces in the redirect location
                var validLocation = location.replace(" ", "%20")

                // Process next URL
                val nextURL = try {
                    // Relative locations resolve against the current URL.
                    URL(url, validLocation)
                } catch (mux: MalformedURLException) {
                    // Close only if no newer connect has started
                    synchronized(this@HttpStreamSource) {
                        if (generation == myGeneration && state != 0) closeStreams()
                    }
                    return -19
                }
                // Wait for unmodified generation
                synchronized(this@HttpStreamSource) {
                    if (state != 0 && generation == myGeneration) closeStreams() else return -38
                }
                // The redirect recurses with the same offset, and that call starts a new
                // generation.
                return connect(nextURL.toString(), requestKeys, requestValues, offset)
            }
        }

        // Verify state and generation again
        synchronized(this@HttpStreamSource) {
            if (state == 0 || generation != myGeneration) return -38
            var retvalue: Int
            if (responseCode < 400) {
                // 200 HTTP_OK, 206 HTTP_PARTIAL, 304 HTTP_NOT_MODIFIED
                // Get range of stream and file size from Content-Range header
                var rangearg = myCon.getHeaderField("Content-Range")
                var lastbyte = (-1).toLong()
                if (rangearg != null) {
                    // Expected form "bytes 100-999/5000". The start must equal offset. The part
                    // after '/' is the total size, or "*" when unknown.
                    val prefix = rangearg.substring(0, 6)
                    if (!prefix.startsWith("bytes ")) {
                        // Didn't understand range
                        closeStreams()
                        return -19
                    }
                    rangearg = rangearg.substring(6).trim { it <= ' ' }
                    var start = rangearg.indexOf('-')
                    if (start == -1) {
                        closeStreams()
                        return -19
                    }
                    if (rangearg.substring(0, start).toLong() != offset) {
                        closeStreams()
                        return -19
                    }
                    start = rangearg.indexOf('/', start + 1)
                    if (start == -1) {
                        closeStreams()
                        return -19
                    }
                    rangearg = rangearg.substring(start + 1)
                    if (rangearg != "*") {
                        // In the example above, this is 5000.
                        lastbyte = rangearg.toLong()
                    }
                }
                if (lastbyte == (-1).toLong()) {
                    if (offset != 0L) {
                        // Must have total file size with offset
                        closeStreams()
                        return -19
                    } else {
                        // Get size from Content-Length header if no range header
                        rangearg = myCon.getHeaderField("Content-Length")
                        // If Content-Length is also absent, size stays -1.
                        if (rangearg != null) lastbyte = rangearg.toLong()
                    }
                }

                retvalue = 0
                inputStream = myStream
                this@HttpStreamSource.uri = myCon.url.toString()
                mimeType = myCon.contentType
                size = lastbyte
                // State 2 means open and idle, which readAt requires.
                state = 2
            } else {
                closeStreams()
                // 3xx codes other than 301 and 302 were accepted above. Codes of 400 and above
                // close the source.
                retvalue = if (responseCode == 404) -2 else -19
            }
            return retvalue
        }
    }

    @Synchronized
    override fun disconnect() {
        closeStreams()
    }

    @Synchronized
    override fun getMIMEType(): String? {
        return mimeType
    }

    @Synchronized
    override fun getSize(): Long {
        return size
    }

    @Synchronized
    override fun getUri(): String? {
        return uri
    }

    @Synchronized
    override fun initCheck(): Int {
        return when (state) {
            // A source counts as ready while open or mid-read.
            2, 3 -> 0
            else -> -19
        }
    }


    /*
     * readAt() - Read data from HTTP server at current stream position
     */
    override fun readAt(offset: Long, buffer: ByteArray?, length: Long): Long {
        // See if reading can or needs to be done
        val readOffset: Long
        // Only state 2 can read. A read already in flight (3) or a closed source returns -38.
        synchronized(this@HttpStreamSource) {
            when (state) {
                2 -> {
                    // Stream exists and is waiting to be read
                    readOffset = position
                }

                else -> return -38L
            }
        }

        // Reconnect if offset differs from the current position
        if (offset != readOffset) {
            // Seeking reopens the connection with a Range request at the new offset.
            val err = reconnectAtOffset(offset)
            if (err != 0) return err.toLong()
        }

        // Declare input stream to read from
        var myStream: InputStream
        val stateGeneration: Int

        // Read bytes into buffer
        // Wrap all concurrent operations except the read function with
        // synchronized statements
        synchronized(this@HttpStreamSource) {
            // State 3 marks the read in flight. The read itself runs without the lock, so a slow
            // server does not block disconnect.
            state = 3
            myStream = inputStream!!
            stateGeneration = generation
        }

        // Bytes read from InputStream.read()
        var actualBytes = 0
        try {
            // length is truncated to Int. The stream's end-of-stream -1 becomes 0 below.
            actualBytes = myStream.read(buffer, 0, length.toInt())
        } catch (iox: IOException) {
            // The source is left open for the next read, as after an empty read, unless it was
            // closed or reconnected meanwhile.
            synchronized(this@HttpStreamSource) {
                if (state != 0 && generation == stateGeneration) state = 2
            }
            return -100000L
        }
        val result = if (actualBytes < 0) 0L else actualBytes.toLong()

        synchronized(this@HttpStreamSource) {
            // If the source was closed or reconnected during the read, bytes already read are
            // still returned, but position is not advanced.
            if (state == 0 || generation != stateGeneration)
                return if (result > 0L) result else -38L
            position += result
            state = 2
            // An empty read before the known end of the stream is an error
            if (result != 0L || size <= 0 || position >= size) return result
        }
        // Example: size 5000, position 4000, and a read of 0 bytes returns -100000.
        return -100000L
    }

    override fun reconnectAtOffset(offset: Long): Int {
        var mUri:String =""
        var mRequestKeys: Array<String>?=null
        var mRequestValues: Array<String>?=null

        synchronized(this@HttpStreamSource) {

            // Requires an earlier connect. uri and headers are copied under the lock, and connect
            // then takes the lock itself.
            if (uri==null) return -38
            mUri = uri!!
            mRequestKeys = requestKeys
            mRequestValues = requestValues
        }
        return connect(mUri, mRequestKeys, mRequestValues, offset)
    }
}
