package lib.com.hf.a11.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.regex.Pattern;

import lib.com.hf.a11.model.Module;

/**
 * The module tool's settings (UDP port and discovery word, saved by SettingActivity), command and
 * log text, and the decoding of discovery answers.
 */
public class Utils {

	/** Kinds of log line for gernerateEchoText. */
	public static final int COMMAND = 1;
	public static final int TTS = 2;
	public static final int RESPONSE_TTS = 3;

	public static final int DEFAULT_UDP_PORT = 48899;
	public static final String DEFAULT_CMD_SCAN_MODULES = "HF-A11ASSISTHREAD";

	private static final String PREFS = "setting";
	private static final String KEY_UDP_PORT = "udp_port";
	private static final String KEY_CMD_SCAN_MODULES = "cmd_scan_modules";

	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IP = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");
	private static final Pattern MAC = Pattern.compile("[0-9A-Fa-f]{12}");

	/**
	 * The settings as last read, for the socket classes, which have no Context: every screen reads
	 * them through the methods below before it talks to a module.
	 */
	private static volatile int sUdpPort = DEFAULT_UDP_PORT;
	private static volatile String sCMDScanModules = DEFAULT_CMD_SCAN_MODULES;

	public static int getUdpPort(Context context) {
		load(context);
		return sUdpPort;
	}

	public static String getCMDScanModules(Context context) {
		load(context);
		return sCMDScanModules;
	}

	/** The UDP port as last read or saved. */
	public static int getUdpPort() {
		return sUdpPort;
	}

	/** The discovery word as last read or saved. */
	public static String getCMDScanModules() {
		return sCMDScanModules;
	}

	public static void saveSettings(Context context, int udpPort, String cmdScanModules) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putInt(KEY_UDP_PORT, udpPort)
				.putString(KEY_CMD_SCAN_MODULES, cmdScanModules)
				.commit();
		load(context);
	}

	private static void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		sUdpPort = sp.getInt(KEY_UDP_PORT, DEFAULT_UDP_PORT);
		sCMDScanModules = sp.getString(KEY_CMD_SCAN_MODULES, DEFAULT_CMD_SCAN_MODULES);
	}

	/** A command as the module takes it: ended by a carriage return. */
	public static String gernerateCMD(String command) {
		return command + "\r";
	}

	/** One log line: a command sent, data sent in transparent mode, or data received there. */
	public static String gernerateEchoText(int kind, String text) {
		switch (kind) {
		case COMMAND:
			return "> " + text.trim() + "\n";
		case TTS:
			return "Send: " + text + "\n";
		default:
			return "Recv: " + text + "\n";
		}
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A discovery answer "IP,MAC,MID" as a Module (id not set); null for anything else. */
	public static Module decodeBroadcast2Module(String data) {
		String[] parts = data.trim().split(",", -1);
		if (parts.length != 3 || !IP.matcher(parts[0]).matches()
				|| !MAC.matcher(parts[1]).matches() || parts[2].isEmpty()) {
			return null;
		}
		Module module = new Module();
		module.setIp(parts[0]);
		module.setMac(parts[1]);
		module.setModuleID(parts[2]);
		return module;
	}
}
