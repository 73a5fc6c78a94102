/*
 * Stand-in for a LAN IP camera, to run the app against on this machine. It serves the camera's
 * HTTP CGI: login.cgi, snapshot.cgi (a generated JPEG), get_camera_params.cgi,
 * camera_control.cgi, decoder_control.cgi, videostream.cgi (multipart MJPEG of generated frames
 * whose size follows the resolution), audiostream.cgi (PCM, 8 kHz mono 16 bit) and talk.cgi
 * (POSTed PCM, whose byte count it prints), checking user and pwd; and it answers the UDP search
 * probe with its MAC, name and HTTP port. It prints each request it serves.
 *
 * Start: java stubs/camera/IpCameraStandIn.java [httpPort [user [pwd [searchPort]]]]
 * (defaults 8081 admin 123456 10000).
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class IpCameraStandIn {
	public static final String NAME = "IPCAM-STANDIN";
	public static final String MAC = "00:11:22:33:44:55";

	private final String user;
	private final String pwd;
	private HttpServer server;
	private DatagramSocket search;
	private volatile int frame;

	/** camera_control.cgi values by param: 0 resolution, 1 brightness, 2 contrast, 3 mode, 5 flip, 6 fps. */
	public final int[] params = { 0, 128, 1, 0, 0, 0, 10 };
	/** Each request served, as path and query. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile long talkBytes;

	public IpCameraStandIn(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		IpCameraStandIn camera = new IpCameraStandIn(args.length > 1 ? args[1] : "admin",
				args.length > 2 ? args[2] : "123456");
		camera.start(new InetSocketAddress(port), args.length > 3 ? Integer.parseInt(args[3]) : 10000);
		System.out.println("camera stand-in on port " + port);
	}

	/** Starts the HTTP server, and the search answer where searchPort is not 0. */
	public void start(InetSocketAddress addr, int searchPort) throws IOException {
		server = HttpServer.create(addr, 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		if (searchPort != 0) {
			search = new DatagramSocket(searchPort, addr.getAddress());
			Thread t = new Thread(this::answerSearch);
			t.setDaemon(true);
			t.start();
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (search != null) {
			search.close();
		}
	}

	private void answerSearch() {
		byte[] buf = new byte[64];
		while (!search.isClosed()) {
			try {
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				search.receive(probe);
				if (new String(buf, 0, probe.getLength(), StandardCharsets.US_ASCII).equals("SEARCH")) {
					System.out.println("search probe from " + probe.getSocketAddress());
					requests.add("search");
					byte[] answer = ("IPCAM;" + MAC + ";" + NAME + ";" + getPort())
							.getBytes(StandardCharsets.UTF_8);
					search.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void sendText(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println(ex.getRequestMethod() + " " + path + " " + ex.getRequestURI().getRawQuery());
		requests.add(path + "?" + ex.getRequestURI().getRawQuery());
		Map<String, String> q = query(ex);
		if (path.equals("/login.cgi")) {
			String answer = !user.equals(q.get("user")) ? "1"
					: !pwd.equals(q.get("pwd")) ? "2" : "\"" + user + "\"";
			sendText(ex, 200, "var loginuser=" + answer + ";\r\n");
			return;
		}
		if (!user.equals(q.get("user")) || !pwd.equals(q.get("pwd"))) {
			sendText(ex, 401, "var result=\"Auth Failed\";\r\n");
			return;
		}
		try {
			switch (path) {
			case "/snapshot.cgi":
				send(ex, 200, "image/jpeg", jpegFrame());
				break;
			case "/get_camera_params.cgi":
				sendText(ex, 200, "var resolution=" + params[0] + ";\r\nvar vbright=" + params[1]
						+ ";\r\nvar vcontrast=" + params[2] + ";\r\nvar mode=" + params[3]
						+ ";\r\nvar flip=" + params[5] + ";\r\nvar framerate=" + params[6] + ";\r\n");
				break;
			case "/camera_control.cgi":
				params[Integer.parseInt(q.get("param"))] = Integer.parseInt(q.get("value"));
				sendText(ex, 200, "ok.\r\n");
				break;
			case "/decoder_control.cgi":
				Integer.parseInt(q.get("command")); // a command that is no number is a bad request
				sendText(ex, 200, "ok.\r\n");
				break;
			case "/videostream.cgi":
				streamVideo(ex);
				break;
			case "/audiostream.cgi":
				streamAudio(ex);
				break;
			case "/talk.cgi":
				receiveTalk(ex);
				break;
			default:
				sendText(ex, 404, "not found\r\n");
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			sendText(ex, 400, "bad request\r\n");
		}
	}

	/** A generated frame: a colour that shifts with each frame and a bar that moves across. */
	private byte[] jpegFrame() throws IOException {
		int w = 640, h = 480;
		if (params[0] == 1) {
			w = 320;
			h = 240;
		} else if (params[0] == 3) {
			w = 1280;
			h = 720;
		}
		int n = frame++;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((n % 100) / 100f, 0.5f, 0.4f + params[1] / 512f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect((n * 8) % w, 0, w / 16, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private void streamVideo(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=ipcamframe");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try {
			while (true) {
				byte[] jpeg = jpegFrame();
				out.write(("--ipcamframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(1000 / Math.max(1, params[6]));
			}
		} catch (IOException | InterruptedException e) {
			ex.close();
		}
	}

	/** A 440 Hz tone, sent in 40 ms blocks. */
	private void streamAudio(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long sample = 0;
		try {
			while (true) {
				byte[] block = new byte[640];
				for (int i = 0; i < block.length; i += 2, sample++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					block[i] = (byte) v;
					block[i + 1] = (byte) (v >> 8);
				}
				out.write(block);
				out.flush();
				Thread.sleep(40);
			}
		} catch (IOException | InterruptedException e) {
			ex.close();
		}
	}

	private void receiveTalk(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		long count = 0;
		int len;
		while ((len = in.read(buf)) != -1) {
			count += len;
			talkBytes += len;
		}
		System.out.println("talk: received " + count + " bytes of PCM");
		sendText(ex, 200, "ok.\r\n");
	}
}
