// Stand-in for OvenMediaPlayer's listener type, which no registry serves (see README).
package com.airensoft.android.ovenmediaplayer;

public interface OvenPreparedListener {
	void onPrepared(OvenMediaPlayer t, boolean bPlaying);
}
