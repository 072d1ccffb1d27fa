// Stand-in for OvenMediaPlayer, the HLS player that no registry serves (see README). It plays no
// sound: it keeps the data source and the volume, and reports to the listeners as the player does.
package com.airensoft.android.ovenmediaplayer;

import android.content.Context;

public class OvenMediaPlayer {
	/** Given to the error listener when prepare() has no data source to open. */
	public static final int ERROR_NO_DATA_SOURCE = 1;

	private String dataSource;
	private float volume = 1.0f;
	private boolean prepared = false;
	private OvenPreparedListener preparedListener;
	private OvenErrorListener errorListener;

	public OvenMediaPlayer(Context context) {
	}

	public void setOnCompletionListener(OvenCompletionListener listener) {
	}
	public void setOnPreparedListener(OvenPreparedListener listener) {
		preparedListener = listener;
	}
	public void setOnErrorListener(OvenErrorListener listener) {
		errorListener = listener;
	}
	public void setOnLogListener(OvenLogListener listener) {
	}
	public void setOnBufferingUpdateListener(OvenBufferingListener listener) {
	}

	public void setDataSource(String url) {
		dataSource = url;
		System.out.println("[OvenMediaPlayer stand-in] data source " + url);
	}
	public String getDataSource() {
		return dataSource;
	}

	public void prepare() {
		prepared = dataSource != null && !dataSource.isEmpty();
		if (!prepared && errorListener != null)
			errorListener.onError(this, ERROR_NO_DATA_SOURCE);
	}
	public void start() {
		if (prepared && preparedListener != null)
			preparedListener.onPrepared(this, true);
	}
	public void stop() {
		prepared = false;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}
	public float getVolume() {
		return volume;
	}
}
