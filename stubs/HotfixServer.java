// Stand-in for the hotfix download server, which is not here.
// A small HTTP server on 127.0.0.1 that answers each request, also one sent to it as an HTTP
// proxy, with the file under FOLDER at the request's path, and 404 when there is none.
// Usage: java stubs/HotfixServer.java PORT FOLDER (PORT 0 takes a free port; the first line
// printed names the port).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HotfixServer {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();

		HttpServer httpServer = HttpServer.create(
			new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		httpServer.createContext("/", exchange -> _answer(exchange, folder));

		httpServer.start();

		System.out.println(
			"Serving " + folder + " on 127.0.0.1:" + httpServer.getAddress().getPort());
	}

	private static void _answer(HttpExchange exchange, Path folder) throws IOException {
		String path = exchange.getRequestURI().getPath();

		Path file = folder.resolve("." + path).normalize();

		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();

			return;
		}

		exchange.sendResponseHeaders(200, Files.size(file));

		try (OutputStream outputStream = exchange.getResponseBody()) {
			Files.copy(file, outputStream);
		}
	}

}
