// The app's side of the library, run under Robolectric (Android's host on the JVM). See README:
//   mvn -B -q test -Dtest=PlayExample -Dserver=http://localhost:8080 -Dchannel=2 -Dbitrate=High -Dseconds=20
package example;

import java.util.HashMap;

import kr.dorrara.dingaradioplayerlibrary.Location;
import kr.dorrara.dingaradioplayerlibrary.RadioPlayer;
import kr.dorrara.dingaradioplayerlibrary.Song;
import kr.dorrara.dingaradioplayerlibrary.player.HlsPlayerWrapperForOvenPlayer;
import kr.dorrara.dingaradioplayerlibrary.player.RestHttpSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayExample {

	@Test
	public void play() throws InterruptedException {
		// The address comes from -Dserver, or localhost:8080 without it; it is static and must be
		// set before playChannel, since every request URL is built from it.
		RestHttpSync.setServerUrl(System.getProperty("server", "http://localhost:8080"));
		HlsPlayerWrapperForOvenPlayer player = new HlsPlayerWrapperForOvenPlayer(RuntimeEnvironment.getApplication());
		player.setSessionKey("example-session");
		// Speed 0 and type "gps" go into the start log with the coordinates.
		player.setLocation(new Location(37.5665, 126.978, 0, "gps"));
		player.setOnChangedListener(new RadioPlayer.OnChangedListener() {
			@Override
			public void onStateChanged(RadioPlayer.PlayerState state, String errorCode) {
				// errorCode is only printed for Error, since the listener passes it only then, and
				// it can still print as null.
				System.out.println("state: " + state + (state == RadioPlayer.PlayerState.Error ? " " + errorCode : ""));
			}

			@Override
			public void onSongChanged(Song song) {
				System.out.println("song: " + song.getSongId() + " " + song.getArtistName() + " - " + song.getSongName());
			}
		});
		HashMap<String, Object> suggInfo = new HashMap<String, Object>();
		suggInfo.put("flow_path", "example");

		// Integer.getInteger gives 1 when -Dchannel is missing or not a number; Bitrate.valueOf
		// throws IllegalArgumentException for anything but High or Low, case included.
		player.playChannel(Integer.getInteger("channel", 1), RadioPlayer.Bitrate.valueOf(System.getProperty("bitrate", "High")), suggInfo);
		// The long multiply keeps large -Dseconds values from overflowing: 20 gives 20000 ms.
		Thread.sleep(Integer.getInteger("seconds", 10) * 1000L);
		player.stopChannel();
		// the end log goes out on its own thread
		Thread.sleep(500);
	}
}
