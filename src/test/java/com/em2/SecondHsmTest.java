/*
 * Tests switching the client API to the second configured HSM on port 18001 and back to the
 * default one. The first test has no device on that port. The second uses a small device that
 * echoes the header with a bad reply each time, so every call must fail with -1 while the default
 * HSM keeps working.
 */
package com.em2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import junit.framework.TestCase;

public class SecondHsmTest extends TestCase {
	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	/** Nothing listens on 18001, the configured second HSM. */
	public void testSwitchToSecondHsmAndBack() throws Exception {
		EMClientAPI api = new EMClientAPI();
		try {
			assertEquals(0, api.UnionSetSecondHSM());
			assertEquals(-1, api.HsmGenPinByLMK(4, "", new byte[5]));
		} finally {
			// Restoring the default inside finally keeps a failed assertion from leaving later
			// calls pointed at 18001.
			assertEquals(0, api.UnionSetDefaultHSM());
		}
		assertEquals(0, api.HsmGenPinByLMK(4, "", new byte[5]));
	}

	/** A device on 18001 echoes the head, then answers JA with a code that is not a number, then with JC00. */
	public void testWrongReplyCodeFails() throws Exception {
		final ServerSocket device = new ServerSocket(18001, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The device serves two connections in turn and closes each one after a single reply.
			// JBZZ has a code that is not a number, and JC00 carries the wrong reply command for
			// JA.
			for (String code : new String[] { "JBZZ", "JC00" })
				try (Socket socket = device.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] request = new byte[in.readUnsignedShort()];
					in.readFully(request);
					byte[] reply = (new String(request, 0, 8, "ISO-8859-1") + code).getBytes("ISO-8859-1");
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeShort(reply.length);
					out.write(reply);
				} catch (IOException e) {
				}
		}).start();
		EMClientAPI api = new EMClientAPI();
		try {
			assertEquals(0, api.UnionSetSecondHSM());
			assertEquals(-1, api.HsmGenPinByLMK(4, "", new byte[5]));
			assertEquals(-1, api.HsmGenPinByLMK(4, "", new byte[5]));
		} finally {
			api.UnionSetDefaultHSM();
			device.close();
		}
	}
}
