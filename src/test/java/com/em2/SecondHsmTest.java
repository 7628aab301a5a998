package com.em2;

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
			assertEquals(0, api.UnionSetDefaultHSM());
		}
		assertEquals(0, api.HsmGenPinByLMK(4, "", new byte[5]));
	}
}
