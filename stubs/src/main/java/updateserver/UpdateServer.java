// Stand-in for MyCraft's update server and download host, which can't be had here: serves hash.php and the
// files of one folder over HTTP on this machine. Point the launcher at it with http.proxyHost/http.proxyPort.
package updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {
	private UpdateServer() {
	}

	/** Usage: UpdateServer FOLDER PORT [LOWEST_LAUNCHER_VERSION] */
	public static void main(String[] args) throws IOException {
		int lowest = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), lowest);
		System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on " + server.getAddress());
	}

	/**
	 * Serves, by the last segment of any requested path: hash.php, the MD5 of the folder's MyCraft.jar or OLDL
	 * when its lv parameter is below lowest; otherwise the folder's file of that name.
	 */
	public static HttpServer start(File folder, int port, int lowest) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				String path = exchange.getRequestURI().getPath();
				String name = path.substring(path.lastIndexOf('/') + 1);
				File file = new File(folder, name);
				if (name.equals("hash.php")) {
					String query = String.valueOf(exchange.getRequestURI().getQuery());
					int lv = query.startsWith("lv=") ? Integer.parseInt(query.substring(3)) : 0;
					send(exchange, 200, (lv < lowest ? "OLDL" : md5(new File(folder, "MyCraft.jar")))
							.getBytes(StandardCharsets.US_ASCII));
				} else if (!name.isEmpty() && file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
		return server;
	}

	private static String md5(File file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
