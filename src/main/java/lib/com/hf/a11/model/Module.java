package lib.com.hf.a11.model;

/**
 * A module found on the network: the running number of the scan that found it, and its IP, MAC
 * and module id as it answered the discovery word.
 */
public class Module {

	private int id;
	private String ip;
	private String mac;
	private String moduleID;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	/** One list row: "1. 10.10.100.254  ACCF23000001  HF-A11". */
	@Override
	public String toString() {
		return id + ". " + ip + "  " + mac + "  " + moduleID;
	}
}
