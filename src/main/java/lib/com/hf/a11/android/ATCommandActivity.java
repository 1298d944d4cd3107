/*
 * Drives a UDP link to one device, switching it between an AT command session and a transparent
 * transmission link, sending typed commands or text, uploading a chosen command file and logging
 * all traffic in a response field. Each switch, reload, reset or upload starts on a new background
 * thread, and its result returns through an ATCommandListener or TransparentTransmissionListener
 * callback that sets resultCode and clears mIsSwitching. resultCode is the shared state that the
 * switching methods and the send button check before acting. A timer sends a keep-alive every 50
 * seconds in command mode, and a Wi-Fi receiver re-enters command mode when the connection
 * returns.
 */
package lib.com.hf.a11.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import lib.com.hf.a11.model.ATCommand;
import lib.com.hf.a11.model.ATCommandListener;
import lib.com.hf.a11.model.NetworkProtocol;
import lib.com.hf.a11.model.TransparentTransmission;
import lib.com.hf.a11.model.TransparentTransmissionListener;
import lib.com.hf.a11.net.UdpUnicast;
import lib.com.hf.a11.utils.Utils;

/**
 * AT Command
 */
public class ATCommandActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "HF-A11 | ATCommand";
	
	/**
	 * Values of resultCode, which holds the outcome of the last mode switch; -1 means no switch
	 * has finished yet. ENTER_CMD_OK means a command session is open and TTS_OK means the
	 * transparent link is open.
	 */
	private static final int RESULT_ENTER_CMD_OK = 1;
	private static final int RESULT_ENTER_CMD_NOK = 2;
	private static final int RESULT_EXIT_CMD_OK = 3;
	private static final int RESULT_EXIT_CMD_NOK = 4;
	private static final int RESULT_TTS_OK = 5;
	private static final int RESULT_TTS_NOK = 6;
	
	/**
	 * Arguments to showMode, selecting the label shown in the mode text view.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_CMD = 1;
	private static final int MODE_TTS = 2;
	
	private String mIP;
	private int mUdpPort;
	
	/**
	 * Keep-alive timer, built anew by createTimer each time, because a cancelled Timer cannot
	 * schedule tasks again.
	 */
	private Timer mATTimer;
    private TimerTask mATTimerTask;
	
	private UdpUnicast mUdpUnicast;
	private ATCommand mATCommand;
	private ATCommandListener mATCommandListener;
	private TransparentTransmission mTTransmission;
	
	private BroadcastReceiver mWifiBroadcastReceiver;
	
	private SimpleDateFormat mDateFormat;
	private NotificationManager mNotificationManager;
	private int mNotificationId;
    
	/**
	 * Last known Wi-Fi state; it starts true, so the receiver reacts only to an actual change.
	 */
	private boolean mWiFiConnected;
	
	private int resultCode;
	
	/**
	 * Times in milliseconds of the last typed command and the last keep-alive, compared in
	 * onResponse to tell a command's +ok reply from the keep-alive's.
	 */
	private long mLastCMD;
	private long mLastTest;
	
	private String mCMDFilePath;
	
	private int mBattery;
	/**
	 * Busy flag, set before a background operation or confirmation dialog starts and cleared by
	 * the callback that reports its end, so a second operation cannot overlap the first.
	 */
	private boolean mIsSwitching;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.at_cmd);
        
        Bundle extras = getIntent().getExtras();
		// Without an ip extra there is no device to talk to, so the activity finishes at once.
		if (extras != null && extras.getString("ip") != null) {
			mIP = extras.getString("ip");
			
			mUdpPort = Utils.getUdpPort(this);
			mWiFiConnected = true;
			resultCode = -1;
			
			mDateFormat = new SimpleDateFormat("HH:mm:ss");
			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			mWifiBroadcastReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	Parcelable p = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	    			if(p != null) {
	    				NetworkInfo networkInfo = (NetworkInfo)p;
	    				// Only a change from the stored state is handled; repeated broadcasts with
	    				// the same state do nothing.
	    				if(mWiFiConnected != networkInfo.isConnected()) {
	    					mWiFiConnected = !mWiFiConnected;
	    					
	    					String text = getString(R.string.wifi_connectivity, (mWiFiConnected ? "connected" : "disconnected"), mDateFormat.format(new Date()));
	    					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(context, ATCommandActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    					
	    					if(mWiFiConnected) {
	    						setProgressBarIndeterminateVisibility(false);
	    						
	    						// Command mode's resultCode is reset to -1 so that enterCMDMode's state gate
	    						// accepts the re-entry after Wi-Fi comes back. TTS_OK passes the gate as it
	    						// is, and is kept so that enterCMDMode closes the transparent link.
	    						if(resultCode == RESULT_ENTER_CMD_OK || resultCode == RESULT_TTS_OK) {
	    							if(resultCode == RESULT_ENTER_CMD_OK) resultCode = -1;
	    							enterCMDMode();
	    						}
	    					} else {
	    						mModeTextView.setText(R.string.wifi_disconnected);
	    					}
	    				}
	    			}
	            }
	        };
		
			// The UDP socket is opened before ATCommand wraps it, since every AT operation goes
			// through this socket.
			mUdpUnicast = new UdpUnicast(mIP, mUdpPort);
			mUdpUnicast.open();
			
			mATCommand = new ATCommand(mUdpUnicast);
			mATCommandListener = new ATCommandListener() {
				@Override
				public void onResponse(String response) {
					Log.d(TAG, "onResponse:" + response);
					// A plain +ok reply is echoed only when the last command was sent after the
					// last keep-alive and at least 1200 ms after it; otherwise it counts as the
					// keep-alive's reply and is hidden. Example: keep-alive at 10000 and command
					// at 10500 gives 500, so it is hidden; a command at 12000 gives 2000, so it is
					// shown. Any other reply is always echoed.
					if(!response.equals("+ok\r\n\r\n") || (mLastTest < mLastCMD && (mLastCMD - mLastTest >= 1200 || mLastCMD - mLastTest <= 0))) {
						echo(response);
					}
				}

				@Override
				public void onEnterCMDMode(boolean isSuccess) {
					Log.d(TAG, "onEnterCMDMode:" + isSuccess);
					
					// This outcome becomes the state that enterCMDMode,
					// enterTransparentTransmissionMode and the send button check.
					resultCode = isSuccess ? RESULT_ENTER_CMD_OK : RESULT_ENTER_CMD_NOK;
					
					setProgressBarIndeterminateVisibility(false);
					mSendCMDButton.setEnabled(isSuccess);
					mSendFileButton.setEnabled(isSuccess);
					
					if(isSuccess) {
						// Cancelling first keeps a single keep-alive timer running; the new one
						// sends its first probe at once.
						cancelTimer();
						createTimer();
						showMode(MODE_CMD);
						mResponseEditText.setText(null);
						// The field is prefilled with the command prefix and the cursor placed
						// after it, so the user types only the rest.
						mCMDEditText.setText(R.string.cmd_prefix);
						mCMDEditText.setSelection(mCMDEditText.getText().length());
					}
					
					mIsSwitching = false;
				}

				@Override
				public void onExitCMDMode(boolean isSuccess, NetworkProtocol protocol) {
					Log.d(TAG, "onExitCMDMode:" + isSuccess);
					
					setProgressBarIndeterminateVisibility(false);
					
					// A failed exit from command mode leaves the session in command mode, so the send
					// buttons come back and resultCode stays ENTER_CMD_OK for them.
					if(!isSuccess && resultCode == RESULT_ENTER_CMD_OK) {
						mSendCMDButton.setEnabled(true);
						mSendFileButton.setEnabled(true);
					} else {
						resultCode = isSuccess ? RESULT_EXIT_CMD_OK : RESULT_EXIT_CMD_NOK;
					}

					if(isSuccess) {
						Log.d(TAG, protocol.toString());
						cancelTimer();
						mSendFileButton.setEnabled(false);
						showMode(MODE_NONE);
						
						// The transparent link uses the device's own address for UDP, and for TCP
						// when the protocol reports Server; other TCP settings keep the address
						// the protocol carries.
						if(protocol.getProtocol().equals("UDP")) {
							protocol.setIp(mIP);
						} else {
							if(protocol.getServer().equals("Server")) {
								protocol.setIp(mIP);
							}
						}
						
						mTTransmission.setProtocol(protocol);
						// When init fails, open is not called and onOpen will not clear the flag,
						// so the failure state and mIsSwitching are set here instead.
						if(mTTransmission.init()) {
							mTTransmission.open();
						} else {
							resultCode = RESULT_TTS_NOK;
							mSendCMDButton.setEnabled(false);
							
							mIsSwitching = false;
						}
					} else {
						mIsSwitching = false;
					}
				}
				
				@Override
				public void onReload(boolean isSuccess) {
					Log.d(TAG, "onReload:" + isSuccess);
					
					if(isSuccess) {
						Utils.toast(getApplicationContext(), R.string.reload_success);
					} else {
						setProgressBarIndeterminateVisibility(false);
						Utils.toast(getApplicationContext(), R.string.reload_failure);
					}
					
					mIsSwitching = false;
				}
				
				@Override
				public void onReset(boolean isSuccess) {
					Log.d(TAG, "onReset:" + isSuccess);
					
					if(!isSuccess) {
						setProgressBarIndeterminateVisibility(false);
						Utils.toast(getApplicationContext(), R.string.reset_failure);
					} else {
						Utils.toast(getApplicationContext(), R.string.device_rebooting);
					}
					
					mIsSwitching = false;
				}
				
				@Override
				public void onSendFile(boolean isSuccess) {
					setProgressBarIndeterminateVisibility(false);
					
					if(isSuccess) {
						Utils.toast(getApplicationContext(), R.string.send_file_success);
					} else {
						Utils.toast(getApplicationContext(), R.string.send_file_failure);
					}
					
					// The keep-alive was cancelled before the upload in onActivityResult and is
					// restarted here whatever the outcome.
					createTimer();
					
					mIsSwitching = false;
				}

				@Override
				public void onResponseOfSendFile(String response) {
					echo(response);
				}
			};
			mATCommand.setListener(mATCommandListener);
			
			mTTransmission = new TransparentTransmission();
			mTTransmission.setListener(new TransparentTransmissionListener() {
				@Override
				public void onReceive(byte[] data, int dataLength) {
					// Only the first dataLength bytes are valid, so the String is built from that
					// range with the platform default charset.
					echo(Utils.gernerateEchoText(Utils.RESPONSE_TTS, new String(data, 0, dataLength)));
				}
				
				@Override
				public void onOpen(boolean isSuccess) {
					if(isSuccess) {
						resultCode = RESULT_TTS_OK;
						
						showMode(MODE_TTS);
						
						mSendCMDButton.setEnabled(true);
						mResponseEditText.setText(null);
						mCMDEditText.setText(null);
					} else {
						resultCode = RESULT_TTS_NOK;
						mSendCMDButton.setEnabled(false);
					}
					
					mIsSwitching = false;
				}
			});
			
			registerBroadcastReceiver();
			setupViews();
			enterCMDMode();
		} else {
			finish();
		}
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v == mResponseEditText) {
			menu.clear();
			// item 0 clears the response log
			menu.add(0, 0, 0, R.string.clear);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean isConsumed = false;
		switch (item.getItemId()) {
		// Id 0 is the clear item added in onCreateContextMenu; any other id goes to the
		// superclass.
		case 0:
			mResponseEditText.setText(null);
			isConsumed = true;
			break;
		default:
			isConsumed = super.onContextItemSelected(item);
			break;
		}
		
		return isConsumed;
	}
	
	private Button mDeviceListButton;
	private Button mEnterCMDModeButton;
	private Button mExitCMDModeButton;
	private Button mSendCMDButton;
	private Button mSendFileButton;
	private Button mReloadButton;
	private Button mResetButton;
	
	private TextView mIpTextView;
	private TextView mModeTextView;
	
	private EditText mCMDEditText;
	private EditText mResponseEditText;
	
	/**
	 * Must run before any callback fires, because the callbacks write these buttons and fields;
	 * onCreate calls it before enterCMDMode.
	 */
	private void setupViews() {
		mDeviceListButton = (Button)findViewById(R.id.button1);
		mEnterCMDModeButton = (Button)findViewById(R.id.button2);
		mExitCMDModeButton = (Button)findViewById(R.id.button3);
		mSendCMDButton = (Button)findViewById(R.id.button4);
		mSendFileButton = (Button)findViewById(R.id.button5);
		mReloadButton = (Button)findViewById(R.id.button6);
		mResetButton = (Button)findViewById(R.id.button7);
		
		mIpTextView = (TextView)findViewById(R.id.textView1);
		mModeTextView = (TextView)findViewById(R.id.textView2);
		
		mCMDEditText = (EditText)findViewById(R.id.editText1);
		mResponseEditText = (EditText)findViewById(R.id.editText2);
		
		mIpTextView.setText(mIP);
		mCMDEditText.setSelection(mCMDEditText.getText().length());
		mModeTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		mModeTextView.getPaint().setAntiAlias(true);
		mDeviceListButton.setOnClickListener(this);
		mEnterCMDModeButton.setOnClickListener(this);
		mExitCMDModeButton.setOnClickListener(this);
		mSendCMDButton.setOnClickListener(this);
		mSendFileButton.setOnClickListener(this);
		mReloadButton.setOnClickListener(this);
		mResetButton.setOnClickListener(this);
		registerForContextMenu(mResponseEditText);
	}

	@Override
	public void onClick(View v) {
		if(v == mDeviceListButton) {
			closeActions();
			finish();
		} else if(v == mEnterCMDModeButton) {
			enterCMDMode();
		} else if(v == mExitCMDModeButton) {
			enterTransparentTransmissionMode();
		} else if(v == mSendCMDButton) {
			// Ignored while a switch is running. In command mode the text goes through ATCommand
			// and the field resets to the prefix; in transparent mode it is sent as typed; in any
			// other state nothing is sent.
			if(!mIsSwitching) {
				String command = mCMDEditText.getText().toString().trim();
				
				if(command.length() != 0) {
					if(resultCode == RESULT_ENTER_CMD_OK) {
						// Stamped before sending so onResponse can match the following +ok reply
						// to this command.
						mLastCMD = System.currentTimeMillis();
						
						mATCommand.send(Utils.gernerateCMD(command));
						
						mCMDEditText.setText(R.string.cmd_prefix);
						mCMDEditText.setSelection(mCMDEditText.getText().length());
						echo(Utils.gernerateEchoText(Utils.COMMAND, command));
					} else if(resultCode == RESULT_TTS_OK) {
						mTTransmission.send(command);
						mCMDEditText.setText(null);
						if(mResponseEditText.getText().length() == 0) {
							echo(Utils.gernerateEchoText(Utils.TTS, command));
						} else {
							// A newline is added when the log does not end with one, so the echoed
							// text starts on its own line after received data.
							if(!mResponseEditText.getText().toString().endsWith("\n")) {
								echo("\n" + Utils.gernerateEchoText(Utils.TTS, command));
							} else {
								echo(Utils.gernerateEchoText(Utils.TTS, command));
							}
						}
					}
				}
			}
		} else if(v == mSendFileButton) {
			if(!mIsSwitching) {
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(new Intent(this, FileChooserActivity.class), 1); 
			}
		} else if(v == mReloadButton) {
			reload();
		} else if(v == mResetButton) {
			reset();
		}
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode parameter here is the chooser's and shadows the field of the same name;
        // the chooser must return 1 with the path in a FilePath extra.
        if(requestCode == 1 && resultCode == 1) {
            Bundle bd = data.getExtras();  
            mCMDFilePath = bd.getString("FilePath");
            Log.d(TAG, "The selected file's path is: " + mCMDFilePath);

            if(!mIsSwitching) {
            	mIsSwitching = true;
            	
            	setProgressBarIndeterminateVisibility(true);
            	// The keep-alive is stopped for the upload; onSendFile restarts it.
            	cancelTimer();
            	mATCommand.resetTimes();
            	
            	new Thread(new Runnable() {
					@Override
					public void run() {
						mATCommand.sendFile(new File(mCMDFilePath));
					}
				}).start();
            }
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Cleanup runs on Back before the default handling finishes the activity; onDestroy
			// runs it again.
			closeActions();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeActions();
	}
	
	private void enterCMDMode() {
		// Allowed from any state except an open command session (ENTER_CMD_OK) or a failed exit
		// (EXIT_CMD_NOK), and only when no other operation runs. Example: with the transparent
		// link open, resultCode is TTS_OK, so the link is closed and the send button disabled
		// before the AT entry starts.
		if(!mIsSwitching && (resultCode == -1 || resultCode == RESULT_EXIT_CMD_OK || resultCode == RESULT_TTS_NOK || resultCode == RESULT_ENTER_CMD_NOK || resultCode == RESULT_TTS_OK)) {
			Log.d(TAG, "enterCMDMode");
			
			mIsSwitching = true;
			
			setProgressBarIndeterminateVisibility(true);
			
			if(resultCode == RESULT_TTS_OK) {
				mTTransmission.close();
				mSendCMDButton.setEnabled(false);
			}
			
			// The AT exchange runs off the UI thread; its result arrives through onEnterCMDMode.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mATCommand.enterCMDMode();
				}
			}).start();
		}
	}
	
	private void enterTransparentTransmissionMode() {
		// Allowed from every state except TTS_OK, when the transparent link is already open. Both
		// send buttons stay disabled until onExitCMDMode or onOpen reports back.
		if(!mIsSwitching && (resultCode == -1 || resultCode == RESULT_ENTER_CMD_OK || resultCode == RESULT_ENTER_CMD_NOK || resultCode == RESULT_EXIT_CMD_OK || resultCode == RESULT_EXIT_CMD_NOK || resultCode == RESULT_TTS_NOK)) {
			Log.d(TAG, "enterTransparentTransmissionMode");
			
			mIsSwitching = true;
			
			setProgressBarIndeterminateVisibility(true);
			mSendCMDButton.setEnabled(false);
			mSendFileButton.setEnabled(false);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					mATCommand.exitCMDMode();
				}
			}).start();
		}
	}
	
	@SuppressWarnings("unused")
	private boolean verifyBatteryWifi() {
		boolean isSafe = false;
		
		int wifi = getWifiSignalLevel();
		
		Log.d(TAG, "Battery: " + mBattery);
    	Log.d(TAG, "WiFi: " + wifi);
    	
    	String message = "";
    	// Battery is checked before Wi-Fi, so at most one warning is shown; an empty message means
    	// both checks passed and true is returned.
    	if(mBattery < 30) {
    		message = getString(R.string.battery_level_low, mBattery + "%");
    	} else if(wifi < 150) {
    		message = getString(R.string.wifi_sigal_level_low, wifi + "%");
    	}
    	if(message.length() > 0) {
    		new AlertDialog.Builder(this)
			.setTitle(R.string.warning)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.create().show();
    	} else {
    		isSafe = true;
    	}
		
		return isSafe;
	}
	
	private void reload() {
		if(!mIsSwitching) {
			// Set before the dialog, so other actions stay blocked while it is open; No clears it,
			// and Yes leaves it set until onReload clears it.
			mIsSwitching = true;
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.warning)
			.setMessage(R.string.comfirm_reload)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setProgressBarIndeterminateVisibility(true);
					mATCommand.resetTimes();
					new Thread(new Runnable() {
						@Override
						public void run() {
							mATCommand.reload();
						}
					}).start();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsSwitching = false;
				}
			})
			.create()
			.show();
		}
	}
	
	private void reset() {
		if(!mIsSwitching) {
			// As in reload, the flag is held through the dialog and cleared by No or by onReset.
			mIsSwitching = true;
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.warning)
			.setMessage(R.string.comfirm_reset)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setProgressBarIndeterminateVisibility(true);
					mATCommand.resetTimes();
					new Thread(new Runnable() {
						@Override
						public void run() {
							mATCommand.reset();
						}
					}).start();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsSwitching = false;
				}
			})
			.create()
			.show();
		}
	}
	
	/**
	 * Synchronized on the activity so callers on different threads append one at a time; the
	 * selection moves to the end so the newest text stays in view.
	 */
	private synchronized void echo(String text) {
		mResponseEditText.append(text);
		mResponseEditText.setSelection(mResponseEditText.getText().length(), mResponseEditText.getText().length());
	}
	
	private void registerBroadcastReceiver() {
		// Network state broadcasts feed mWifiBroadcastReceiver; closeActions unregisters it.
		IntentFilter wifiStateChangedFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWifiBroadcastReceiver, wifiStateChangedFilter);
	}
	
	private void unregisterBroadcastReceiver() {
		// Unregistering a receiver that is not registered throws, and closeActions may run more
		// than once, so the exception is swallowed.
		try {
			unregisterReceiver(mWifiBroadcastReceiver);
		} catch (Exception e) {}
	}
    
	private int getWifiSignalLevel() {
		int level = 0;
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if(info != null) {
			// calculateSignalLevel with 46 levels returns 0 to 45, scaled here to a percentage:
			// level 27 gives 27 * 100 / 45 = 60.
			level = WifiManager.calculateSignalLevel(info.getRssi(), 46) * 100 / 45;
		}
		
		return level;
	}
	
	private void createTimer() {
		mATTimerTask = new TimerTask() {
			@Override
			public void run() {
				mLastTest = System.currentTimeMillis();
				mATCommand.send("AT+\r");
			}
		};
		mATTimer = new Timer();
		// First probe at once, then every 50000 ms; the task stamps mLastTest before sending so
		// onResponse can attribute the +ok reply.
		mATTimer.schedule(mATTimerTask, 0, 50000);
	}
	
	private void cancelTimer() {
		// No timer exists until the first createTimer, so the null check covers cleanup before
		// command mode was ever entered.
		if(mATTimer != null) {
			try {
				mATTimer.cancel();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * This may run more than once, so each step is guarded by a state check or is safe to repeat.
	 */
	private void closeActions() {
		if(mUdpUnicast != null) {
			Log.d(TAG, "Close udp socket");
			if(resultCode == RESULT_ENTER_CMD_OK) {
				// The quit command goes out only while a command session is open, before the
				// socket closes.
				mUdpUnicast.send("AT+Q\r");
			}
			mUdpUnicast.close();
		}
		
		// The keep-alive can outlive a failed re-entry, so it is cancelled in every state.
		cancelTimer();
		if(resultCode == RESULT_TTS_OK) {
			Log.d(TAG, "Close tcp socket");
			mTTransmission.close();
		}
		
		// The receiver is registered only when onCreate found an ip, so the same check guards
		// unregistering.
		if(mIP != null) {
			unregisterBroadcastReceiver();
		}
	}
	
	private void showMode(int mode) {
		// Any unknown mode clears the label, the same as MODE_NONE.
		if(mode == MODE_NONE) {
			mModeTextView.setText(null);
		} else if(mode == MODE_CMD) {
			mModeTextView.setText(R.string.mode_cmd);
		} else if(mode == MODE_TTS) {
			mModeTextView.setText(R.string.mode_tts);
		} else {
			mModeTextView.setText(null);
		}
	}
}
