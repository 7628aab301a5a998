package com.em2;

import junit.framework.TestCase;

public class DataTest extends TestCase {
	EMClientAPI api = new EMClientAPI();
	byte[] gcData = "9980647780000000".getBytes();
	byte[] iv = "0000000000000000".getBytes();
	String clear = "000201278053557B1465366B3E91D198";

	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	private String crypt(int flag, String dvsData, int gcKeyFlag, String data) throws Exception {
		byte[] out = new byte[32];
		assertEquals(0, api.HsmDataEncryptDecrypt(0, 23, dvsData.length() / 16, dvsData.getBytes(), gcKeyFlag,
				gcData, flag, 1, iv, 32, data.getBytes(), 32, out));
		return new String(out);
	}

	public void testEncryptDecrypt() throws Exception {
		for (String dvsData : new String[] { "1234567890123456", "12800000000000000173130000112067" }) {
			String cipher = crypt(0, dvsData, 1, clear);
			assertFalse(clear.equals(cipher));
			assertEquals(clear, crypt(1, dvsData, 1, cipher));
		}
		try {
			// Four levels of 16 bytes each are expected to be rejected with an exception whose
			// message names the range [0-3].
			api.HsmDataEncryptDecrypt(0, 23, 4, new byte[64], 1, gcData, 0, 1, iv, 32, clear.getBytes(), 32, new byte[32]);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("[0-3]"));
		}
	}

	public void testKeyValueInPlaceOfIndex() throws Exception {
		EMClientCmd cmd = new EMClientCmd();
		String key = "0123456789ABCDEFFEDCBA9876543210";
		EMResult2 cipher = cmd.RacalCmdU1("0", "01", "109", key, 0, 0, "", null, "1", 32, clear);
		assertEquals(0, cipher.getRecode());
		assertEquals(clear, new String(cmd.RacalCmdU1("1", "01", "109", key, 0, 0, "", null, "1", 32, new String(cipher.getData())).getData()));
	}

	public void testModes6And7UseProcessData() throws Exception {
		String cipher = crypt(6, "1234567890123456", 1, clear);
		assertEquals(clear, crypt(7, "1234567890123456", 1, cipher));
		// Mode 1 skips the process-data diversification, so it decrypts under a different key and
		// must not give the clear text back.
		assertFalse(clear.equals(crypt(1, "1234567890123456", 1, cipher)));
	}

	public void testDecryptTurnsPinIntoOffset() throws Exception {
		String account = "6161234567890124", zpk = "0123456789ABCDEFFEDCBA9876543210";
		String block = new String(new EMClientCmd().RacalCmdE0(0, 1, zpk, 1, 1, 0, "0000", 0, 8, "06123456FFFFFFFF").getData());
		byte[] pinByLmk = new byte[17], offset = new byte[12];
		// The return value is the length of the PIN under the LMK: 6 digits plus the trailing F
		// gives 7. Those 7 characters and PVK "24" produce the reference offset.
		assertEquals(7, api.HsmTranslatePinFromZpkToLmk0203(zpk, block, "01", "0000000000000000", pinByLmk));
		assertEquals(0, api.HsmGenPinoffset(6, new String(pinByLmk, 0, 7), "24", account, 16, offset));

		// The 12-character PIN field begins 16 characters into the clear text (123456 followed by
		// FFFFFF). N1 must swap exactly those characters for the offset and keep the 16 leading
		// and 4 trailing zeros. The call returns 32, the output length.
		String cipher = crypt(0, "1234567890123456", 1, "0000000000000000123456FFFFFF0000");
		byte[] out = new byte[32];
		assertEquals(32, api.HsmDataEncryptDecryptAndTranPin(0, 23, 1, "1234567890123456".getBytes(), 1, gcData, 1, 1,
				1, 16, 24, account, 16, 32, cipher.getBytes(), out));
		assertEquals("0000000000000000" + new String(offset) + "0000", new String(out));
	}
}
