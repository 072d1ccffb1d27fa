package kr.dorrara.dingaradioplayerlibrary.player;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import kr.dorrara.dingaradioplayerlibrary.Location;

/**
 * What PlayLogMgr and the timer tasks read of the player, and its hooks for errors and listeners.
 */
public interface HlsPlayerWrapper {

	/** No member is called yet. */
	interface OnDingaPlayerListener {
	}

	String getSessionKey();
	Context getContext();
	int getLastPlayChannelId();
	int getCurrSongId();
	HashMap<String, Object> getLastSuggInfo();
	Location getCurrentLocation();
	int getPlayStatus();
	void setCurrSongInfo(HashMap<String, Object> currSongInfo);

	void procChannelPlayError(Activity activity, int status, String code, Exception e);
	boolean isPhoneCallStop();
	void setDingaPlayerListener(int listenerType, OnDingaPlayerListener lsr);
	OnDingaPlayerListener[] getDingaPlayerListener();
}
