/*
 * Stand-ins for the two servers the app talks to, which cannot be had here: the video site
 * (App.EXHOST, SiteStandIn) and the app's own server (App.MYHOST, AppServerStandIn). stubs/hosts
 * points both host names at 127.0.0.1; one HTTP server on port 80 answers both, by Host header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StandIns {
	public static final File STUBS = new File(System.getProperty("standin.dir", "stubs"));
	public static SiteStandIn site;
	public static AppServerStandIn appServer;
	private static HttpServer server;

	/** Starts the server once per process with the data from stubs/; later calls reload the data. */
	public static synchronized void start() throws IOException {
		site = new SiteStandIn(new File(STUBS, "site/catalogue.txt"));
		appServer = new AppServerStandIn(new File(STUBS, "appserver"));
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", exchange -> {
			try {
				String host = exchange.getRequestHeaders().getFirst("Host");
				if (host != null && host.startsWith("www.appserver.example"))
					appServer.handle(exchange);
				else
					site.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins listen on 127.0.0.1:80");
	}
}
