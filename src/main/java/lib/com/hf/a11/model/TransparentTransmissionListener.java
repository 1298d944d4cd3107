package lib.com.hf.a11.model;

/**
 * What TransparentTransmission reports, always on the main thread.
 */
public interface TransparentTransmissionListener {

	void onOpen(boolean isSuccess);

	void onReceive(byte[] data, int dataLength);
}
