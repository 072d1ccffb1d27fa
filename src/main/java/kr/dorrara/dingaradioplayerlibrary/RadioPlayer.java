package kr.dorrara.dingaradioplayerlibrary;

import java.util.HashMap;

/**
 * What an app sees of the player: it sets a session key and a listener, plays and stops channels,
 * and hears back each state change and each new song.
 */
public interface RadioPlayer {

	enum PlayerState {Stop, Play, Prepare, Error}

	enum Bitrate {High, Low}

	interface OnChangedListener {
		/** errorCode is set only with Error: the server's x-status-code, the player's code, or null. */
		void onStateChanged(PlayerState state, String errorCode);
		void onSongChanged(Song song);
	}

	void setLocation(Location location);
	void setSessionKey(String sessionKey);
	void setOnChangedListener(OnChangedListener listener);
	void playChannel(int inputChId, Bitrate bitrate, HashMap<String, Object> suggInfo);
	void stopChannel();
	void stopChannelForError(String errCode);
	void setVolume(float volume);
	float getVolume();
	Song getCurrentSong();
}
