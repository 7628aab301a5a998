package com.em2;

import junit.framework.TestCase;

/**
 * Run in a JVM of its own (see pom.xml): the first config read there has no second HSM.
 */
public class NoSecondHsmTest extends TestCase {
	public void testNoSecondHsmConfigured() throws Exception {
		StandInHsm.start();
		new EMClientCmd("src/test/resources/no-second-hsm.properties");
		EMClientAPI api = new EMClientAPI();
		assertEquals(-1, api.UnionSetSecondHSM());
		assertEquals(0, api.HsmGenPinByLMK(4, "", new byte[5]));
	}
}
