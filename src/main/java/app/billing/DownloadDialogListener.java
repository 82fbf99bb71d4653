/*
 * One dialog click handler shared by three prompts and chosen by mode. Mode 0 restarts the pending
 * playlist action from the start, mode 1 cancels it and closes the playback screen, and any other
 * mode starts the playlist in PlaybackService and switches from the download screen to the
 * playback screen. The target and data fields are cast according to mode, so the constructor
 * arguments must have the types that mode expects.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.Intent;

import com.miteto.iblink.DownloadActivity;
import com.miteto.iblink.PlaybackActivity;
import com.miteto.iblink.PlaybackService;

import app.download.ItemList;
import app.download.PlaylistPlayer;
import runtime.Checks;


public final class DownloadDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final Object target;
	public final Object data;

	public DownloadDialogListener(int mode, Object target, Object data) {
		this.mode = mode;
		this.target = target;
		this.data = data;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(this.mode) {
			case 0:
				((PlaylistPlayer.PendingAction)this.target).executeFromStart();
				((PlaybackActivity)this.data).resumePrompt = null;
				break;
			case 1:
				((PlaylistPlayer.PendingAction)this.target).cancel();
				((PlaybackActivity)this.data).resumePrompt = null;
				((PlaybackActivity)this.data).finish();
				break;
			default:
				DownloadActivity activity = (DownloadActivity)this.target;
				ItemList playlist = (ItemList)this.data;
				Intent serviceIntent = new Intent(activity, PlaybackService.class);
				// The service is started before its instance is read from the activity.
				// checkNotNull fails if the activity's playbackService field is still null at that
				// point.
				activity.startService(serviceIntent);
				PlaybackService service = activity.playbackService;
				Checks.checkNotNull(service);
				PlaylistPlayer player = service.startPlayback(playlist);
				// Without autoPlay the player is created but left waiting for the user.
				if(playlist.autoPlay) {
					player.play();
				}

				activity.startActivity(new Intent(activity, PlaybackActivity.class));
				activity.finish();
		}

	}
}
