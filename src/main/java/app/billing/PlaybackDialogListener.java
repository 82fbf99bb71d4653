/*
 * Handles clicks for two playback dialogs, chosen by constructor: mode 0 carries a pending action
 * and mode 1 carries a media item. In mode 0, choice 0 runs the action, choice 1 runs it from the
 * start, and anything else cancels it. After a cancel, choice 2 requests a URL for the current
 * position, and its outcome goes to ContentLoadCallback. In mode 1 the player stops and the item
 * is removed from the download store, which is committed before the activity closes.
 */
package app.billing;

import android.content.DialogInterface;

import com.miteto.iblink.PlaybackActivity;

import app.download.CompletionAdapter;
import app.download.DownloadManager;
import app.download.LinkPage;
import app.download.MediaItem;
import app.download.PlaylistPlayer;
import app.download.VoidResultAdapter;
import auth.request.VoidJsonRequest;
import runtime.Checks;

public final class PlaybackDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final PlaylistPlayer controller;
	public final Object payload;
	public final PlaybackActivity activity;

	public PlaybackDialogListener(PlaylistPlayer.PendingAction action, PlaybackActivity activity, PlaylistPlayer controller) {
		mode = 0;
		payload = action;
		this.activity = activity;
		this.controller = controller;
	}

	public PlaybackDialogListener(PlaylistPlayer controller, PlaybackActivity activity, MediaItem link) {
		mode = 1;
		this.controller = controller;
		this.activity = activity;
		payload = link;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(mode) {
			case 0:
				PlaylistPlayer.PendingAction action = (PlaylistPlayer.PendingAction) payload;
				switch(which) {
					case 0:
						action.execute();
						break;
					case 1:
						action.executeFromStart();
						break;
					default:
						action.cancel();
				}

				activity.resumePrompt = null;
				// the first two choices only dismiss the prompt
				if(which == 0 || which == 1) {
					break;
				}
				// Any value other than 0, 1 or 2, including the negative dialog button constants,
				// only finishes the activity.
				if(which != 2) {
					activity.finish();
				} else {
					PlaybackActivity.ContentLoadCallback listener = new PlaybackActivity.ContentLoadCallback(activity);
					final String istr;
					LinkPage list = controller.playlist.linkList;
					// A recording sequence with a position URL uses that URL. Otherwise the
					// current item's label is used, or null when currentIndex is -1.
					if(list != null && list.isRecordingSequence && list.playbackPositionUrl != null) {
						istr = list.playbackPositionUrl;
					} else {
						int idx = controller.currentIndex;
						istr = idx != -1 ? controller.playlist.getItem(idx).label : null;
					}

					// With no URL, no request is sent and the callback gets null at once.
					if(istr == null) {
						listener.onResult(null);
						return;
					}

					VoidResultAdapter successAdapter = new VoidResultAdapter(listener);
					CompletionAdapter errorListener = new CompletionAdapter(listener);
					VoidJsonRequest request = new VoidJsonRequest(istr, successAdapter, errorListener);
					controller.executor.enqueue(request);
				}
				break;
			default:
				MediaItem link = (MediaItem) payload;
				// The controller may be null, for example when nothing is playing. The item is
				// still removed in that case.
				if(controller != null) {
					controller.stopPlayer();
				}

				DownloadManager downloadManager = activity.downloadManager;
				Checks.checkNotNull(downloadManager);
				downloadManager.removeItem(link);
				downloadManager.mStore.commit();
				activity.finish();
		}
	}
}
