package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's order and picture server, which can't be reached from here. It runs on
 * the JDK's HTTP server on 127.0.0.1 and answers the two calls that the app makes:
 * service/send_mail_post_by_id.php takes an order and answers "1" when it is well formed, "0"
 * otherwise; service/get_image.php serves stubs/images/(hash)(type).png, or 404.
 */
public class ShopServer {

	/** The accepted orders, each as its form fields. */
	public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;

	/** Starts the server on the given port of 127.0.0.1; 0 takes a free one. */
	public ShopServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/send_mail_post_by_id.php", this::order);
		server.createContext("/service/get_image.php", this::image);
		server.start();
	}

	/** The address to give the app as its server, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static boolean wellFormed(Map<String, String> order) {
		if (!"order".equals(order.get("t")) || order.getOrDefault("a", "").isEmpty()
				|| order.getOrDefault("p", "").isEmpty()) {
			return false;
		}
		try {
			JSONArray items = new JSONArray(order.get("c"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Integer.parseInt(item.getString("id"));
				Integer.parseInt(item.getString("mod"));
				Integer.parseInt(item.getString("amount"));
			}
			return items.length() != 0;
		} catch (Exception e) {
			return false;
		}
	}

	private void order(HttpExchange exchange) throws IOException {
		Map<String, String> order = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		boolean accepted = "POST".equals(exchange.getRequestMethod()) && wellFormed(order);
		if (accepted) {
			orders.add(order);
			System.out.println("order accepted: " + order);
		}
		send(exchange, 200, (accepted ? "1" : "0").getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Path picture = Paths.get("stubs", "images", query.get("hash") + query.get("type") + ".png");
		if (Files.isRegularFile(picture)) {
			send(exchange, 200, Files.readAllBytes(picture));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
