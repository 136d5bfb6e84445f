/*
 * Declares JNI bindings into the native mobiCombin library, which is loaded when the class is
 * initialized. Every operation here is a native method, so the Java side only supplies a shared
 * instance, integer constants and a result holder. getInstance creates one Cipher on its first
 * call and returns that same object afterwards, and the private constructor makes getInstance the
 * only route to an instance from outside. Results come back as strings, string or byte arrays, int
 * codes or a CertInfo, an inner class whose instances belong to an enclosing Cipher.
 */
package com.android.mobi;

public class Cipher {

	static {
		// Runs once during class initialization; if the library cannot be found or linked, an
		// UnsatisfiedLinkError is thrown and no native method of this class can be used.
		System.loadLibrary("mobiCombin");
	}
	
	public static final int KEY_TYPE_PEM = 0;
	public static final int KEY_TYPE_X509_PEM = 1;
	public static final int KEY_TYPE_P12 = 2;
	
	public static final int CERT_TYPE_RSA = 0;
	public static final int CERT_TYPE_SM2 = 1;
			
	public static final int MBSTRING_UTF8 = 0x1000;
	public static final int MBSTRING_ASC = 0x1001;
	
	public static final int SSL_CERT_USAGE  = (0x6003);
	public static final int ENC_CERT_USAGE = (0x000F);
	
	public static final int RSAPUB_FORMAT_PUBLIC  = 0;
	public static final int RSAPUB_FORMAT_RSA_PUBLIC  =  1;	
	
	public static final int TRANS_BORDER_PUB_REMOVE = 0;
	public static final int TRANS_BORDER_PUB_ADD = 1;
	public static final int TRANS_BORDER_PRI_REMOVE = 2;
	public static final int TRANS_BORDER_PRI_ADD = 3;
	
	public static final int DATA_PADDING = 0;
	public static final int DATA_NO_PADDING = 1;
	
	public static final int PASS_TYPE_NONE = 0;
	public static final int PASS_TYPE_DES_CBC = 1;
	public static final int PASS_TYPE_DES3_CBC = 2;
	public static final int PASS_TYPE_AES128_CBC = 3;
	public static final int PASS_TYPE_AES192_CBC = 4;
	public static final int PASS_TYPE_AES256_CBC = 5;
	public static final int PASS_TYPE_SM4_CBC = 6;
	
	/**
	 * Zero marks success and the negative value marks a failure; only these two return codes are
	 * declared in Java.
	 */
	public static final int CIPHER_RET_SUCCESS = 0;
	public static final int CIPHER_RET_PARAM_ERR = -1;
	
	/**
	 * Holds the lazily created shared instance and stays null until the first getInstance call.
	 */
	private static Cipher single=null;
	public static Cipher getInstance() {
		if (single == null) {
			single = new Cipher();
		}
		return single;
	}
	
	private Cipher() {};
	
	public native void CipherInit();
	public native int LogInit(String logLevel, String logPath, int logSize, int debug);
	public native void Log(int debug, String logMsg);
	public native String RsaTransKeyFormat(String pubKey, int DataBorder, int DataAlgorithm);
	public native String[] RsaGenKey(int keyLen, String priPass, int passType, int DataAlgorithm);
	public native String GenRandKey(int keyLen);
	public native String MakeX509Req(String szPriKey, String pPrivPwd, String szDNName, String[] szDNExt, int DataBorder,
			int DataAlgorithm, int Flags);
	public native int VerifyCertificate(String pCert, String pCaCert);
	public native CertInfo GetCertInfo(String pCert, String pCaCert, int Client);
	public native int VerifyCertificatechain(String[] pCertlist,String pCaCert); 
	public native byte[] AesEncryptByte(String key, byte[] content, int DataAlgorithm);
	public native byte[] AesDecryptByte(String key, byte[] content, int DataAlgorithm);
	public native byte[] Sm4EncryptEcbByte(String key, byte[] content, int DataAlgorithm);
	public native byte[] Sm4DecryptEcbByte(String key, byte[] content, int DataAlgorithm);
	public native int RsaPubVerify(String pubKey, String signature, String encStr, String Md5Flag, 
			int Flags, int nid);
	public native String RsaPubEnc(String pubKey, String encStr, String Md5Flag, int Flags, int DataAlgorithm);
	public native String RsaPriSign(String priKey, String priPass, String signInfo, int DataAlgorithm);
	public native String RsaPriDec(String priKey, String priPass, String signInfo, int DataAlgorithm);
	public native String Md5Twice(String md5);
	public native String Md5(String data);
	public native String Sm3Digest(String digest);
	public native String[] Sm2GenKey(String level, int DataAlgorithm);
	public native String Sm2PriSign(String priKey, String priPass, String signInfo, int DataAlgorithm);
	public native String Sm2PubEnc(String pubKey, String encStr, String Md5Flag, int DataAlgorithm);
	public native String Sm2PriDec(String priKey, String priPass, String signInfo, int DataAlgorithm);
	public native int Sm2PubVerify(String pubKey, String signature, String encStr, String Md5Flag, int DataAlgorithm);
	public native String ChangeP12Pass(String orgPass, String currentPass, String p12Stream);
	public native String P12ExportX509Cert(String pwd, String p12);
	public native String CombineP12Cert(String scrp12, String destP12, String destP12Pwd);
	/**
	 * A Java array is passed by reference, so the native side can write into the caller-allocated
	 * version buffer while the int carries the call's own result.
	 */
	public native int GetVersion(byte[] version);
	/**
	 * Non-static inner class, so creating one from outside needs an existing Cipher, for example
	 * Cipher.getInstance().new CertInfo(); GetCertInfo declares it as its return type.
	 */
	public class CertInfo {
		public String issuerName;
		public String userName;
		public int version;
		public int serialNumber;
		public int usage;
		
		public CertInfo() {			
		}
		/**
		 * Copies all five arguments into the public fields, whereas the no-argument constructor
		 * leaves the strings null and the ints zero.
		 */
		public CertInfo(String iName, String uName, int ver, int num, int usage) {
			version = ver;
			serialNumber = num;
			this.usage = usage;
			issuerName = iName;
			userName = uName;
		}	
		
	}
}
