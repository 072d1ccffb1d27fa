// Replacement for the radio server, for trying and testing the library on this machine (see README).
// JDK only; run it on its own with: java stubs/radioserver/RadioServer.java 8080
// Each channel has a playlist whose current song moves on with the time since the server started.
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {

	/** id, name, seconds a song, then artist and title pairs. */
	private static final Object[][] CHANNELS = {
		{1, "Morning Ballads", 600, "Kim Sora", "Spring Rain", "Lee Jun", "Old Road", "Park Mina", "Blue Hour"},
		{2, "Short Hits", 4, "The Minutes", "Quick One", "Two Beats", "Brief", "Tempo", "Next Up"},
	};

	private final long startMillis = System.currentTimeMillis();
	private final HttpServer server;
	private final AtomicInteger lastKey = new AtomicInteger();
	/** log key -> "channel/song" it was issued for */
	private final Map<String, String> logKeys = new ConcurrentHashMap<>();
	/** every request as printed: method, path, session key, body, then the answer */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public RadioServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
				+ " session=" + ex.getRequestHeaders().getFirst("x-session-key") + (body.isEmpty() ? "" : " body=" + body);
		String[] p = ex.getRequestURI().getPath().split("/");
		String answer;
		try {
			if (p.length == 5 && p[2].equals("channel") && p[4].equals("play")) {
				answer = channelPlay(ex, Integer.parseInt(p[3]));
			} else if (p.length >= 6 && p[2].equals("log")) {
				answer = log(ex, p[3] + "/" + p[4], p[5], p.length > 6 ? p[6] : null);
			} else {
				answer = refuse(ex, 404, "NOT_FOUND", "no such path");
			}
		} catch (NumberFormatException e) {
			answer = refuse(ex, 404, "NOT_FOUND", "no such path");
		}
		request += " -> " + ex.getResponseCode() + " " + answer;
		requests.add(request);
		System.out.println(request);
	}

	private String channelPlay(HttpExchange ex, int id) throws IOException {
		for (Object[] ch : CHANNELS) {
			if ((Integer) ch[0] != id)
				continue;
			int songs = (ch.length - 3) / 2;
			int index = (int) ((System.currentTimeMillis() - startMillis) / 1000 / (Integer) ch[2] % songs);
			String stream = "http://" + ex.getRequestHeaders().getFirst("Host") + "/hls/" + id + "/";
			return send(ex, 200, "{\"channel_id\":" + id + ",\"channel_name\":\"" + ch[1] + "\""
					+ ",\"128k_url\":\"" + stream + "128k/playlist.m3u8\",\"64k_url\":\"" + stream + "64k/playlist.m3u8\""
					+ ",\"image_630_url\":\"" + stream + "630.jpg\",\"image_455_url\":\"" + stream + "455.jpg\",\"image_250_url\":\"" + stream + "250.jpg\""
					+ ",\"current_play\":{\"current_song\":" + (id * 100 + index + 1)
					+ ",\"current_artist_name\":\"" + ch[3 + index * 2] + "\",\"current_song_name\":\"" + ch[4 + index * 2] + "\"}}");
		}
		return refuse(ex, 404, "CH_001", "no such channel");
	}

	/** start issues a key for channel/song; play60sec and end take only a key issued for that channel/song. */
	private String log(HttpExchange ex, String channelSong, String kind, String key) throws IOException {
		if (kind.equals("start") && ex.getRequestMethod().equals("POST")) {
			String newKey = "LK" + lastKey.incrementAndGet();
			logKeys.put(newKey, channelSong);
			return send(ex, 200, "{\"log_key\":\"" + newKey + "\"}");
		}
		if (key == null || !channelSong.equals(logKeys.get(key)))
			return refuse(ex, 404, "LOG_001", "unknown log key");
		if (kind.equals("play60sec"))
			return send(ex, 200, "{}");
		if (kind.equals("end")) {
			logKeys.remove(key);
			return send(ex, 200, "{\"ispayment\":0,\"possibleplay\":1}");
		}
		return refuse(ex, 404, "NOT_FOUND", "no such path");
	}

	private String refuse(HttpExchange ex, int status, String code, String reason) throws IOException {
		ex.getResponseHeaders().add("x-status-code", code);
		ex.getResponseHeaders().add("x-status-reason", reason);
		return send(ex, status, "");
	}

	private String send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
		return json;
	}

	public static void main(String[] args) throws IOException {
		RadioServer radioServer = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("radio server replacement on http://localhost:" + radioServer.getPort());
	}
}
