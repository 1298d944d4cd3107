package lib.com.hf.a11.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One UDP socket talking to one module. Sends and the close run in order on a thread of their own,
 * since screens call them from the main thread; what arrives is queued for receive.
 */
public class UdpUnicast {

	private static final String TAG = "HF-A11 | UdpUnicast";

	private final String mIp;
	private final int mPort;
	private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();
	private DatagramSocket mSocket;
	private ExecutorService mSender;

	public UdpUnicast(String ip, int port) {
		mIp = ip;
		mPort = port;
	}

	public synchronized void open() {
		if (mSocket != null) {
			return;
		}
		try {
			final DatagramSocket socket = new DatagramSocket();
			mSocket = socket;
			mSender = Executors.newSingleThreadExecutor();
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						while (true) {
							packet.setLength(buffer.length);
							socket.receive(packet);
							mReceived.add(new String(buffer, 0, packet.getLength()));
						}
					} catch (IOException e) {
						// closed
					}
				}
			}, TAG).start();
		} catch (IOException e) {
			Log.e(TAG, "open", e);
		}
	}

	public synchronized void close() {
		if (mSocket == null) {
			return;
		}
		final DatagramSocket socket = mSocket;
		mSocket = null;
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				socket.close();
			}
		});
		mSender.shutdown();
	}

	public synchronized void send(final String text) {
		if (mSocket == null) {
			return;
		}
		final DatagramSocket socket = mSocket;
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = text.getBytes();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(mIp), mPort));
				} catch (IOException e) {
					Log.e(TAG, "send", e);
				}
			}
		});
	}

	/** The next datagram that came in, or null when none comes within timeoutMillis. */
	public String receive(long timeoutMillis) {
		try {
			return mReceived.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Forgets what came in and was not read. */
	public void clear() {
		mReceived.clear();
	}
}
