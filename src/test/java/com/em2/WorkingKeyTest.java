package com.em2;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import junit.framework.TestCase;

public class WorkingKeyTest extends TestCase {
	EMClientAPI api = new EMClientAPI();

	protected void setUp() throws Exception {
		StandInHsm.start();
	}

	private String e0(int cryptoFlag, String key, String hexData) throws Exception {
		EMResult2 result = new EMClientCmd().RacalCmdE0(cryptoFlag, 1, key, 1, 1, 0, "0000", 0, hexData.length() / 2, hexData);
		assertEquals(0, result.getRecode());
		return new String(result.getData());
	}

	public void testWorkingKeyUnderLmkAndKek() throws Exception {
		String kek = "37190E58A6969B6DCE1809C100594312";
		for (int keyLen = 1; keyLen <= 2; keyLen++) {
			// keyLen 1 gives an 8-byte single DES key and keyLen 2 a 16-byte double-length key.
			byte[] keyByLmk = new byte[8 * keyLen], keyByKek = new byte[8 * keyLen], checkValue = new byte[8];
			assertEquals(0, api.HSMGenerateWorkingKey(keyLen, 2, 2, UnionUtil2.AscToBcd(kek), keyByLmk, keyByKek, checkValue));
			String check = UnionUtil2.bcdhex_to_aschex(checkValue);
			// Encrypting zeros under the key under the LMK, passed as a key value, must give the
			// check value the call returned.
			assertEquals(check, e0(0, UnionUtil2.bcdhex_to_aschex(keyByLmk), "0000000000000000"));
			// Decrypting the key under the KEK, with the KEK passed as a key value, gives the
			// clear key. DES of eight zero bytes under it must give the same check value.
			byte[] clear = UnionUtil2.AscToBcd(e0(1, kek, UnionUtil2.bcdhex_to_aschex(keyByKek)));
			assertEquals(check, UnionUtil2.bcdhex_to_aschex(StandInHsm.des(Cipher.ENCRYPT_MODE, clear, new byte[8])));
		}
	}

	public void testRsaWrappedKeyDecryptsData() throws Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/hsm-rsa-public.der")))));
		String text = "PIN=123456;CHARS";
		// The input is the RSA-wrapped 16-byte key in hex, followed by the 16-character text
		// encrypted as two DES blocks under that key.
		String inputData = UnionUtil2.bcdhex_to_aschex(rsa.doFinal(key))
				+ UnionUtil2.bcdhex_to_aschex(StandInHsm.des(Cipher.ENCRYPT_MODE, key, text.getBytes()));
		byte[] out = new byte[16];
		assertEquals(0, api.HsmBHBEncodeDataPinChar("11", inputData, out));
		assertEquals(text, new String(out));
		try {
			// Index "21" is expected to be rejected with an exception that names vkIndex.
			api.HsmBHBEncodeDataPinChar("21", inputData, out);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("vkIndex"));
		}
	}

	public void testE0RefusalKeepsHsmCode() throws Exception {
		EMResult2 result = new EMClientCmd().RacalCmdE0(0, 2, "0123456789ABCDEF", 1, 1, 0, "0000", 0, 8, "0000000000000000");
		assertEquals(15, result.getRecode());
	}
}
