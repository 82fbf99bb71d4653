package com.miteto.apptoolkit.javaish.media;

/** Makes the HTTP sources the native player opens. */
public interface SeroPlayHttpDataSourceFactory {
    SeroPlayHttpDataSource newHttpDataSource(String uri, int headers);
}
