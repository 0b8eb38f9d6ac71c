/*
 * Stand-in for the ad network's tracking server (an ad service, not rebuilt here).
 * An HTTP server that takes GET /apptracking.php, records each install it is told of
 * (appid, udid, ua) and answers 200, or 400 when appid or udid is missing.
 * By hand: java stubs/TrackingServer.java PORT, then run the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so the library's URLs reach it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
	public final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/apptracking.php", exchange -> {
			Map<String, String> install = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				install.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			int status = 400;
			if (!install.getOrDefault("appid", "").isEmpty() && !install.getOrDefault("udid", "").isEmpty()) {
				installs.add(install);
				System.out.println("install recorded: " + install);
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new TrackingServer(Integer.parseInt(args[0]));
	}
}
