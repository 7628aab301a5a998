/*
 * Carries one HSM reply from the command builders to their callers: recode plus whichever byte
 * arrays that command fills, with every other field left at its Java default. Each getter returns
 * the exact array its setter stored, with no copy, so a caller that changes a returned array
 * changes the result object as well.
 */
package com.em2;

/**
 * The reply of one HSM command: recode is 0 on success and nonzero on failure, and the fields
 * that the command returns hold the reply's bytes.
 */
public class EMResult2 {
	/**
	 * Defaults to 0, which the class comment treats as success, so a result whose setRecode is
	 * never called reads as successful. A device refusal can arrive here as its own code, such as
	 * 15 for a refused E0 in WorkingKeyTest.
	 */
	private int recode;
	private int len;
	/**
	 * The output of U1 and E0 commands as hex characters. Tests turn it into text with new
	 * String(getData()) and feed it back as the next command's input.
	 */
	private byte[] data;
	private byte[] mac;
	private byte[] pinOutOffset;
	private byte[] pinByLMK;
	private byte[] pinBlockByZPKSrc;
	private byte[] pinBlockByZPKDes;
	private byte[] pinBlockByPVK;
	private byte[] keyByLmk;
	private byte[] keyByZmk;
	private byte[] kekWk;

	public int getRecode() {
		return recode;
	}

	public void setRecode(int recode) {
		this.recode = recode;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	public byte[] getPinOutOffset() {
		return pinOutOffset;
	}

	public void setPinOutOffset(byte[] pinOutOffset) {
		this.pinOutOffset = pinOutOffset;
	}

	public byte[] getPinByLMK() {
		return pinByLMK;
	}

	public void setPinByLMK(byte[] pinByLMK) {
		this.pinByLMK = pinByLMK;
	}

	public byte[] getPinBlockByZPKSrc() {
		return pinBlockByZPKSrc;
	}

	public void setPinBlockByZPKSrc(byte[] pinBlockByZPKSrc) {
		this.pinBlockByZPKSrc = pinBlockByZPKSrc;
	}

	public byte[] getPinBlockByZPKDes() {
		return pinBlockByZPKDes;
	}

	public void setPinBlockByZPKDes(byte[] pinBlockByZPKDes) {
		this.pinBlockByZPKDes = pinBlockByZPKDes;
	}

	public byte[] getPinBlockByPVK() {
		return pinBlockByPVK;
	}

	public void setPinBlockByPVK(byte[] pinBlockByPVK) {
		this.pinBlockByPVK = pinBlockByPVK;
	}

	public byte[] getKeyByLmk() {
		return keyByLmk;
	}

	public void setKeyByLmk(byte[] keyByLmk) {
		this.keyByLmk = keyByLmk;
	}

	public byte[] getKeyByZmk() {
		return keyByZmk;
	}

	public void setKeyByZmk(byte[] keyByZmk) {
		this.keyByZmk = keyByZmk;
	}

	public byte[] getKekWk() {
		return kekWk;
	}

	public void setKekWk(byte[] kekWk) {
		this.kekWk = kekWk;
	}
}
