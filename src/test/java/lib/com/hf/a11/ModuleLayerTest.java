/*
 * Tests the library layer the screens rest on: Utils.decodeBroadcast2Module on its own, and
 * ATCommand over a UdpUnicast socket to ModuleStandIn or to a port where nothing listens. Each
 * ATCommand test installs a Recorder as listener, enters command mode and sends commands. It then
 * waits with await until the expected number of callbacks has arrived, and compares the recorded
 * events in order.
 */
package lib.com.hf.a11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lib.com.hf.a11.model.ATCommand;
import lib.com.hf.a11.model.ATCommandListener;
import lib.com.hf.a11.model.Module;
import lib.com.hf.a11.model.NetworkProtocol;
import lib.com.hf.a11.net.UdpUnicast;
import lib.com.hf.a11.utils.Utils;

import org.junit.Test;

/** The rules that the module tool's screens rest on. */
public class ModuleLayerTest extends ModuleTestBase {

	/** Records what ATCommand reports. */
	static class Recorder implements ATCommandListener {
		/**
		 * Each callback adds one line, so the list's size tells await how many callbacks have
		 * arrived and its toString shows their exact order.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Set by each onExitCMDMode; after a failed exit it holds whatever null the command
		 * passed.
		 */
		NetworkProtocol protocol;

		public void onResponse(String response) { events.add("response " + response); }
		public void onEnterCMDMode(boolean isSuccess) { events.add("enter " + isSuccess); }
		public void onExitCMDMode(boolean isSuccess, NetworkProtocol protocol) { events.add("exit " + isSuccess); this.protocol = protocol; }
		public void onReload(boolean isSuccess) { events.add("reload " + isSuccess); }
		public void onReset(boolean isSuccess) { events.add("reset " + isSuccess); }
		public void onSendFile(boolean isSuccess) { events.add("file " + isSuccess); }
		public void onResponseOfSendFile(String response) { events.add("line " + response); }
	}

	/**
	 * Entering command mode gives exactly one callback, whether it succeeds or not, so the helper
	 * returns once the first event is recorded.
	 */
	private static Recorder commandMode(ATCommand command) throws Exception {
		final Recorder recorder = new Recorder();
		command.setListener(recorder);
		command.enterCMDMode();
		await(() -> recorder.events.size() == 1);
		return recorder;
	}

	@Test
	public void onlyIpMacModuleIdAnswersDecodeToAModule() {
		// The trailing CR LF is trimmed before splitting, so an answer read straight off the
		// socket still decodes.
		Module module = Utils.decodeBroadcast2Module("10.10.100.254,ACCF23A1B2C3,HF-A11\r\n");
		assertEquals("10.10.100.254", module.getIp());
		assertEquals("ACCF23A1B2C3", module.getMac());
		assertEquals("HF-A11", module.getModuleID());
		// Each of these is rejected: the discovery word, a "+ok" reply, only two fields, an octet
		// above 255, a MAC that is not 12 hex digits, and an empty ID. The -1 split limit keeps
		// trailing empty strings, so the last case has three parts and fails only on isEmpty.
		assertNull(Utils.decodeBroadcast2Module("HF-A11ASSISTHREAD"));
		assertNull(Utils.decodeBroadcast2Module("+ok\r\n\r\n"));
		assertNull(Utils.decodeBroadcast2Module("10.10.100.254,ACCF23A1B2C3"));
		assertNull(Utils.decodeBroadcast2Module("10.10.100.256,ACCF23A1B2C3,HF-A11"));
		assertNull(Utils.decodeBroadcast2Module("10.10.100.254,not-a-mac,HF-A11"));
		assertNull(Utils.decodeBroadcast2Module("10.10.100.254,ACCF23A1B2C3,"));
	}

	@Test
	public void noAnswerWithinTheTimeoutFails() throws Exception {
		// Nothing listens on port 48898, so each request runs into the timeout.
		UdpUnicast nobody = new UdpUnicast("127.0.0.1", 48898);
		nobody.open();
		ATCommand command = new ATCommand(nobody);
		final Recorder recorder = commandMode(command);
		command.send("AT+\r");
		await(() -> recorder.events.size() == 2);
		// A command that times out still calls onResponse, with an empty string.
		assertEquals("[enter false, response ]", recorder.events.toString());
		nobody.close();

		UdpUnicast udp = new UdpUnicast("127.0.0.1", 48899);
		udp.open();
		command = new ATCommand(udp);
		final Recorder outOfCommandMode = new Recorder();
		command.setListener(outOfCommandMode);
		// reset without entering command mode first has to report false.
		command.reset();
		await(() -> outOfCommandMode.events.size() == 1);
		assertEquals("[reset false]", outOfCommandMode.events.toString());
		udp.close();
	}

	@Test
	public void netpAnswersAreReadIntoTheirParts() throws Exception {
		UdpUnicast udp = new UdpUnicast("127.0.0.1", 48899);
		udp.open();
		ATCommand command = new ATCommand(udp);
		final Recorder recorder = commandMode(command);
		// After a well-formed NETP, exitCMDMode reads it back and hands protocol, mode, port and
		// address to onExitCMDMode.
		command.send("AT+NETP=UDP,Client,9000,10.0.0.7\r");
		command.exitCMDMode();
		await(() -> recorder.events.size() == 3);
		assertEquals("[enter true, response +ok\r\n\r\n, exit true]", recorder.events.toString());
		assertEquals("UDP", recorder.protocol.getProtocol());
		assertEquals("Client", recorder.protocol.getServer());
		assertEquals(9000, recorder.protocol.getPort());
		assertEquals("10.0.0.7", recorder.protocol.getIp());

		// The same ATCommand can enter command mode again after leaving it.
		final Recorder again = commandMode(command);
		// The port "none" cannot be read as a number, so leaving reports false and passes a null
		// protocol.
		command.send("AT+NETP=TCP,Server,none,10.0.0.7\r");
		command.exitCMDMode();
		await(() -> again.events.size() == 3);
		assertEquals("exit false", again.events.get(2));
		assertNull(again.protocol);
		udp.close();
	}
}
