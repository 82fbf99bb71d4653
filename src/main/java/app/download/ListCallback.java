/*
 * Receives a list of media items delivered as one result.
 */
package app.download;

import java.util.ArrayList;

public interface ListCallback {
    void onResult(ArrayList<MediaItem> arrayList);
}
