// Stand-in for the OBD-II adapter, an ELM327 (a device, not rebuilt here). On its own thread it
// reads the requests that BlueBikeService sends and answers them with plain java.io: the AT
// set-up commands, and mode 01 from the vehicle values that its caller sets, encoded as the
// adapter sends them. Mode 01 is answered only on the car's protocol.
package it.ralnono;

import com.github.pires.obd.enums.ObdProtocols;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Elm327 extends Thread {

	private final InputStream requests;
	private final OutputStream answers;
	private final char protocol;
	private char selected = ObdProtocols.AUTO.getValue();
	private final Map<String, Double> values = new ConcurrentHashMap<String, Double>();

	public Elm327(InputStream requests, OutputStream answers, ObdProtocols protocol) {
		this.requests = requests;
		this.answers = answers;
		this.protocol = protocol.getValue();
		setDaemon(true);
	}

	/**
	 * Sets the car's value for a mode 01 PID, e.g. set("0C", 1726) for rpm. A PID that is not set
	 * answers NO DATA.
	 */
	public void set(String pid, double value) {
		values.put(pid, value);
	}

	@Override
	public void run() {
		StringBuilder request = new StringBuilder();
		try {
			int c;
			while ((c = requests.read()) != -1) {
				if (c != '\r') {
					request.append((char) c);
					continue;
				}
				answers.write((answer(request.toString().replace(" ", "").toUpperCase()) + "\r\r>").getBytes());
				answers.flush();
				request.setLength(0);
			}
		} catch (IOException e) {
			// the service's end of the link is gone
		}
	}

	private String answer(String request) {
		if (request.startsWith("ATSP")) {
			selected = request.charAt(4);
			return "OK";
		}
		if (request.equals("ATDPN"))
			return selected == ObdProtocols.AUTO.getValue() ? "A" + protocol : "" + selected;
		if (request.startsWith("AT"))
			return "OK";
		if (!request.startsWith("01"))
			return "?";
		if (selected != protocol)
			return "UNABLE TO CONNECT";
		String pid = request.substring(2);
		Double value = values.get(pid);
		if (value == null)
			return "NO DATA";
		return "41 " + pid + encode(pid, value);
	}

	/** The inverse of the OBD-II formulas: the raw data bytes that decode to the value. */
	private static String encode(String pid, double v) {
		switch (pid) {
		case "0C": return bytes(v * 4, 2);
		case "0D": case "0B": return bytes(v, 1);
		case "11": case "04": return bytes(v * 255 / 100, 1);
		case "0A": return bytes(v / 3, 1);
		case "0F": case "5C": case "05": return bytes(v + 40, 1);
		case "44": return bytes(v / 14.7 * 32768, 2);
		case "42": return bytes(v * 1000, 2);
		case "A4": return bytes(0, 1) + bytes(v * 16, 1);
		default: return "";
		}
	}

	private static String bytes(double raw, int count) {
		long n = Math.round(raw);
		String s = "";
		for (int i = count - 1; i >= 0; i--)
			s += String.format(" %02X", (n >> (8 * i)) & 0xFF);
		return s;
	}
}
