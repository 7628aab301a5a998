package com.em2;

import junit.framework.TestCase;

public class MacTest extends TestCase {
	EMClientAPI api = new EMClientAPI();
	byte[] dvsData = "1234567890123456".getBytes();
	byte[] gcData = "1111111111111111".getBytes();
	byte[] iv = "0000000000000000".getBytes();
	byte[] macData = "0123456789ABCDEF0123456789ABCDEF01234567".getBytes();

	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	private int generate(int dvsNum, int gcKeyFlag, int macLenFlag, byte[] mac) throws Exception {
		// 20 is a byte count: macData has 40 hex characters.
		return api.HsmMACGen(0, 23, dvsNum, dvsData, gcKeyFlag, gcData, 1, iv, 20, macData, mac, macLenFlag);
	}

	private int verify(int gcKeyFlag, int macLenFlag, String mac) throws Exception {
		return api.HsmMACVerify(0, 23, 1, dvsData, gcKeyFlag, gcData, 1, iv, 20, macData, mac.getBytes(), macLenFlag);
	}

	public void testGenerateAndVerify() throws Exception {
		byte[] mac16 = new byte[16], mac8 = new byte[8];
		assertEquals(0, generate(1, 0, 2, mac16));
		assertEquals(0, generate(1, 0, 1, mac8));
		String mac = new String(mac16);
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertEquals(mac.substring(0, 8), new String(mac8));
		assertEquals(0, verify(0, 2, mac));
		assertEquals(0, verify(0, 1, new String(mac8)));
	}

	public void testChangedMacDoesNotVerify() throws Exception {
		byte[] mac = new byte[16];
		assertEquals(0, generate(1, 0, 2, mac));
		// Changing the last character between '0' and '1' always alters it, whatever it was
		// before.
		mac[15] = (byte) (mac[15] == '0' ? '1' : '0');
		assertEquals(-1, verify(0, 2, new String(mac)));
	}

	public void testProcessDataTakesPartWithFlag1() throws Exception {
		byte[] mac = new byte[16];
		assertEquals(0, generate(1, 1, 2, mac));
		assertEquals(0, verify(1, 2, new String(mac)));
		// With flag 1 the key is diversified again by the process data. Verifying with flag 0 uses
		// a different key and must return -1.
		assertEquals(-1, verify(0, 2, new String(mac)));
	}

	public void testKeyValueInPlaceOfIndex() throws Exception {
		EMClientCmd cmd = new EMClientCmd();
		String key = "0123456789ABCDEFFEDCBA9876543210";
		// Mode "1" generates a MAC under a key value. The second call verifies in mode "2" with
		// that MAC passed as the last argument.
		EMResult2 result = cmd.RacalCmdU3("1", "0", key, 0, 0, "", null, "0", null, 8, "0123456789ABCDEF", "2", null);
		assertEquals(0, result.getRecode());
		assertEquals(0, cmd.RacalCmdU3("2", "0", key, 0, 0, "", null, "0", null, 8, "0123456789ABCDEF", "2",
				new String(result.getMac())).getRecode());
	}

	public void testFourDiversificationLevelsAreRefused() throws Exception {
		try {
			generate(4, 0, 2, new byte[16]);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("[0-3]"));
		}
	}
}
