/*
 * Stand-in for the P2P server (UDP port 20000 on the app server's host, reached by
 * com.telberix.p2p.P2P), which cannot be reached here. On 127.0.0.1:20000 it answers the frames
 * com.telberix.p2p.Protocol builds (16-byte header: start code, version, payload length, command,
 * sid, big-endian as ByteBufferUtils; then JSON): heartbeat 0x0005 -> 0x8001; status query 0x0002
 * {"device_id"} -> 0x8002 {"device_id","status"} with status 5 asleep, 1 awake, for the devices of
 * stubs/devices.json (or the file named by -Dp2pipcam.devices, as DeviceSDK reads it); wake-up
 * 0x0004 -> 0x8004, after which the device counts as awake. A line "alarm DEVICE_ID TEXT" on
 * standard input sends an alarm frame 0x0006 {"device_id","msg"} to every client it has heard from.
 * Run on its own: java stubs/servers/P2PServer.java. Tests and the start command call start().
 */
package hsl.p2pipcam.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PServer {
	public static final int PORT = 20000;
	private static final int START_CODE = 0xFFFEAA55;
	private static final Pattern DEVICE_ID = Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern ASLEEP = Pattern.compile("\"asleep\"\\s*:\\s*true");

	private final DatagramSocket socket;
	/** Device id (upper case) to asleep. */
	private final Map<String, Boolean> asleep = new ConcurrentHashMap<>();
	private final Set<SocketAddress> clients = ConcurrentHashMap.newKeySet();

	/** Binds 127.0.0.1:20000, waiting up to a minute while another run holds the port. */
	public static DatagramSocket bind() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Binds and serves on a daemon thread. */
	public static P2PServer start() throws Exception {
		return new P2PServer(bind());
	}

	private P2PServer(DatagramSocket socket) throws IOException {
		this.socket = socket;
		String json = new String(Files.readAllBytes(Paths.get(System.getProperty("p2pipcam.devices", "stubs/devices.json"))),
				StandardCharsets.UTF_8);
		String[] parts = json.split("\"id\"\\s*:\\s*\"");
		for (int i = 1; i < parts.length; i++) {
			asleep.put(parts[i].substring(0, parts[i].indexOf('"')).toUpperCase(),
					ASLEEP.matcher(parts[i]).find());
		}
		Thread t = new Thread(this::serve, "P2PServer");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				ByteBuffer b = ByteBuffer.wrap(buf);
				if (packet.getLength() < 16 || b.getInt(0) != START_CODE) {
					continue;
				}
				int len = Math.min(b.getShort(6) & 0xffff, packet.getLength() - 16);
				int cmd = b.getInt(8);
				SocketAddress from = packet.getSocketAddress();
				clients.add(from);
				Matcher m = DEVICE_ID.matcher(new String(buf, 16, len, StandardCharsets.UTF_8));
				String did = m.find() ? m.group(1) : "";
				Boolean sleeping = asleep.get(did.toUpperCase());
				if (cmd == 0x0005) {
					send(from, 0x8001, "");
				} else if (cmd == 0x0002 && sleeping != null) {
					send(from, 0x8002, "{\"device_id\":\"" + did + "\",\"status\":" + (sleeping ? 5 : 1) + "}");
				} else if (cmd == 0x0004) {
					asleep.replace(did.toUpperCase(), false);
					send(from, 0x8004, "{\"device_id\":\"" + did + "\"}");
				}
			} catch (IOException e) {
				// closed, or one bad send: the loop test decides
			}
		}
	}

	private void send(SocketAddress to, int cmd, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(16 + body.length);
		b.putInt(START_CODE).putShort((short) 0x0010).putShort((short) body.length).putInt(cmd).putInt(0).put(body);
		socket.send(new DatagramPacket(b.array(), b.capacity(), to));
	}

	/** Sends the alarm frame to every client heard from; returns how many. */
	public int alarm(String did, String text) throws IOException {
		String msg = text.replace("\\", "\\\\").replace("\"", "\\\"");
		for (SocketAddress client : clients) {
			send(client, 0x0006, "{\"device_id\":\"" + did + "\",\"msg\":\"" + msg + "\"}");
		}
		return clients.size();
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		P2PServer server = start();
		System.out.println("P2P server on 127.0.0.1:" + PORT + "; type: alarm DEVICE_ID TEXT");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			if (w.length >= 2 && w[0].equals("alarm")) {
				System.out.println("alarm sent to " + server.alarm(w[1], w.length > 2 ? w[2] : "") + " client(s)");
			}
		}
	}
}
