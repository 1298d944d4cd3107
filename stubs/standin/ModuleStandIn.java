package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the Wi-Fi serial module, a device that is not rebuilt here. It listens on UDP
 * 127.0.0.1 (port 48899 unless told another), answers the discovery word with "IP,MAC,MID",
 * enters command mode for a sender on "+ok", answers the AT commands that the app sends, keeps
 * what they set and reports it on a query, and answers +ERR to any other command. After AT+ENTM it
 * serves the TCP Server link that NETP names on 127.0.0.1 and sends back what it receives, as the
 * serial side would.
 *
 * Run alone: java -cp target/classes standin.ModuleStandIn [udpPort]
 */
public class ModuleStandIn {

	public static final String MAC = "ACCF23000001";
	public static final String MODULE_ID = "HF-A11";
	private static final String WORD = "HF-A11ASSISTHREAD";
	private static final String OK = "+ok\r\n\r\n";
	private static final String[][] DEFAULTS = {
			{"WSSSID", "ROUTER"}, {"WSKEY", "OPEN,NONE,"}, {"WMODE", "AP"},
			{"WANN", "DHCP,0.0.0.0,0.0.0.0,0.0.0.0"}, {"NETP", "TCP,Server,8899,127.0.0.1"}};

	private final InetAddress mHost = InetAddress.getLoopbackAddress();
	private final Map<String, String> mSettings = new ConcurrentHashMap<String, String>();
	/** Senders that had the discovery answer, and those in command mode. */
	private final Set<SocketAddress> mAnswered = ConcurrentHashMap.newKeySet();
	private final Set<SocketAddress> mCommandMode = ConcurrentHashMap.newKeySet();
	private final DatagramSocket mSocket;
	private ServerSocket mLink;
	private Thread mLinkAccepter;

	public ModuleStandIn(int port) throws IOException {
		mSocket = new DatagramSocket(port, mHost);
		restoreDefaults();
	}

	public static void main(String[] args) throws IOException {
		ModuleStandIn module = new ModuleStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 48899);
		System.out.println("Module stand-in on UDP " + module.mSocket.getLocalSocketAddress());
		module.run();
	}

	/** Serves on a thread of its own. */
	public ModuleStandIn start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ModuleStandIn.this.run();
			}
		}, "module stand-in").start();
		return this;
	}

	public synchronized void stop() {
		mSocket.close();
		closeLink();
	}

	/** A setting as the module keeps it, e.g. setting("WSSSID"). */
	public String setting(String name) {
		return mSettings.get(name);
	}

	private void run() {
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			while (true) {
				packet.setLength(buffer.length);
				mSocket.receive(packet);
				String answer = answer(packet.getSocketAddress(), new String(buffer, 0, packet.getLength()));
				if (answer != null) {
					byte[] data = answer.getBytes();
					mSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private String answer(SocketAddress sender, String text) throws IOException {
		if (text.equals(WORD)) {
			mAnswered.add(sender);
			return mHost.getHostAddress() + "," + MAC + "," + MODULE_ID;
		}
		if (text.equals("+ok")) {
			if (mAnswered.remove(sender)) {
				mCommandMode.add(sender);
			}
			return null;
		}
		if (!mCommandMode.contains(sender) || !text.startsWith("AT+") || !text.endsWith("\r")) {
			return null;
		}
		String command = text.substring(3, text.length() - 1);
		int equals = command.indexOf('=');
		String name = equals < 0 ? command : command.substring(0, equals);
		if (command.isEmpty()) {
			return OK;
		} else if (command.equals("Q") || command.equals("Z")) {
			mCommandMode.remove(sender);
			return OK;
		} else if (command.equals("RELD")) {
			mCommandMode.remove(sender);
			restoreDefaults();
			return "+ok=rebooting...\r\n\r\n";
		} else if (command.equals("ENTM")) {
			mCommandMode.remove(sender);
			openLink();
			return OK;
		} else if (mSettings.containsKey(name)) {
			if (equals < 0) {
				return "+ok=" + mSettings.get(name) + "\r\n\r\n";
			}
			mSettings.put(name, command.substring(equals + 1));
			return OK;
		}
		return "+ERR=-2\r\n\r\n";
	}

	private void restoreDefaults() {
		for (String[] setting : DEFAULTS) {
			mSettings.put(setting[0], setting[1]);
		}
	}

	/** The TCP Server link of NETP, sending back all it receives; other links are not served. */
	private synchronized void openLink() throws IOException {
		String[] netp = mSettings.get("NETP").split(",");
		closeLink();
		if (!netp[0].equals("TCP") || !netp[1].equals("Server")) {
			return;
		}
		final ServerSocket link = new ServerSocket(Integer.parseInt(netp[2]), 1, mHost);
		mLink = link;
		mLinkAccepter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						echo(link.accept());
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "module stand-in link");
		mLinkAccepter.start();
	}

	private static void echo(final Socket socket) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					socket.close();
				} catch (IOException e) {
					// peer gone
				}
			}
		}, "module stand-in echo").start();
	}

	private synchronized void closeLink() {
		if (mLink != null) {
			try {
				mLink.close();
				// The port is free only once the blocked accept has returned.
				mLinkAccepter.join();
			} catch (IOException e) {
				// already closed
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mLink = null;
		}
	}
}
