package kr.dorrara.dingaradioplayerlibrary.player;

import android.util.Log;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Asks the server for the playing channel's current song and hands a new one to the player.
 */
class CurrentSongUpdateTask extends TimerTask {
	public static final String TAG = CurrentSongUpdateTask.class.getSimpleName();

	private HlsPlayerWrapper hlsPlayer;

	CurrentSongUpdateTask(HlsPlayerWrapper hlsPlayer) {
		this.hlsPlayer = hlsPlayer;
	}

	@Override
	public void run() {
		// An exception would end the timer, so every one is caught.
		try {
			RestHttpSync rest2server = new RestHttpSync("GET", "/v1/channel/" + hlsPlayer.getLastPlayChannelId() + "/play", null);
			rest2server.setSessionKey(hlsPlayer.getSessionKey());
			HashMap<String, Object> resAtServer = rest2server.execute();
			if (resAtServer.get("exception") != null || (Integer) resAtServer.get("httpStatus") != 200)
				return;
			JSONObject jresMetaData = new JSONObject(new String((byte[]) resAtServer.get("httpBody"), "UTF-8"));
			HashMap<String, Object> currPlay = (HashMap<String, Object>) StringUtil.jsonToHashmap(jresMetaData).get("current_play");
			if (currPlay != null && StringUtil.getInt(currPlay.get("current_song"), -1000) != hlsPlayer.getCurrSongId())
				hlsPlayer.setCurrSongInfo(currPlay);
		} catch (Exception e) {
			Log.e(TAG, "current song update error " + e.getMessage(), e);
		}
	}
}
