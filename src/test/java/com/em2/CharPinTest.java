package com.em2;

import junit.framework.TestCase;

public class CharPinTest extends TestCase {
	static final String ACCOUNT = "1234567890987654", ZPK = "17", PVK = "6";
	EMClientAPI api = new EMClientAPI();
	byte[] pvkForm = new byte[32], zpkBlock = new byte[32];

	protected void setUp() throws Exception {
		StandInHsm.start();
		assertEquals(0, api.HsmGenCharPinbolckAndPinOffset(8, ACCOUNT, 16, PVK, ZPK, pvkForm, zpkBlock));
	}

	private String pvkForm(String pvk) throws Exception {
		byte[] form = new byte[32];
		assertEquals(0, api.HsmGenCharPinOffset(new String(zpkBlock), 32, ZPK, 32, pvk, ACCOUNT, 16, form));
		return new String(form);
	}

	public void testGeneratedPairVerifies() throws Exception {
		assertEquals(0, api.HsmVerifyCharPin(new String(zpkBlock), new String(pvkForm), 32, ZPK, 32, PVK, ACCOUNT, 16));
		// A form built under key 7 instead of 6 must fail verification with -1.
		assertEquals(-1, api.HsmVerifyCharPin(new String(zpkBlock), pvkForm("7"), 32, ZPK, 32, PVK, ACCOUNT, 16));
	}

	public void testBlockToPvkForm() throws Exception {
		// Translating the block back under the same PVK must reproduce the form that setUp got.
		assertEquals(new String(pvkForm), pvkForm(PVK));
	}
}
