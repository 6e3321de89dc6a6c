package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the photo service's own server: the app's API under /api, the feed page and the
 * pages that connect social networks; it also answers the Graph calls of the Facebook stand-in
 * (/graph/) and a Foursquare-shaped venue search (/v2/venues/search). In memory, on 127.0.0.1
 * only, loaded afresh from the seed in stubs/server/data at each start. Paths, parameters and JSON:
 * the contract shared with the app (README).
 * <p>
 * By hand: mvn -q -B test-compile exec:java@server -Dserver.port=8080 (default 8080; 0 = any free
 * port). From tests: String root = StubServer.start(0) gives http://127.0.0.1:PORT, the app's
 * setting "baseUrl" is root + "/api"; StubServer.stop() ends it.
 */
public final class StubServer {
	private static HttpServer sServer;

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8080"));
		String root = start(port);
		System.out.println("Stand-in server at " + root + " (app setting baseUrl: " + root + "/api). Stop with Ctrl-C.");
		Thread.currentThread().join();
	}

	/** Starts the server on the given port (0: any free one) and returns its root URL. */
	public static synchronized String start(int port) throws IOException {
		stop();
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		String root = "http://127.0.0.1:" + server.getAddress().getPort();
		final Store store = new Store(root);
		final Api api = new Api(store);
		final Graph graph = new Graph(store);
		final Pages pages = new Pages(store);
		// no executor: one thread answers the requests one after the other, so the store needs no locks
		server.createContext("/", exchange -> answer(exchange, store, api, graph, pages));
		server.start();
		sServer = server;
		return root;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void answer(HttpExchange exchange, Store store, Api api, Graph graph, Pages pages) throws IOException {
		try {
			Request r = new Request(exchange);
			if (r.path.startsWith("/api/")) {
				api.handle(r);
			} else if (r.path.equals("/graph") || r.path.startsWith("/graph/")) {
				graph.handle(r);
			} else if (r.path.equals("/v2/venues/search")) {
				Venues.handle(r, store);
			} else if (r.path.startsWith("/images/") && store.images.get(r.path.substring(8)) != null) {
				r.send(200, "image/jpeg", store.images.get(r.path.substring(8)));
			} else if (!pages.handle(r)) {
				r.send(404, "text/plain; charset=utf-8", ("Nothing at " + r.path).getBytes("UTF-8"));
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			byte[] body = Json.write(Json.obj("status", 500, "message", e.toString())).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}
	}
}
