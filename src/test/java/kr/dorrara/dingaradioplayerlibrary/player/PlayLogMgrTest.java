/*
 * Checks the play logs sent to the local RadioServer while a channel plays: a start log per song
 * whose returned key the end and 60-second logs carry, and a start log body built from suggestion
 * info, location and sensor readings. PlayLog is one instance shared by all players, so tests read
 * its key through awaitLogKey and move its logTimeMillis back by reflection to fake elapsed play
 * time. Requests are matched by method, path and this test's session key.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import kr.dorrara.dingaradioplayerlibrary.Location;
import kr.dorrara.dingaradioplayerlibrary.RadioPlayer.Bitrate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The play logs that a playing channel sends, and what the start log carries. */
public class PlayLogMgrTest extends PlayerTestBase {

	@Test
	public void aNewSongEndsTheOldLogAndStartsAnotherAndStopEndsIt() throws Exception {
		String firstKey = playUntilLogged(2);
		// Read only after the key is back, so it is the song the first key belongs to.
		int firstSong = player.getCurrSongId();

		// channel 2's songs last 4 s
		int nextSong = Integer.parseInt(nextEvent().substring("Song:".length()));

		// The old song's end log carries the old key, and "-> 200" is the status the server
		// printed for it.
		assertTrue(awaitRequest("GET /v1/log/2/" + firstSong + "/end/" + firstKey).contains("-> 200"));
		awaitRequest("POST /v1/log/2/" + nextSong + "/start");
		// The second song's own key: the stop's end log must carry it, not firstKey.
		String nextKey = awaitLogKey();
		player.stopChannel();
		assertTrue(awaitRequest("GET /v1/log/2/" + nextSong + "/end/" + nextKey).contains("-> 200"));
	}

	@Test
	public void theSixtySecondLogIsSentOncePerSong() throws Exception {
		String logKey = playUntilLogged(1);

		// With the song's start 61 s back, the next monitoring run at status 4 is expected to send
		// the 60-second log.
		setSongStartedSecondsAgo(61);

		assertTrue(awaitRequest("GET /v1/log/1/101/play60sec/" + logKey).contains("-> 200"));
		Thread.sleep(2100);
		// Further monitoring runs over 2.1 s must not send it again for the same song and key.
		assertEquals(1, countRequests("GET /v1/log/1/101/play60sec/" + logKey));
	}

	@Test
	public void noSixtySecondOrEndLogWithoutAKey() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");

		// the start log's key comes back no sooner than 500 ms after Play
		setSongStartedSecondsAgo(61);
		// Status 4 and status 0 are sent before any key exists and are expected to send nothing.
		PlayLogMgr.send(4, player);
		PlayLogMgr.send(0, player);

		awaitLogKey();
		Thread.sleep(1500);
		// The path prefix without a key matches a 60-second or end log with any key.
		assertEquals(0, countRequests("GET /v1/log/1/101/play60sec/"));
		assertEquals(0, countRequests("GET /v1/log/1/101/end/"));
	}

	@Test
	public void suggestionInfoAndLocationGoInTheStartLog() throws Exception {
		HashMap<String, Object> suggInfo = new HashMap<String, Object>();
		// Text "0.87" is expected to arrive as the number 0.87, while the other values stay text,
		// sugg_ver "2" included.
		suggInfo.put("simmilarity", "0.87");
		suggInfo.put("sugg_engine", "cf");
		suggInfo.put("sugg_type", "artist");
		suggInfo.put("sugg_ver", "2");
		suggInfo.put("sugg_date", "20261216");
		suggInfo.put("flow_path", "home/recommend");
		// Speed 42 is expected to arrive as an int under speed, and the type under gps_type.
		player.setLocation(new Location(37.56, 126.97, 42, "gps"));

		player.playChannel(1, Bitrate.High, suggInfo);

		JSONObject body = startLogBody(1, 101);
		assertEquals(0.87, body.getDouble("simmilarity"), 0);
		assertEquals("cf", body.getString("sugg_engine"));
		assertEquals("artist", body.getString("sugg_type"));
		assertEquals("2", body.getString("sugg_ver"));
		assertEquals("20261216", body.getString("sugg_date"));
		assertEquals("home/recommend", body.getString("flow_path"));
		assertEquals(37.56, body.getDouble("latitude"), 0);
		assertEquals(126.97, body.getDouble("longitude"), 0);
		assertEquals(42, body.getInt("speed"));
		assertEquals("gps", body.getString("gps_type"));
	}

	@Test
	public void sensorReadingsGoInTheStartLog() throws Exception {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		sensors.addSensor(accelerometer);
		sensors.addSensor(light);

		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");
		// 9.8 on the z axis is the only acceleration sent.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {120.5f}).build());

		JSONObject body = startLogBody(1, 101);
		// gravity is filtered out: 9.8 - 0.2 * 9.8
		assertEquals(7.84, body.getDouble("acceleration"), 0.001);
		// 120.5 is read back with getInt, which yields 120.
		assertEquals(120, body.getInt("brightness"));
		// Both listeners must be unregistered once the start log is built.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void withoutALightSensorTheAccelerometerIsLetGoOnceTheStartLogIsBuilt() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);

		player.playChannel(1, Bitrate.High, null);
		startLogBody(1, 101);
		// at rest, so that the gravity estimate that the next test starts from stays as it is
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 0f}).build());

		// With no light sensor to wait for, the accelerometer listener must still be removed.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void aBlankOrMissingSimmilarityGivesZero() {
		// The shared instance keeps what earlier calls set, so each step starts from the value
		// left by the one before.
		PlayLog playLog = PlayLog.getInstance();
		HashMap<String, Object> suggInfo = new HashMap<String, Object>();
		suggInfo.put("simmilarity", "0.5");
		playLog.setAddInfo(suggInfo);
		assertEquals(0.5, playLog.getSimmilarity(), 0);

		suggInfo.put("simmilarity", "");
		playLog.setAddInfo(suggInfo);
		// Blank text gives 0 instead of failing to parse.
		assertEquals(0, playLog.getSimmilarity(), 0);

		// from a set value again, so that the missing key is what brings it back to 0
		suggInfo.put("simmilarity", "0.5");
		playLog.setAddInfo(suggInfo);
		suggInfo.remove("simmilarity");
		playLog.setAddInfo(suggInfo);
		assertEquals(0, playLog.getSimmilarity(), 0);
	}

	private JSONObject startLogBody(int channelId, int songId) throws Exception {
		String request = awaitRequest("POST /v1/log/" + channelId + "/" + songId + "/start");
		// The server prints the request as "... body=<json> -> status"; adding 5 skips "body=",
		// and " -> " ends the JSON.
		return new JSONObject(request.substring(request.indexOf("body=") + 5, request.indexOf(" -> ")));
	}

	private void setSongStartedSecondsAgo(int seconds) throws Exception {
		// Reflection reaches the private start time of the song that plays.
		Field logTimeMillis = PlayLog.class.getDeclaredField("logTimeMillis");
		logTimeMillis.setAccessible(true);
		// The long multiply keeps the offset exact: 61 gives 61000 ms before now.
		logTimeMillis.setLong(PlayLog.getInstance(), System.currentTimeMillis() - seconds * 1000L);
	}
}
