package com.miteto.apptoolkit.javaish.media;

/**
 * An HTTP source the native player pulls bytes from. Negative returns are error codes.
 */
public interface SeroPlayHttpDataSource {
    int connect(String uri, String[] requestKeys, String[] requestValues, long offset);

    void disconnect();

    String getMIMEType();

    long getSize();

    String getUri();

    int initCheck();

    long readAt(long offset, byte[] buffer, long length);

    int reconnectAtOffset(long offset);
}
