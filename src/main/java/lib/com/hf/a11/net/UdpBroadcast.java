package lib.com.hf.a11.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import lib.com.hf.a11.utils.Utils;

/**
 * Sends the discovery word to every module on the network and gathers their answers. Each send
 * gathers for GATHER_MILLIS on a thread of its own, handing each answer to onLog as it comes and
 * then all of them to onReceived; a close while gathering drops the round.
 */
public abstract class UdpBroadcast {

	private static final String TAG = "HF-A11 | UdpBroadcast";

	/** The system property that names the broadcast address; runs here point it at 127.0.0.1. */
	public static final String ADDRESS_PROPERTY = "hf.a11.broadcast";
	private static final String DEFAULT_ADDRESS = "255.255.255.255";
	private static final int GATHER_MILLIS = 2000;

	private DatagramSocket mSocket;

	public synchronized void open() {
		if (mSocket == null) {
			try {
				mSocket = new DatagramSocket();
				mSocket.setBroadcast(true);
			} catch (IOException e) {
				Log.e(TAG, "open", e);
			}
		}
	}

	public synchronized void close() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	public synchronized void send(final String text) {
		final DatagramSocket socket = mSocket;
		if (socket == null) {
			return;
		}
		final int port = Utils.getUdpPort();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = text.getBytes();
					InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
					socket.send(new DatagramPacket(data, data.length, address, port));
					List<DatagramPacket> packets = new ArrayList<DatagramPacket>();
					long end = System.currentTimeMillis() + GATHER_MILLIS;
					long left;
					while ((left = end - System.currentTimeMillis()) > 0) {
						DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
						socket.setSoTimeout((int) left);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							break;
						}
						packets.add(packet);
						onLog(packet);
					}
					onReceived(packets);
				} catch (IOException e) {
					Log.e(TAG, "send", e);
				}
			}
		}, TAG).start();
	}

	/** All the answers to one send, off the main thread. */
	public abstract void onReceived(List<DatagramPacket> packets);

	/** Each answer as it comes, off the main thread. */
	public void onLog(DatagramPacket packet) {
	}
}
