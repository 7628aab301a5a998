/*
 * Repeats the encrypt-then-decrypt round trip from Tests.testHsmDataEncryptDecrypt with MkVer set
 * to 1 instead of 0 and all other arguments unchanged. The first call's output is copied into a
 * new array and fed back with Alg_FLAG 1. The test fails if either call returns nonzero or if the
 * decrypted buffer differs from the original input.
 */
package test;

import com.em2.EMClientAPI;

import junit.framework.TestCase;

public class Tests2 extends TestCase {
    EMClientAPI eMClientAPI = new EMClientAPI();

    public void testHsmDataEncryptDecrypt() throws Exception {
        byte[] outData = new byte[128];

        int MkVer = 1;
        int MkIndex = 23;
        int MkDvsNum = 2;
        byte[] MkDvsData = "12800000000000000173130000112067".getBytes();

        int GCKEY_Flag = 1;
        byte[] GCDATA = "9980647780000000".getBytes();

        byte[] ivData = "0000000000000000".getBytes();
        int inDataLen = 128;
        byte[] inData = "000201278053557B1465366B3E91D1989D5C0F4E8E67005C0F9650989D0020002000200020002000200020000000000000000000000000000000800000000000".getBytes();
        int outDataLen = 0;

        int Alg_FLAG = 0;
        int Alg_ID = 1;

        int ret = eMClientAPI.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_FLAG, Alg_ID, ivData, inDataLen, inData, outDataLen, outData);
        if (ret == 0) {
            System.out.println("test HsmDataEncryptDecrypt OK!");
            System.out.println("ret=" + ret);

            System.out.println("HsmDataEncryptDecrypt:dataEncrypt inData =[" + new String(inData) + "]\n");
            // Unlike in Tests, outData is printed without trim. The reported length is the
            // 128-byte capacity, not a count from the call.
            System.out.println("HsmDataEncryptDecrypt:dataEncrypt outData =[" + new String(outData) + "]\n" +
                    "outDataLen =[" + outData.length + "]");
        } else {
            fail("test HsmDataEncryptDecrypt fail!");
        }

        Alg_FLAG = 1;
        byte[] inData2 = new byte[inDataLen];
        // The copy lets outData serve as the decrypt output while the ciphertext stays available
        // as input. Copying 128 bytes fills both arrays exactly.
        System.arraycopy(outData, 0, inData2, 0, inDataLen);
        ret = eMClientAPI.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData,
                GCKEY_Flag, GCDATA, Alg_FLAG, Alg_ID, ivData, inDataLen, inData2, outDataLen, outData);
        if (ret == 0) {
            System.out.println("test HsmDataEncryptDecrypt OK!");
            System.out.println("ret=" + ret);

            System.out.println("HsmDataEncryptDecrypt:dataDecrypt inData2 =[" + new String(inData2) + "]\n");
            System.out.println("HsmDataEncryptDecrypt:dataDecrypt outData =[" + new String(outData) + "]\n" +
                    "outDataLen =[" + outData.length + "]\n");
            // Compares the full buffers, so every one of the 128 decrypted bytes must equal
            // inData.
            assertEquals(new String(inData), new String(outData));
        } else {
            fail("test HsmDataEncryptDecrypt fail!");
        }
    }

}
