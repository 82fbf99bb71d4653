package app.download;

import com.miteto.iblink.PlaybackActivity;
import app.http.AsyncCallbacks.ResultCallback;
import app.http.AsyncCallbacks.ResultErrorCallback;
import app.http.ErrorEvent;

/** The CompletionAdapter notifies the listener with a null value when an error is reported.
 */
public final class CompletionAdapter implements ResultErrorCallback
{
    public final ResultCallback<Void> listener;

    public CompletionAdapter(PlaybackActivity.ContentLoadCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public void onError(ErrorEvent error) {
        if (listener != null)
            listener.onResult(null);        
    }        
}
