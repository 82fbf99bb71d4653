/*
 * Dialog click handler that resumes the player only when built with shouldResume true and the
 * player exists and is idle. Otherwise the click does nothing, whichever button was pressed.
 */
package app.billing;

import android.content.DialogInterface;

import app.download.PlaylistPlayer;

public final class ResumeClickListener implements DialogInterface.OnClickListener {
	public final boolean shouldResume;
	public final PlaylistPlayer controller;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (shouldResume) {
			PlaylistPlayer player = controller;
			if (player != null && player.isIdle()) {
				player.play();
				return;
			}
		}

	}

	public ResumeClickListener(PlaylistPlayer controller, boolean shouldResume) {
		this.shouldResume = shouldResume;
		this.controller = controller;
	}

}
