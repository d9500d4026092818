/*
 * Stand-in for the light device, which cannot be had here. Written from the app's own code only:
 * the frame formats of cmds.CMDObject and the command buffers of the cmds classes, Main's on/off
 * frames and util.CustomPatternCMDThread. It listens by UDP on a loopback address (default
 * 127.0.0.2) at port 1281, keeps the light's state, prints each decoded command and the new state,
 * and answers a frame whose password does not match with a "Password" reply to the sender. After
 * such a refusal it refuses the settings lines too, which carry no password, until a frame's
 * password is accepted again.
 * Run it alone with: java -cp target/test-classes light.LightStandIn [address]
 */
package light;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class LightStandIn {

	public static final int PORT = 1281;
	/** The app's fixed password (SharePreferenceUtil.getPwd's default). */
	public static final String DEFAULT_PASSWORD = "2015";
	/** Pattern values: a steady colour, or the custom pattern last loaded. 0..7 are system patterns. */
	public static final int STEADY = -1, CUSTOM = -2;
	/** PatternCommand's first values, by pattern position 0..7. */
	private static final int[] PATTERN_CODES = { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x2a, 0x27 };

	private DatagramSocket socket;
	private Thread thread;
	private boolean on = true;
	private int color = 0xfff; // 4 bits each of red, green and blue, as the frames carry them
	private int brightness = 254;
	private int pattern = STEADY;
	private int speed = 1;
	private String password = DEFAULT_PASSWORD;
	private final List<String> settings = new ArrayList<String>();
	private List<Integer> customSteps = new ArrayList<Integer>();
	private List<Integer> loading; // custom steps while a custom pattern is being loaded
	private int customCount, customSpeed, lightNum, frames;
	private boolean refused; // the last frame that carried a password was refused
	private final List<Integer> musicCodes = new ArrayList<Integer>();
	private final List<Integer> singleLights = new ArrayList<Integer>();

	public LightStandIn() {
	}

	/** Binds address:1281 at once, as start does. */
	public LightStandIn(String address) throws IOException {
		start(address);
	}

	/** Binds address:1281 and starts the receive thread. */
	public synchronized void start(String address) throws IOException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
		final DatagramSocket s = socket;
		thread = new Thread("light stand-in") {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				while (!s.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						s.receive(packet);
					} catch (IOException e) {
						continue;
					}
					String reply = handle(new String(packet.getData(), 0, packet.getLength()));
					if (reply != null) {
						send(s, reply, packet.getSocketAddress());
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		DatagramSocket s;
		synchronized (this) {
			s = socket;
		}
		if (s != null) {
			s.close();
		}
		try {
			if (thread != null) thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void send(DatagramSocket s, String reply, SocketAddress to) {
		byte[] data = reply.getBytes();
		try {
			s.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			System.out.println("light: reply not sent: " + e.getMessage());
		}
	}

	/** Decodes one datagram, updates the state; returns the reply to send, or null. */
	synchronized String handle(String frame) {
		frames++;
		if (frame.startsWith("kleSet")) {
			String line = frame.substring(6);
			if (refused) {
				print("setting refused \"" + line + "\"");
				return "Password error";
			}
			settings.add(line);
			print("setting \"" + line + "\"");
			return null;
		}
		if (!frame.startsWith("kleCM") || frame.length() < 6 + password.length()) {
			print("unknown frame \"" + frame + "\"");
			return null;
		}
		// The sixth character names the light: 'D' all, else the access point's number - 1 + 32.
		char to = frame.charAt(5);
		String target = to == 'D' ? "all" : "light " + (to - 31);
		String body = frame.substring(6, frame.length() - password.length());
		String given = unshift(frame.substring(frame.length() - password.length()));
		// The app sends each password change several times: a repeat of one already made is taken.
		boolean repeat = body.startsWith("a8") && newPassword(body).equals(password);
		refused = !given.equals(password) && !repeat;
		if (refused) {
			print("to " + target + ", wrong password \"" + given + "\"");
			return "Password error";
		}
		try {
			if (body.startsWith("a8")) {
				password = newPassword(body);
				print("to " + target + ", password changed");
			} else {
				print("to " + target + ", " + command(hex(body)));
			}
		} catch (RuntimeException e) {
			print("to " + target + ", undecodable body \"" + body + "\"");
		}
		return null;
	}

	private String command(int[] b) {
		int code = b[0];
		if (b.length == 3) { // MusicCommand's single-light frames: red, green, blue above 128, 192, 64
			singleLights.add((b[0] - 128) << 16 | (b[1] - 192) << 8 | (b[2] - 64));
			return "single light " + (b[0] - 128) + "/" + (b[1] - 192) + "/" + (b[2] - 64);
		}
		if (code == 0xff) { // the music frames: 0xFF, then the show's code
			musicCodes.add(b[1]);
			return "music code " + hex3(b[1]);
		}
		if ((code == 0x18 || code == 0x28 || code == 0x38) && loading != null) {
			loading.add(rgb(b));
			return "custom step " + loading.size() + " colour " + hex3(rgb(b));
		}
		if (code == 0x18 && b[1] == 0) { // Main's off frame
			on = false;
			return "off";
		}
		if (code == 0x18 || code == 0x28 || code == 0x38) { // ColorCommand, CustomColor, set-up colours
			on = true;
			color = rgb(b);
			brightness = b[1];
			pattern = STEADY;
			return "colour " + hex3(color) + " brightness " + b[1] + (code == 0x28 ? " (saved)" : "");
		}
		if (code == 0x04) { // DimmerCommand
			on = true;
			brightness = b[1];
			return "brightness " + b[1] + (b[2] == 0 ? " (saved)" : "");
		}
		if (code == 0x20) { // SpeedCommand
			speed = b[1];
			return "speed " + b[1];
		}
		if (code == 0x01) { // PatternCommand's colour for the running pattern
			on = true;
			color = rgb(b);
			return "pattern colour " + hex3(color);
		}
		for (int p = 0; p < PATTERN_CODES.length; p++) {
			if (code == PATTERN_CODES[p]) { // PatternCommand: speed's high nibble in b[2], low in b[3]
				on = true;
				pattern = p;
				if (p != 7) speed = (b[2] & 0xf0) | (b[3] >> 4);
				return "pattern " + p + (p != 7 ? " speed " + speed : "");
			}
		}
		if (code == 0xee) { // CustomPatternCMDThread's start frame
			loading = new ArrayList<Integer>();
			customCount = b[2];
			return "custom pattern start, count " + b[2];
		}
		if (code == 0xe8) {
			customSpeed = b[1];
			return "custom pattern delay " + b[1];
		}
		if (code == 0xe0 && loading != null) {
			on = true;
			customSteps = loading;
			loading = null;
			lightNum = b[1];
			pattern = CUSTOM;
			return "custom pattern end, " + customSteps.size() + " steps for " + b[1] + " lights";
		}
		return "unknown command " + hex3(code);
	}

	/** The new password a password-change body carries. */
	private static String newPassword(String body) {
		StringBuilder now = new StringBuilder();
		for (int i = 2; i + 2 <= body.length(); i += 2) {
			now.append((char) (Integer.parseInt(body.substring(i, i + 2), 16) + 10));
		}
		return now.toString();
	}

	private static int rgb(int[] b) {
		return (b[4] << 8) | (b[3] << 4) | b[2]; // the frames carry blue, green, red
	}

	private static int[] hex(String body) {
		int[] b = new int[body.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = Integer.parseInt(body.substring(i * 2, i * 2 + 2), 16);
		}
		if (b.length < 5 && b.length != 3) throw new IllegalArgumentException(body);
		return b;
	}

	private static String unshift(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) sb.append((char) (s.charAt(i) + 10));
		return sb.toString();
	}

	private static String hex3(int v) {
		return String.format("%03x", v);
	}

	private void print(String what) {
		System.out.println("light: " + what);
		System.out.println("light: state " + (on ? "on" : "off") + ", colour " + hex3(color)
				+ ", brightness " + brightness + ", pattern "
				+ (pattern == STEADY ? "steady" : pattern == CUSTOM ? "custom" : "" + pattern)
				+ ", speed " + speed + ", password " + password + ", settings " + settings.size());
	}

	public synchronized boolean isOn() { return on; }
	/** 0xRGB, 4 bits a channel. */
	public synchronized int getColor() { return color; }
	public synchronized int getBrightness() { return brightness; }
	/** STEADY, CUSTOM, or the system pattern's position 0..7. */
	public synchronized int getPattern() { return pattern; }
	public synchronized int getSpeed() { return speed; }
	public synchronized String getPassword() { return password; }
	/** The "kleSet" lines received, in order. */
	public synchronized List<String> getSettings() { return new ArrayList<String>(settings); }
	/** The custom pattern's step colours (0xRGB), its delay and light count. */
	public synchronized List<Integer> getCustomSteps() { return new ArrayList<Integer>(customSteps); }
	public synchronized int getCustomSpeed() { return customSpeed; }
	/** The step count the custom pattern's start frame announced. */
	public synchronized int getCustomCount() { return customCount; }
	public synchronized int getLightNum() { return lightNum; }
	/** The second values of the 0xFF music frames, in order. */
	public synchronized List<Integer> getMusicCodes() { return new ArrayList<Integer>(musicCodes); }
	/** The single-light frames, each 0xRRGGBB above the base 128, 192, 64. */
	public synchronized List<Integer> getSingleLights() { return new ArrayList<Integer>(singleLights); }
	/** Datagrams received so far, decodable or not. */
	public synchronized int getFrames() { return frames; }

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.2";
		new LightStandIn(address);
		System.out.println("light: listening on " + address + ":" + PORT);
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
