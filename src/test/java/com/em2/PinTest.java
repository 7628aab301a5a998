package com.em2;

import junit.framework.TestCase;

public class PinTest extends TestCase {
	static final String ACCOUNT = "6161234567890124", ZERO_ACCOUNT = "0000000000000000", ZPK = "23", PVK = "24";
	EMClientAPI api = new EMClientAPI();

	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	private String newPin() throws Exception {
		byte[] pin = new byte[7];
		// A 6-digit PIN under the LMK takes 7 characters: the digits plus a trailing F.
		assertEquals(0, api.HsmGenPinByLMK(6, ACCOUNT, pin));
		return new String(pin);
	}

	private String offset(String pinByLmk, String pvk) throws Exception {
		byte[] offset = new byte[12];
		assertEquals(0, api.HsmGenPinoffset(6, pinByLmk, pvk, ACCOUNT, 16, offset));
		return new String(offset);
	}

	private String block(String key, String account, String pinByLmk) throws Exception {
		byte[] block = new byte[16];
		assertEquals(0, api.HsmTranslatePinFromLmk0203ToZpk(key, "01", account, pinByLmk, block));
		return new String(block);
	}

	private String pinOf(String block, String account) throws Exception {
		byte[] pin = new byte[17];
		int len = api.HsmTranslatePinFromZpkToLmk0203(ZPK, block, "01", account, pin);
		assertTrue(len > 0);
		return new String(pin, 0, len);
	}

	private String wrong(String offset) {
		// Adds 1 to the first offset digit modulo 10, so '9' becomes '0'. The result is still a
		// valid offset that differs in exactly one digit.
		return (char) ('0' + (offset.charAt(0) - '0' + 1) % 10) + offset.substring(1);
	}

	public void testGenPinByLmk() throws Exception {
		assertTrue(newPin().matches("[0-9A-F]{7}"));
		assertEquals(-24, api.HsmGenPinByLMK(13, ACCOUNT, new byte[14]));
	}

	public void testTranslateToZpkAndBack() throws Exception {
		String pin = newPin();
		assertEquals(pin, pinOf(block(ZPK, ACCOUNT, pin), ACCOUNT));
		// Characters that are not hex are refused with code 15, returned as -15.
		assertEquals(-15, api.HsmTranslatePinFromLmk0203ToZpk(ZPK, "01", ACCOUNT, "XXXXXXX", new byte[16]));
		assertEquals(-20, api.HsmTranslatePinFromZpkToLmk0203(ZPK, "0123456789ABCDEF", "01", ACCOUNT, new byte[17]));
		try {
			api.HsmTranslatePinFromLmk0203ToZpk("", "01", ACCOUNT, pin, new byte[16]);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("RacalCmdP2"));
		}
	}

	public void testAccountField() throws Exception {
		String pin = newPin();
		// The expected 12-character account field: 6161234567890124 and 1234567890123 both give
		// 123456789012, the twelve digits before the last one. 4567 is zero-padded on the left,
		// whole, to 000000004567.
		assertEquals(pin, pinOf(block(ZPK, ACCOUNT, pin), "123456789012"));
		assertEquals(pin, pinOf(block(ZPK, "1234567890123", pin), "123456789012"));
		assertEquals(pin, pinOf(block(ZPK, "4567", pin), "000000004567"));
	}

	public void testIbmOffset() throws Exception {
		String pin = newPin();
		String offset = offset(pin, PVK);
		assertTrue(offset.matches("[0-9]{6}FFFFFF"));
		assertEquals(offset, offset(pin, PVK));
		assertFalse(offset.equals(offset(pin, "25")));
	}

	public void testOffsetOfZpkBlock() throws Exception {
		String pin = newPin();
		byte[] offset = new byte[12];
		// The block is made with an all-zero account field. The offset from the ZPK block must
		// equal the one computed from the PIN under the LMK.
		assertEquals(0, api.HsmGenPinoffsetByZPK(6, ZPK, "01", block(ZPK, ZERO_ACCOUNT, pin), PVK, ACCOUNT, 16, offset));
		assertEquals(offset(pin, PVK), new String(offset));
	}

	public void testOffsetOfBlockUnderPvk() throws Exception {
		String pin = newPin();
		byte[] offset = new byte[12];
		assertEquals(0, api.HsmGenPinoffsetByPVK(6, ZPK, "01", block(PVK, ZERO_ACCOUNT, pin), PVK, ACCOUNT, 16, offset));
		assertEquals(offset(pin, PVK), new String(offset));
	}

	public void testGeneratedPairVerifiesAsIbmPin() throws Exception {
		byte[] offset = new byte[12], block = new byte[16];
		assertEquals(0, api.HsmGenPinbolckAndPinOffset(6, 6, ACCOUNT, 16, PVK, ZPK, "01", offset, block));
		assertEquals(0, api.HsmVerifyIBMPin(new String(block), 6, new String(offset), 32, ZPK, 32, PVK, "01", ACCOUNT, 16));
		assertEquals(-1, api.HsmVerifyIBMPin(new String(block), 6, wrong(new String(offset)), 32, ZPK, 32, PVK, "01", ACCOUNT, 16));
		// A 4-digit pair must also verify when 4 is passed as the PIN length.
		assertEquals(0, api.HsmGenPinbolckAndPinOffset(4, 6, ACCOUNT, 16, PVK, ZPK, "01", offset, block));
		assertEquals(0, api.HsmVerifyIBMPin(new String(block), 4, new String(offset), 32, ZPK, 32, PVK, "01", ACCOUNT, 16));
	}

	public void testPosPin() throws Exception {
		byte[] offset = new byte[12], block = new byte[16];
		assertEquals(0, api.HsmGenPinbolckAndPinOffset(6, 6, ACCOUNT, 16, PVK, ZPK, "01", offset, block));
		assertEquals(0, api.HsmVerifyPOSPin(new String(block), 6, new String(offset), 2, "K017", 2, "K018", 1, ACCOUNT, 16));
		assertEquals(-1, api.HsmVerifyPOSPin(new String(block), 6, wrong(new String(offset)), 2, "K017", 2, "K018", 1, ACCOUNT, 16));
		assertEquals(0, new EMClientCmd().RacalCmdP1("K017", "K018", "01", new String(block), ZERO_ACCOUNT, null, null).getRecode());
	}
}
