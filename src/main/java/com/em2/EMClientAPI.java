/*
 * Sends PIN, MAC, data-encryption and key-generation requests to a hardware security module
 * through EMClientCmd and copies the replies into arrays the caller supplies. Each method turns
 * its arguments into the string codes a command expects, calls one or more RacalCmd methods and
 * checks getRecode before reading any output. Composite methods chain the simpler ones, for
 * example translating a PIN block under LMK and then computing its offset, or generating a PIN,
 * its offset and its ZPK block in turn. The public field result is shared by all methods and holds
 * the reply of the most recent command. Results are 0 on success, the HSM code on a failed command
 * and -1 on a verify mismatch; HsmTranslatePinFromZpkToLmk0203 and HsmDataEncryptDecryptAndTranPin
 * return lengths instead.
 */
package com.em2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EMClientAPI {
	private static Log logger = LogFactory.getLog(EMClientAPI.class);
	/**
	 * Passed unchanged as the decimalization-table argument to both the P4 and N1 commands.
	 */
	private static final String gIBMDecimalizationTable = "0123456789012345";
	/**
	 * Passed unchanged as the user-defined-data argument wherever the decimalization table is
	 * passed.
	 */
	private static final String gIBMUserDefinedData = "N56789ABCDEF";
	/**
	 * Most methods reset this to null, then store the latest command reply in it, so after a call
	 * it reflects only the last command issued.
	 */
	public EMResult2 result = new EMResult2();

	public EMClientAPI() {
	}

	/**
	 * Generates a MAC with command U3 in mode "1". The integer flags become one-character codes,
	 * and the byte arrays become strings in the platform default charset. Mac must be at least as
	 * long as the returned MAC.
	 */
	public int HsmMACGen(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData,
			int GCKEY_Flag, byte[] GCDATA, int MacPadFlag, byte[] MacIvData,
			int MacDataLen, byte[] MacData, byte[] Mac, int MacLenFlag)
			throws Exception {
		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		String id = null;
		String macFlag = null;
		String macDataLenID = null;

		// 0 and 1 map to themselves; any other value, negative ones included, maps to "2".
		if(GCKEY_Flag == 0) {
			id = "0";
		}else if(GCKEY_Flag == 1) {
			id = "1";
		} else {
			id = "2";
		}

		// Any nonzero padding flag is sent as "1".
		if(MacPadFlag==0) {
			macFlag="0";
		} else {
			macFlag="1";
		}

		// Only 1 gives "1"; for example 0 or 3 gives "2".
		if(MacLenFlag == 1 ){
			macDataLenID = "1";
		} else {
			macDataLenID = "2";
		}

		result = eMClient.RacalCmdU3("1",id,null,MkIndex,MkDvsNum,new String(MkDvsData),new String(GCDATA),
				macFlag,new String(MacIvData),MacDataLen,new String(MacData),macDataLenID,null);

		int ret;
		// On a nonzero code Mac is left unchanged and the code is returned as is.
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmMACGen recode=[" + result.getRecode() + "]");
			return ret;
		}else{
			byte[] tmp = result.getMac();
			for(int i=0;i<result.getMac().length;i++){
				Mac[i]=tmp[i];
			}
			return 0;
		}
	}

	/**
	 * Verifies a MAC with the same flag mapping as HsmMACGen, but uses U3 mode "2" and sends Mac
	 * as the value to check. Success depends only on the HSM return code; no output is copied.
	 */
	public int HsmMACVerify(int MkVer, int MkIndex, int MkDvsNum, byte MkDvsData[],
			int GCKEY_Flag, byte GCDATA[], int MacPadFlag, byte MacIvData[], int MacDataLen,
			byte MacData[], byte Mac[], int MacLenFlag) throws Exception {

		EMClientCmd eMClient = new EMClientCmd();

		result = null;
		String id = null;
		String macFlag = null;
		String macDataLenID = null;

		if(GCKEY_Flag == 0) {
			id = "0";
		}else if(GCKEY_Flag == 1) {
			id = "1";
		} else {
			id = "2";
		}

		if(MacPadFlag==0) {
			macFlag="0";
		} else {
			macFlag="1";
		}

		if(MacLenFlag == 1 ){
			macDataLenID = "1";
		} else {
			macDataLenID = "2";
		}

		result = eMClient.RacalCmdU3("2",id,null,MkIndex,MkDvsNum,new String(MkDvsData),new String(GCDATA),
				macFlag,new String(MacIvData),MacDataLen,new String(MacData),macDataLenID,new String(Mac));

		int ret;
		if((ret = result.getRecode()) != 0){
			logger.error("in EMClientAPI:: HsmMACVerify recode=[" + result.getRecode() + "]");
			return ret;
		}
		return 0;
	}


	/**
	 * Encrypts or decrypts with command U1 under master-key type "109". Alg_FLAG is sent in
	 * decimal as the mode, and GCKEY_Flag in decimal as the data flag. The reply is copied into
	 * outData, which must hold at least as many bytes as result.getData() returns.
	 */
	public int HsmDataEncryptDecrypt(int MkVer,int MkIndex,int MkDvsNum,byte MkDvsData[],int GCKEY_Flag,byte GCDATA[],
			                         int Alg_FLAG,int Alg_ID,byte ivData[],int INdataLen,byte INdata[],int outDataLen,byte outData[]) throws Exception {
		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		String mode = null,dataFlag = null,id = null,mkType = null;
		mkType = "109";

		mode = Alg_FLAG +"";
		// Alg_ID goes through LeftAddZero with width 2; the N1 path below sends it without this
		// padding.
		id = UnionUtil2.LeftAddZero(Integer.toString(Alg_ID),2);

		dataFlag = Integer.toString(GCKEY_Flag);

		result = eMClient.RacalCmdU1(mode,id,mkType,null,MkIndex,MkDvsNum,new String(MkDvsData),new String(GCDATA),dataFlag,INdataLen,new String(INdata));

		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmDataEncryptDecrypt recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte[] tmpOutData = result.getData();
		for(int i=0;i<tmpOutData.length;i++){
			outData[i]=tmpOutData[i];
		}
		return 0;
	}


	/**
	 * Computes an IBM-style PIN offset with command P4 from a PIN already under LMK. accNo is
	 * passed whole, and lenOfAccNo does not reach the command. pinOffset must hold the whole
	 * returned offset.
	 */
	public int HsmGenPinoffset(int minPINLength, String pinBlockByLMK, String pvk, String accNo,
							   int lenOfAccNo, byte[] pinOffset)	throws Exception{

		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		// "%02d" sets a minimum width: 4 becomes "04", 12 stays "12" and 123 stays "123".
		String tmpPinLen = String.format("%02d", minPINLength);

		result = eMClient.RacalCmdP4(pvk,pinBlockByLMK,tmpPinLen,accNo,gIBMDecimalizationTable,gIBMUserDefinedData);
		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmGenPinoffset recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte[] tmpPin = result.getPinOutOffset();
		for(int i=0;i<tmpPin.length;i++){
			pinOffset[i]=tmpPin[i];
		}
		return 0;
	}

	/**
	 * Recomputes the offset from the ZPK-encrypted block with HsmGenPinoffsetByZPK and compares it
	 * with the expected text. It returns the chain's code on failure and -1 when the offsets
	 * differ.
	 */
	public int HsmVerifyIBMPin(String pinBlockByZPK,int minPINLength,String pinOffset,int zpkLength,
							   String zpk,int pvkLength,String pvk,String pinFormat,String accNo, int lenOfAccNo)throws Exception{
		byte[] tmpPinOffset = new byte[16];
		int ret = HsmGenPinoffsetByZPK(minPINLength,zpk,pinFormat,pinBlockByZPK,pvk, accNo, lenOfAccNo,tmpPinOffset);

		if (ret != 0){
			logger.error("in EMClientAPI:: HsmVerifyIBMPin recode=[" + ret + "]");
			return ret;
		}else{
			// trim drops the unused zero bytes of the 16-byte buffer, since NUL sorts below space,
			// so "1234" followed by twelve zero bytes compares as "1234".
			if(pinOffset.equals(new String(tmpPinOffset).trim()))
				return 0;
			else {
				logger.error("in EMClientAPI:: pinOffset is not equals with[" + new String(tmpPinOffset).trim() + "]");
				return -1;
			}
		}
	}

	/**
	 * Generates a random PIN under LMK with command JA and copies it into pinBlockByLmk, which
	 * must hold the full reply.
	 */
	public int HsmGenPinByLMK(int pinLength, String accNo, byte[] pinBlockByLmk)throws Exception{
		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		result = eMClient.RacalCmdJA(pinLength,accNo);

		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmGenPinByLMK recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte tmpPin[] = result.getPinByLMK();
		for(int i=0;i<tmpPin.length;i++){
			pinBlockByLmk[i]=tmpPin[i];
		}
		return 0;
	}

	/**
	 * Translates a PIN from LMK encryption to ZPK encryption with command P2 and copies the block
	 * into pinBlock.
	 */
	public int HsmTranslatePinFromLmk0203ToZpk(String desZpk,String pinBlockFormat,
			                                   String accNo,String pinByLmk0203,
			                                   byte[] pinBlock)throws Exception{
		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		result = eMClient.RacalCmdP2(desZpk,pinBlockFormat,accNo,pinByLmk0203);

		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmTranslatePinFromLmk0203ToZpk recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte tmpPin[] = result.getPinBlockByZPKSrc();
		for(int i=0;i<tmpPin.length;i++){
			pinBlock[i]=tmpPin[i];
		}
		return 0;
	}

	/**
	 * Translates a ZPK-encrypted PIN block to LMK encryption with command P3. This method does not
	 * reset result to null before the call.
	 */
	public int HsmTranslatePinFromZpkToLmk0203(String zpk,String pinBlockByZpk,
			                                   String pinFormat,String accNo,
			                                   byte[] pinBlockByLmk)throws Exception{
		EMClientCmd eMClient = new EMClientCmd();
		result = eMClient.RacalCmdP3(zpk , pinBlockByZpk , pinFormat , accNo);

		int ret;
		if((ret = result.getRecode()) != 0){
			logger.error("in EMClientAPI:: HsmTranslatePinFromLmk0203ToZpk recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte[] tmpPin = result.getPinByLMK();
		for(int i=0;i<tmpPin.length;i++){
			pinBlockByLmk[i] = tmpPin[i];
		}

		// on success the length of the PIN under LMK is returned
		return tmpPin.length;
	}

	/**
	 * Takes a PIN block under ZPK to LMK with P3, then derives the offset from that LMK form with
	 * P4. The 17-byte buffer sets a limit: a reply longer than 17 bytes throws during the copy in
	 * HsmTranslatePinFromZpkToLmk0203.
	 */
	public int HsmGenPinoffsetByZPK(int minPINLength,String zpk,String pinFormat,String pinBlockByZpk,String pvk,String accNo,int lenOfAccNo,byte[] pinOffset)throws Exception{

		result = null;
		int len = 0;
		byte pinBlockByLMK[] = new byte[17];

		// Caps the length at 20; for example, 25 becomes 20, and 12 stays 12.
		if(lenOfAccNo<=20)
			len = lenOfAccNo;
		else
			len =20;

		// The account string sent to P3 comes from "00" and len only, not from accNo; the real
		// accNo is used only in the offset step.
		String tmpAccNo = UnionUtil2.LeftAddZero("00",len);
		int ret = HsmTranslatePinFromZpkToLmk0203(zpk,pinBlockByZpk,pinFormat,tmpAccNo,pinBlockByLMK);
		if (ret < 0){
			logger.error("in HsmGenPinoffsetByZPK:: HsmTranslatePinFromZpkToLmk0203 recode=[" + result.getRecode() + "]");
			return ret;
		}

		// ret is the byte count from the translation, so only the filled part of the 17-byte
		// buffer is kept.
		byte tmpPinBlockByLmk[] = new byte[ret];
		System.arraycopy(pinBlockByLMK,0,tmpPinBlockByLmk,0,ret);

		// ISO-8859-1 maps each byte to exactly one char, so binary PIN bytes pass through the
		// String conversion without change.
		ret = HsmGenPinoffset(minPINLength,new String(tmpPinBlockByLmk , "ISO-8859-1"),pvk,accNo,lenOfAccNo,pinOffset);
		if (ret != 0){
			logger.error("in HsmGenPinoffsetByZPK:: HsmGenPinoffsetByZPK recode=[" + result.getRecode() + "]");
			return ret;
		}
		return 0;
	}

    /**
     * Matches HsmGenPinoffsetByZPK step for step, except that the block is translated under pvk
     * instead of zpk. HsmVerifyPOSPin calls it once its P1 call has moved the block under pvk.
     */
    public int HsmGenPinoffsetByPVK(int minPINLength,String zpk,String pinFormat,String pinBlockByZpk,String pvk,String accNo,int lenOfAccNo,byte[] pinOffset)throws Exception{

		result = null;
		int len = 0;
		byte pinBlockByLMK[] = new byte[17];

		if(lenOfAccNo<=20)
			len = lenOfAccNo;
		else
			len =20;

		String tmpAccNo = UnionUtil2.LeftAddZero("00",len);
		int ret = HsmTranslatePinFromZpkToLmk0203(pvk,pinBlockByZpk,pinFormat,tmpAccNo,pinBlockByLMK);
		if (ret < 0){
			logger.error("in HsmGenPinoffsetByZPK:: HsmTranslatePinFromZpkToLmk0203 recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte tmpPinBlockByLmk[] = new byte[ret];
		System.arraycopy(pinBlockByLMK,0,tmpPinBlockByLmk,0,ret);

		ret = HsmGenPinoffset(minPINLength,new String(tmpPinBlockByLmk , "ISO-8859-1"),pvk,accNo,lenOfAccNo,pinOffset);
		if (ret != 0){
			logger.error("in HsmGenPinoffsetByZPK:: HsmGenPinoffsetByZPK recode=[" + result.getRecode() + "]");
			return ret;
		}
		return 0;
	}


	/**
	 * Generates a PIN under LMK (JA), derives its offset (P4), then encrypts it under zpk (P2)
	 * with a fixed account of sixteen zeros. The steps must run in this order, because the last
	 * two both read the LMK PIN from the first.
	 */
	public int HsmGenPinbolckAndPinOffset(int minPINLength,int pinLength,String accNo,int lenOfAccNo,
			                             String pvk,String zpk,String pinBlockFormat,byte[] pinOffset,byte[] pinBlock)throws Exception{
		result = null;
		// The generated PIN under LMK, pinLength+1 bytes, is copied into this buffer.
		byte[] pinBlockByLmk = new byte[pinLength+1];
		int ret = HsmGenPinByLMK(pinLength,accNo,pinBlockByLmk);
		if(ret != 0){
			logger.error("in EMClientAPI:: HsmGenPinbolckAndPinOffset::HsmGenPinByLMK recode=[" + ret + "]");
			return ret;
		}

		ret = HsmGenPinoffset(minPINLength,new String(pinBlockByLmk , "ISO-8859-1"),pvk,accNo,lenOfAccNo,pinOffset);
		if(ret != 0){
			logger.error("in EMClientAPI:: HsmGenPinbolckAndPinOffset::HsmGenPinoffset recode=[" + ret + "]");
			return ret;
		}


		// The padded buffer of pinLength+1 bytes is converted whole, so any byte the JA reply did
		// not fill is sent as a NUL char.
		String pinByLmk0203 = new String(pinBlockByLmk , "ISO-8859-1");
		ret = HsmTranslatePinFromLmk0203ToZpk(zpk,pinBlockFormat,"0000000000000000",pinByLmk0203,pinBlock);
		if (ret !=0){
			logger.error("in EMClientAPI:: HsmGenPinbolckAndPinOffset::HsmTranslatePinFromLmk0203ToZpk recode=[" + ret + "]");
			return ret;
		}

		// At this point result holds the P2 reply, the last command issued.
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmGenPinbolckAndPinOffset recode=[" + result.getRecode() + "]");
			return ret;
		}
		return 0;
	}


	/**
	 * Uses P7 to translate the block from zpk (key type "0", fixed zero PAN of length 16) to pvk
	 * (key type "1", the real account). It then compares the result exactly, without trimming,
	 * with pinByPVK. zpkLength and pvkLength are not sent.
	 */
	public int HsmVerifyCharPin(String pinBlockByZPK,String pinByPVK,
			                    int zpkLength,String zpk,
			                    int pvkLength,String pvk,
			                    String accNo, int lenOfAccNo) throws Exception {

		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		String srcKeyType = "0", lenOfSrcPan = "16", desKeyType = "1";
		String hsmZpkPan = "0000000000000000";
		// Plain decimal without padding: 19 gives "19" but 9 gives "9".
		String lenOfDesPan = Integer.toString(lenOfAccNo);

		result = eMClient.RacalCmdP7(srcKeyType , zpk , lenOfSrcPan , hsmZpkPan,
				                     desKeyType , pvk , lenOfDesPan , accNo  ,pinBlockByZPK );

		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmVerifyCharPin recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte tmpBlock[] = result.getPinBlockByZPKDes();
		byte pinBlock[] = new byte[tmpBlock.length];
		for(int i=0;i<tmpBlock.length;i++){
			pinBlock[i]=tmpBlock[i];
		}

		if (!new String(pinBlock).equals(pinByPVK)){
			logger.error("in EMClientAPI:: HsmVerifyCharPin verify pin fail! ");
			return -1 ;
		}
		return 0;
	}


	/**
	 * Sends the same P7 translation as HsmVerifyCharPin but copies the PVK-encrypted result into
	 * pinByPVK instead of comparing it. pinByPVK must hold the whole reply.
	 */
	public int HsmGenCharPinOffset(String pinBlockByZPK,
			                       int zpkLength,String zpk,
			                       int pvkLength,String pvk,
			                       String accNo, int lenOfAccNo, byte[] pinByPVK) throws Exception {

		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		String srcKeyType = "0", lenOfSrcPan = "16", desKeyType = "1";
		String hsmZpkPan = "0000000000000000";
		String lenOfDesPan = Integer.toString(lenOfAccNo);

		result = eMClient.RacalCmdP7(srcKeyType , zpk , lenOfSrcPan , hsmZpkPan, desKeyType
				                     , pvk , lenOfDesPan  , accNo , pinBlockByZPK);

		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmVerifyCharPin recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte tmpPin[] = result.getPinBlockByZPKDes();
		for(int i=0;i<tmpPin.length;i++){
			pinByPVK[i]=tmpPin[i];
		}
		return 0;
	}


	/**
	 * Command P8 generates a PIN and returns it both under pvk, copied out as the offset, and
	 * under zpk. A second P7 call re-encrypts the ZPK block from the real account to the fixed
	 * zero PAN under the same zpk.
	 */
	public int HsmGenCharPinbolckAndPinOffset(int pinLength,String accNo,
			                                  int lenOfAccNo,String pvk,
			                                  String zpk,byte[] pinOffset,
			                                  byte[] pinBlock) throws Exception {

		EMClientCmd eMClient = new EMClientCmd();
		result = null;
		String pinLen = Integer.toString(pinLength);
		String accNoLen = Integer.toString(lenOfAccNo);
		// A P8 reply longer than 32 bytes throws during the copy. A shorter one leaves trailing
		// zero bytes, which still go to P7 because the whole 32-byte array is converted.
		byte pinByZpk[] = new byte[32];

		result = eMClient.RacalCmdP8(pinLen,pvk,zpk,accNoLen,accNo);
		int ret;
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmGenCharPinbolckAndPinOffset recode=[" + result.getRecode() + "]");
			return ret;
		}

		byte[] tmpPin = result.getPinBlockByPVK();
		for(int i=0;i<tmpPin.length;i++){
			pinOffset[i]=tmpPin[i];
		}

		byte[] tmpPinByZpk = result.getPinBlockByZPKDes();
		for(int j=0;j<tmpPinByZpk.length;j++){
			pinByZpk[j]=tmpPinByZpk[j];
		}

		// This is the reverse of HsmVerifyCharPin's direction: the account is the source PAN, the
		// zero PAN is the destination, and both key types are "0".
		String srcKeyType = "0",desKeyType = "0",lenOfDesPan = "16",hsmZpkPan = "0000000000000000";
		String lenOfSrcPan = Integer.toString(lenOfAccNo);

		result = eMClient.RacalCmdP7(srcKeyType,zpk,lenOfSrcPan,accNo,desKeyType,zpk,lenOfDesPan,hsmZpkPan,new String(pinByZpk , "ISO-8859-1"));

		if((ret = result.getRecode()) != 0){
			logger.error("in EMClientAPI:: HsmGenCharPinbolckAndPinOffset recode=[" + ret + "]");
			return ret;
		}

		byte[] tmpBlock = result.getPinBlockByZPKDes();
		for(int j=0;j<tmpBlock.length;j++){
			pinBlock[j]=tmpBlock[j];
		}
		return 0;
	}


	/**
	 * Runs command N1, which decrypts or encrypts data and translates the PIN under the given PVK
	 * in a single call, with master-key type "109". Alg_ID is sent as plain decimal, so 3 becomes
	 * "3", not "03" as in HsmDataEncryptDecrypt. OutData must hold the whole reply.
	 */
	public int HsmDataEncryptDecryptAndTranPin(int MkVer, int MkIndex,int MkDvsNum, byte[] MkDvsData,int GCKEY_Flag, byte[] GCDATA,int Alg_FLAG,
			                                   int Alg_ID, int PINnum, int PINdeviant, String Pvk,String AccNo, int LenOfAccNo,int INdataLen, byte[] INdata,
			                                   byte[] OutData)throws Exception {

		EMClientCmd eMClient = new EMClientCmd();
		int ret = 0;
		int OutDataLen = 0;
		result = null;

		String mode = Alg_FLAG + "";
		String id = Alg_ID + "";
		String dvsData = new String(MkDvsData);
		String proData = new String(GCDATA);
		String dataFlag = GCKEY_Flag + "";
		String inputData =new String(INdata);

		result = eMClient.RacalCmdN1(mode,id, "109", null ,MkIndex ,MkDvsNum ,dvsData , proData ,
				                     dataFlag ,INdataLen ,inputData,PINnum,PINdeviant,0,gIBMDecimalizationTable,gIBMUserDefinedData,Pvk,AccNo);

		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmDataEncryptDecryptAndTranPin recode=[" + ret + "]");
			return ret;
		}
		// The return value is twice the length the HSM reports; for example, getLen() of 8 returns
		// 16 instead of 0.
		OutDataLen = 2*result.getLen();

		byte[] tmpOutData = result.getData();
		for(int i=0;i<tmpOutData.length;i++){
			OutData[i]=tmpOutData[i];
		}
		return OutDataLen;
	}

	/**
	 * Accepts the PVK as a numeric index, turns it into a hex string and delegates to the String
	 * overload.
	 */
	public int HsmDataEncryptDecryptAndTranPin(int MkVer, int MkIndex,int MkDvsNum, byte[] MkDvsData,int GCKEY_Flag, byte[] GCDATA,int Alg_FLAG,
			                                   int Alg_ID, int PINnum, int PINdeviant, int Pvk,String AccNo, int LenOfAccNo,int INdataLen, byte[] INdata,
			                                   byte[] OutData)throws Exception {

		// PVK index is passed on as a 3-digit hex string
		// Integer.toHexString gives lower-case digits, so index 26 becomes "1a"; a negative index
		// gives eight hex digits.
		String pvkIndexStr = Integer.toHexString(Pvk);
		// Integer.toHexString(4096) is already "1000", four digits, before the width-3 call.
		pvkIndexStr = UnionUtil2.LeftAddZero(pvkIndexStr,3);

		logger.info("in HsmDataEncryptDecryptAndTranPin::pvkIndexStr=[" + pvkIndexStr +"]");
		return HsmDataEncryptDecryptAndTranPin(MkVer,MkIndex,MkDvsNum,MkDvsData,GCKEY_Flag,
				                               GCDATA,Alg_FLAG,Alg_ID,PINnum,PINdeviant,
				                               pvkIndexStr,AccNo,LenOfAccNo,INdataLen,INdata,OutData);
	}


	/**
	 * Generates a working key under a KEK with command A0. The three results (key under LMK, key
	 * under KEK, check value) arrive as hex text and are converted to binary before being copied
	 * into the caller's arrays.
	 */
	public int HSMGenerateWorkingKey(int iKeyLen, int iKeyType, int iKEKLen,
        	byte[] bKEKUndLMK, byte[] bCipherKeyUndLMK, byte[] bCipherKeyUndKEK,byte[] bCheckValue) throws Exception {
		EMClientCmd eMClient = new EMClientCmd();
		int ret = 0;
		result = null;

		String keyType ="" ;
		int keyLength = 0;
		String zmk = null;
		byte tmpBytes[];

		String[] keyTypeArray = {"ZMK","ZPK","ZAK","ZEK"};


		if(  (iKeyLen !=1 && iKeyLen !=2 && iKeyLen !=3 ) || ( iKEKLen !=1 && iKEKLen !=2 && iKEKLen !=3 )  ){
			logger.error("in EMClientAPI:: HSMGenerateWorkingKey :parameters error!iKeyLen and iKEKLen must be between 1 and 3!\n");
		}

		if (iKeyType !=1 && iKeyType !=2 && iKeyType !=3 && iKeyType !=4  ) {
		   logger.error("in EMClientAPI:: HSMGenerateWorkingKey :parameters error!iKeyType must be between 1 and 4!\n");
		}

		// 1 to 4 select ZMK, ZPK, ZAK or ZEK; 0 or 5 gives an index outside the array and throws
		// ArrayIndexOutOfBoundsException.
		keyType = keyTypeArray[iKeyType-1];
		// The length comes from iKeyLen; for example, iKeyLen 2 gives 32.
		keyLength = 2*8*iKeyLen;

		// iKEKLen*8 bytes of the binary KEK are converted to hex, so iKEKLen 2 converts 16 bytes.
		zmk = new String(UnionUtil2.bcdhex_to_aschex(bKEKUndLMK,iKEKLen*8));
		result = eMClient.RacalCmdA0(keyType,keyLength,zmk);

		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HSMGenerateWorkingKey recode=[" + ret + "]");
			return ret;
		}

		tmpBytes = UnionUtil2.aschex_to_bcdhex(result.getKeyByLmk(),result.getKeyByLmk().length);
		for(int i=0;i<tmpBytes.length;i++){
			bCipherKeyUndLMK[i]=tmpBytes[i];
		}

		// An empty KEK array skips this copy and leaves bCipherKeyUndKEK unchanged.
		if (bKEKUndLMK.length != 0){
			tmpBytes = UnionUtil2.aschex_to_bcdhex(result.getKeyByZmk(),result.getKeyByZmk().length);
			for(int i=0;i<tmpBytes.length;i++){
				bCipherKeyUndKEK[i]=tmpBytes[i];
			}
		}
		tmpBytes = UnionUtil2.aschex_to_bcdhex(result.getKekWk(),result.getKekWk().length);
		for(int i=0;i<tmpBytes.length;i++){
			bCheckValue[i]=tmpBytes[i];
		}
		return 0;
	}




	/**
	 * Translates the block from zpk to pvk with P1, then recomputes the offset through
	 * HsmGenPinoffsetByPVK and compares it with the expected one. P1 receives the two-digit code
	 * "01" or "02", while the offset step gets pinFormat in plain decimal, "1" or "2".
	 */
	public int HsmVerifyPOSPin(String pinBlockByZPK,int minPINLength,String pinOffset,
			                   int zpkLength,String zpk,int pvkLength,String pvk,
			                   int pinFormat, String accNo, int lenOfAccNo)throws Exception {

		EMClientCmd eMClient = new EMClientCmd();
		int ret = 0 ;
		result = null;
		byte[] outPinOffset = new byte[129];
		// pinFormat must be 1 or 2; any other value throws ArrayIndexOutOfBoundsException here.
		String[] pinFormatArray = {"01","02"};

		result = eMClient.RacalCmdP1(zpk,pvk , pinFormatArray[pinFormat-1] ,
				                     pinBlockByZPK , "0000000000000000" , "0000000000000000" ,pinFormatArray[pinFormat-1]  );

		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmVerifyPOSPin::RacalcmdP1 recode=[" + ret + "]");
			return ret;
		}

		String desPinBlockByZpk = new String(result.getPinBlockByZPKDes());

		ret = HsmGenPinoffsetByPVK(minPINLength,zpk,pinFormat+"",desPinBlockByZpk, pvk, accNo, lenOfAccNo, outPinOffset);

		if (ret != 0){
			logger.error("in EMClientAPI:: HsmVerifyPOSPin recode=[" + ret + "]");
			return ret;
		}

		// trim drops the unfilled zero bytes of the 129-byte buffer before the comparison; a
		// mismatch returns -1 without logging.
		if (!pinOffset.equals(new String(outPinOffset).trim()))
			return -1 ;
		return 0;
	}

	/**
	 * Imports a key under keyIndex with command GI, which yields the key under LMK, then decrypts
	 * the following 32 characters with command E0 under that key. inputData must be at least 288
	 * characters long. Once GI has been called, every exit switches back to the default HSM.
	 */
	public int HsmBHBEncodeDataPinChar(String keyIndex,String inputData,byte[] decryptData)throws Exception {
		EMClientCmd eMClient = new EMClientCmd();
		int ret = 0 ;
		int offset=0;
		result = null;
		String encyFlag = "01";
		String padMode = "01";
		String lmkType = "3000";
		int keyLength = 32;
		int lenOfDesKeyByPK = 128;
		// first 256 chars: DES key under the public key, next 32 chars: data
		String desKeyByPK = inputData.substring(0,256);
		offset += 256;
		byte desKeyByLmk[] = null;
		byte checkValue[] = null;
		byte tmpBytes[] = null;

		result = eMClient.RacalCmdGI(encyFlag,padMode,lmkType,keyLength,lenOfDesKeyByPK,desKeyByPK,keyIndex);

		// A failure here still resets the HSM choice before returning, the same as the E0 failure
		// path and the success path.
		if((ret = result.getRecode())!= 0){
			logger.error("in EMClientAPI:: HsmBHBEncodeDataPinChar::RacalCmdGI recode=[" + ret + "]");
			UnionSetDefaultHSM();
			return ret;
		}

		tmpBytes = result.getData();
		desKeyByLmk = new byte[tmpBytes.length];
		System.arraycopy(tmpBytes,0,desKeyByLmk,0,tmpBytes.length);

		tmpBytes = result.getMac();
		checkValue = new byte[tmpBytes.length];
		System.arraycopy(tmpBytes,0,checkValue,0,tmpBytes.length);

		int CryptoFlag = 1;
		int AlgorithmMode = 1;
		String ZEK = new String(desKeyByLmk);
		int InputFmt = 1;
		int OutputFmt = 0;
		int PadMode = 0;
		String PadChar = "0000";
		int PadCountFlag = 0;
		int dataLen = 16;
		// Takes characters 256 to 287; a shorter inputData throws StringIndexOutOfBoundsException
		// here, after GI has run but before any reset.
		String data = inputData.substring(offset,offset+32);

		result = eMClient.RacalCmdE0(CryptoFlag,AlgorithmMode,ZEK,InputFmt,OutputFmt,PadMode,PadChar,PadCountFlag,dataLen,data);

		if((ret = result.getRecode()) != 0){
			logger.error("in EMClientAPI:: HsmBHBEncodeDataPinChar recode=[" + ret +"]");
			UnionSetDefaultHSM();
			return ret;
		}
		tmpBytes = result.getData();
		// decryptData must hold the whole E0 reply.
		System.arraycopy(tmpBytes,0,decryptData,0,tmpBytes.length);

		UnionSetDefaultHSM();
		return 0;
	}

	/**
	 * Each call builds a fresh EMClientCmd and returns the result of setDefaultHSM(false) or
	 * setDefaultHSM(true); the true form is the one HsmBHBEncodeDataPinChar uses on exit.
	 */
	public int UnionSetSecondHSM() throws Exception {return new EMClientCmd().setDefaultHSM(false);}
	public int UnionSetDefaultHSM() throws Exception {return new EMClientCmd().setDefaultHSM(true);}

}
