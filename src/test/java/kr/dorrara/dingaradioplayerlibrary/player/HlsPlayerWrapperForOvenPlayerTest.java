/*
 * Drives a player through playChannel, stopChannel, stopChannelForError and setVolume against the
 * local RadioServer, and checks, through PlayerTestBase's event queue, the order of songs and
 * states the app is told, the HLS address handed to OvenMediaPlayer and the requests the server
 * saw. Channel 1 is expected to carry song 101 with fixed meta, channel 2 to change songs every
 * few seconds, and channel 99 to be refused with CH_001. Every test leaves the final stop to the
 * base class.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import kr.dorrara.dingaradioplayerlibrary.RadioPlayer.Bitrate;

import org.junit.Test;

/** The channel jobs, as an app calls them, against the radio-server replacement. */
public class HlsPlayerWrapperForOvenPlayerTest extends PlayerTestBase {

	@Test
	public void playChannelLoadsMetaAndPlaysThe128kStream() throws Exception {
		player.playChannel(1, Bitrate.High, null);

		// The song is expected before Prepare: the meta is read and its song told before the
		// stream is opened.
		assertEquals("Song:101", nextEvent());
		assertEquals("Prepare", nextEvent());
		assertEquals("Play", nextEvent());
		String stream = serverUrl + "/hls/1/";
		// High selects the 128k playlist under /hls/<channel>/, while Low selects 64k, as the next
		// test expects.
		assertEquals(stream + "128k/playlist.m3u8", player.getPlayer().getDataSource());
		assertEquals("Morning Ballads", player.getLastChannel());
		assertEquals("Spring Rain", player.getLastSong());
		assertEquals("Kim Sora", player.getLastArtist());
		assertEquals(stream + "250.jpg", player.getLastImage());
		assertEquals(1, player.getNowPlayingrChannelId());
		assertEquals(101, player.getCurrSongId());
		assertEquals(101, player.getCurrentSong().getSongId());
		assertEquals("Morning Ballads", player.getChannelInfo().get("channel_name"));
		// the server saw the session key
		awaitRequest("GET /v1/channel/1/play");
	}

	@Test
	public void lowBitratePlaysThe64kStream() throws Exception {
		player.playChannel(2, Bitrate.Low, null);

		awaitEvent("Play");
		assertEquals(serverUrl + "/hls/2/64k/playlist.m3u8", player.getPlayer().getDataSource());
	}

	@Test
	public void theChannelThatPlaysIsNotAskedForAgain() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");

		// Asking again for the channel already playing, even at another bitrate, is expected to do
		// nothing.
		player.playChannel(1, Bitrate.Low, null);

