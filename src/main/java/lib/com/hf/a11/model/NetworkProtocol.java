package lib.com.hf.a11.model;

/**
 * The module's network link as AT+NETP reports it: protocol (TCP or UDP), the module's role
 * (Server or Client), port and the peer's IP.
 */
public class NetworkProtocol {

	private String protocol;
	private String server;
	private int port;
	private String ip;

	public NetworkProtocol(String protocol, String server, int port, String ip) {
		this.protocol = protocol;
		this.server = server;
		this.port = port;
		this.ip = ip;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return protocol + "," + server + "," + port + "," + ip;
	}
}
