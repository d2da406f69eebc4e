// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: the TCP listener.
package com.telsalix.stub.p4d;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Listens on localhost; each connection gets a thread that reads one JSON request per line and writes one JSON
 * answer per line (see P4WIRE).
 */
public class Server {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	static void serve(int port, Path root) throws IOException {
		final State state = State.load(root);
		final Commands commands = new Commands(state, "localhost:" + port);
		// Binds the loopback address only, whereas the real p4d listens on every interface when
		// given a bare port.
		try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("p4d stand-in listening on localhost:" + port + ", root " + root.toAbsolutePath());
			while (true) {
				final Socket socket = listener.accept();
				new Thread(() -> handle(commands, socket), "p4d-" + socket.getPort()).start();
			}
		}
	}

	private static void handle(Commands commands, Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				// Answers each request line with one line of JSON; the real server speaks
				// Perforce's binary RPC protocol, so a real p4 client cannot talk to this stub.
				out.write(GSON.toJson(answer(commands, line, socket.getInetAddress().getHostAddress())));
				out.write('\n');
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("p4d: connection closed: " + e.getMessage());
		}
	}

	private static Map<String, Object> answer(Commands commands, String line, String peer) {
		try {
			final Commands.Req req = GSON.fromJson(line, Commands.Req.class);
			req.peer = peer;
			System.out.println("p4d: " + req.user + "@" + (req.host == null ? peer : req.host) + " " + req.cmd + " "
					+ req.args);
			return Map.of("results", commands.run(req));
		} catch (P4Exception e) {
			return error(e.kind, e.code, e.getMessage());
		} catch (JsonSyntaxException e) {
			return error("request", 2, "Bad request: " + e.getMessage());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return error("request", 2, "Server error: " + e);
		}
	}

	private static Map<String, Object> error(String kind, int code, String message) {
		return Map.of("error", Map.of("kind", kind, "code", code, "message", String.valueOf(message)));
	}

	/** The client side used by the administrator's command line. */
	static class Wire implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final Writer out;
		String user;
		String ticket;

		Wire(String port, String user) throws IOException {
			// Accepts host:port or a bare port on localhost, stripping only a tcp: prefix; other
			// P4PORT prefixes that the real client understands, such as ssl:, are left in place
			// and fail to parse.
			final String[] parts = port.replaceFirst("^tcp:", "").split(":");
			socket = parts.length == 1 ? new Socket("localhost", Integer.parseInt(parts[0]))
					: new Socket(parts[0], Integer.parseInt(parts[1]));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			this.user = user;
		}

		/** Runs one command; a whole-command error becomes an IOException with the server's message. */
		List<Map<String, String>> run(String cmd, String input, String... args) throws IOException {
			final Commands.Req req = new Commands.Req();
			req.cmd = cmd;
			req.args = List.of(args);
			req.user = user;
			req.ticket = ticket;
			req.prog = "p4d-admin";
			req.input = input == null ? null
					: java.util.Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
			out.write(GSON.toJson(req));
			out.write('\n');
			out.flush();
			final Answer answer = GSON.fromJson(in.readLine(), Answer.class);
			if (answer.error != null) {
				throw new IOException(answer.error.message + " (" + answer.error.kind + " error " + answer.error.code + ")");
			}
			for (Map<String, String> result : answer.results) {
				if (result.containsKey("p4error")) {
					throw new IOException(result.get("p4error"));
				}
			}
			return answer.results;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	private static class Answer {
		List<Map<String, String>> results;
		Failure error;
	}

	private static class Failure {
		String kind;
		int code;
		String message;
	}
}
