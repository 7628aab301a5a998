/*
 * Calls each EMClientAPI operation once with fixed literal arguments and prints whether it
 * succeeded, along with any output buffers. Each test builds its own inputs and preallocated byte
 * arrays, passes them to the client, and reads results back from those same arrays after the call.
 * Every call but one counts a return of 0 as success; testHsmDataEncryptDecryptAndTranPin instead
 * takes any positive return as success and as the output length. No test reads another's output,
 * so they may run in any order. Pairs such as testHsmMACGen and testHsmMACVerify stay linked only
 * because their literal inputs match.
 */
package test;

import com.em2.EMClientAPI;
import com.em2.EMResult2;
import com.em2.UnionUtil2;

import junit.framework.TestCase;

/**
 * JUnit 3 test case: every public void method whose name starts with "test" is run, each on a
 * fresh instance. Outcomes are reported only on standard output, so the JUnit result reflects
 * thrown exceptions alone, except for the data round trip, which fails when it breaks.
 */
public class Tests extends TestCase {
    /**
     * No setUp or tearDown is defined, so every test uses this client as its no-argument
     * constructor leaves it.
     */
    EMClientAPI eMClientAPI = new EMClientAPI();
    EMResult2 result = new EMResult2();

    public void testHsmMACGen() throws Exception {
        // The call writes its result into this 16-byte buffer, which is later decoded with the
        // platform default charset.
        byte[] mac = new byte[16];

        int MkVer = 0;
        int MkIndex = 23;
        int MkDvsNum = 1;
        byte[] MkDvsData = "1234567890123456".getBytes();

        int GCKEY_Flag = 3;
        byte[] GCDATA = "1111111111111111".getBytes();

        int MacPadFlag = 0;
        byte[] MacIvData = "0000000000000000".getBytes();
        int MacDataLen = 8;
        byte[] MacData = "1234567890123456".getBytes();
        int MacLenFlag = 2;

        int ret = eMClientAPI.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData,
                GCKEY_Flag, GCDATA,  MacPadFlag, MacIvData,  MacDataLen, MacData, mac, MacLenFlag);
        if (ret != 0) {
            System.out.println("test HsmMACGen fail!");
        } else {
            System.out.println("test HsmMACGen OK!");
            // new String(mac) decodes all 16 bytes, so any trailing zero bytes the call leaves
            // unwritten also appear in the printed text as NUL characters.
            System.out.println("mac =[" + new String(mac) + "]");
        }
    }

    public void testHsmMACVerify() throws Exception {
        // This is the expected value the call checks. Every other argument matches testHsmMACGen,
        // but the literal is not read from that test's output, because JUnit runs each test on its
        // own. Keep the inputs of both tests in step when editing either one.
        byte[] mac = "EA610F72CC266EE7".getBytes();

        int MkVer = 0;
        int MkIndex = 23;
        int MkDvsNum = 1;
        byte[] MkDvsData = "1234567890123456".getBytes();

        int GCKEY_Flag = 3;
        byte[] GCDATA = "1111111111111111".getBytes();

        int MacPadFlag = 0;
        byte[] MacIvData = "0000000000000000".getBytes();
        int MacDataLen = 8;
        byte[] MacData = "1234567890123456".getBytes();
        int MacLenFlag = 2;

        int ret = eMClientAPI.HsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacPadFlag, MacIvData,  MacDataLen, MacData, mac,  MacLenFlag);
        if (ret == 0) {
            System.out.println("test HsmMACVerify OK!");
        } else {
            System.out.println("test HsmMACVerify fail!");
        }
    }

    public void testHsmDataEncryptDecrypt() throws Exception {
        // Receives the ciphertext first and is then reused for the decrypted result. Its 128-byte
        // size bounds the arraycopy below, which would throw IndexOutOfBoundsException if
        // inDataLen were larger.
        byte[] outData = new byte[128];

        int MkVer = 0;
        int MkIndex = 23;
        int MkDvsNum = 2;
        byte[] MkDvsData = "12800000000000000173130000112067".getBytes();

        int GCKEY_Flag = 1;
        byte[] GCDATA = "9980647780000000".getBytes();

        byte[] ivData = "0000000000000000".getBytes();
        int inDataLen = 128;
        byte[] inData = "000201278053557B1465366B3E91D1989D5C0F4E8E67005C0F9650989D0020002000200020002000200020000000000000000000000000000000800000000000".getBytes();
        // A Java int is passed by value, so the call cannot report a length back through this
        // variable; it is still 0 when the decrypt call reuses it.
        int outDataLen = 0;

        int Alg_FLAG = 0;
        int Alg_ID = 1;

        int ret = eMClientAPI.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_FLAG, Alg_ID, ivData, inDataLen, inData, outDataLen, outData);
        if (ret == 0) {
            System.out.println("test HsmDataEncryptDecrypt OK!");
            System.out.println("HsmDataEncryptDecrypt:dataEncrypt inData =[" + new String(inData) + "]");
            // trim affects only the printed text. outData.length is the array's fixed capacity,
            // 128, not a count returned by the call.
            System.out.println("HsmDataEncryptDecrypt:dataEncrypt outData =[" + new String(outData).trim() + "]\n" +
                    "outDataLen =[" + outData.length + "]");
        } else {
            // fail throws here, so the decrypt step never runs after a failed encryption.
            fail("test HsmDataEncryptDecrypt fail!");
        }

        // decrypt the ciphertext produced above
        Alg_FLAG = 1;
        // The ciphertext goes into a separate array because outData is passed again as the output
        // buffer, which keeps the input and output of the second call distinct.
        byte[] inData2 = new byte[inDataLen];
        System.arraycopy(outData, 0, inData2, 0, inDataLen);
        // Only Alg_FLAG and the input array differ from the first call; the key-selection
        // arguments and IV must stay identical for the round trip to hold.
        ret = eMClientAPI.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData,
                GCKEY_Flag, GCDATA, Alg_FLAG, Alg_ID, ivData, inDataLen, inData2, outDataLen, outData);
        if (ret == 0) {
            System.out.println("test HsmDataEncryptDecrypt OK!");
            System.out.println("HsmDataEncryptDecrypt:dataDecrypt inData2 =[" + new String(inData2) + "]");
            System.out.println("HsmDataEncryptDecrypt:dataDecrypt outData =[" + new String(outData).trim() + "]\n" +
                    "outDataLen =[" + outData.length + "]\n");
            // The untrimmed buffers are compared, so the round trip passes only if all 128 bytes
            // of outData equal inData under the default charset. This means inData must be exactly
            // 128 bytes long.
            assertEquals(new String(inData), new String(outData));
        } else {
            fail("test HsmDataEncryptDecrypt fail!");
        }
    }

    public void testHsmVerifyIBMPin() throws Exception {
        String pinBlockByZPK = "D4CB12C7E0B298D2";
        int minPINLength = 6;
        String pinOffset = "086125FFFFFF";
        int zpkLength = 32;
        String zpk = "23";
        int pvkLength = 32;
        String pvk = "24";
        String pinFormat = "01";
        // accNo has 16 characters, matching lenOfAccNo.
        String accNo = "0001234567890120";
        int lenOfAccNo = 16;

        // No output buffer is passed, so the whole verdict is in ret.
        int ret = eMClientAPI.HsmVerifyIBMPin(pinBlockByZPK, minPINLength, pinOffset,
                zpkLength, zpk, pvkLength, pvk, pinFormat, accNo, lenOfAccNo);
        if (ret == 0) {
            System.out.println("test HsmVerifyIBMPin OK!");
        } else {
            System.out.println("test HsmVerifyIBMPin fail!");
        }
    }

    public void testHsmGenPinoffsetByZPK() throws Exception {

        int minPINLength = 6;
        String zpk = "23";
        String pinBlockByZpk = "EB9F4BC6A2141529";
        String pinFormat = "01";
        String pvk = "24";
        String accNo = "0001234567890120";
        int lenOfAccNo = 16;
        // The call fills this buffer. Decoding with ISO-8859-1 maps each byte to exactly one char,
        // so the printed offset always has 12 characters whatever the bytes are.
        byte[] pinOffset = new byte[12];

        // The argument order differs from the order of the literals above: pinFormat comes before
        // pinBlockByZpk, and the output buffer comes last.
        int ret = eMClientAPI.HsmGenPinoffsetByZPK(minPINLength, zpk, pinFormat, pinBlockByZpk, pvk, accNo, lenOfAccNo, pinOffset);
        if (ret == 0) {
            System.out.println("test HsmGenPinoffsetByZPK OK!");
            System.out.println("HsmGePinOffsetByZpk: pinOffset =[" + new String(pinOffset, "ISO-8859-1") + "]\n");
        } else {
            System.out.println("test HsmGenPinoffsetByZPK fail!");
        }
    }

    public void testHsmGenPinbolckAndPinOffset() throws Exception {

        int minPINLength = 6;
        int pinLength = 6;
        String accNo = "0001234567890120";
        int lenOfAccNo = 16;
        String pvk = "24";
        String zpk = "23";
        String pinBlockFormat = "01";
        // Both outputs use fixed-size buffers of 12 and 16 bytes. The ISO-8859-1 prints below show
        // each buffer at that full length.
        byte[] pinOffset = new byte[12];
        byte[] pinBlock = new byte[16];
        int ret = eMClientAPI.HsmGenPinbolckAndPinOffset(minPINLength, pinLength, accNo, lenOfAccNo, pvk, zpk, pinBlockFormat, pinOffset, pinBlock);
        if (ret == 0) {
            System.out.println("test HsmGenPinbolckAndPinOffset OK!");
            System.out.println("HsmGenPinbolckAndPinOffset: pinOffset =[" + new String(pinOffset, "ISO-8859-1") + "]\n");
            System.out.println("HsmGenPinbolckAndPinOffset: pinBlock =[" + new String(pinBlock, "ISO-8859-1") + "]\n");
        } else {
            System.out.println("test HsmGenPinbolckAndPinOffset fail!");
        }
    }

    public void testHsmVerifyCharPin() throws Exception {

        // This test and testHsmGenCharPinOffset share pinBlockByZPK, both keys, both lengths and
        // the account. Here pinByPVK is a literal handed to the call, while that test receives it
        // into a 32-byte buffer, so keep the two tests' inputs in step.
        String pinBlockByZPK = "EB18456BB1E923D18EEBBF7059B285DB";
        String pinByPVK = "AA373DC3BA22A1308F41C6EA81BFCB09";
        int zpkLength = 32;
        String zpk = "17";
        int pvkLength = 32;
        String pvk = "6";
        String accNo = "123456789012";
        // accNo has 12 characters, matching lenOfAccNo.
        int lenOfAccNo = 12;

        int ret = eMClientAPI.HsmVerifyCharPin(pinBlockByZPK, pinByPVK, zpkLength, zpk, pvkLength, pvk, accNo, lenOfAccNo);
        if (ret == 0) {
            System.out.println("test HsmVerifyCharPin OK!");
        } else {
            System.out.println("test HsmVerifyCharPin fail!");
        }

    }

    public void testHsmGenCharPinOffset() throws Exception {
        String pinBlockByZPK = "EB18456BB1E923D18EEBBF7059B285DB";
        // A 32-byte output buffer that is printed through UnionUtil2.bcdhex_to_aschex rather than
        // decoded directly as text.
        byte[] pinByPVK = new byte[32];
        int zpkLength = 32;
        String zpk = "17";
        int pvkLength = 32;
        String pvk = "6";
        String accNo = "123456789012";
        int lenOfAccNo = 12;

        int ret = eMClientAPI.HsmGenCharPinOffset(pinBlockByZPK, zpkLength, zpk,
                pvkLength, pvk, accNo, lenOfAccNo, pinByPVK);
        if (ret == 0) {
            System.out.println("test HsmGenCharPinOffset OK!");
            System.out.println("pinByPVK =[" + UnionUtil2.bcdhex_to_aschex(pinByPVK) + "]\n");
        } else {
            System.out.println("test HsmGenCharPinOffset fail!");
        }
    }

    public void testHsmGenCharPinbolckAndPinOffset() throws Exception {
        String zpk = "17";
        String pvk = "6";
        // accNo and lenOfAccNo agree at 16 characters. Unlike testHsmGenPinbolckAndPinOffset, this
        // call takes pinLength but no minimum length.
        String accNo = "1234567890987654";
        int lenOfAccNo = 16;
        int pinLength = 12;
        // Both 32-byte buffers are printed whole through bcdhex_to_aschex, including any bytes the
        // call leaves untouched.
        byte[] pinOffset = new byte[32];
        byte[] pinBlock = new byte[32];

        int ret = eMClientAPI.HsmGenCharPinbolckAndPinOffset(pinLength, accNo, lenOfAccNo, pvk,
                zpk, pinOffset, pinBlock);
        if (ret == 0) {
            System.out.println("test HsmGenCharPinbolckAndPinOffset OK!");
            System.out.println("pinOffset =[" + UnionUtil2.bcdhex_to_aschex(pinOffset) + "]");
            System.out.println("pinBlock =[" + UnionUtil2.bcdhex_to_aschex(pinBlock) + "]");
        } else {
            System.out.println("test HsmGenCharPinbolckAndPinOffset fail!");
        }
    }

    public void testHsmDataEncryptDecryptAndTranPin() throws Exception {

        int MkVer = 0;
        int MkIndex = 23;
        int MkDvsNum = 2;
        byte[] MkDvsData = "12800000000000000173100000000091".getBytes();
        int Data_Flag = 1;
        byte[] GCDATA = "0001020380000000".getBytes();
        int Alg_FLAG = 7;
        int Alg_ID = 1;
        int PINnum = 1;
        int PINdeviant = 19;
        int pvkIdx = 24;
        String AccNo = "0001234567890120";
        int LenOfAccNo = 12;
        int INdataLen = 96;
        // The two literals have 64 and 32 characters, which concatenate to 96, matching INdataLen.
        byte[] INdata = ("39158BC6E3F1DA8D703A7C7AADEF87865D77AF1391ECDB9E49237511EB55C4E2" +
                "CC7276915588620BFC7D8E31B825BF38").getBytes();
        byte[] OutData = new byte[1024];

        int ret = eMClientAPI.HsmDataEncryptDecryptAndTranPin(MkVer, MkIndex, MkDvsNum, MkDvsData,
                Data_Flag, GCDATA, Alg_FLAG, Alg_ID, PINnum,
                PINdeviant, pvkIdx, AccNo, LenOfAccNo, INdataLen, INdata, OutData);
        // Unlike the other calls, success here is a positive return, which is then printed as the
        // output length. A return of 0 or a negative value counts as failure.
        if (ret > 0) {
            System.out.println("test HsmDataEncryptDecryptAndTranPin OK!");
            System.out.println("outDataLen =[" + ret + "]");
            // Converts the whole 1024-byte buffer rather than only the first ret bytes, then trims
            // the resulting text.
            System.out.println("outData =[" + UnionUtil2.bcdhex_to_aschex(OutData).trim() + "]");

        } else {
            System.out.println("test HsmDataEncryptDecryptAndTranPin fail!");
        }
    }

    public void testHSMGenerateWorkingKey() throws Exception {
        int iKeyLen = 2;
        int iKeyType = 2;
        int iKEKLen = 2;
        byte[] KEKUndLMK = "37190E58A6969B6DCE1809C100594312".getBytes();
        byte[] bKEKUndLMK = new byte[25];
        byte[] bCipherKeyUndLMK = new byte[25];
        byte[] bCipherKeyUndKEK = new byte[25];
        byte[] bCheckValue = new byte[17];
        byte[] CipherKeyUndLMK = new byte[49];
        byte[] CipherKeyUndKEK = new byte[49];
        byte[] CheckValue = new byte[17];

        // Converts the 32 hex characters of KEKUndLMK. The returned array, not the one allocated
        // above, is what the call receives as bKEKUndLMK.
        bKEKUndLMK = UnionUtil2.aschex_to_bcdhex(KEKUndLMK, KEKUndLMK.length);

        int ret = eMClientAPI.HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen, bKEKUndLMK, bCipherKeyUndLMK, bCipherKeyUndKEK, bCheckValue);
        // These conversions run before ret is checked, so they also run when the call fails. With
        // iKeyLen 2, both keys are converted with length 2 * 8 = 16 and the check value with 2 * 4
        // = 8.
        CipherKeyUndLMK = UnionUtil2.bcdhex_to_aschex(bCipherKeyUndLMK, iKeyLen * 8);
        CipherKeyUndKEK = UnionUtil2.bcdhex_to_aschex(bCipherKeyUndKEK, iKeyLen * 8);
        CheckValue = UnionUtil2.bcdhex_to_aschex(bCheckValue, iKeyLen * 4);

        if (ret == 0) {
            System.out.println("test HSMGenerateWorkingKey OK!");
            System.out.println("CipherKeyUndLMK =[" + new String(CipherKeyUndLMK) + "]");
            System.out.println("CipherKeyUndKEK =[" + new String(CipherKeyUndKEK) + "]");
            System.out.println("CheckValue =[" + new String(CheckValue, "ISO-8859-1") + "]");
        } else {
            System.out.println("test HSMGenerateWorkingKey fail!");
        }
    }

    public void testHsmVerifyPOSPin() throws Exception {

        String pinBlockByZPK = "32192D015364B40C";
        int minPINLength = 6;
        String pinOffset = "107434FFFFFF";
        int zpkLength = 2;
        String zpk = "2AEE539777BAA3C6DB562555CF89B745";
        int pvkLength = 2;
        String pvk = "K003";
        // pinFormat is an int here, while the other PIN calls in this class take it as the string
        // 01.
        int pinFormat = 1;
        String accNo = "6161234567890124";
        // accNo has 16 characters, matching lenOfAccNo.
        int lenOfAccNo = 16;

        int ret = eMClientAPI.HsmVerifyPOSPin(pinBlockByZPK, minPINLength, pinOffset,
                zpkLength, zpk, pvkLength, pvk, pinFormat, accNo, lenOfAccNo);
        if (ret == 0) {
            System.out.println("test HsmVerifyPOSPin OK!");
        } else {
            System.out.println("test HsmVerifyPOSPin fail!");
        }


    }

    public void testHsmBHBEncodeDataPinChar() throws Exception {
        int ret = 0;
        String keyIndex = "11";
        // String concatenation joins the pieces with no separator, so the call receives one
        // continuous string.
        String inputData = "68C1DB9EBD8CC218AED89A909710450A0B78598161A267918D399CE2E5" +
                "C71DD2B7B607477641E986C10467109746612DCA589BAB3D5ED27B8F" +
                "6F753BCCC25FE855F79D1D6B2DE3CBCA6E071C2792ABC4DD87586BB9" +
                "9FCB8B5CFB03400E12FFBC38858EC86455E3793E4B254A675A956CAE" +
                "DFAFB2C9702AECC810C13E98D48801E020542108BBC7FFC155F761C2" +
                "6D9130";
        // This 16-byte buffer is decoded with the default charset, so any trailing zero bytes the
        // call leaves unwritten print as NUL characters.
        byte[] decryptData = new byte[16];

        ret = eMClientAPI.HsmBHBEncodeDataPinChar(keyIndex, inputData, decryptData);
        if (ret == 0) {
            System.out.println("test HsmBHBEncodeDataPinChar OK!");
            System.out.println("decrypt data =[" + new String(decryptData) + "]");
        } else {
            System.out.println("test HsmBHBEncodeDataPinChar fail!");
        }
    }

}
