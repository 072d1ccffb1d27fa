package kr.dorrara.dingaradioplayerlibrary.player;

import java.util.TimerTask;

/**
 * While the player plays, hands it to PlayLogMgr (status 4) for song-change and 60-second logs.
 */
class PlayerStatusMonitoringTask extends TimerTask {
	private HlsPlayerWrapper hlsPlayer;

	PlayerStatusMonitoringTask(HlsPlayerWrapper hlsPlayer) {
		this.hlsPlayer = hlsPlayer;
	}

	@Override
	public void run() {
		if (hlsPlayer.getPlayStatus() == 1)
			PlayLogMgr.send(4, hlsPlayer);
	}
}
