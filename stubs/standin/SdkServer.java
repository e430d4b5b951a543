/*
 * Routes each request by its path to a handler, and HttpServer picks the context with the longest
 * matching prefix, so "/" answers 404 only for paths no other context claims. Every poll reads the
 * data file fresh and adds lastpoll in seconds; a file that isn't valid JSON gives 500. Configs
 * and event bodies go into copy-on-write lists, which the server threads fill and tests read and
 * clear. Empty bodies are sent with length -1, meaning no body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, which can't be had here. It answers, by path, every URL that the
 * SDK calls: the notifications from a JSON data file that the user edits (lastpoll set to the time
 * of the answer), the dictionaries (stubs/dictionary_LANG.json), the feedback form, the getapps
 * click redirect to market://, the events (kept and printed), and the images and pages under
 * stubs/img and stubs/pages. The SDK keeps its hosts: point the JVM's http.proxyHost and
 * http.proxyPort at this server.
 *
 * java standin.SdkServer PORT [notifications.json]
 */
public class SdkServer {
	final File dir;
	final File data;
	final HttpServer server;
	// what the SDK sent: device configs and event reports, as received
	public final List<String> configs = new CopyOnWriteArrayList<String>();
	public final List<String> events = new CopyOnWriteArrayList<String>();

	SdkServer(int port, File dir, File data) throws IOException {
		this.dir = dir;
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ws/sdk/generic/v1/notifications/", this::notifications);
		server.createContext("/ws/sdk/generic/v1/events/", this::events);
		server.createContext("/ws/generic/dictionary.php", ex -> file(ex, new File(dir, "dictionary_" + query(ex, "lang") + ".json"), "application/json"));
		server.createContext("/ws/sdk/generic/v1/feedback/", this::feedback);
		server.createContext("/ws/sdk/generic/v1/click/", ex -> {
			ex.getResponseHeaders().set("Location", "market://details?id=" + query(ex, "id"));
			answer(ex, 302, "text/plain", new byte[0]);
		});
		server.createContext("/sdk/android/", ex -> file(ex, new File(dir, "img/" + name(ex)), "image/png"));
		server.createContext("/pages/", ex -> file(ex, new File(dir, "pages/" + name(ex)), "text/html"));
		server.createContext("/", ex -> answer(ex, 404, "text/plain", new byte[0]));
		server.start();
	}

	/**
	 * Starts on port (0 for a free one), with the images, pages and dictionaries in dir.
	 */
	public static SdkServer start(int port, File dir, File data) throws IOException {
		return new SdkServer(port, dir, data);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void notifications(HttpExchange ex) throws IOException {
		String config = query(ex, "config");
		if (config != null) {
			configs.add(config);
			System.out.println("[stand-in] device config: " + config);
		}
		try {
			JSONObject answer = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
			answer.put("lastpoll", System.currentTimeMillis() / 1000);
			answer(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.out.println("[stand-in] " + data + ": " + e);
			answer(ex, 500, "text/plain", new byte[0]);
		}
	}

	void events(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		events.add(body);
		System.out.println("[stand-in] events for " + query(ex, "t") + ": " + body);
		answer(ex, 200, "text/plain", "OK".getBytes());
	}

	void feedback(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			System.out.println("[stand-in] feedback: " + URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			answer(ex, 200, "text/html", "<p>Thank you!</p>".getBytes());
			return;
		}
		String form = "<form method=\"post\"><input type=\"hidden\" name=\"t\" value=\"" + query(ex, "t") + "\">"
				+ "<input type=\"hidden\" name=\"did\" value=\"" + query(ex, "did") + "\">"
				+ "<textarea name=\"message\"></textarea><input type=\"submit\" value=\"Send\"></form>";
		answer(ex, 200, "text/html", form.getBytes(StandardCharsets.UTF_8));
	}

	void file(HttpExchange ex, File f, String type) throws IOException {
		if (f.isFile())
			answer(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			answer(ex, 404, "text/plain", new byte[0]);
	}

	static String name(HttpExchange ex) {
		return new File(ex.getRequestURI().getPath()).getName();
	}

	static String query(HttpExchange ex, String key) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&"))
				if (pair.startsWith(key + "="))
					return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
		return null;
	}

	static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 1 ? args[1] : "stubs/notifications.json");
		SdkServer s = start(Integer.parseInt(args[0]), new File("stubs"), data);
		System.out.println("[stand-in] listening on 127.0.0.1:" + s.port() + ", notifications from " + data);
	}
}
