// Stand-in for OvenMediaPlayer's listener type, which no registry serves (see README).
package com.airensoft.android.ovenmediaplayer;

public interface OvenErrorListener {
	void onError(OvenMediaPlayer t, int error_code);
}
