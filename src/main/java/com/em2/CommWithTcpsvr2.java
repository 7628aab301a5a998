/*
 * Sends commands to a security device over TCP through pooled sockets and checks the replies.
 * commWithHsm builds a frame from a two-byte big-endian length, an optional numeric sequence
 * header and the command body, then hands it to ExchangeData. ExchangeData borrows a socket from
 * the primary or backup pool, sends, retries once after reconnecting, validates the echoed header
 * and reply code, stores the code in the EMResult2 and returns the socket to the pool. Pools exist
 * only after a getInstance overload with host parameters creates the instance; the no-argument
 * overload creates none.
 */
package com.em2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommWithTcpsvr2 {

	private static Log logger = LogFactory.getLog("CommWithTcpsvr.class");
	private static CommWithTcpsvr2 instance = null;
	
	private String HsmHost = "";
	private int HsmPort = 0;
	private int HsmMessaLen = 0;
	private String backupHsmHost = "";
	private int backupHsmPort = 0;
	/**
	 * Static sequence counter shared by every caller, changed only inside the synchronized
	 * genHsmMessageHead.
	 */
	private static int messhead = 0;
	
	private static ConnectPool2 connPool = null;	//默认加密机
	private static ConnectPool2 connPool2 = null;	//第二个加密机
	private static Object lock = new Object();
	/**
	 * Chooses the pool, host and port that ExchangeData uses; it is changed only through
	 * setDefaultHSM and affects all callers of the singleton.
	 */
	private boolean isDefaultHSM = true;

	//单例
	public static synchronized CommWithTcpsvr2 getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new CommWithTcpsvr2();
			}
			return instance;
		}
	}
	
	public static synchronized CommWithTcpsvr2 getInstance(String HsmHost, int HsmPort, int hsmMessaLen) {
		synchronized (lock) {
			if (instance == null) {
				instance = new CommWithTcpsvr2(HsmHost, HsmPort, hsmMessaLen);
			}
			return instance;
		}
	}
	
	/**
	 * The backup pool is created only when this call creates the instance; if an instance already
	 * exists, the backup arguments are ignored.
	 */
	public static synchronized CommWithTcpsvr2 getInstance(String HsmHost, int HsmPort, int hsmMessaLen,
			String backupHsmHost, int backupHsmPort, int backupHsmMessaLen) {
		synchronized (lock) {
			if (instance == null) {
				instance = new CommWithTcpsvr2(HsmHost, HsmPort, hsmMessaLen);
				instance.backupHsmHost = backupHsmHost;
				instance.backupHsmPort = backupHsmPort;
				connPool2 = new ConnectPool2(backupHsmHost, backupHsmPort, 20);
			}
			return instance;
		}
	}
	
	private CommWithTcpsvr2() {
		
	}
	
	private CommWithTcpsvr2(String HsmHost, int HsmPort, int hsmMessaLen) {
		this.HsmHost = HsmHost;
		this.HsmPort = HsmPort;
		this.HsmMessaLen = hsmMessaLen;
		
		//加密机连接池
		synchronized (lock) {
			// Goes through ConnectPool2's own singleton, so an already existing pool is reused
			// with its original size.
			connPool = ConnectPool2.getInstance(this.HsmHost, this.HsmPort, 20);
		}
	}
	

	/**
	 * Returns "" when HsmMessaLen is not positive; otherwise it increments the counter and resets
	 * it to 0 once it reaches 99999999 or val, then formats it through UnionUtil2.LeftAddZero with
	 * width HsmMessaLen.
	 */
	private synchronized String genHsmMessageHead()
	{
		String HsmMessageHead = "";
		long val = 0;
		
		if( HsmMessaLen <= 0 ) return "";
		
		messhead++;
		val = Long.parseLong("1" + UnionUtil2.LeftAddZero("0", HsmMessaLen)) - 1;
		
		if( messhead >= 99999999 || messhead >= val )
			messhead = 0;
		
		HsmMessageHead += UnionUtil2.LeftAddZero(Integer.toString(messhead), HsmMessaLen);
				
		return HsmMessageHead;
	}
	
	//两字节长度头（高位在前）
	private String getPackageLen(int cmdLen) throws Exception{
		byte[] head = new byte[2];
		head[0] = (byte) (cmdLen / 256);
		head[1] = (byte) (cmdLen % 256);
		return new String(head, "ISO-8859-1");
	}
	
	/**
	 * A reply starting with the expected four-character code yields "00". Otherwise its third and
	 * fourth characters are returned as the error code, when they are a number other than 00. Null
	 * means the reply is unusable.
	 */
	private String CheckResult(String recv, String cmdHeaderSrc){
		String cmdHeaderDest = "";
		String retcode = "";
		
		if( recv == null ){
			logger.error("接收数据为空");
			return null;
		}
		if( recv.trim() == "" || recv.trim().length() < 4 ){
			logger.error("接收数据长度小于4");
			return null;
		}
		cmdHeaderDest = recv.substring(0, 4);
		if(cmdHeaderDest.equals(cmdHeaderSrc))
			retcode = "00";
		else {
			// Example: expected "AB01" and reply "AB15" yields "15"; a reply of "AB00" or "ABxy"
			// yields null.
			retcode = recv.substring(2, 4);
			if(!retcode.matches("[0-9]{2}") || retcode.equals("00")){
				logger.error("接收数据的返回码错误[" + recv.substring(0, 4) + "]");
				return null;
			}
		}
			
		return retcode;
	}
	
	/**
	 * With a positive HsmMessaLen, the reply must start with exactly the header that was sent and
	 * be at least HsmMessaLen + 4 long; the rest goes to CheckResult.
	 */
	private String CheckMessHeadAndResult(String recv, String MessHead, String cmdHeaderSrc){
		String MessHeadDest = "";
		
		if( recv == null ){
			logger.error("接收数据为空");
			return null;
		}
		if( HsmMessaLen <= 0 )
			return CheckResult(recv, cmdHeaderSrc);
		
		if( recv.trim() == "" || recv.trim().length() < HsmMessaLen + 4 ){
			logger.error("接收数据长度小于" + (HsmMessaLen + 4));
			return null;
		}
		
		MessHeadDest = recv.substring(0, HsmMessaLen);
		if( !MessHead.equals(MessHeadDest)){
			logger.error("接收数据的消息头不一致.收到的MessHead["+MessHead
					+" 期望的MessHeadDest:["+MessHeadDest+"]");
			return null;
		}
		
		return CheckResult( recv.substring(HsmMessaLen), cmdHeaderSrc);
	}
	
	/**
	 * Once a socket is borrowed, every path returns it to the pool. Null means failure, and result
	 * is set to -1 only when the reply check fails, so connection failures keep the caller's
	 * value.
	 */
	protected String ExchangeData(String cmdStr, String messHead, String CommRet, EMResult2 result) {
		String outStr = null;
		
		//获得一个连接
		ConnectPool2 pool = isDefaultHSM ? connPool : connPool2;
		String host = isDefaultHSM ? HsmHost : backupHsmHost;
		int port = isDefaultHSM ? HsmPort : backupHsmPort;
		// Blocks until a socket is free.
		UnionSocket2 sock = pool.getConnect();
		
		if (sock == null) {
			return null;
		}
		logger.info("getConnect [" + sock.serial + "]");

		if (!sock.IsConnected() && !sock.connectHSM(host, port)) { 
			logger.error("加密机连接失败.HsmHost[" + host+ "]"  
					+ " HsmPort[" + port + "]");
			pool.putConnect(sock);
			return null;
		}
		
		outStr = sock.ExchangeData(cmdStr);
		// One retry only: close, reconnect, resend; a second null falls through to the reply
		// check, which rejects it.
		if(outStr == null){
			logger.error("CommWithTcpSvr ExchangeData failed!");
			
			sock.Close();
			logger.info("CommWithTcpSvr try reconnect...");
			if (!sock.connectHSM(host, port)) { 
				logger.error("加密机连接失败.HsmHost[" + host+ "]"  
						+ " HsmPort[" + port + "]");
				pool.putConnect(sock);
				return null;
			}
			
			outStr = sock.ExchangeData(cmdStr);
		}
		
		String retcode = CheckMessHeadAndResult(outStr, messHead, CommRet);
		if(retcode == null){
			result.setRecode( -1 );
			sock.Close();
			pool.putConnect(sock);
			return null;
		}
		logger.info("ExchangeData retcode=[" + retcode + "]");
		if( retcode.equals("00"))
			result.setRecode( 0 );
		else
			result.setRecode( Integer.parseInt(retcode) );
		
		//归还连接
		pool.putConnect(sock);
		
		return outStr;
	}
	/**
	 * Returns -1 and keeps the current choice when the backup is requested but no backup pool was
	 * created.
	 */
	public int setDefaultHSM(boolean isDefaultHSM) {
		if (!isDefaultHSM && connPool2 == null)
			return -1;
		this.isDefaultHSM = isDefaultHSM;
		return 0;
	}

	/**
	 * Example: cmdLen 10 with HsmMessaLen 4 sends the length prefix for 14, the 4-char header,
	 * then cmdBuff. cmdLen is not checked against cmdBuff.length().
	 */
	public String commWithHsm(int cmdLen, String cmdBuff,String CommRet, EMResult2 result) throws Exception{
		String cmdStr = "";
		String outStr = "";
		String messHead = "";
		
		// Preset so any early failure leaves -1 in result.
		result.setRecode(-1);
		
		if( HsmMessaLen < 0 )
			HsmMessaLen = 0;
		messHead = genHsmMessageHead();
		
		logger.info("commWithHsm messHead=[" + messHead 
				+ " len[" +  (cmdLen + messHead.length()) + "]");
		
		cmdStr += getPackageLen(cmdLen + messHead.length());
		cmdStr += messHead;
		cmdStr += cmdBuff;
		
		logger.info("cmdStr=[" + cmdStr + "]");
		
		outStr = ExchangeData(cmdStr, messHead, CommRet, result);
		logger.info("outStr=[" + outStr + "]");		
		if( outStr == null ){
			logger.error("commWithHsm failed!");
			return null;
		}
		
		// Drops the echoed sequence header; the reply code is in result.
		return outStr.substring(HsmMessaLen);
	}
}
