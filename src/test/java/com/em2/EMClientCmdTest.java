/*
 * Tests EMClientCmd built from a config file, including the error for a missing file. It also
 * checks that one PVK gives the same IBM offset whether it is named by index, by "K" reference or
 * by key value, and under either key-scheme setting.
 */
package com.em2;

import junit.framework.TestCase;

public class EMClientCmdTest extends TestCase {
	static final String ACCOUNT = "6161234567890124";

	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	public void testConnectWithConfig() throws Exception {
		EMResult2 result = new EMClientCmd("config/emconfig2.properties").RacalCmdJA(4, ACCOUNT);
		assertEquals(0, result.getRecode());
		assertEquals(5, result.getPinByLMK().length);
		try {
			new EMClientCmd("config/missing.properties");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("config/missing.properties"));
		}
	}

	private String offset(EMClientCmd cmd, String pvk, String pinByLmk) throws Exception {
		EMResult2 result = cmd.RacalCmdP4(pvk, pinByLmk, "06", ACCOUNT, "0123456789012345", "N56789ABCDEF");
		assertEquals(0, result.getRecode());
		return new String(result.getPinOutOffset());
	}

	public void testKeyFormsAndSchemes() throws Exception {
		EMClientCmd cmd = new EMClientCmd();
		String pin = new String(cmd.RacalCmdJA(6, ACCOUNT).getPinByLMK());
		String doubleKey = "0123456789ABCDEFFEDCBA9876543210", tripleKey = doubleKey + "89ABCDEF01234567";
		// The test expects index 24 and reference K018 to name the same PVK.
		assertEquals(offset(cmd, "24", pin), offset(cmd, "K018", pin));
		String x = offset(cmd, doubleKey, pin), y = offset(cmd, tripleKey, pin);
		cmd.UnionSetHsmCmdKeySchemeUseUT();
		assertEquals(x, offset(cmd, doubleKey, pin));
		assertEquals(y, offset(cmd, tripleKey, pin));
		cmd.UnionSetHsmCmdKeySchemeUseXYZ();
		assertEquals(x, offset(cmd, doubleKey, pin));
	}
}
