// Generates a MAC for the hex data given on the command line with EMClientAPI, verifies it and
// prints both results. Run from the project root, see README.md.

import com.em2.EMClientAPI;

public class Example {
	public static void main(String[] args) throws Exception {
		EMClientAPI api = new EMClientAPI();
		byte[] data = args[0].getBytes();
		byte[] dvsData = "1234567890123456".getBytes();
		byte[] iv = "0000000000000000".getBytes();
		byte[] mac = new byte[16];

		int ret = api.HsmMACGen(0, 23, 1, dvsData, 0, new byte[0], 1, iv, data.length / 2, data, mac, 2);
		System.out.println("HsmMACGen ret=" + ret + " mac=[" + new String(mac) + "]");
		ret = api.HsmMACVerify(0, 23, 1, dvsData, 0, new byte[0], 1, iv, data.length / 2, data, mac, 2);
		System.out.println("HsmMACVerify ret=" + ret + (ret == 0 ? " (verified)" : " (not verified)"));
	}
}
