/*
 * Stand-in for the game's voice server, which can't be had here: answers the config request,
 * runs the TCP upload protocol of the SDK's command classes for real (checks the token, stores the
 * chunks, replies with a URL) and serves the stored files over HTTP. Not the real server's code.
 * Start: java -cp <stubs and sdk classes> com.galbevel.stubs.GVoiceServer <http port> <tcp port>
 */
package com.galbevel.stubs;

import com.galbevel.sdk.io.LittleEndianDataInputStream;
import com.galbevel.sdk.utils.GCryptUtils;
import com.galbevel.sdk.utils.GMD5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class GVoiceServer {
	private static final int HEADER = 0xFC;
	private static final String FILES = "/voice/";

	private final HttpServer http;
	private final ServerSocket tcp;
	private final Path store;
	private final AtomicInteger fileCount = new AtomicInteger();

	public GVoiceServer(int httpPort, int tcpPort) throws IOException {
		GCryptUtils.init();
		store = Files.createTempDirectory("gvoice-server");
		tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/voiceWeb/getconf.php", ex -> reply(ex, 200,
				("{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":" + getTcpPort() + "}]}").getBytes(StandardCharsets.UTF_8)));
		http.createContext(FILES, this::serveFile);
		http.start();
		Thread acceptor = new Thread(this::accept, "GVoiceServer-tcp");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public void stop() throws IOException {
		tcp.close();
		http.stop(0);
	}

	private void serveFile(HttpExchange ex) throws IOException {
		Path file = store.resolve(ex.getRequestURI().getPath().substring(FILES.length())).normalize();
		if (!file.startsWith(store) || !Files.isRegularFile(file)) {
			reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 200, Files.readAllBytes(file));
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				Socket socket = tcp.accept();
				Thread session = new Thread(() -> session(socket), "GVoiceServer-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One upload: time request, verify, then chunks until the last one. */
	private void session(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			LittleEndianDataInputStream dis = new LittleEndianDataInputStream(in);
			long serverTime = 0;
			boolean verified = false;
			String ext = "";
			int fileSize = 0;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while (true) {
				int length = dis.readInt();
				if (length < 6) {
					return; // too short to be a message
				}
				byte[] msg = new byte[length];
				int got = 0;
				while (got < length) {
					int n = dis.read(msg, got, length - got);
					if (n < 0) {
						return;
					}
					got += n;
				}
				ByteBuffer body = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
				if ((body.get() & 0xff) != HEADER) {
					return;
				}
				byte cmd = body.get();
				body.getInt(); // the client's timestamp
				if (cmd == 1) {
					serverTime = System.currentTimeMillis() / 1000;
					send(out, 2, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putLong(serverTime).array());
				} else if (cmd == 3) {
					byte[] v = new byte[69];
					body.get(v);
					GCryptUtils.cryptBuff(v, v.length);
					ByteBuffer vb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
					long uid = vb.getLong();
					vb.getInt(); // game id
					int zid = vb.getInt();
					ext = text(v, 16, 16);
					fileSize = vb.getInt(32);
					String token = text(v, 36, 33);
					long t = serverTime / 30;
					verified = serverTime != 0 && token.equals(GMD5Utils.stringToMD5("" + t + uid + zid + t));
					send(out, 4, new byte[] {(byte) (verified ? 0 : 1)});
				} else if (cmd == 5) {
					int size = body.getShort() & 0xffff;
					byte flag = body.get();
					byte[] chunk = new byte[size];
					body.get(chunk);
					if (flag == 1 || flag == 3) {
						data.reset();
					}
					data.write(chunk);
					if (flag == 2 || flag == 3) {
						sendUrl(out, verified && data.size() == fileSize ? store(data.toByteArray(), ext) : null);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private String store(byte[] data, String ext) throws IOException {
		String name = System.currentTimeMillis() + "_" + fileCount.incrementAndGet() + (ext.isEmpty() ? "" : "." + ext);
		Files.write(store.resolve(name), data);
		return "http://127.0.0.1:" + getHttpPort() + FILES + name;
	}

	/** The URL goes out XOR-ed with the protocol's key, as GRtnServerUploadCmd reads it; null refuses. */
	private static void sendUrl(OutputStream out, String url) throws IOException {
		byte[] u = url == null ? new byte[0] : url.getBytes(StandardCharsets.ISO_8859_1);
		GCryptUtils.cryptBuff(u, u.length);
		send(out, 6, ByteBuffer.allocate(3 + u.length).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) (url == null ? 1 : 0)).putShort((short) u.length).put(u).array());
	}

	private static String text(byte[] b, int offset, int max) {
		int end = offset;
		while (end < offset + max && b[end] != 0) {
			end++;
		}
		return new String(b, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	private static void send(OutputStream out, int cmd, byte[] body) throws IOException {
		ByteBuffer msg = ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		msg.putInt(6 + body.length).put((byte) HEADER).put((byte) cmd).putInt((int) (System.currentTimeMillis() / 1000)).put(body);
		out.write(msg.array());
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		GVoiceServer server = new GVoiceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("GVoiceServer http=127.0.0.1:" + server.getHttpPort() + " tcp=127.0.0.1:" + server.getTcpPort());
	}
}
