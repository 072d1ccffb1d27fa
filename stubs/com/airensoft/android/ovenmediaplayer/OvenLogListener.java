// Stand-in for OvenMediaPlayer's listener type, which no registry serves (see README).
package com.airensoft.android.ovenmediaplayer;

public interface OvenLogListener {
	void onLog(OvenMediaPlayer t, int level, String log);
}
