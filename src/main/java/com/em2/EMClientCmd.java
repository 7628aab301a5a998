/*
 * Builds fixed-layout text commands for a remote device reached through a CommWithTcpsvr2
 * connection, sends them, and turns the replies into EMResult2 objects. The constructor reads the
 * host, port, message length and an optional backup host and port from a properties file through
 * GetConf2. It then stores a connection in a static field, so every instance in the process uses
 * whichever connection was created last. Each command method appends fields to cmdBuff, adds each
 * field's declared width to cmdLen, and calls commWithHsm with the reply header it expects. Most
 * methods map the reply through CheckResult to a recode of 0, -1 or the negated error digits. Key
 * strings get a prefix letter that depends on gunionHsmCmdKeyScheme, so the scheme setters must be
 * called before commands are built.
 */
package com.em2;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EMClientCmd {
	private static Log logger = LogFactory.getLog(EMClientCmd.class);
	private String fn;
	private int HsmPort;
	/**
	 * Stays 0 when hsmmesslen is missing or empty in the configuration; the same value is used for
	 * the primary and the backup host.
	 */
	private int HsmMessaLen = 0;
	/**
	 * Static, so it is shared by all instances and replaced every time an instance is constructed.
	 */
	private static CommWithTcpsvr2 comm = null;

	/**
	 * Read only by UnionPutKeyIntoRacalKeyString. The value 1 selects the prefixes X and Y, and 0
	 * selects U and T. The setting belongs to each instance, unlike comm.
	 */
	private int gunionHsmCmdKeyScheme = 1;
	private String HsmHost;
	private String backupHsmHost;
	/**
	 * Kept as text and parsed in the constructor only when the backup host is present as well.
	 */
	private String backupHsmPort;

	/**
	 * Serializes the assignment of the shared comm field when instances are constructed on
	 * different threads.
	 */
	private static Object lock = new Object();

	/**
	 * After this call, a 32-character key is sent as "X"+key and a 48-character key as "Y"+key.
	 */
	public void UnionSetHsmCmdKeySchemeUseXYZ() {
		gunionHsmCmdKeyScheme = 1;
	}

	/**
	 * After this call, a 32-character key gets the prefix "U" and a 48-character key gets "T".
	 */
	public void UnionSetHsmCmdKeySchemeUseUT() {
		gunionHsmCmdKeyScheme = 0;
	}

	public int getHsmPort() {
		return HsmPort;
	}

	public void setHsmPort(int hsmPort) {
		HsmPort = hsmPort;
	}

	public String getHsmHost() {
		return HsmHost;
	}

	public void setHsmHost(String hsmHost) {
		HsmHost = hsmHost;
	}

	/**
	 * The relative path is resolved against the process working directory, as java.io.File does
	 * for any relative path.
	 */
	public EMClientCmd() throws Exception {
		this("config/emconfig2.properties");
	}

	public EMClientCmd(String fn) throws Exception {
		this.fn = fn;
		// Must run before getInstance, because the host, port and length fields it fills are the
		// arguments of that call.
		loadConfig();
		synchronized (lock) {
			// A backup is used only when both backup values are non-null; with one of them alone,
			// the single-host form is chosen. A backup port that is not numeric throws
			// NumberFormatException here.
			if (backupHsmHost != null && backupHsmPort != null)
				comm = CommWithTcpsvr2.getInstance(HsmHost, HsmPort, HsmMessaLen,
						backupHsmHost, Integer.parseInt(backupHsmPort), HsmMessaLen);
			else
				comm = CommWithTcpsvr2.getInstance(HsmHost, HsmPort, HsmMessaLen);
		}
	}

	private void loadConfig() throws Exception {
		//读字段
		File f = new File(fn);
		// Fails fast with a checked Exception before GetConf2 is asked to read a file that does
		// not exist.
		if (!f.exists()) {
			throw new Exception("加密机配置文件不存在！fn:" + fn);
		}
		GetConf2 gc = new GetConf2(fn);
		
		HsmHost = gc.getValue("hsmip");
		logger.info("HsmHost=" + HsmHost);
		
		// hsmport is required. A missing or non-numeric value makes parseInt throw, and
		// construction is aborted.
		HsmPort = Integer.parseInt(gc.getValue("hsmport"));
		logger.info("port=" + HsmPort);

		// hsmmesslen is optional: null or empty leaves the length at 0 instead of letting parseInt
		// fail.
		if (gc.getValue("hsmmesslen")!=null
			&& gc.getValue("hsmmesslen").length()!=0) {
			HsmMessaLen = Integer.parseInt(gc.getValue("hsmmesslen"));
		} else {
			HsmMessaLen = 0;
		}
		logger.info("HsmMessaLen=" + HsmMessaLen);

		// Either value may be null; the constructor checks both before it enables the backup.
		backupHsmHost = gc.getValue("backuphsmip");
		backupHsmPort = gc.getValue("backuphsmport");
		gc.clear();
	}

	/**
	 * Passes everything straight to the shared connection. CommRet is the reply header the caller
	 * expects, and result is handed along with it.
	 */
	public String commWithHsm(int cmdLen, String cmdBuff, String CommRet, EMResult2 result) throws Exception {
		return comm.commWithHsm(cmdLen, cmdBuff, CommRet, result);
	}

	/**
	 * Delegates to the shared connection and returns its result unchanged.
	 */
	public int setDefaultHSM(boolean isDefaultHSM) {
		return comm.setDefaultHSM(isDefaultHSM);
	}

	/**
	 * Builds a U3 command. Only mode "2" appends inputMac, and only mode "1" reads a MAC from the
	 * reply. Example of cmdLen with an empty mk, mode "1", id "0", mkDvsNum 1 and lenOfMacData 8:
	 * 2+1+1+4+1+16+1+16+3+16+1 = 62.
	 */
	public EMResult2 RacalCmdU3(String mode, String id, String mk,
			int mkIndex, int mkDvsNum, String dvsData, String proData,
			String macFlag, String ivMac, int lenOfMacData, String macData,
			String macDataLenID, String inputMac) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "U3";
		cmdLen += 2;

		cmdBuff += mode;
		cmdLen++;
		cmdBuff += id;
		cmdLen++;

		// With no key text, the key is sent by index as "K" plus three uppercase hex digits; for
		// example, mkIndex 26 becomes "K01A".
		if (mk == null || mk == "") {
			cmdBuff += ("K" + String.format("%03X", mkIndex));
			cmdLen += 4;
		} else {
			String tmpMk = UnionPutKeyIntoRacalKeyString(mk);
			cmdBuff += tmpMk;
			cmdLen += tmpMk.length();
		}
		// Throws before anything is sent when mkDvsNum is outside 0 to 3, bounds included.
		CheckValue(mkDvsNum, 0, 3, "主控密钥离散次数必须为[0-3]的整数");
		cmdBuff += Integer.toString(mkDvsNum);
		cmdLen++;

		cmdBuff += dvsData;
		// The length counts 16 characters per round from mkDvsNum, not from dvsData itself, so
		// dvsData must be exactly mkDvsNum*16 characters long for cmdLen to match.
		cmdLen += mkDvsNum * 16;

		// The proData field is present only when id is "1", and it is counted by its actual
		// length.
		if (id.equals("1")) {
			cmdBuff += proData;
			cmdLen += proData.length();
		}

		cmdBuff += macFlag;
		cmdLen++;

		String defaultIvMac = "0000000000000000";
		// A null or empty ivMac is replaced by sixteen '0' characters; either branch adds 16 to
		// cmdLen.
		if (ivMac == null || ivMac == "") {
			cmdBuff += defaultIvMac;
			cmdLen += 16;
		} else {
			cmdBuff += ivMac;
			cmdLen += 16;
		}

		// The length is sent as three decimal digits (8 becomes "008"), while macData is counted
		// at two characters per unit, so macData is expected as hex text.
		cmdBuff += UnionUtil2.LeftAddZero(Integer.toString(lenOfMacData), 3);
		cmdLen += 3;

		cmdBuff += macData;
		cmdLen += lenOfMacData * 2;

		cmdBuff += macDataLenID;
		cmdLen++;

		// Only mode "2" sends a MAC to compare. Its width is 8 when macDataLenID is "1" and 16
		// otherwise.
		if (mode.equals("2")) {
			if (macDataLenID.equals("1")) {
				cmdBuff += UnionUtil2.LeftAddZero(inputMac, 8);
				cmdLen += 8;
			} else {
				cmdBuff += UnionUtil2.LeftAddZero(inputMac, 16);
				cmdLen += 16;
			}
		}

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "U400", OutData);

		// A null return means no reply, or a reply shorter than four characters, and it is
		// reported as recode -1.
		String retcode = CheckResult(outStr, "U400");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) {
			// In mode "1" the MAC is everything after the four-character reply header.
			if (mode.equals("1"))
				OutData.setMac(outStr.substring(4, outStr.length()).getBytes());

			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a U1 command. Its field sequence is close to U3, but the key type is a
	 * three-character field and the data part carries a length field.
	 */
	public EMResult2 RacalCmdU1(String mode, String id, String mkType,
			String mk, int mkIndex, int mkDvsNum, String dvsData,
			String proData, String dataFlag, int lenOfInputData,
			String inputData) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "U1";
		cmdLen += 2;
		cmdBuff += mode;
		cmdLen++;
		cmdBuff += id;
		// The id is appended as given but counted as two characters, so callers pass a
		// two-character id.
		cmdLen += 2;

		// A key type of any length other than 3 is logged and rejected before any send.
		if (mkType.length() != 3) {
			logger.error("in EMClentCmd::RacalCmdU1: arguement error! mkType=[ "
							+ mkType + "]\n");
			throw new Exception(
					"in EMClentCmd::RacalCmdU1: arguement error! mkType=[ "
							+ mkType + "]");
		}

		cmdBuff += mkType;
		cmdLen += 3;

		if (mk == null || mk == "") {
			cmdBuff += ("K" + String.format("%03X", mkIndex));
			cmdLen += 4;
		} else {
			String tmpMk = UnionPutKeyIntoRacalKeyString(mk);
			cmdBuff += tmpMk;
			cmdLen += tmpMk.length();
		}

		CheckValue(mkDvsNum, 0, 3, "主控密钥离散次数必须为[0-3]的整数");
		cmdBuff += Integer.toString(mkDvsNum);
		cmdLen++;

		cmdBuff += dvsData;
		cmdLen += mkDvsNum * 16;

		// Only modes "6" and "7" carry proData, and it is always counted as 16 characters.
		if (mode.equals("6") || mode.equals("7")) {
			cmdBuff += proData;
			cmdLen += 16;
		}

		// Modes "2" and "3" force the data flag to "02" and ignore dataFlag.
		if (mode.equals("2") || mode.equals("3")) {
			cmdBuff += "02";
			cmdLen += 2;
		} else {
			cmdBuff += UnionUtil2.LeftAddZero(dataFlag, 2);
			cmdLen += 2;
		}

		// lenOfInputData counts characters and the field holds half of that; for example, 32
		// characters of input give "016".
		cmdBuff += UnionUtil2.LeftAddZero(Integer.toString(lenOfInputData / 2),
				3);
		cmdLen += 3;

		cmdBuff += inputData;
		cmdLen += lenOfInputData;

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "U200", OutData);

		String retcode = CheckResult(outStr, "U200");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) {
			// A success reply carries a three-digit length at characters 4 to 6 and the data from
			// character 7 on.
			OutData.setLen(Integer.parseInt(outStr.substring(4, 7)));
			OutData.setData(outStr.substring(7).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a P4 command from a key, a PIN, a minimum length, an account number, a decimalization
	 * table and validation data. A reply code of 02 is also accepted as success.
	 */
	public EMResult2 RacalCmdP4(String pvk, String pinByLmk0203,
			String minPinLength, String accNo, String decimalizationTable,
			String pinValidationData) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P4";
		cmdLen += 2;

		// This check only logs, and execution continues. A null pvk then raises
		// NullPointerException at the length test below.
		if (pvk == null || pvk == "" || pinByLmk0203 == null
				|| pinByLmk0203 == "" || minPinLength == null
				|| minPinLength == "" || accNo == null || accNo == ""
				|| decimalizationTable == null || decimalizationTable == ""
				|| pinValidationData == null || pinValidationData == "") {
			logger.error("in EMClientCmd::RacalCmdP4: parameter error!\n");
		}

		// A pvk of 1 to 4 characters that does not start with "K" is read as a decimal index; for
		// example, "12" becomes "K00C". Anything else goes through the key-prefix logic.
		if (pvk.length() < 5 && pvk.length() > 0 && !pvk.startsWith("K")) {
			cmdBuff += ("K" + String
					.format("%03X", Integer.parseInt(pvk)));
			cmdLen += 4;
		} else {
			String tmpPvk = "";
			if ((tmpPvk = UnionPutKeyIntoRacalKeyString(pvk)) == "") {
				logger.error("in EMClientCmd::RacalCmdP4: pvk is invalid!\n");
				throw new Exception(
						"EMClientCmd::RacalCmdP4: pvk is invalid!");
			}
			cmdBuff += tmpPvk;
			cmdLen += tmpPvk.length();
		}

		// Unlike most fields, this value is counted by its actual length.
		cmdBuff += pinByLmk0203;
		cmdLen += pinByLmk0203.length();

		cmdBuff += UnionUtil2.LeftAddZero(minPinLength, 2);
		cmdLen += 2;

		// A non-empty account is cut down to 12 characters by UnionForm12LenAccountNumber. An
		// empty one is sent as the result of LeftAddZero("00", 12), which is counted as 12.
		if (accNo != null && accNo != "") {
			String tmpAccNo;
			if ((tmpAccNo = UnionForm12LenAccountNumber(accNo)) == "") {
				logger.error("in EMClientCmd::RacalCmdP4:accNo error!");
				throw new Exception(
						"EMClientCmd::RacalCmdP4: accNo is null!");
			}
			cmdBuff += tmpAccNo;
			cmdLen += 12;
		} else {
			cmdBuff += UnionUtil2.LeftAddZero("00", 12);
			cmdLen += 12;
		}

		// The decimalization table is always counted as 16 characters, whatever its real length.
		cmdBuff += decimalizationTable;
		cmdLen += 16;

		cmdBuff += UnionUtil2.LeftAddZero(pinValidationData, 12);
		cmdLen += 12;

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P500", OutData);

		String retcode = CheckResult(outStr, "P500");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		// CheckResult returns "00" for an exact "P500" header and "02" for a "P502" header, so
		// both paths store the offset found after the header.
		if (retcode.endsWith("00") || retcode.endsWith("02")) {
			OutData.setPinOutOffset(outStr.substring(4).getBytes());
			OutData.setRecode(0);
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode));

		return OutData;
	}

	/**
	 * Builds a JA command from an optional account number and a PIN length.
	 */
	public EMResult2 RacalCmdJA(int pinLength, String accNo) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "JA";
		cmdLen += 2;

		if (accNo != null && accNo != "") {
			String tmpAccNo;
			if ((tmpAccNo = UnionForm12LenAccountNumber(accNo)) == "") {
				logger.error("in EMClientCmd::RacalCmdJA: accNo is null!\n");
				throw new Exception(
						"EMClientCmd::RacalCmdJA: accNo is null!");
			}
			cmdBuff += tmpAccNo;
			cmdLen += tmpAccNo.length();
		} else {
			cmdBuff += UnionUtil2.LeftAddZero("00", 12);
			cmdLen += 12;
		}

		// pinLength is written as two digits, so 6 becomes "06".
		cmdBuff += UnionUtil2.LeftAddZero(Integer.toString(pinLength), 2);
		cmdLen += 2;

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "JB00", OutData);

		String retcode = CheckResult(outStr, "JB00");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}

		if (retcode.endsWith("00")) { // 调用成功
			// On success, the value stored is everything after the "JB00" header.
			OutData.setPinByLMK(outStr.substring(4).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a P2 command. desZpk must be decimal index text.
	 */
	public EMResult2 RacalCmdP2(String desZpk, String pinBlockFormat,
			String accNo, String pinByLmk0203) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P2";
		cmdLen += 2;

		if (desZpk == null || desZpk == "" || pinBlockFormat == null
				|| pinBlockFormat == "" || pinByLmk0203 == null
				|| pinByLmk0203 == "") {
			logger.error("in EMClientCmd::RacalCmdP2: parameters error!\n");
			throw new Exception(
					"EMClientCmd::RacalCmdP2: parameters error!");
		}

		// Integer.parseInt throws NumberFormatException when desZpk is not a decimal number, so
		// key text cannot be passed here.
		cmdBuff += ("K" + String.format("%03X", Integer
				.parseInt(desZpk)));
		cmdLen += 4;

		if (pinBlockFormat != null && pinBlockFormat != "") {
			cmdBuff += UnionUtil2.LeftAddZero(pinBlockFormat, 2);
			cmdLen += 2;
		} else {
			cmdBuff += "01";
			cmdLen += 2;
		}

		if (accNo != null && accNo != "") {
			String tmpAccNo;
			if ((tmpAccNo = UnionForm12LenAccountNumber(accNo)) == "") {
				logger.error("in EMClientCmd::RacalCmdP2: accNo is null!\n");
				throw new Exception(
						"EMClientCmd::RacalCmdP2: accNo is null!");
			}
			cmdBuff += tmpAccNo;
			cmdLen += tmpAccNo.length();
		} else {
			cmdBuff += UnionUtil2.LeftAddZero("00", 12);
			cmdLen += 12;
		}

		// Counted by its actual length, so the field width follows the caller's value.
		cmdBuff += pinByLmk0203;
		cmdLen += pinByLmk0203.length();

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P300", OutData);

		String retcode = CheckResult(outStr, "P300");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) { // 调用成功
			// On success, the value stored is the reply text after the four-character header.
			OutData.setPinBlockByZPKSrc(outStr.substring(4).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a P3 command. srcZpk may be a short decimal index or full key text, and the account
	 * defaults to the zero-filled form.
	 */
	public EMResult2 RacalCmdP3(String srcZpk, String pinBlock,
			String pinBlockFormat, String accNo) throws Exception {

		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P3";
		cmdLen += 2;

		if (srcZpk == null || srcZpk == "" || pinBlock == null
				|| pinBlock == "") {
			logger.error("in EMClientCmdJE::RacalCmdP3: parameters error!\n");

			throw new Exception(
					"EMClientCmdJE::RacalCmdP3: parameters error!");
		}

		// This uses the same index-or-key rule as P4; for example, "7" becomes "K007".
		if (srcZpk.length() < 5 && srcZpk.length() > 0 && !srcZpk.startsWith("K")) {
			cmdBuff += ("K" + String
					.format("%03X", Integer.parseInt(srcZpk)));
			cmdLen += 4;
		} else {
			String tmpZpk = "";
			if ((tmpZpk = UnionPutKeyIntoRacalKeyString(srcZpk)) == "") {
				logger.error("in EMClientCmd::RacalCmdP3: srcZpk is invalid!\n");
				throw new Exception(
						"EMClientCmd::RacalCmdP3: srcZpk is invalid!");
			}
			cmdBuff += tmpZpk;
			cmdLen += tmpZpk.length();
		}

		// The PIN block is always counted as 16 characters.
		cmdBuff += UnionUtil2.LeftAddZero(pinBlock, 16);
		cmdLen += 16;

		if (pinBlockFormat != null && pinBlockFormat != "") {
			cmdBuff += UnionUtil2.LeftAddZero(pinBlockFormat, 2);
			cmdLen += 2;
		} else {
			cmdBuff += "01";
			cmdLen += 2;
		}

		if (accNo != null && accNo != "") {
			String tmpAccNo;
			if ((tmpAccNo = UnionForm12LenAccountNumber(accNo)) == "") {
				logger.error("in EMClientCmd::RacalCmdP3: accNo is null!\n");
				throw new Exception(
						"in EMClientCmd::RacalCmdP3: accNo is null!\n");
			}
			cmdBuff += tmpAccNo;
			cmdLen += tmpAccNo.length();
		} else {
			cmdBuff += UnionUtil2.LeftAddZero("00", 12);
			cmdLen += 12;
		}

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P400", OutData);

		String retcode = CheckResult(outStr, "P400");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) { // 调用成功
			OutData.setPinByLMK(outStr.substring(4).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a P7 command that carries a source key, a destination key, their account fields and a
	 * PIN.
	 */
	public EMResult2 RacalCmdP7(String srcKeyType, String srcKey,
			String lenOfSrcPan, String srcPan, String desKeyType,
			String desKey, String lenOfDesPan, String desPan, String pin)
			throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P7";
		cmdLen += 2;

		// srcPan is rejected only when null, so an empty source account is allowed, while desPan
		// must be non-empty.
		if (srcKey == null || srcKey == "" || desKey == null || desKey == ""
				|| srcPan == null || desPan == null || desPan == "" || pin == null || pin == "") {
			logger.error("in EMClientCmd::RacalCmdP7: parameters error!\n");
			throw new Exception(
					"EMClientCmd::RacalCmdP7: parameters error!");
		}

		// Both key types are counted as one character each, so callers pass single-character
		// values.
		cmdBuff += UnionUtil2.LeftAddZero(srcKeyType, 1);
		cmdLen++;

		cmdBuff += ("K" + String.format("%03X", Integer
				.parseInt(srcKey)));
		cmdLen += 4;

		cmdBuff += UnionUtil2.LeftAddZero(lenOfSrcPan, 2);
		cmdLen += 2;

		cmdBuff += srcPan;
		// The length text is both sent as two digits and parsed to count srcPan, so it must be
		// numeric and must match srcPan's real length.
		cmdLen += Integer.parseInt(lenOfSrcPan);

		cmdBuff += desKeyType;
		cmdLen++;

		cmdBuff += ("K" + String.format("%03X", Integer
				.parseInt(desKey)));
		cmdLen += 4;

		cmdBuff += UnionUtil2.LeftAddZero(lenOfDesPan, 2);
		cmdLen += 2;

		cmdBuff += desPan;
		cmdLen += Integer.parseInt(lenOfDesPan);

		// The PIN field is counted as a fixed 32 characters.
		cmdBuff += UnionUtil2.LeftAddZero(pin, 32);
		cmdLen += 32;

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P800", OutData);

		String retcode = CheckResult(outStr, "P800");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) { // 调用成功
			OutData.setPinBlockByZPKDes(outStr.substring(4).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds a P8 command. pvk and zpk must be decimal index text, and the PAN length is given as
	 * text.
	 */
	public EMResult2 RacalCmdP8(String pinLength, String pvk, String zpk,
			String lenOfPan, String pan) throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P8";
		cmdLen += 2;

		if (pvk == null || pvk == "" || zpk == null || zpk == "" || pan == null
				|| pan == "") {
			logger.error("in EMClientCmd::RacalCmdP8: parameters error!\n");

			throw new Exception(
					"in EMClientCmd::RacalCmdP8: parameters error!");
		}

		cmdBuff += UnionUtil2.LeftAddZero(pinLength, 2);
		cmdLen += 2;

		cmdBuff += ("K" + String.format("%03X", Integer
				.parseInt(pvk)));
		cmdLen += 4;

		cmdBuff += ("K" + String.format("%03X", Integer
				.parseInt(zpk)));
		cmdLen += 4;

		cmdBuff += UnionUtil2.LeftAddZero(lenOfPan, 2);
		cmdLen += 2;

		cmdBuff += pan;
		// lenOfPan must parse as an integer and should equal pan's length for cmdLen to agree with
		// the buffer.
		cmdLen += Integer.parseInt(lenOfPan);

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P900", OutData);

		String retcode = CheckResult(outStr, "P900");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) { // 调用成功
			// The reply holds two 32-character results. The first is taken from characters 4 to 35
			// and the second from the last 32 characters, so a 68-character reply splits at index
			// 36 with no overlap.
			OutData.setPinBlockByPVK(outStr.substring(4, 36).getBytes());
			OutData.setPinBlockByZPKDes(outStr.substring(outStr.length() - 32,
					outStr.length()).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds an N1 command. The part up to the input data matches U1; modes "1", "5" and "7" then
	 * append a PIN-offset block of 49 characters.
	 */
	public EMResult2 RacalCmdN1(String mode, String id, String mkType,
			String mk, int mkIndex, int mkDvsNum, String dvsData,
			String proData, String dataFlag, int lenOfInputData,
			String inputData, int compnentNumOfPinOffset, int indexOfPinOffset,
			int flagOfPinOffset, String decimalizationTable,
			String userDefinedData, String keyIndex, String accNo)
			throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "N1";
		cmdLen += 2;

		cmdBuff += mode;
		cmdLen++;

		cmdBuff += UnionUtil2.LeftAddZero(id, 2);
		cmdLen += 2;

		cmdBuff += mkType;
		cmdLen += 3;

		// Here a non-empty mk takes precedence, and mkIndex is used only when no key text is
		// given.
		if (mk != null && mk != "") {
			String tmpMk;
			if ((tmpMk = UnionPutKeyIntoRacalKeyString(mk)) == "") {
				logger.error("in EMClientCmd::RacalCmdH2: zpk is null!\n");
				throw new Exception(
						"in EMClientCmd::RacalCmdH2: zpk is null!");
			}
			cmdBuff += tmpMk;
			cmdLen += tmpMk.length();
		} else {
			cmdBuff += ("K" + String.format("%03X",
					mkIndex));
			cmdLen += 4;
		}

		// The int is appended in decimal and counted as one character, so it must lie between 0
		// and 9.
		cmdBuff += mkDvsNum;
		cmdLen++;

		// The width passed to LeftAddZero follows mkDvsNum, so a count of 0 gives a zero-width
		// field.
		cmdBuff += UnionUtil2.LeftAddZero(dvsData, mkDvsNum * 16);
		cmdLen += mkDvsNum * 16;

		if (mode.equals("6") || mode.equals("7")) {
			cmdBuff += proData;
			cmdLen += 16;
		}

		cmdBuff += UnionUtil2.LeftAddZero(dataFlag, 2);
		cmdLen += 2;

		cmdBuff += UnionUtil2.LeftAddZero(Integer.toString(lenOfInputData / 2),
				3);
		cmdLen += 3;

		cmdBuff += inputData;
		cmdLen += lenOfInputData;

		if (mode.equals("1") || mode.equals("5") || mode.equals("7")) {
			// Like mkDvsNum, this int is counted as one character and must be a single digit.
			cmdBuff += compnentNumOfPinOffset;
			cmdLen += 1;
			cmdBuff += UnionUtil2
					.LeftAddZero(Integer.toString(indexOfPinOffset), 3);
			cmdLen += 3;
			cmdBuff += flagOfPinOffset;
			cmdLen += 1;
			cmdBuff += UnionUtil2.LeftAddZero(decimalizationTable, 16);
			cmdLen += 16;
			cmdBuff += UnionUtil2.LeftAddZero(userDefinedData, 12);
			cmdLen += 12;
			// "K" plus keyIndex is counted as four characters, so keyIndex is expected to be three
			// characters long.
			cmdBuff += ("K" + keyIndex);
			cmdLen += 4;
			if (accNo != null && accNo != "") {
				String tmpAccNo;
				if ((tmpAccNo = UnionForm12LenAccountNumber(accNo)) == "") {
					logger.error("in EMClientCmd::RacalCmdN1: accNo is null!\n");
					throw new Exception("in EMClientCmd::RacalCmdN1: accNo is null!\n");
				}
				cmdBuff += tmpAccNo;
				cmdLen += tmpAccNo.length();
			} else {
				cmdBuff += UnionUtil2.LeftAddZero("00", 12);
				cmdLen += 12;
			}
		}

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "N200", OutData);

		String retcode = CheckResult(outStr, "N200");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}

		if (retcode.endsWith("00")) {
			OutData.setLen(Integer.parseInt(outStr.substring(4, 7)));
			OutData.setData(outStr.substring(7).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}

	/**
	 * Builds an A0 command. The second character is "1" when a zmk is given and "0" otherwise; the
	 * zmk and a repeat of the scheme letter are appended only in that case.
	 */
	public EMResult2 RacalCmdA0(String keyType, int keyLength, String zmk)
			throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		boolean isUseZmk = false;

		cmdBuff = "A0";
		cmdLen += 2;

		if (zmk != null && zmk != "") {
			isUseZmk = true;
		}

		if (isUseZmk) {
			cmdBuff += "1";
		} else {
			cmdBuff += "0";
		}
		cmdLen++;

		String tmpKeyType;
		// Unknown type names map to "", which is rejected here before anything is sent.
		if ((tmpKeyType = UnionTranslateHsmKeyTypeString(keyType)) == "") {
			logger.error("in EMClientCmd::RacalCmdA0: keyType is invalid!\n");
			throw new Exception(
					"in EMClientCmd::RacalCmdA0: keyType is invalid!");
		}
		cmdBuff += tmpKeyType;
		cmdLen += 3;

		String tmpKeyScheme;
		// Only the key lengths accepted by UnionTranslateHsmKeyKeyScheme (16, 32, 48, 64, 128,
		// 192) pass this check.
		if ((tmpKeyScheme = UnionTranslateHsmKeyKeyScheme(keyLength)) == "") {
			logger.error("in EMClientCmd::RacalCmdA0: keyLength is invalid!\n");
			throw new Exception(
					"in EMClientCmd::RacalCmdA0: keyLength is invalid!");
		}
		cmdBuff += tmpKeyScheme;
		cmdLen++;

		if (isUseZmk) {
			String tmpZmk;
			if ((tmpZmk = UnionPutKeyIntoRacalKeyString(zmk)) == "") {
				logger.error("in EMClientCmd::RacalCmdA0: zmk is invalid!\n");
				throw new Exception(
						"in EMClientCmd::RacalCmdA0: zmk is invalid!");
			}
			cmdBuff += tmpZmk;
			cmdLen += tmpZmk.length();

			if ((tmpKeyScheme = UnionTranslateHsmKeyKeyScheme(keyLength)) == "") {
				logger.error("in EMClientCmd::RacalCmdA0: keyLength is invalid!\n");
				throw new Exception(
						"in EMClientCmd::RacalCmdA0: keyLength is invalid!");
			}
			cmdBuff += tmpKeyScheme;
			cmdLen++;
		}

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "A100", OutData);

		String retcode = CheckResult(outStr, "A100");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}

		if (retcode.endsWith("00")) {
			// The reply is read by position: the character at index 4 is skipped and keyLength
			// characters follow. With keyLength 32, the key is read from 5 to 36 and the zmk key
			// from 38 to 69. The last 16 characters are stored through setKekWk.
			OutData.setKeyByLmk(outStr.substring(5, 5 + keyLength).getBytes());
			if (isUseZmk)
				OutData.setKeyByZmk(outStr.substring(5 + keyLength + 1,
						5 + keyLength + 1 + keyLength).getBytes());
			OutData.setKekWk(outStr.substring(outStr.length() - 16,
					outStr.length()).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}


	/**
	 * Builds a P1 command with two keys, a fixed "12" field, a 16-character PIN block, two formats
	 * and the account fields.
	 */
	public EMResult2 RacalCmdP1(String srcZpk, String desZpk,
			String srcPinFormat, String srcPinblockByzPK, String srcAccNo,
			String desAccNo, String desPinFormat) throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "P1";
		cmdLen += 2;

		if (desZpk == null || desZpk == "" || srcZpk == null || srcZpk == ""
				|| srcPinblockByzPK == null || srcPinblockByzPK == "") {
			logger.error("in EMClientCmd::RacalCmdP1: parameters error!\n");
			throw new Exception(
					"EMClientCmd::RacalCmdP1: parameters error!");
		}

		String tmpZpk;
		// Unlike P3, there is no decimal-index path here. A 4-character key such as "K001" is
		// passed through unchanged.
		if ((tmpZpk = UnionPutKeyIntoRacalKeyString(srcZpk)) == "") {
			logger.error("in EMClientCmd::RacalCmdP1: srcZpk is invalid!\n");
			throw new Exception(
					"EMClientCmd::RacalCmdP1: srcZpk is invalid!");
		}
		cmdBuff += tmpZpk;
		cmdLen += tmpZpk.length();

		if ((tmpZpk = UnionPutKeyIntoRacalKeyString(desZpk)) == "") {
			logger.error("in EMClientCmd::RacalCmdP1: desZpk is invalid!\n");
			throw new Exception(
					"EMClientCmd::RacalCmdP1: desZpk is invalid!");
		}
		cmdBuff += tmpZpk;
		cmdLen += tmpZpk.length();

		cmdBuff += "12";
		cmdLen += 2;

		cmdBuff += UnionUtil2.LeftAddZero(srcPinblockByzPK, 16);
		cmdLen += 16;

		// A missing format becomes "01". Each format field adds 2 whichever branch runs.
		if (srcPinFormat != null && srcPinFormat != "") {
			cmdBuff += UnionUtil2.LeftAddZero(srcPinFormat, 2);
		} else {
			cmdBuff += "01";
		}
		cmdLen += 2;

		if (desPinFormat != null && desPinFormat != "") {
			cmdBuff += UnionUtil2.LeftAddZero(desPinFormat, 2);
		} else {
			cmdBuff += "01";
		}
		cmdLen += 2;

		if (srcAccNo != null && srcAccNo != "") {
			String tmpAccNo;
			if ((tmpAccNo = UnionForm12LenAccountNumber(srcAccNo)) == "") {
				logger.error("in EMClientCmd::RacalCmdP1: srcAccNo is null!\n");
				throw new Exception(
						"EMClientCmd::RacalCmdP1: srcAccNo is null!");
			}
			cmdBuff += tmpAccNo;
			cmdLen += tmpAccNo.length();
		} else {
			cmdBuff += UnionUtil2.LeftAddZero("00", 12);
			cmdLen += 12;
		}

		// The destination account is appended only when desPinFormat is exactly "10"; for all
		// other formats the field is left out.
		if ("10".equals(desPinFormat)) {
			if (desAccNo != null && desAccNo != "") {
				String tmpAccNo;
				if ((tmpAccNo = UnionForm12LenAccountNumber(desAccNo)) == "") {
					logger.error("in EMClientCmd::RacalCmdP1: desAccNo is null!\n");
					throw new Exception(
							"EMClientCmd::RacalCmdP1: desAccNo is null!");
				}
				cmdBuff += tmpAccNo;
				cmdLen += tmpAccNo.length();
			} else {
				cmdBuff += UnionUtil2.LeftAddZero("00", 12);
				cmdLen += 12;
			}
		}

		outStr = comm.commWithHsm(cmdLen, cmdBuff, "P200", OutData);

		String retcode = CheckResult(outStr, "P200");
		if (retcode == null) {
			OutData.setRecode(-1);
			return OutData;
		}
		if (retcode.endsWith("00")) { // 调用成功
			// The new PIN block is read from characters 6 to 21, which skips two characters after
			// the header.
			OutData.setPinBlockByZPKDes(outStr.substring(6, 22).getBytes());
			OutData.setRecode(0); // 调用成功
		} else
			OutData.setRecode(0 - Integer.parseInt(retcode)); // 执行失败

		return OutData;
	}


	/**
	 * Builds a GI command as bytes because desKeyByPK is converted to binary. It checks the result
	 * through OutData's recode rather than through CheckResult, then reads an initial value, a key
	 * and a check value from the reply by offset.
	 */
	public EMResult2 RacalCmdGI(String encyFlag, String padMode,
			String lmkType, int keyLength, int lenOfDesKeyByPK,
			String desKeyByPK, String vkIndex) throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "GI";
		cmdLen += 2;

		// The first three fields are appended as given and counted as 2, 2 and 4 characters, so
		// callers pass values of exactly those widths.
		cmdBuff += encyFlag;
		cmdLen += 2;

		cmdBuff += padMode;
		cmdLen += 2;

		cmdBuff += lmkType;
		cmdLen += 4;

		// lenOfDesKeyByPK is validated against 1 to 9999 and written as four digits.
		CheckValue(lenOfDesKeyByPK, 1, 9999, "lenOfDesKeyByPK数据长度为[1-9999]的整数");
		cmdBuff += UnionUtil2.LeftAddZero(
				Integer.toString(lenOfDesKeyByPK), 4);
		cmdLen += 4;

		byte[] bOutBytes = cmdBuff.getBytes();

		// cmdLen counts the bytes that AscToBcd produces, not the length given by lenOfDesKeyByPK.
		byte[] bytKeyByPK = UnionUtil2.AscToBcd(desKeyByPK);
		bOutBytes = UnionUtil2.arraycat(bOutBytes, bytKeyByPK);
		cmdLen += bytKeyByPK.length;

		bOutBytes = UnionUtil2.arraycat(bOutBytes, ";".getBytes());
		cmdLen++;

		CheckValue(Integer.parseInt(vkIndex), 0, 20, "vkIndex索引为[1-20]的整数");
		String svkIndex = String.format("%02d", Integer.parseInt(vkIndex));
		bOutBytes = UnionUtil2.arraycat(bOutBytes, svkIndex.getBytes());
		cmdLen += 2;

		// ISO-8859-1 maps each byte to one char, so the binary key bytes survive the trip back to
		// a String.
		cmdBuff = new String(bOutBytes, "ISO-8859-1");

		outStr = this.commWithHsm(cmdLen, cmdBuff, "GJ00", OutData);

		// Once commWithHsm returns, a null reply gives -1, and a nonzero recode already present in
		// OutData is returned as is.
		if (outStr == null) {
			OutData.setRecode(-1);
			return OutData;
		}

		if (OutData.getRecode() != 0) {
			return OutData;
		}
		byte[] outBytes = outStr.getBytes("ISO-8859-1");
		int offset = 4;
		// Layout after the four-character header: a 16-byte initial value, an optional scheme
		// letter, the key, and a 16-byte check value.
		byte[] initValue = UnionUtil2.BytesCopy(outBytes, offset, 16);
		logger.info("RacalCmdGI::initValueStr=["
						+ new String(initValue, "ISO-8859-1") + "]");
		offset += 16;

		byte[] desKeyByLMK = getKeyBytesFromBValWithXYZ(outBytes, offset);
		// When the letter-based length differs from keyLength, keyLength bytes are copied from the
		// letter position itself.
		if (desKeyByLMK.length != keyLength)
			desKeyByLMK = UnionUtil2.BytesCopy(outBytes, offset, keyLength);
		OutData.setData(desKeyByLMK);
		// This skips the scheme letter, if there is one, before moving past the key. Example: with
		// 'X' at 20 and a 32-byte key, the check value is read from bytes 53 to 68.
		if (outBytes[offset] == 'X' || outBytes[offset] == 'Y'
				|| outBytes[offset] == 'Z') {
			offset++;
		}
		logger.info("RacalCmdGI::desKeyByLMKStr=["
				+ new String(desKeyByLMK, "ISO-8859-1") + "]");
		offset += desKeyByLMK.length;

		byte[] checkValue = UnionUtil2.BytesCopy(outBytes, offset, 16);
		OutData.setMac(checkValue);
		logger.info("RacalCmdGI::checkValueStr=["
						+ new String(checkValue, "ISO-8859-1") + "]");

		return OutData;
	}

	/* 加解密数据(E0, E1) */
	public EMResult2 RacalCmdE0(int CryptoFlag, int AlgorithmMode, String ZEK,
			int InputFmt, int OutputFmt, int PadMode, String PadChar,
			int PadCountFlag, int dataLen, String data) throws Exception {
		int cmdLen = 0;
		String cmdBuff = "";
		EMResult2 OutData = new EMResult2();
		String outStr = null;

		cmdBuff = "E0";
		cmdLen += 2;

		cmdBuff += "0";
		cmdLen += 1;

		// Each CheckValue call throws before anything is sent when its flag is outside the
		// inclusive range.
		CheckValue(CryptoFlag, 0, 1, "CryptoFlag should be 0 or 1");
		cmdBuff += CryptoFlag;
		cmdLen += 1;

		CheckValue(AlgorithmMode, 1, 5, "AlgorithmMode should be 1 or 5");
		cmdBuff += AlgorithmMode;
		cmdLen += 1;

		cmdBuff += "0";
		cmdLen += 1;

		// Passing ZEK's own length means only a length of 16, 32 or 48 can pass; any other length
		// throws.
		String keyStr = getRacalKeyString(ZEK.length(), ZEK);
		cmdBuff += keyStr;
		cmdLen += keyStr.length();

		CheckValue(InputFmt, 0, 1, "InputFmt should be 0 or 1");
		cmdBuff += InputFmt;
		cmdLen += 1;

		CheckValue(OutputFmt, 0, 1, "AlgorithmMode should be 0 or 1");
		cmdBuff += OutputFmt;
		cmdLen += 1;

		CheckValue(PadMode, 0, 1, "PadMode should be 0 or 1");
		cmdBuff += PadMode;
		cmdLen += 1;

		// PadChar is counted by its actual length.
		cmdBuff += PadChar;
		cmdLen += PadChar.length();

		CheckValue(PadCountFlag, 0, 1, "PadCountFlag should be 0 or 1");
		cmdBuff += PadCountFlag;
		cmdLen += 1;

		// 3位的长度，
		String msgLen;
		// The length is three uppercase hex digits; for example, a dataLen of 32 becomes "020".
		// The data itself is counted by its real length.
		msgLen = String.format("%03X", dataLen);
		cmdBuff += msgLen;
		cmdLen += msgLen.length();

		cmdBuff += data;
		cmdLen += data.length();

		outStr = this.commWithHsm(cmdLen, cmdBuff, "E100", OutData);

		if (outStr == null) {
			OutData.setRecode(-1);
			return OutData;
		}

		// As in GI, a nonzero recode already set in OutData ends the call early.
		if (OutData.getRecode() != 0) {
			return OutData;
		}
		byte[] outBytes = outStr.getBytes("ISO-8859-1");
		int offset = 4;
		// Characters 5 to 7 hold a hex length. When the flag at 4 is '0' that value is used as is;
		// otherwise it is doubled. Example: "E100"+"1"+"010" gives 16*2 = 32 characters read from
		// index 8.
		String dataLenStr = outStr.substring(offset + 1, 8);
		int outDataLen = 0;

		if (outBytes[offset] == '0') {
			outDataLen = Integer.parseInt(dataLenStr, 16);
		} else {
			outDataLen = Integer.parseInt(dataLenStr, 16) * 2;
		}
		logger.info("RacalCmdE0:dataLenStr=" + dataLenStr);
		logger.info("RacalCmdE0:outDataLen=" + outDataLen);
		offset++;
		offset += 3;
		OutData.setData(outStr.substring(offset, offset + outDataLen)
				.getBytes());
		return OutData;
	}

	/**
	 * Returns null for no reply or fewer than four characters after trimming. It returns "00" when
	 * the first four characters equal the expected header, and otherwise characters 2 and 3. For
	 * example, an expected "P500" with a received "P502" gives "02".
	 */
	private String CheckResult(String recv, String cmdHeaderSrc) {
		String cmdHeaderDest = "";
		String retcode = "";

		if (recv == null) {
			logger.error("接收数据为空");
			return null;
		}

		if (recv.trim() == "" || recv.trim().length() < 4) {
			logger.error("接收数据长度小于4");
			return null;
		}

		cmdHeaderDest = recv.substring(0, 4);

		if (cmdHeaderDest.equals(cmdHeaderSrc)) {
			retcode = "00";
		} else {
			retcode = recv.substring(2, 4);
		}
		return retcode;
	}

	/**
	 * The bounds are inclusive, so with 0 and 3, both 0 and 3 pass.
	 */
	private void CheckValue(int iParam, int iStart, int iEnd, String sThrowMsg)
			throws Exception {
		if (iParam < iStart || iParam > iEnd)
			throw new Exception(sThrowMsg);
	}

	/**
	 * Only 32- and 48-character keys get a prefix letter, chosen by the key scheme. With scheme 1,
	 * a 32-character key returns "X"+key, 33 characters long, which the callers add to cmdLen.
	 * Keys of length 4 or 16 pass unchanged; other lengths are logged and also returned unchanged.
	 */
	private String UnionPutKeyIntoRacalKeyString(String key) {
		int offset = 0;
		// The length is read before the null test, so a null key throws NullPointerException here.
		int len = key.length();
		String keyString = "";
		String flag = "";
		if (key == null || key == "") {
			logger.error("in UnionPutKeyIntoRacalKeyString:: key-> null pointer!\n");
		}
		switch (len) {
		case 32:
			offset = 1;
			if (gunionHsmCmdKeyScheme == 1)
				flag = "X";
			else
				flag = "U";
			break;
		case 48:
			offset = 1;
			if (gunionHsmCmdKeyScheme == 1)
				flag = "Y";
			else
				flag = "T";
			break;
		case 4:
		case 16:
			break;
		default:
			logger.error("in EMCleintCmd::UnionPutKeyIntoRacalKeyString:"
							+ "key =[" + key + "]\n");
		}
		if (offset == 1) {
			keyString = flag + key;
		} else
			keyString = key;
		return keyString;
	}

	/**
	 * An account of 13 or more characters gives the 12 characters before its last one. For
	 * "6222021234567890", substring(3, 15) gives "202123456789". Shorter accounts go to
	 * LeftAddZero with width 12.
	 */
	private String UnionForm12LenAccountNumber(String accNo) {
		int lenOfAccNo = 0;
		String accNoOf12Len = "";
		lenOfAccNo = accNo.length();
		if (lenOfAccNo < 0) {
			logger.error("in EMCleintCmd::UnionForm12LenAccountNumber:"
					+ "lenOfAccNo =[" + lenOfAccNo + "] is too short\n");
		}
		if (lenOfAccNo >= 13) {
			accNoOf12Len = accNo.substring(lenOfAccNo - 13, lenOfAccNo - 1);
		} else
			accNoOf12Len = UnionUtil2.LeftAddZero(accNo, 12);
		return accNoOf12Len;
	}

	/**
	 * Matching is case-insensitive and checks only the start of the name, so "zpk1" maps to "001".
	 * TMK, TPK and PVK share "002", and an unmatched name returns "".
	 */
	private String UnionTranslateHsmKeyTypeString(String type) {
		if (type.toUpperCase().indexOf("CVK") == 0)
			return "402";
		if (type.toUpperCase().indexOf("TMK") == 0)
			return "002";
		if (type.toUpperCase().indexOf("TPK") == 0)
			return "002";
		if (type.toUpperCase().indexOf("PVK") == 0)
			return "002";
		if (type.toUpperCase().indexOf("TAK") == 0)
			return "003";
		if (type.toUpperCase().indexOf("WWK") == 0)
			return "006";
		if (type.toUpperCase().indexOf("ZEK") == 0)
			return "00A";
		if (type.toUpperCase().indexOf("ZAK") == 0)
			return "008";
		if (type.toUpperCase().indexOf("ZPK") == 0)
			return "001";
		if (type.toUpperCase().indexOf("ZMK") == 0)
			return "000";
		if (type.toUpperCase().indexOf("EDK") == 0)
			return "007";
		if (type.toUpperCase().indexOf("BDK") == 0)
			return "009";
		else
			return "";
	}

	/**
	 * Maps a key length to a scheme letter; both the smaller and the four-times-larger value of
	 * each pair give the same letter. Unlisted lengths return "", which callers treat as invalid.
	 */
	private String UnionTranslateHsmKeyKeyScheme(int length) {
		switch (length) {
		case 16:
		case 64:
			return "Z";
		case 32:
		case 128:
			return "X";
		case 48:
		case 192:
			return "Y";
		default:
			return "";
		}
	}

	/**
	 * The byte at offset selects the length: 'X' 32, 'Y' 48, 'Z' 16, each copied from just after
	 * the letter. For any other byte, 16 bytes are copied starting at offset itself.
	 */
	private byte[] getKeyBytesFromBValWithXYZ(byte[] bytes, int offset)
			throws Exception {
		if (bytes == null || bytes.length == 0)
			return null;

		byte[] keyBytes = null;
		switch ((char) bytes[offset]) {
		case 'X':
			keyBytes = UnionUtil2.BytesCopy(bytes, offset + 1, 32);
			break;
		case 'Y':
			keyBytes = UnionUtil2.BytesCopy(bytes, offset + 1, 48);
			break;
		case 'Z':
			keyBytes = UnionUtil2.BytesCopy(bytes, offset + 1, 16);
			break;
		default:
			keyBytes = UnionUtil2.BytesCopy(bytes, offset, 16);
		}
		return keyBytes;
	}

	/**
	 * Unlike UnionPutKeyIntoRacalKeyString, this ignores gunionHsmCmdKeyScheme and always uses X
	 * or Y. Any length other than 16, 32 or 48, or a keyLength that differs from the value's
	 * length, throws.
	 */
	private String  getRacalKeyString(int keyLength, String keyValue)
			throws Exception {

		String keyString = "";
		if ((keyLength < 0) || (keyLength != keyValue.length())) {
			throw new Exception("密钥长度错！");
		}
		switch (keyLength) {
		case 32: /* 双倍长 */
			keyString += "X";
			keyString += keyValue;
			break;
		case 48: /* 三倍长 */
			keyString += "Y";
			keyString += keyValue;
			break;
		case 16: /* 单倍长 */
			keyString = keyValue;
			break;
		default:
			throw new Exception("密钥长度不在规定范围内");
		}
		return keyString;
	}
}
