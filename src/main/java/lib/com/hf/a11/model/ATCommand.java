package lib.com.hf.a11.model;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lib.com.hf.a11.net.UdpUnicast;
import lib.com.hf.a11.utils.Utils;

/**
 * The AT command exchanges with one module. Each call is queued on one worker of this class, so
 * that a screen's main thread, its keep-alive timer and its own threads never read each other's
 * answers; each exchange waits up to TIMEOUT_MILLIS for the module's answer. The listener hears
 * the outcome on the main thread.
 */
public class ATCommand {

	private static final long TIMEOUT_MILLIS = 2000;

	private final UdpUnicast mUdpUnicast;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private ATCommandListener mListener;

	public ATCommand(UdpUnicast udpUnicast) {
		mUdpUnicast = udpUnicast;
		mWorker.allowCoreThreadTimeOut(true);
	}

	public void setListener(ATCommandListener listener) {
		mListener = listener;
	}

	/** The discovery word, the module's "IP,MAC,MID" answer, then "+ok"; AT+ tests the result. */
	public void enterCMDMode() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				mUdpUnicast.clear();
				String answer = exchange(Utils.getCMDScanModules());
				boolean isSuccess = answer != null && Utils.decodeBroadcast2Module(answer) != null;
				if (isSuccess) {
					mUdpUnicast.send("+ok");
					isSuccess = isOk(exchange(Utils.gernerateCMD("AT+")));
				}
				final boolean result = isSuccess;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onEnterCMDMode(result);
					}
				});
			}
		});
	}

	/** Reads the link with AT+NETP, then leaves for transparent mode with AT+ENTM. */
	public void exitCMDMode() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				NetworkProtocol protocol = decodeNetworkProtocol(exchange(Utils.gernerateCMD("AT+NETP")));
				final boolean isSuccess = protocol != null && isOk(exchange(Utils.gernerateCMD("AT+ENTM")));
				final NetworkProtocol result = isSuccess ? protocol : null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onExitCMDMode(isSuccess, result);
					}
				});
			}
		});
	}

	/** Factory settings. */
	public void reload() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final boolean isSuccess = isOk(exchange(Utils.gernerateCMD("AT+RELD")));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onReload(isSuccess);
					}
				});
			}
		});
	}

	/** Restart. */
	public void reset() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final boolean isSuccess = isOk(exchange(Utils.gernerateCMD("AT+Z")));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onReset(isSuccess);
					}
				});
			}
		});
	}

	/** Any command, ended in "\r"; its answer goes to onResponse, "" when none came. */
	public void send(final String command) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final String answer = exchange(command);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onResponse(answer == null ? "" : answer);
					}
				});
			}
		});
	}

	/**
	 * Each non-empty line of the file as a command, each answer to onResponseOfSendFile; it stops
	 * at the first line that is not answered "+ok", and onSendFile says whether all went through.
	 */
	public void sendFile(final File file) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				boolean isSuccess = true;
				try {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					try {
						String line;
						while (isSuccess && (line = reader.readLine()) != null) {
							if (line.trim().length() > 0) {
								final String answer = exchange(Utils.gernerateCMD(line.trim()));
								isSuccess = isOk(answer);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onResponseOfSendFile(answer == null ? "" : answer);
									}
								});
							}
						}
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					isSuccess = false;
				}
				final boolean result = isSuccess;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSendFile(result);
					}
				});
			}
		});
	}

	/**
	 * Forgets answers that came too late for their exchange, such as the last keep-alive's, so
	 * that the one-shot exchange queued next reads its own answer.
	 */
	public void resetTimes() {
		mUdpUnicast.clear();
	}

	private String exchange(String text) {
		mUdpUnicast.send(text);
		return mUdpUnicast.receive(TIMEOUT_MILLIS);
	}

	private static boolean isOk(String answer) {
		return answer != null && answer.startsWith("+ok");
	}

	/** "+ok=TCP,Server,8899,10.10.100.254" as a NetworkProtocol; null for anything else. */
	private static NetworkProtocol decodeNetworkProtocol(String answer) {
		if (answer == null || !answer.startsWith("+ok=")) {
			return null;
		}
		String[] parts = answer.substring(4).trim().split(",");
		if (parts.length != 4) {
			return null;
		}
		try {
			return new NetworkProtocol(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
