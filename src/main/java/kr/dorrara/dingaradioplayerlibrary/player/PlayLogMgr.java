/*
 * Turns player status reports into play-log requests for the current song and keeps the shared
 * PlayLog in step with them. send() is the entry point. Status 1 starts a log; status 4 either
 * closes the old song's log and starts a new one, or, on the same song, sends a single 60-second
 * log; status 0 closes the log. Starting a log fills PlayLog from the player's location and from a
 * short burst of accelerometer and light readings. A background thread then waits 500 ms for those
 * readings, posts them, and stores the returned log key, which the 60-second and end requests
 * depend on.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

import kr.dorrara.dingaradioplayerlibrary.Location;

import org.json.JSONObject;

class PlayLogMgr {
	public static final String TAG = PlayLogMgr.class.getSimpleName();
	/**
	 * The seconds of play on one song before its 60-second log is due.
	 */
	public static final int LOG_RETRY_TIME = 60; // seconds

	
	public static boolean isSend60SecOver() {
		return PlayLog.getInstance().isSend60SecOver();
	}
	
	public static int getElapseTime() {
		return PlayLog.getInstance().getElapseTime();
	}
	
	
	/**
	 * All values are read from the player and PlayLog once, before any branch, so every comparison
	 * below sees the state at entry. Statuses other than 0, 1 and 4 do nothing. Any exception,
	 * including one from the player, is swallowed, and that call logs nothing.
	 */
	public static void send(int playStatus, HlsPlayerWrapper hlsPlayer) {
		try {
			PlayLog playLog = PlayLog.getInstance();	
			String sessionKey = hlsPlayer.getSessionKey();
			int playerChId = hlsPlayer.getLastPlayChannelId();
			int playerSongId = hlsPlayer.getCurrSongId();
			int elapseTime = PlayLogMgr.getElapseTime();
			boolean over60Sec = PlayLogMgr.isSend60SecOver();
			int logSongId = playLog.getSongId();
				
				
			// -----------------------------------------------
			// 로그 시작
			// -----------------------------------------------
			if(playStatus == 1) {
			
				// Any unfinished log is cleared here without an end request being sent for it.
				playLog.clear();
				playLog.setChannelId(playerChId);
				playLog.setSongId(playerSongId);
				playLog.setAddInfo(hlsPlayer.getLastSuggInfo());
				PlayLogMgr.setLocationInfo(hlsPlayer, playLog);
				PlayLogMgr.sendStartLog(sessionKey, playLog);
			// -----------------------------------------------
			// stop or song-change 로그 전송 및 start log 전송
			// -----------------------------------------------
			} else if(playStatus == 4) {
				
				// A different song id means the song changed. The end request uses the old values
				// still in playLog, so it has to run before clear() wipes them.
				if(logSongId != playerSongId) { 
					PlayLogMgr.sendStopLog(hlsPlayer, sessionKey, playLog.getLog_key(), playLog.getChannelId(), playLog.getSongId());
					
					
					playLog.clear();
					playLog.setChannelId(playerChId);
					playLog.setSongId(playerSongId);
					playLog.setAddInfo(hlsPlayer.getLastSuggInfo());
					PlayLogMgr.setLocationInfo(hlsPlayer, playLog);
					PlayLogMgr.sendStartLog(sessionKey, playLog);
				} else {
					// Example: a song stamped at 0 s, with a status-4 report at 61 s and the flag
					// false, sends the log. Later reports see the flag true and send nothing more.
					// The flag is set even when sendOver60SecLog returns early, so each song gets
					// at most one attempt.
					if(elapseTime >= LOG_RETRY_TIME && over60Sec == false) {
						PlayLogMgr.sendOver60SecLog(sessionKey, playLog.getLog_key(), playLog.getChannelId(), playLog.getSongId());
						playLog.setSend60SecOver(true);
					}
				}
			// -----------------------------------------------
			// 재생 stop
			// -----------------------------------------------	
			} else if(playStatus == 0) {
				
				// playLog keeps its values after this stop request.
				PlayLogMgr.sendStopLog(hlsPlayer, sessionKey, playLog.getLog_key(), playLog.getChannelId(), playLog.getSongId());
			}
		} catch (Exception e) {
			
		}
		

	}
	
	//------------------------------------------------------------------------------
	// 가속도, 밝기 정보 설정
	//------------------------------------------------------------------------------

	static float[] m_gravity_data = new float[3];
	/**
	 * Shared across calls: m_gravity_data keeps its gravity estimate from earlier songs, and
	 * m_accel_data holds the latest reading with that estimate taken out.
	 */
	static float[] m_accel_data = new float[3];
	/**
	 * The weight kept from the old gravity estimate in the low-pass filter; each new reading adds
	 * 1 - alpha = 0.2.
	 */
	static final float alpha = 0.8f;
	
	/**
	 * Registers for accelerometer and light readings at the fastest rate. The listener unregisters
	 * itself once both kinds have been received, or at the first reading after the 500 ms that
	 * sendStartLog waits for them.
	 */
	public static void setLocationInfo(HlsPlayerWrapper hlsPlayer, PlayLog playLog) {
		// latitude, longitude, speed, gps_type: the location the app set last
		Location location = hlsPlayer.getCurrentLocation();
		// Without a location, the -1 and null values left by clear() stay in place.
		if(location != null) {
			playLog.setLatitude(location.getLatitude());
			playLog.setLongitude(location.getLongitude());
			playLog.setSpeed(location.getSpeed());
			playLog.setGps_type(location.getGpsType());
		}
		Context context = hlsPlayer.getContext();
		// brightness, acceleration
		try {
			// A null context or a missing sensor service ends in the empty catch below, leaving
			// brightness and acceleration at -1.
			SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			final Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			final Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			SensorEventListener sensorLsr = new SensorEventListener() {
				private boolean changeAcc = false;
				private boolean changeLight = false;
				private final long registerTime = System.currentTimeMillis();
						
				@Override
				public void onSensorChanged(SensorEvent event) {
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

						// Example: starting from a zero estimate, a z reading of 9.8 gives gravity
						// 0.2 × 9.8 = 1.96 and acceleration 9.8 − 1.96 = 7.84, so the first
						// readings after a cold start still include most of gravity.
						m_gravity_data[0] = alpha* m_gravity_data[0] + (1 - alpha) * event.values[0];
						m_gravity_data[1] = alpha* m_gravity_data[1] + (1 - alpha) * event.values[1];
						m_gravity_data[2] = alpha* m_gravity_data[2] + (1 - alpha) * event.values[2];
						
						m_accel_data[0] = event.values[0] - m_gravity_data[0];
						m_accel_data[1] = event.values[1] - m_gravity_data[1];
						m_accel_data[2] = event.values[2] - m_gravity_data[2];
						
						// This is the sum of the absolute axis values, not the vector length. Each
						// reading overwrites the one before, so playLog keeps the latest value.
						double acc = Math.abs(m_accel_data[0]) + Math.abs(m_accel_data[1]) + Math.abs(m_accel_data[2]);
						playLog.setAcceleration(acc);
						changeAcc = true;
					} else if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
						float lux = event.values[0];
						// The lux value is truncated to an int.
						playLog.setBrightness((int)lux);
						changeLight = true;
					}
					if((changeAcc && changeLight) || System.currentTimeMillis() - registerTime >= 500) {
						mSensorManager.unregisterListener(this);
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					// do nothing
				}
			};
			mSensorManager.registerListener(sensorLsr, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
			mSensorManager.registerListener(sensorLsr, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e) {
			
		}
		
	}
	
	//------------------------------------------------------------------------------
	// 데이터연동 : 재생 시작 로그 전송
	//------------------------------------------------------------------------------
	private static void sendStartLog(final String sessionKey, final PlayLog playLog) {
		// The ids are captured now so the response handler can tell whether playLog has since
		// moved on to another song.
		final int channelId = playLog.getChannelId();
		final int songId = playLog.getSongId();
		Runnable sendAble = new Runnable() {
		
			@Override
			public void run() {
				try {
					RestHttpTask.OnPostExecute postExec = new RestHttpTask.OnPostExecute() {
						
						@Override
						public void onPostExecute(int httpStatus, String xStatusCode, String xStatusReason, List<Header> resHeader, byte[] httpBody) {
							if(httpStatus == 200) {
								try {
									String str = new String(httpBody, "UTF-8");
									JSONObject jsonObject = new JSONObject(str);
									String log_key = jsonObject.getString("log_key");
									// Until this key arrives, the 60-second and end logs for this
									// song are skipped. A key that comes after the song changed is not
									// this song's.
									if(playLog.getChannelId() == channelId && playLog.getSongId() == songId)
										playLog.setLog_key(log_key);
								} catch (Exception e) {
									Log.e(TAG, "sendLogStart onPostExecute[" + e + "]", e);
								}
							} else {
								Log.e(TAG, "sendLogStart error [/v1/log/" + playLog.getChannelId() + "/" + playLog.getSongId() + "/start] onPostExecute[" + xStatusCode + "][" + xStatusReason + "]");
							}
						}
						
						@Override
						public void onHttpException(int errorType, Exception e) {
							Log.e(TAG, "sendLogStart onHttpException[" + e + "]", e);
						}
					};
					// Gives the listener registered in setLocationInfo time to write acceleration
					// and brightness into playLog; readings that have not arrived by then are sent
					// as -1.
					Thread.sleep(500);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("latitude", playLog.getLatitude());
					jsonObj.put("longitude", playLog.getLongitude());
					jsonObj.put("speed", playLog.getSpeed());
					jsonObj.put("acceleration", playLog.getAcceleration());
					jsonObj.put("brightness", playLog.getBrightness());
					jsonObj.put("gps_type", playLog.getGps_type());
					jsonObj.put("simmilarity", playLog.getSimmilarity());
					jsonObj.put("sugg_engine", playLog.getSugg_engine());
					jsonObj.put("sugg_type", playLog.getSugg_type());
					jsonObj.put("sugg_ver", playLog.getSugg_ver());
					jsonObj.put("sugg_date", playLog.getSugg_date());
					jsonObj.put("flow_path", playLog.getFlow_path());
					byte[] postData = jsonObj.toString().getBytes("UTF-8");
					
					// The path takes the channel and song ids from playLog after the wait, not the
					// ids captured above.
					RestHttpTask httpTask = new RestHttpTask("POST", "/v1/log/" + playLog.getChannelId() + "/" + playLog.getSongId() + "/start", postData, postExec);
					httpTask.setSessionKey(sessionKey);
					httpTask.setUseSwTimeout(false);
					httpTask.execute();
				} catch (Exception e) {
					
				}
			}
		};
		// A new thread for each start log keeps the 500 ms wait off the caller's thread.
		new Thread(sendAble).start();
		
	}
	
	//------------------------------------------------------------------------------
	// 데이터연동 : log key, song id가 설정 되어 있는 경우에만 전송.
	//------------------------------------------------------------------------------
	private static void sendOver60SecLog(final String sessionKey, final String logKey, final int channelId, final int songId) {
		RestHttpTask.OnPostExecute postExec = new RestHttpTask.OnPostExecute() {
			
			@Override
			public void onPostExecute(int httpStatus, String xStatusCode, String xStatusReason, List<Header> resHeader, byte[] httpBody) {
				if(httpStatus != 200) {
					Log.e(TAG, "sendLog60SecOver [/v1/log/" + channelId + "/" + songId + "/play60sec/" + logKey + "] onPostExecute[" + xStatusCode + "][" + xStatusReason + "]");
				}
			}
			
			@Override
			public void onHttpException(int errorType, Exception e) {
				Log.e(TAG, "sendLog60SecOver onHttpException[" + e + "]", e);
			}
		};
		// The handler is built first but is only used past this check; with no log key or song id,
		// nothing is sent.
		if(logKey == null || songId == -1) return;
		// 데이터 연동
		RestHttpTask httpTask = new RestHttpTask("GET", "/v1/log/" + channelId + "/" + songId + "/play60sec/" + logKey, null, postExec);
		httpTask.setSessionKey(sessionKey);
		httpTask.setUseSwTimeout(false);
		httpTask.execute();
		
	}
	
	//------------------------------------------------------------------------------
	// 데이터연동 : log key, song id가 설정 되어 있는 경우에만 전송.
	//------------------------------------------------------------------------------
	private static void sendStopLog(final HlsPlayerWrapper hlsPlayer, final String sessionKey, final String logKey, final int channelId, final int songId) {
		RestHttpTask.OnPostExecute postExec = new RestHttpTask.OnPostExecute() {
			
			@Override
			public void onPostExecute(int httpStatus, String xStatusCode, String xStatusReason, List<Header> resHeader, byte[] httpBody) {
				if(httpStatus == 200) {
					try {
						// A 200 body is decoded with the platform default charset, and any JSON
						// error is dropped.
						JSONObject resJsonObj = new JSONObject(new String(httpBody));
						resJsonObj.getInt("ispayment");
						resJsonObj.getInt("possibleplay");
					} catch (Exception e) {
					}
				} else {
					Log.e(TAG, "sendLogStop error [/v1/log/" + channelId + "/" + songId + "/end/" + logKey + "] onPostExecute[" + xStatusCode + "][" + xStatusReason + "]");
				}
			}
			
			@Override
			public void onHttpException(int errorType, Exception e) {
			}
		};
		// An end request needs both a log key and a song id; the values come from playLog as they
		// were before any clear().
		if(logKey == null || songId == -1) return;
		// 데이터 연동
		RestHttpTask httpTask = new RestHttpTask("GET", "/v1/log/" + channelId + "/" + songId + "/end/" + logKey, null, postExec);
		httpTask.setSessionKey(sessionKey);
		httpTask.setUseSwTimeout(false);
		httpTask.execute();
	}
}
