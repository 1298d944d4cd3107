/*
 * Each open call runs the link on a thread that stays in a receive loop until the link ends, and
 * every chunk read goes to the listener through the main-thread handler. The socket in use is kept
 * in volatile fields so that the sender thread and close, called from other threads, see it. close
 * ends a blocking accept, read or receive by closing the socket under it.
 */
package lib.com.hf.a11.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data link of transparent mode, as AT+NETP names it: TCP to the module when the module is
 * the Server, a listening TCP socket that the module connects to when it is the Client, UDP with
 * the module otherwise. Opening, sending and receiving run off the main thread; the listener hears
 * on the main thread.
 */
public class TransparentTransmission {

	private static final String TAG = "HF-A11 | TTransmission";
	private static final int CONNECT_TIMEOUT_MILLIS = 3000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TransparentTransmissionListener mListener;
	/**
	 * send reads this live for the UDP peer, while open copies it when it starts.
	 */
	private NetworkProtocol mProtocol;

	private ExecutorService mSender;
	private volatile Closeable mListening;
	private volatile Socket mSocket;
	private volatile DatagramSocket mDatagramSocket;

	public void setListener(TransparentTransmissionListener listener) {
		mListener = listener;
	}

	public void setProtocol(NetworkProtocol protocol) {
		mProtocol = protocol;
	}

	/** False when the protocol is not one this class can open. */
	public boolean init() {
		// For example TCP, Server, port 8899 and an IP pass; a port of 0 or a null IP fails.
		return mProtocol != null && ("TCP".equals(mProtocol.getProtocol()) || "UDP".equals(mProtocol.getProtocol()))
				&& mProtocol.getPort() > 0 && mProtocol.getPort() < 65536 && mProtocol.getIp() != null;
	}

	public void open() {
		final NetworkProtocol protocol = mProtocol;
		// Created before the thread starts; send queues on it, so writes keep their order and stay
		// off the calling thread.
		mSender = Executors.newSingleThreadExecutor();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean opened = false;
				try {
					if ("UDP".equals(protocol.getProtocol())) {
						// Binds a local port equal to the module's port; send then targets the
						// protocol IP on that same port.
						DatagramSocket socket = new DatagramSocket(protocol.getPort());
						mDatagramSocket = socket;
						opened = notifyOpen(true);
						receive(socket);
					} else if ("Server".equals(protocol.getServer())) {
						Socket socket = new Socket();
						mSocket = socket;
						socket.connect(new InetSocketAddress(protocol.getIp(), protocol.getPort()), CONNECT_TIMEOUT_MILLIS);
						opened = notifyOpen(true);
						receive(socket.getInputStream());
					} else {
						ServerSocket serverSocket = new ServerSocket(protocol.getPort());
						mListening = serverSocket;
						opened = notifyOpen(true);
						// Only the first connection is accepted; the listening socket stays open
						// until close.
						Socket socket = serverSocket.accept();
						mSocket = socket;
						receive(socket.getInputStream());
					}
				} catch (IOException e) {
					Log.d(TAG, "link ended: " + e);
					// opened is true once onOpen(true) was posted, so a link that fails later is
					// only logged and onOpen(false) comes only from a failed open.
					if (!opened) {
						notifyOpen(false);
					}
				}
			}
		}, TAG).start();
	}

	public void send(final String text) {
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = text.getBytes();
					if (mDatagramSocket != null) {
						mDatagramSocket.send(new DatagramPacket(data, data.length,
								InetAddress.getByName(mProtocol.getIp()), mProtocol.getPort()));
					} else if (mSocket != null && mSocket.isConnected()) {
						mSocket.getOutputStream().write(data);
					}
				} catch (IOException e) {
					Log.e(TAG, "send", e);
				}
			}
		});
	}

	public void close() {
		closeQuietly(mSocket);
		closeQuietly(mListening);
		closeQuietly(mDatagramSocket);
		// With the fields null, sends still queued find no socket and do nothing.
		mSocket = null;
		mListening = null;
		mDatagramSocket = null;
		if (mSender != null) {
			mSender.shutdown();
		}
	}

	private void receive(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		// Ends when read returns -1, so the module closing the TCP link finishes the thread
		// without an exception.
		while ((length = in.read(buffer)) > 0) {
			notifyReceive(buffer, length);
		}
	}

	private void receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		// Only an exception, such as the one that close causes, leaves this loop.
		while (true) {
			// The length is reset each time because receive shrinks it to the size of the last
			// datagram.
			packet.setLength(1024);
			socket.receive(packet);
			notifyReceive(packet.getData(), packet.getLength());
		}
	}

	private void notifyReceive(byte[] buffer, final int length) {
		// A copy is needed because the read buffer is reused before the posted Runnable runs.
		final byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onReceive(data, length);
			}
		});
	}

	private boolean notifyOpen(final boolean isSuccess) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onOpen(isSuccess);
			}
		});
		return isSuccess;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
