package com.em2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One pooled connection to the HSM. ExchangeData sends a command that already starts with its two
 * length bytes and returns the reply without them, or null on any I/O failure.
 */
public class UnionSocket2 {
	private static Log logger = LogFactory.getLog(UnionSocket2.class);
	public int serial;
	private Socket socket = null;

	public UnionSocket2(int serial) {
		this.serial = serial;
	}

	public boolean connectHSM(String host, int port) {
		try {
			socket = new Socket(host, port);
			return true;
		} catch (IOException e) {
			logger.error("UnionSocket2 [" + serial + "] connectHSM:" + e.getMessage());
			socket = null;
			return false;
		}
	}

	public boolean IsConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public String ExchangeData(String cmd) {
		try {
			socket.getOutputStream().write(cmd.getBytes("ISO-8859-1"));
			socket.getOutputStream().flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
			return new String(reply, "ISO-8859-1");
		} catch (IOException e) {
			logger.error("UnionSocket2 [" + serial + "] ExchangeData:" + e.getMessage());
			return null;
		}
	}

	public void Close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			logger.error("UnionSocket2 [" + serial + "] Close:" + e.getMessage());
		}
		socket = null;
	}
}
