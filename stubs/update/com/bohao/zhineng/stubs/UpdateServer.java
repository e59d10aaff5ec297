// Stand-in for the update server: serves the files of one folder over HTTP on this machine, such
// as version.json, which UpdateChecker fetches from the update_url string resource.
// Start it by hand from the project folder: java stubs/update/com/bohao/zhineng/stubs/UpdateServer.java stubs/update 8765
package com.bohao.zhineng.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
	}
}