		// poll gives null when no event arrives within the second, so any Stop, Song or Prepare
		// here fails the test.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals(serverUrl + "/hls/1/128k/playlist.m3u8", player.getPlayer().getDataSource());
	}

	@Test
	public void twoQuickRequestsForAChannelPlayItOnce() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		// The second call comes while the first still loads its meta and is expected to be
		// dropped.
		player.playChannel(1, Bitrate.High, null);

		awaitEvent("Play");
		Thread.sleep(1500);
		// awaitEvent has consumed everything up to the first Play, so a second Prepare or Play
		// would still sit in the queue.
		assertFalse(events.contains("Prepare"));
		assertFalse(events.contains("Play"));
	}

	@Test
	public void anotherChannelStopsThenPlaysIt() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");

		player.playChannel(2, Bitrate.High, null);

		// A different channel is expected to stop the old one first, then tell channel 2's song,
		// whose id starts with 2.
		assertEquals("Stop", nextEvent());
		assertTrue(nextEvent().startsWith("Song:2"));
		assertEquals("Prepare", nextEvent());
		assertEquals("Play", nextEvent());
		assertEquals(2, player.getNowPlayingrChannelId());
		assertEquals(serverUrl + "/hls/2/128k/playlist.m3u8", player.getPlayer().getDataSource());
	}

	@Test
	public void aChannelTheServerRefusesGivesItsStatusCode() throws Exception {
		player.playChannel(99, Bitrate.High, null);

		// The server's x-status-code reaches the listener as the error code, and no stream is
		// opened.
		assertEquals("Error:CH_001", nextEvent());
		assertNull(player.getPlayer().getDataSource());
	}

	@Test
	public void anUnreachableServerGivesErrorWithoutCode() throws Exception {
		int closedPort;
		// Port 0 picks a free port; closing the socket leaves nothing listening there, so the
		// request fails with no response and the code is null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		RestHttpSync.setServerUrl("http://127.0.0.1:" + closedPort);

		player.playChannel(1, Bitrate.High, null);

		assertEquals("Error:null", nextEvent());
	}

	@Test(expected = IOException.class)
	public void aMethodTheRequestorCannotSendIsAnErrorNotAStatus() throws Exception {
		// A method the requestor cannot send must throw IOException rather than return an HTTP
		// status.
		new HttpRequestorAndroidSDK(HttpRequestorAndroidSDK.REMOVE, serverUrl + "/v1/channel/1/play", true).request();
	}

	@Test
	public void stopChannelStopsEndsThePollingAndSendsTheEndLog() throws Exception {
		String logKey = playUntilLogged(1);

		player.stopChannel();

		assertEquals("Stop", nextEvent());
		// -1000 is the channel id the player is expected to report once stopped.
		assertEquals(-1000, player.getNowPlayingrChannelId());
		assertTrue(awaitRequest("GET /v1/log/1/101/end/" + logKey).contains("-> 200"));
		int metaRequests = countRequests("GET /v1/channel/1/play");
		Thread.sleep(2500);
		// The meta poll count taken at the stop must not grow over 2.5 s, so the song-update timer
		// has to be cancelled.
		assertEquals(metaRequests, countRequests("GET /v1/channel/1/play"));
	}

	@Test
	public void aStopWhileTheMetaLoadsKeepsThePlayerStopped() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		// The stop comes before the meta is back; the late meta must then neither prepare nor
		// play.
		player.stopChannel();

		assertEquals("Stop", nextEvent());
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		// Play status 0 with no data source shows the late meta was thrown away.
		assertEquals(0, player.getPlayStatus());
		assertNull(player.getPlayer().getDataSource());
	}

	@Test
	public void stopChannelForErrorTellsTheCode() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");

		// NETWORK_ONLY_WIFI is expected to reach the app as NE_002.
		player.stopChannelForError(HlsPlayerWrapperForOvenPlayer.NETWORK_ONLY_WIFI);

		assertEquals("Error:NE_002", nextEvent());
		assertEquals(-1000, player.getNowPlayingrChannelId());
	}

	@Test
	public void volumeGoesThroughThePlayer() {
		player.setVolume(0.25f);

		assertEquals(0.25f, player.getPlayer().getVolume(), 0f);
		assertEquals(0.25f, player.getVolume(), 0f);
	}

	@Test
	public void playerErrorAndCompletionReachTheApp() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");

		// The player's error listener is called directly, and its code 7 becomes the error text.
		player.mpErrorLsr.onError(player.getPlayer(), 7);
		assertEquals("Error:7", nextEvent());

		player.mpCompleteLsr.onCompletion(player.getPlayer());
		assertEquals("Stop", nextEvent());
	}

	@Test
	public void aNewSongOnTheServerReachesTheApp() throws Exception {
		player.playChannel(2, Bitrate.High, null);
		// The first event is channel 2's opening song; the one after Play comes from the polling
		// task when the server moves on.
		String first = nextEvent();
		awaitEvent("Play");

		String next = nextEvent();

		assertTrue(next.startsWith("Song:2"));
		assertNotEquals(first, next);
		// Stripping the "Song:" prefix gives the id, as "Song:203" gives 203.
		int songId = Integer.parseInt(next.substring("Song:".length()));
		assertEquals(songId, player.getCurrSongId());
		assertEquals(songId, player.getCurrentSong().getSongId());
	}

	@Test
	public void metaIsReusedWithinItsLifeTimeAndLoadedAgainAfter() throws Exception {
		player.playChannel(1, Bitrate.High, null);
		awaitEvent("Play");
		player.stopChannel();
		awaitEvent("Stop");

		// within the same second: no new meta, so no song is told
		player.playChannel(1, Bitrate.High, null);
		// Prepare comes first here, with no Song before it.
		assertEquals("Prepare", nextEvent());
		assertEquals("Play", nextEvent());
		player.stopChannel();
		awaitEvent("Stop");

		// After 1.1 s the meta has expired, so it is loaded again and song 101 is told once more.
		Thread.sleep(1100);
		player.playChannel(1, Bitrate.High, null);
		assertEquals("Song:101", nextEvent());
		awaitEvent("Play");
	}
}
