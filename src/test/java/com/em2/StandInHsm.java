package com.em2;

import java.io.File;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts stubs/HsmStandIn.java on port 18000 once for the test run, unless that port already
 * answers, and stops it when the run ends.
 */
class StandInHsm {
	private static boolean ready = false;

	static synchronized void start() throws Exception {
		if (ready || answers()) {
			ready = true;
			return;
		}
		new File("target").mkdirs();
		final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/HsmStandIn.java", "18000", "8").redirectErrorStream(true)
				.redirectOutput(new File("target/hsm-standin.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 300 && !answers(); i++)
			Thread.sleep(100);
		ready = answers();
		if (!ready)
			throw new Exception("stand-in HSM did not start, see target/hsm-standin.log");
	}

	/**
	 * DES for a clear key of 8 bytes, DESede (K1K2K1) for 16.
	 */
	static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		boolean single = key.length == 8;
		Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(single ? key : UnionUtil2.arraycat(key, UnionUtil2.BytesCopy(key, 0, 8)),
				single ? "DES" : "DESede"));
		return c.doFinal(data);
	}

	private static boolean answers() {
		try {
			new Socket("127.0.0.1", 18000).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
