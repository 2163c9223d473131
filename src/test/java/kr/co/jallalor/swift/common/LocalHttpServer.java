/*
 * Runs the JDK HttpServer on a system-chosen loopback port and answers every path with one fixed
 * status, content type and body. It records the last request body as UTF-8 text, and url() builds
 * addresses against the bound port. Tests open it in try-with-resources so that close() stops it.
 */
package kr.co.jallalor.swift.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP peer on 127.0.0.1 for tests: answers every request with one status and body, and
 * keeps the last request body it was sent.
 */
public final class LocalHttpServer implements AutoCloseable {

	private final HttpServer server;
	/**
	 * The handler writes this on a server thread and the test reads it on its own thread, so
	 * volatile makes the write visible.
	 */
	public volatile String received;

	public LocalHttpServer(final int status, final String contentType, final String body) throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			received = bytes.toString("UTF-8");
			byte[] reply = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Passing the exact byte length sends a Content-Length header instead of chunked
			// encoding.
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A local port where nothing listens. */
	public static int closedPort() throws IOException {
		// The socket is closed on return, so the port number was free a moment ago but has no
		// listener now.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
