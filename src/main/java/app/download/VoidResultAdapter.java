package app.download;

import com.miteto.iblink.PlaybackActivity;
import app.http.AsyncCallbacks.ResultCallback;

/** The VoidResultAdapter relays each result to the listener as a null value. */
public final class VoidResultAdapter implements ResultCallback<Void>
{
    public final ResultCallback<Void> listener;

    public VoidResultAdapter(PlaybackActivity.ContentLoadCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult(Void result) {
        if (listener != null)
            listener.onResult(null);           
    }
}
