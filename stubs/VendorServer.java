// Stand-in for the vendor's licence and update server, which can't be had here.
// Run: java stubs/VendorServer.java PORT VERSION
// It listens on 127.0.0.1:PORT, refuses every licence key, always, and names VERSION as the latest
// version. Point the program at it with "serverUrl": "http://127.0.0.1:PORT" in its settings file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {

	public static void main(String[] args) throws IOException {

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/license", exchange -> answer(exchange, "invalid"));
		server.createContext("/version", exchange -> answer(exchange, args[1]));
		server.start();
		System.out.println("Vendor server stand-in on 127.0.0.1:" + args[0] + ", latest version " + args[1]);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {

		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
