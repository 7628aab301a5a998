// Stand-in for the HSM device (hardware security module) that com.em2 talks to; not a real HSM.
// It parses the host commands that EMClientCmd builds and computes each reply from the request
// with a plain key model: a fixed LMK, stored keys derived from their "Kxxx" reference, and the
// RSA key pair in stubs/hsm-rsa-private.der and stubs/hsm-rsa-public.der.
// Run from the project root: java stubs/HsmStandIn.java PORT HEADLEN

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn {
	static final String ISO = "ISO-8859-1";
	static final String LMK_HEX = "0123456789ABCDEFFEDCBA9876543210";
	static final byte[] LMK = hex(LMK_HEX);
	static final SecureRandom RANDOM = new SecureRandom();
	static int headLen;
	static PrivateKey rsaKey;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		headLen = Integer.parseInt(args[1]);
		rsaKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/hsm-rsa-private.der"))));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("HsmStandIn listening on 127.0.0.1:" + port + ", head " + headLen);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				// a frame that does not arrive whole within five seconds closes the connection
				socket.setSoTimeout(5000);
				in.readFully(body);
				socket.setSoTimeout(0);
				String request = new String(body, ISO);
				String cmd = request.substring(headLen, headLen + 2);
				String reply = cmd.charAt(0) + "" + (char) (cmd.charAt(1) + 1)
						+ answer(cmd, new Fields(request.substring(headLen + 2)));
				System.out.println(cmd + " " + reply.substring(0, 4));
				byte[] bytes = (request.substring(0, headLen) + reply).getBytes(ISO);
				out.writeShort(bytes.length);
				out.write(bytes);
				out.flush();
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			System.out.println("connection: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** An error code with which the request is refused. */
	static class Refused extends RuntimeException {
		final String code;

		Refused(String code) {
			this.code = code;
		}
	}

	/** The request's fields, read in order. */
	static class Fields {
		final String s;
		int pos = 0;

		Fields(String s) {
			this.s = s;
		}

		String take(int n) {
			pos += n;
			return s.substring(pos - n, pos);
		}

		int number(int n) {
			return Integer.parseInt(take(n));
		}

		String rest() {
			return take(s.length() - pos);
		}

		/** A key reference "Kxxx", or a key value of 16, 32 or 48 hex characters after an optional scheme letter. */
		byte[] key() throws Exception {
			char c = s.charAt(pos);
			if (c == 'K')
				return stored(take(4));
			if ("XYZUT".indexOf(c) >= 0)
				pos++;
			return des(Cipher.DECRYPT_MODE, LMK, hex(take("XU".indexOf(c) >= 0 ? 32 : "YT".indexOf(c) >= 0 ? 48 : 16)));
		}
	}

	// The error code and fields of the reply; a request with fields left over is refused.
	static String answer(String cmd, Fields f) {
		try {
			String reply = reply(cmd, f);
			return f.pos == f.s.length() ? reply : "15";
		} catch (Refused e) {
			return e.code;
		} catch (Exception e) {
			return "15";
		}
	}

	static String reply(String cmd, Fields f) throws Exception {
		switch (cmd) {
		case "U3":
			return mac(f);
		case "U1":
			return data(f, f.take(1));
		case "N1":
			return dataAndPin(f);
		case "JA":
			f.take(12);
			return "00" + pinUnderLmk(randomPin(f.number(2), 12));
		case "P1":
			return translatePinBlock(f);
		case "P2": {
			byte[] zpk = f.key();
			f.take(2);
			String account = f.take(12);
			return "00" + pinBlock(zpk, pinFromLmk(f.rest()), account);
		}
		case "P3": {
			byte[] zpk = f.key();
			String block = f.take(16);
			f.take(2);
			return "00" + pinUnderLmk(pinFromBlock(zpk, block, f.take(12)));
		}
		case "P4": {
			byte[] pvk = f.key();
			String pin = pinFromLmk(f.take(f.s.length() - f.pos - 42));
			f.take(2);
			return "00" + ibmOffset(pvk, pin, f.take(12), f.take(16), f.take(12));
		}
		case "P7": {
			f.take(1);
			byte[] src = f.key();
			String srcPan = f.take(f.number(2));
			f.take(1);
			byte[] dst = f.key();
			String dstPan = f.take(f.number(2));
			return "00" + charPinBlock(dst, pinFromCharBlock(src, f.take(32), srcPan), dstPan);
		}
		case "P8": {
			int length = f.number(2);
			byte[] pvk = f.key(), zpk = f.key();
			String pan = f.take(f.number(2));
			String pin = randomPin(length, 14);
			return "00" + charPinBlock(pvk, pin, pan) + charPinBlock(zpk, pin, pan);
		}
		case "A0":
			return generateKey(f);
		case "GI":
			return importKey(f);
		case "E0":
			return crypt(f);
		default:
			return "15";
		}
	}

	// U3: generate (mode 1) or verify (mode 2) a CBC MAC.
	static String mac(Fields f) throws Exception {
		String mode = f.take(1);
		byte[] key = workingKey(f, f.take(1).equals("1"));
		boolean iso = f.take(1).equals("1");
		byte[] mac = hex(f.take(16));
		byte[] data = hex(f.take(2 * f.number(3)));
		int macLength = f.take(1).equals("1") ? 8 : 16;
		byte[] padded = Arrays.copyOf(data, (data.length + (iso ? 8 : 7)) / 8 * 8);
		if (iso)
			padded[data.length] = (byte) 0x80;
		for (int i = 0; i < padded.length; i += 8)
			mac = des(Cipher.ENCRYPT_MODE, key, xor(mac, Arrays.copyOfRange(padded, i, i + 8)));
		String result = hex(mac).substring(0, macLength);
		if (mode.equals("1"))
			return "00" + result;
		if (mode.equals("2"))
			return f.take(macLength).equals(result) ? "00" : "01";
		return "15";
	}

	// U1: even modes encrypt, odd modes decrypt; modes 6 and 7 carry process data.
	static String data(Fields f, String mode) throws Exception {
		f.take(5);
		byte[] key = workingKey(f, mode.equals("6") || mode.equals("7"));
		f.take(2);
		byte[] in = hex(f.take(2 * f.number(3)));
		byte[] out = des(Integer.parseInt(mode) % 2 == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, in);
		return "00" + String.format("%03d", out.length) + hex(out);
	}

	// N1: as U1; modes 1, 5 and 7 then turn the PIN field of the clear text into its IBM offset.
	static String dataAndPin(Fields f) throws Exception {
		String mode = f.take(1);
		String reply = data(f, mode);
		if (!"157".contains(mode))
			return reply;
		f.take(1);
		int at = 5 + f.number(3);
		f.take(1);
		String table = f.take(16), validation = f.take(12);
		byte[] pvk = f.key();
		String field = reply.substring(at, at + 12);
		int length = field.indexOf('F') < 0 ? 12 : field.indexOf('F');
		String offset = ibmOffset(pvk, digits(field, length), f.take(12), table, validation);
		return reply.substring(0, at) + offset + reply.substring(at + 12);
	}

	// P1: a PIN block under one key and account to a block under another.
	static String translatePinBlock(Fields f) throws Exception {
		byte[] src = f.key(), dst = f.key();
		f.take(2);
		String block = f.take(16);
		f.take(2);
		String dstFormat = f.take(2);
		String account = f.take(12);
		String pin = pinFromBlock(src, block, account);
		if (dstFormat.equals("10"))
			account = f.take(12);
		return "00" + String.format("%02d", pin.length()) + pinBlock(dst, pin, account) + dstFormat;
	}

	// A0: a random key under the LMK and, when asked, under the ZMK, with its check value.
	static String generateKey(Fields f) throws Exception {
		boolean underZmk = f.take(1).equals("1");
		f.take(3);
		String scheme = f.take(1);
		byte[] key = new byte[8 * ("ZXY".indexOf(scheme) + 1)];
		RANDOM.nextBytes(key);
		String reply = "00" + handOut(key);
		if (underZmk) {
			reply += scheme + hex(des(Cipher.ENCRYPT_MODE, f.key(), key));
			f.take(1); // the scheme letter again
		}
		return reply + checkValue(key);
	}

	// GI: a DES key wrapped with the public key, handed out under the LMK.
	static String importKey(Fields f) throws Exception {
		f.take(8);
		byte[] wrapped = f.take(f.number(4)).getBytes(ISO);
		f.take(1);
		f.number(2); // the private key index: one key pair serves every index
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, rsaKey);
		byte[] key = rsa.doFinal(wrapped);
		return "00" + "0000000000000000" + handOut(key) + checkValue(key);
	}

	// E0: ECB encryption or decryption of binary or hex data under a key value.
	static String crypt(Fields f) throws Exception {
		f.take(1);
		int mode = f.take(1).equals("1") ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
		String algorithm = f.take(1);
		f.take(1);
		byte[] key = f.key();
		boolean hexIn = f.take(1).equals("1"), hexOut = f.take(1).equals("1");
		f.take(6); // pad mode, the four pad characters, pad count flag
		int length = Integer.parseInt(f.take(3), 16);
		String in = f.take(hexIn ? 2 * length : length);
		if (!algorithm.equals("1"))
			return "15";
		byte[] out = des(mode, key, hexIn ? hex(in) : in.getBytes(ISO));
		return "00" + (hexOut ? "1" : "0") + String.format("%03X", out.length)
				+ (hexOut ? hex(out) : new String(out, ISO));
	}

	// Key reference: the stored key "Kxxx" is the first 16 bytes of SHA-256 over its text.
	static byte[] stored(String reference) throws Exception {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(reference.getBytes(ISO)), 16);
	}

	// U1, U3 and N1 key: the indexed key diversified by each data block, then by the process data.
	static byte[] workingKey(Fields f, boolean processData) throws Exception {
		byte[] key = f.key();
		for (int n = f.number(1); n > 0; n--)
			key = diversify(key, f.take(16));
		return processData ? diversify(key, f.take(16)) : key;
	}

	static byte[] diversify(byte[] key, String block) throws Exception {
		byte[] b = hex(block), inverted = new byte[8];
		for (int i = 0; i < 8; i++)
			inverted[i] = (byte) ~b[i];
		byte[] left = des(Cipher.ENCRYPT_MODE, key, b), right = des(Cipher.ENCRYPT_MODE, key, inverted);
		byte[] result = Arrays.copyOf(left, 16);
		System.arraycopy(right, 0, result, 8, 8);
		return result;
	}

	// A key handed out: its scheme letter, then the key under the LMK.
	static String handOut(byte[] key) throws Exception {
		return "ZXY".charAt(key.length / 8 - 1) + hex(des(Cipher.ENCRYPT_MODE, LMK, key));
	}

	static String checkValue(byte[] key) throws Exception {
		return hex(des(Cipher.ENCRYPT_MODE, key, new byte[8]));
	}

	// PIN under LMK: the PIN then F, each character shifted by the LMK's hex digit at its place.
	static String pinUnderLmk(String pin) {
		return shift(pin + "F", 1);
	}

	static String pinFromLmk(String value) {
		for (char c : value.toCharArray())
			if (Character.digit(c, 16) < 0)
				throw new Refused("15");
		return digits(shift(value, -1), value.length() - 1);
	}

	static String shift(String s, int sign) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			sb.append(Character.toUpperCase(Character.forDigit(
					(Character.digit(s.charAt(i), 16) + sign * Character.digit(LMK_HEX.charAt(i), 16) + 16) % 16, 16)));
		return sb.toString();
	}

	// PIN block, ISO 9564 format 0.
	static String pinBlock(byte[] key, String pin, String account) throws Exception {
		String clear = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		return hex(des(Cipher.ENCRYPT_MODE, key, xor(hex(clear), hex("0000" + account))));
	}

	static String pinFromBlock(byte[] key, String block, String account) throws Exception {
		String clear = hex(xor(des(Cipher.DECRYPT_MODE, key, hex(block)), hex("0000" + account)));
		int length = Character.digit(clear.charAt(1), 16);
		if (clear.charAt(0) != '0' || length < 4 || length > 12)
			throw new Refused("20");
		return digits(clear.substring(2), length);
	}

	// Character PIN block: length, PIN and F padding, XOR the PAN, as 16 characters.
	static String charPinBlock(byte[] key, String pin, String pan) throws Exception {
		String clear = (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		return hex(des(Cipher.ENCRYPT_MODE, key, xor(clear.getBytes(ISO), panBytes(pan))));
	}

	static String pinFromCharBlock(byte[] key, String block, String pan) throws Exception {
		String clear = new String(xor(des(Cipher.DECRYPT_MODE, key, hex(block)), panBytes(pan)), ISO);
		String length = clear.substring(0, 2);
		if (!length.matches("\\d\\d") || Integer.parseInt(length) < 4 || Integer.parseInt(length) > 14)
			throw new Refused("20");
		return digits(clear.substring(2), Integer.parseInt(length));
	}

	static byte[] panBytes(String pan) throws Exception {
		String padded = "0000000000000000" + pan;
		return padded.substring(padded.length() - 16).getBytes(ISO);
	}

	// IBM offset: validation data with the account, encrypted under the PVK and decimalized.
	static String ibmOffset(byte[] pvk, String pin, String account, String table, String validation) throws Exception {
		String data = (validation.replace("N", account.substring(7)) + "FFFFFFFFFFFFFFFF").substring(0, 16);
		String natural = hex(des(Cipher.ENCRYPT_MODE, pvk, hex(data)));
		StringBuilder offset = new StringBuilder();
		for (int i = 0; i < pin.length(); i++)
			offset.append((pin.charAt(i) - table.charAt(Character.digit(natural.charAt(i), 16)) + 10) % 10);
		return (offset + "FFFFFFFFFFFF").substring(0, 12);
	}

	// The first length characters must be digits and the rest F.
	static String digits(String s, int length) {
		if (!s.substring(0, length).matches("\\d*") || !s.substring(length).matches("F*"))
			throw new Refused("20");
		return s.substring(0, length);
	}

	static String randomPin(int length, int max) {
		if (length < 4 || length > max)
			throw new Refused("24");
		StringBuilder pin = new StringBuilder();
		for (int i = 0; i < length; i++)
			pin.append(RANDOM.nextInt(10));
		return pin.toString();
	}

	// DESede/ECB with a clear key of 8, 16 or 24 bytes.
	static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		byte[] k = Arrays.copyOf(key, 24);
		if (key.length == 8)
			System.arraycopy(key, 0, k, 8, 8);
		if (key.length < 24)
			System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] c = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = (byte) (a[i] ^ b[i]);
		return c;
	}

	static byte[] hex(String s) {
		if (!s.matches("[0-9A-Fa-f]*") || s.length() % 2 != 0)
			throw new IllegalArgumentException(s);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
