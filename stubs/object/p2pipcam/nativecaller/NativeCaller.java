/*
 * Stand-in for the camera vendor's native library, which cannot be had here. It does that
 * library's work in plain Java against the camera's HTTP CGI: it reads videostream.cgi (MJPEG),
 * audiostream.cgi (PCM, 8 kHz mono 16 bit) and sends talk.cgi, writes MJPG AVI files, and
 * searches the LAN by UDP. Like the library, it calls the caller back by method name:
 * MessageNotifyDNS(int), VideoDataDNS(byte[], int, int, int, int), AudioDataDNS(byte[], int)
 * and SearchResult(String mac, String name, String ip, int port).
 * Settings (Java system properties): ipcam.search.addr (default 255.255.255.255) and
 * ipcam.search.port (default 10000).
 */
package object.p2pipcam.nativecaller;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class NativeCaller {
	private static final int MSG_CONNECT_FAILED = 0;
	private static final int MSG_RECV_ERROR = 3;
	private static final int MSG_MJPEG_STREAM = 13;
	private static final int MSG_AUDIO_REQUEST_FAILED = 14;

	private static String camIp;
	private static int camPort;
	private static String camUser;
	private static String camPwd;
	private static Object camCallback;

	private static Reader video;
	private static Reader audio;
	private static HttpURLConnection talk;
	private static OutputStream talkOut;
	private static Searcher searcher;

	private static RandomAccessFile avi;
	private static ByteArrayOutputStream aviIndex;
	private static int aviFrames;

	/** Calls a callback method by name, as the native library does through JNI. */
	static void callBack(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					return;
				}
			}
		}
	}

	private static String cgi(String name) {
		return "http://" + camIp + ":" + camPort + "/" + name + "?user=" + camUser + "&pwd=" + camPwd;
	}

	/** Reads one of the camera's streams on its own thread until stopped. */
	private abstract static class Reader extends Thread {
		volatile boolean stopped;
		volatile HttpURLConnection conn;
		final String url;
		final Object callback;

		Reader(String url, Object callback) {
			this.url = url;
			this.callback = callback;
		}

		@Override
		public void run() {
			InputStream in;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				in = new BufferedInputStream(conn.getInputStream());
			} catch (IOException e) {
				if (!stopped) {
					failed(MSG_CONNECT_FAILED);
				}
				return;
			}
			try {
				read(in);
			} catch (IOException e) {
				// ends below
			}
			if (!stopped) {
				failed(MSG_RECV_ERROR);
			}
		}

		void failed(int msg) {
			callBack(callback, "MessageNotifyDNS", msg);
		}

		abstract void read(InputStream in) throws IOException;

		void end() {
			stopped = true;
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("stream ended");
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static class VideoReader extends Reader {
		VideoReader(String url, Object callback) {
			super(url, callback);
		}

		@Override
		void read(InputStream in) throws IOException {
			callBack(callback, "MessageNotifyDNS", MSG_MJPEG_STREAM);
			DataInputStream data = new DataInputStream(in);
			while (!stopped) {
				int length = -1;
				String line;
				while ((line = readLine(in)).length() > 0 || length < 0) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				byte[] jpeg = new byte[length];
				data.readFully(jpeg);
				if (!stopped) {
					callBack(callback, "VideoDataDNS", jpeg, 0, length, 0, 0);
				}
			}
		}
	}

	private static class AudioReader extends Reader {
		AudioReader(String url, Object callback) {
			super(url, callback);
		}

		@Override
		void failed(int msg) {
			// a lost sound stream is reported as a failed audio request
			super.failed(MSG_AUDIO_REQUEST_FAILED);
		}

		@Override
		void read(InputStream in) throws IOException {
			DataInputStream data = new DataInputStream(in);
			while (!stopped) {
				byte[] pcm = new byte[640];
				data.readFully(pcm);
				if (!stopped) {
					callBack(callback, "AudioDataDNS", pcm, pcm.length);
				}
			}
		}
	}

	public static synchronized int StartPlayDNS(int type, int fps, String ip, int port, String user,
			String pwd, Object context, Object callback) {
		StopPlayDNS();
		camIp = ip;
		camPort = port;
		camUser = user;
		camPwd = pwd;
		camCallback = callback;
		video = new VideoReader(cgi("videostream.cgi"), callback);
		video.start();
		return 0;
	}

	public static synchronized int StopPlayDNS() {
		if (video != null) {
			video.end();
			video = null;
		}
		return 0;
	}

	public static synchronized int StartAudioDNS() {
		StopAudioDNS();
		audio = new AudioReader(cgi("audiostream.cgi"), camCallback);
		audio.start();
		return 0;
	}

	public static synchronized int StopAudioDNS() {
		if (audio != null) {
			audio.end();
			audio = null;
		}
		return 0;
	}

	public static synchronized int StartTalkDNS() {
		StopTalkDNS();
		try {
			talk = (HttpURLConnection) new URL(cgi("talk.cgi")).openConnection();
			talk.setDoOutput(true);
			talk.setRequestMethod("POST");
			talk.setChunkedStreamingMode(640);
			talkOut = talk.getOutputStream();
			return 0;
		} catch (IOException e) {
			talk = null;
			return -1;
		}
	}

	public static synchronized int AudioDataDNS(byte[] data, int len) {
		if (talkOut == null) {
			return -1;
		}
		try {
			talkOut.write(data, 0, len);
			talkOut.flush();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int StopTalkDNS() {
		if (talk == null) {
			return 0;
		}
		try {
			talkOut.close();
			talk.getResponseCode();
		} catch (IOException e) {
			// the camera went away: nothing more to send
		}
		talk.disconnect();
		talk = null;
		talkOut = null;
		return 0;
	}

	private static void putFourCC(ByteBuffer b, String fourcc) {
		b.put(fourcc.getBytes(StandardCharsets.US_ASCII));
	}

	public static synchronized int OpenAvi(String path, String codec, int height, int width, int fps) {
		CloseAvi();
		ByteBuffer h = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(h, "RIFF");
		h.putInt(0);
		putFourCC(h, "AVI ");
		putFourCC(h, "LIST");
		h.putInt(192);
		putFourCC(h, "hdrl");
		putFourCC(h, "avih");
		h.putInt(56);
		h.putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(0).putInt(0).putInt(1)
				.putInt(0).putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
		putFourCC(h, "LIST");
		h.putInt(116);
		putFourCC(h, "strl");
		putFourCC(h, "strh");
		h.putInt(56);
		putFourCC(h, "vids");
		putFourCC(h, codec.toUpperCase());
		h.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(fps).putInt(0)
				.putInt(0).putInt(0).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) width).putShort((short) height);
		putFourCC(h, "strf");
		h.putInt(40);
		h.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		putFourCC(h, codec.toUpperCase());
		h.putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		putFourCC(h, "LIST");
		h.putInt(4);
		putFourCC(h, "movi");
		try {
			avi = new RandomAccessFile(path, "rw");
			avi.setLength(0);
			avi.write(h.array());
		} catch (IOException e) {
			avi = null;
			return -1;
		}
		aviIndex = new ByteArrayOutputStream();
		aviFrames = 0;
		return 0;
	}

	public static synchronized int WriteData(byte[] data, int len, int type) {
		if (avi == null || len <= 0) {
			return -1;
		}
		try {
			long offset = avi.getFilePointer() - 220;
			ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			putFourCC(chunk, "00dc");
			chunk.putInt(len);
			avi.write(chunk.array());
			avi.write(data, 0, len);
			if (len % 2 == 1) {
				avi.write(0);
			}
			ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			putFourCC(entry, "00dc");
			entry.putInt(0x10).putInt((int) offset).putInt(len);
			aviIndex.write(entry.array());
			aviFrames++;
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void putIntAt(long pos, int value) throws IOException {
		avi.seek(pos);
		avi.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
	}

	public static synchronized int CloseAvi() {
		if (avi == null) {
			return 0;
		}
		try {
			long moviEnd = avi.getFilePointer();
			ByteBuffer idx = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			putFourCC(idx, "idx1");
			idx.putInt(aviIndex.size());
			avi.write(idx.array());
			avi.write(aviIndex.toByteArray());
			long end = avi.getFilePointer();
			putIntAt(4, (int) (end - 8));
			putIntAt(48, aviFrames);
			putIntAt(140, aviFrames);
			putIntAt(216, (int) (moviEnd - 220));
			avi.close();
		} catch (IOException e) {
			return -1;
		} finally {
			avi = null;
		}
		return 0;
	}

	/**
	 * Sends the search probe, three times a second apart since UDP may lose it, and hands each
	 * answer to the callback.
	 */
	private static class Searcher extends Thread {
		volatile boolean stopped;
		final DatagramSocket socket;
		final Object callback;

		Searcher(DatagramSocket socket, Object callback) {
			this.socket = socket;
			this.callback = callback;
		}

		@Override
		public void run() {
			byte[] buf = new byte[512];
			byte[] probe = "SEARCH".getBytes(StandardCharsets.US_ASCII);
			long nextProbe = 0;
			int probes = 0;
			while (!stopped) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					if (probes < 3 && System.currentTimeMillis() >= nextProbe) {
						socket.send(new DatagramPacket(probe, probe.length,
								InetAddress.getByName(System.getProperty("ipcam.search.addr", "255.255.255.255")),
								Integer.getInteger("ipcam.search.port", 10000)));
						probes++;
						nextProbe = System.currentTimeMillis() + 1000;
					}
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					break;
				}
				String[] answer = new String(packet.getData(), 0, packet.getLength(),
						StandardCharsets.UTF_8).split(";");
				if (answer.length == 4 && answer[0].equals("IPCAM") && !stopped) {
					callBack(callback, "SearchResult", answer[1], answer[2],
							packet.getAddress().getHostAddress(), Integer.parseInt(answer[3]));
				}
			}
			socket.close();
		}
	}

	public static synchronized int StartSearch(Object callback) {
		StopSearch();
		try {
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(200);
			searcher = new Searcher(socket, callback);
			searcher.start();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int StopSearch() {
		if (searcher != null) {
			searcher.stopped = true;
			searcher = null;
		}
		return 0;
	}
}
