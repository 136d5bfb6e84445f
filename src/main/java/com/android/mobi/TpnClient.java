/*
 * Declares JNI bindings for a client in the same mobiCombin library, with one shared instance from
 * getInstance and public fields resMsgid, resFlag and resMsg kept on that instance. Apart from the
 * void methods, every call is native and returns an int code, and the TPN_RET constants map zero
 * to success and negative values to failures.
 */
package com.android.mobi;

public class TpnClient {
	static {
		// Loads the same library that Cipher loads; a repeated load of an already loaded library
		// by the same class loader is ignored.
		System.loadLibrary("mobiCombin");
	}

	public static final byte HAND_CERT_CHK_NONEED = 0;
	public static final byte HAND_CERT_CHK_NEED = 1;
	public static final byte HAND_MSG_PLAIN = 0;
	public static final byte HAND_MSG_PULL_ENC = 1;
	public static final byte HAND_MSG_PUSH_ENC = 2;
	public static final byte HAND_MSG_CIPHER = 3;
	public static final int PRODUCT_ID_UNSUPPORT = 0;
	public static final int PRODUCT_ID_MIXIN = 1;
	public static final int PRODUCT_ID_EMM = 2;

	/**
	 * The values 1 and 2 sit in separate bits, so each can be tested on its own within one int.
	 */
	public static final int RES_FLAG_NEED_ACK = 1;
	public static final int RES_FLAG_BIG_MSG = 2;

	public static final int TPN_RET_SUCCESS = 0;
	public static final int TPN_RET_PARA_ERR = -1;
	public static final int TPN_RET_IO_ERR = -2;
	public static final int TPN_RET_DATA_ERR = -3;
	public static final int TPN_RET_SERVER_BUSY = -4;
	public static final int TPN_RET_NO_MSG = -5;
	public static final int TPN_RET_TIMEOUT = -6;
	public static final int TPN_RET_REHAND = -7;
	public static final int TPN_RET_TEST_FAIL = -8;
	public static final int TPN_RET_BUFFER_OVERFLOW = -9;

	public int resMsgid;
	public int resFlag;
	public String resMsg;	

	private static TpnClient single = null;
	public static TpnClient getInstance() {
		if (single == null) {
			single = new TpnClient();
		}
		return single;
	}

	private TpnClient() {
	}

	public native void CipherInit();
	public native int LogInit(String logLevel, String logPath, int logSize, int debug);
	public native void Log(int debug, String logMsg);	
	public native int TpnInit(String ipAddress, int port, String username, String password, int tpnid, int udpPort);
	public native int HandShake(byte bUseEncrypFlag, byte bCertCheckFlag);
	public native int HeartBeat();
	public native int GetVersion(byte[] version);
	/**
	 * Takes no output argument, unlike PullMessageOld, which gets a caller-allocated byte array
	 * that the native side can write into.
	 */
	public native int PullMessage();
	public native int PullMessageOld(byte[] messaget);
	public native int PushMessage(int msgID, String dibbsID, byte[] message);
	public native int NewUdpConnect(int port);
	public native int UdpMsgAck(int msgID);
	public native int RecvUdpCmd();
	public native int RecvUdpCmdOld(int[] messageID, byte[] message, int[] port);
	public native void DelUdpConnect();
	
}
