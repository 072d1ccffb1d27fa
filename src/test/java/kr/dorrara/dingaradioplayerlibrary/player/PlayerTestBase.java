package kr.dorrara.dingaradioplayerlibrary.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.dorrara.dingaradioplayerlibrary.RadioPlayer;
import kr.dorrara.dingaradioplayerlibrary.RadioPlayer.Bitrate;
import kr.dorrara.dingaradioplayerlibrary.Song;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

/**
 * Starts the radio-server replacement on a free localhost port and gives each test a player as an
 * app makes it, with a listener that records what the app is told: Prepare, Play, Stop,
 * Error:code, Song:id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	static int tests = 0;
	static RadioServer server;
	static String serverUrl;

	/** each test's own, so that its requests are told from those of players that earlier tests left */
	final String sessionKey = "session-" + ++tests;
	HlsPlayerWrapperForOvenPlayer player;
	final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws IOException {
		server = new RadioServer(0);
		serverUrl = "http://127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newPlayer() {
		RestHttpSync.setServerUrl(serverUrl);
		player = new HlsPlayerWrapperForOvenPlayer(RuntimeEnvironment.getApplication());
		player.setSessionKey(sessionKey);
		player.setOnChangedListener(new RadioPlayer.OnChangedListener() {
			@Override
			public void onStateChanged(RadioPlayer.PlayerState state, String errorCode) {
				events.add(state == RadioPlayer.PlayerState.Error ? "Error:" + errorCode : state.name());
			}

			@Override
			public void onSongChanged(Song song) {
				events.add("Song:" + song.getSongId());
			}
		});
	}

	/**
	 * All players share one PlayLog. Right after Play the player's thread still starts its timers,
	 * and the start log goes out 500 ms later: both are let through before the stop, or they would
	 * leave a player playing, or a log key, for the next test.
	 */
	@After
	public void stopPlayer() throws InterruptedException {
		Thread.sleep(700);
		player.stopChannel();
	}

	String nextEvent() throws InterruptedException {
		String event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event within 10 s", event);
		return event;
	}

	void awaitEvent(String event) throws InterruptedException {
		while (!nextEvent().equals(event));
	}

	/** Plays the channel until the start log's key has come back, and gives that key. */
	String playUntilLogged(int channelId) throws InterruptedException {
		player.playChannel(channelId, Bitrate.High, null);
		awaitEvent("Play");
		return awaitLogKey();
	}

	/** The log key of the song that plays, once the server has issued it. */
	String awaitLogKey() throws InterruptedException {
		for (int i = 0; i < 100 && (PlayLog.getInstance().isEmpty() || PlayLog.getInstance().getSongId() != player.getCurrSongId()); i++)
			Thread.sleep(100);
		assertNotNull("no log key", PlayLog.getInstance().getLog_key());
		return PlayLog.getInstance().getLog_key();
	}

	/** The first request of this test's session that starts with "METHOD path" as the server printed it: waits up to 10 s for it. */
	String awaitRequest(String methodAndPath) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String request : new ArrayList<String>(server.requests)) {
				if (isOfThisTest(request, methodAndPath))
					return request;
			}
			Thread.sleep(100);
		}
		fail("no request " + methodAndPath);
		return null;
	}

	int countRequests(String methodAndPath) {
		int count = 0;
		for (String request : new ArrayList<String>(server.requests)) {
			if (isOfThisTest(request, methodAndPath))
				count++;
		}
		return count;
	}

	private boolean isOfThisTest(String request, String methodAndPath) {
		return request.startsWith(methodAndPath) && request.contains(" session=" + sessionKey + " ");
	}
}
