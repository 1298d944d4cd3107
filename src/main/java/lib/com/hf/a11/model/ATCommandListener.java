package lib.com.hf.a11.model;

/**
 * What ATCommand reports, always on the main thread.
 */
public interface ATCommandListener {

	/** The module's answer to a command, or "" when none came in time. */
	void onResponse(String response);

	void onEnterCMDMode(boolean isSuccess);

	/** protocol is the link that AT+NETP named; null on failure. */
	void onExitCMDMode(boolean isSuccess, NetworkProtocol protocol);

	void onReload(boolean isSuccess);

	void onReset(boolean isSuccess);

	/** The outcome of a whole command file. */
	void onSendFile(boolean isSuccess);

	/** The answer to one line of a command file. */
	void onResponseOfSendFile(String response);
}
