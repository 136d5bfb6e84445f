/*
 * Drives a secure element through hex-string APDUs. Each public method builds a command, sends it
 * through sendApdu and transmit, and maps the card's status word to one of the RES_ string codes,
 * returned alone or as a code and hex result. OpenSEService must run first: it creates the
 * SeReader, whose connect callback sets the connected flag, and until then every command yields
 * RES_IO_FAILED. With the secure channel on, GetCardInfo is the only code that loads macKey and
 * encKey, which appendMac, verifyMac and encryptPin use to wrap and check each exchange. Payloads
 * larger than chunkSize go out as numbered chunks, and partial replies are fetched with follow-up
 * commands in transmitChained and transmitSecure.
 */
package com.lanbemex.oti;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Each instance keeps its own reader, keys, pending PIN random and callbacks, but secureChannel
 * and macCheckEnabled are static, so every Card in the process shares them and sees changes made
 * through any other instance.
 */
public class Card {
	
	/** Response return 0 means Success. */
	public static final String RES_OK = "0";
	/** 
	 * Response return -1 means File I / O Failure.<br><br>
	 * When the communication with the card fails, result will be -1.
	 */
	public static final String RES_IO_FAILED = "-1";
	/** Response return -3 means Back Data Error.<br><br>
	 * When the card returns an unexpected response, result will be -3.
	 */
	public static final String RES_BACK_DATA = "-3";
	/** 
	 * Response return -10 means Parameter(s) Error.<br><br>
	 * When the given parameter is incorrect, result will be -10.
	 */
	public static final String RES_PARAMETER = "-10";
	/** Response return -12 means No Power.<br><br>
	 * When authorization fail on reading, writing, deleting files related items, result will be -12.
	 */
	public static final String RES_NO_POWER = "-12";
	/** Response return -15 means File Not Exist.<br><br>
	 * When file does not exist, result will be -15.
	 */
	public static final String RES_FILE_NOT_EXIST = "-15";
	/** 
	 * Response return -18 means File Exist.<br><br>
	 * When file already exists on Create File command, result will be -18.
	 */
	public static final String RES_FILE_EXIST = "-18";
	/** 
	 * Response return -21 means Card Locked.<br><br>
	 * When card has been locked, result will be -21.
	 */
	public static final String RES_CARD_LOCKED = "-21";
	
	// Permission
	public static final byte NEVER = (byte)0x80;
	/**
	 * ALWAYS is zero, NEVER above sets only the top bit, and the PIN values below each set one
	 * distinct low bit, 0x01 to 0x08; CreateFile copies whichever byte it is given, unchanged,
	 * into one access position of its command.
	 */
	public static final byte ALWAYS = 0x00;
	public static final byte PIN1_ALLOW = 0x01;
	public static final byte PIN2_ALLOW = 0x02;
	public static final byte PIN3_ALLOW = 0x04;
	public static final byte PIN4_ALLOW = 0x08;
	
	// File type
	public static final byte BINARY_FILE = 0x01;
	/**
	 * Type codes for the fileType argument of CreateFile, where each is written as a single byte
	 * of the command data without any check against this list.
	 */
	public static final byte RSA_PUB_FILE = 0x02;
	public static final byte RSA_PRI_FILE = 0x03;
	public static final byte SM2_PUB_FILE = 0x04;
	public static final byte SM2_PRI_FILE = 0x05;
	public static final byte SM4_FILE = 0x06;
	public static final byte DES_FILE = 0x07;
	public static final byte TRIPLE_DES_FILE = 0x08;
	public static final byte AES_FILE = 0x09;
	
	// Hash text type
	public static final byte ORIGINAL_TEXT = 0x00;
	public static final byte HASH_TEXT = 0x01;
	
	// RSA bits
	public static final int RSA_1024_BITS = 1024;
	/**
	 * GenRSAKeyPair accepts only these two values; any other bit count returns RES_PARAMETER
	 * without sending anything to the card.
	 */
	public static final int RSA_2048_BITS = 2048;
	
	// Other definitions
	public static final int NOT_SUPPORT = -1;
	/**
	 * Values getOtiType passes through from SeReader.getCardType; initReader's switch logs
	 * LOW_SPEED_2_1 and LOW_SPEED_2_2 under one name, and any unmatched value, NOT_SUPPORT
	 * included, as not supported.
	 */
	public static final int HIGH_SPEED_1 = 0;
	public static final int HIGH_SPEED_2 = 1;
	public static final int LOW_SPEED_1 = 2;
	public static final int LOW_SPEED_2_1 = 3;
	public static final int LOW_SPEED_2_2 = 4;
	
	/**
	 * Shared by every instance; transmit sets it to false once a type-1 reader sees a command
	 * whose class byte has all the 0xB0 bits set, and nothing in this class sets it back to true.
	 */
	private static boolean secureChannel = true;
	/**
	 * While false, verifyMac accepts any reply part of at least ten bytes without computing a MAC;
	 * GetCardInfo clears it around its reads because the keys the check needs come out of that
	 * reply, and sets it again afterwards.
	 */
	private static boolean macCheckEnabled = true;
	// Secured APDU: header(5) + data + random(4) + MAC(4)
	private static int apduHeaderLength = 5;
	/**
	 * Byte counts: the 4-byte random that precedes a MAC, the 4-byte MAC and the 2-byte status
	 * word; code that works on hex strings multiplies them by 2.
	 */
	private static int macPrefixLength = 4;
	private static int macSuffixLength = 4;
	private static int statusWordLength = 2;
	/**
	 * Hex index of the fifth header byte, 5 * 2 - 2 = 8, so substring(0, 8) keeps the first four
	 * header bytes and substring(8, 10) is the byte used as Lc or Le.
	 */
	private static int lcOffset = apduHeaderLength * 2 - 2;
	/**
	 * End of the 5-byte header in hex, 10; substring(10) of a command is its data part.
	 */
	private static int leOffset = apduHeaderLength * 2;
	/**
	 * Largest value one length byte can hold, 255; maxResponseLength, 256, is the block size
	 * transmitSecure uses when it splits long secured replies.
	 */
	private static int maxApduLength = 0xFF;
	private static int maxResponseLength = maxApduLength + 1;
	/**
	 * Computed once at class load while secureChannel is still true: 255 - 4 - 4 = 247, so a
	 * chunked command of 5 header bytes and 247 data bytes is exactly transmitSecure's 252-byte
	 * limit, and appendMac's extra 8 bytes bring Lc to 255. It stays 247 after transmit turns the
	 * channel off.
	 */
	private static int chunkSize = secureChannel ? maxApduLength - macPrefixLength - macSuffixLength : maxApduLength;
	/**
	 * 256 - 8 = 248; transmitSecure treats replies up to 248 + 2 = 250 bytes as one MAC-covered
	 * part and longer ones as a series of 256-byte blocks.
	 */
	private static int longChunkSize = secureChannel ? maxResponseLength - macPrefixLength - macSuffixLength : maxResponseLength;
	/**
	 * Lengths in hex characters, not bytes: GetCardInfo takes chars 0 to 32, 16 bytes, as macKey
	 * and chars 32 to 64 as encKey, and returns what follows.
	 */
	private static int cardIdLength = 32;
	private static int cardInfoLength = 64;
	/**
	 * Message codes routed by handler; the A and B code of each pair reach the same callback,
	 * while the literals 0 and 1 sent by initReader carry the connect result.
	 */
	private static final int MSG_STRING_A = 10;
	private static final int MSG_STRING_B = 11;
	private static final int MSG_STRING_ARRAY_A = 20;
	private static final int MSG_STRING_ARRAY_B = 21;
	private static final int MSG_BYTES_A = 30;
	private static final int MSG_BYTES_B = 31;
	/**
	 * One shared generator supplies the 4 random bytes for every PIN mask and every command MAC.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * context, seName and seKey are stored by OpenSEService and read only by initReader when it
	 * builds the SeReader.
	 */
	private Context context;
	private String seName;
	private String seKey;
	/**
	 * Null until OpenSEService runs; transmit and getOtiType use it without a null check,
	 * CloseSEService with one.
	 */
	private SeReader seReader;
	/**
	 * Hand-off between the PIN methods and appendMac: a PIN method stores the 4 bytes it masked
	 * the PIN with, and the next appendMac uses them as that command's MAC random and clears the
	 * field, so the card sees the same random in both places.
	 */
	private byte[] pinRandom = null;
	/**
	 * 32 hex chars each, replaced by GetCardInfo from the card's reply; verifyMac and appendMac
	 * derive their MAC key from macKey, encryptPin its session value from encKey.
	 */
	private String macKey = "00000000000000000000000000000000";
	private String encKey = "00000000000000000000000000000000";
	/**
	 * Callbacks run by handler; a null field is skipped, and each field holds one listener, so a
	 * later assignment replaces the earlier one for every pending reply.
	 */
	private StringResponse stringCallback = null;
	private StringArrayResponse stringArrayCallback = null;
	private ByteArrayCallback byteArrayCallback = null;
	private SCSupported supportCallback;
	/**
	 * Set to true only by the SeReader connect listener; while false, transmit and sendApduAsync
	 * return without touching the reader.
	 */
	private boolean connected;
	/**
	 * Compared by value with the byte flags of SM2Sign and SM2SignVerify: 0 selects the chained
	 * command, 1 the single fixed-length command.
	 */
	private final int defaultMode = 0;
	private final int alternateMode = 1;
	/**
	 * Built with the no-argument Android Handler constructor, so it binds to the Looper of the
	 * thread that constructs the Card, and every callback below runs on that thread rather than on
	 * SendApduThread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The A and B codes of each pair are handled alike, so a callback cannot tell which
			// was posted; for byte replies a failure shows only as a null array.
			switch(msg.what) {
			case MSG_STRING_A:
			case MSG_STRING_B:
				if (null != stringCallback) {
					stringCallback.stringResponse((String) msg.obj);
				}
				break;
			case MSG_STRING_ARRAY_A:
			case MSG_STRING_ARRAY_B:
				if (null != stringArrayCallback) {
					stringArrayCallback.stringArrayResponse((String[]) msg.obj);
				}
				break;
			case MSG_BYTES_A:
			case MSG_BYTES_B:
				if (null != byteArrayCallback) {
					byteArrayCallback.byteArrayResponse((byte[]) msg.obj);
				}
				break;
			// 0 and 1 come from initReader's connect listener: 0 after a successful connect, 1 for
			// any other outcome.
			case 0:
				if (null != supportCallback) {
					supportCallback.isSupported(true);
				}
				break;
			case 1:
				if (null != supportCallback) {
					supportCallback.isSupported(false);
				}
				break;
			}
		}
	};

	/**
	 * The administrator is able to set SCSupported callback class for feedback whether the android device supports SE (Secure Element). 
	 *
	 */
	public interface SCSupported {
		/**
		 * @param isSupport : whether the android device supports SE (Secure Element).
		 */
		public void isSupported(boolean isSupport);
	}
	
	/**
	 * Callback class for receiving a string response.
	 *
	 */
	public interface StringResponse {
		/**
		 * @param response : the string response.
		 */
		public void stringResponse(String response);
	}
	
	/**
	 * Callback class for receiving a string array response.
	 *
	 */
	public interface StringArrayResponse {
		/**
		 * @param response : string array, response[0] is return code, response[1] is result.
		 */
		public void stringArrayResponse(String[] response);
	}

	/**
	 * Constructor.<br>
	 * User are required to initial the object before using other functions.
	 */
	public Card() {
	}
	
	/**
	 * This method is for printing or hiding log.
	 * @param enable : "true" means printing log; "false" means hiding log.
	 */
	public void setPrintLog(boolean enable) {
		// printLog is reached through the class name, so it is static and the switch affects
		// logging for every Card instance.
		ApduUtil.printLog = enable;
	}
	
	/**
	 * This method is for initializing SE (Secure Element) service. 
	 * @param context : Context.
	 * @param seName : name of the SE service.
	 * @param seKey : access key of the SE service.
	 * @param callback : feedback whether the android device supports SE (Secure Element). 
	 */
	public void OpenSEService(Context context, String seName, String seKey, SCSupported callback) {
		// Connection is asynchronous: this returns before the SeReader callback fires, and
		// commands sent in between get RES_IO_FAILED because connected is still false.
		this.context = context;
		this.seName = seName;
		this.seKey = seKey;
		supportCallback = callback;
		initReader();
	}
	
	/**
	 * This method is for closing SE (Secure Element) service.
	 */
	public void CloseSEService() {
		// Does nothing when OpenSEService was never called and seReader is still null.
		if (null != seReader)
			seReader.close();
	}
	
	/**
	 * This method gets card information and, with the secure channel, stores the mac key and enc key from it. 
	 * @return String[] array : <br>
	 *         <br>
	 *         [0] : return code 0 means success.<br>
	 *         		-1 means File I/O failed.<br>
	 *         		-3 means IccData error.<br>
	 *         		-21 means card is locked.<br>
	 *         		-15 means user data does not exist.<br>
	 *         <br>
	 *         [1] : result<br>
	 *         <br>
	 */
	public String[] GetCardInfo() {
		String apdu;
		String[] response = new String[2];
		
		macCheckEnabled = false;
		// Header-only command with Le 00; transmitSecure sends it without a MAC and does not raise
		// a zero Le, and the MAC check on its reply is skipped while macCheckEnabled is false.
		response[1] = sendApdu("B0FF000000");
		macCheckEnabled = true;
		if (null != response[1]) {
			// A bare 6Cxx reply is answered by resending the command with SW2 as the new Le, e.g.
			// 6C30 turns B0FF000000 into B0FF000030.
			if (response[1].length() == statusWordLength * 2 && response[1].startsWith("6C")) {
				String apduHigh = "B0FF0000";
				String le = response[1].substring(statusWordLength, statusWordLength * 2);
				
				apdu = apduHigh + le;
				macCheckEnabled = false;
				response[1] = sendApdu(apdu);
				macCheckEnabled = true;
				if (null != response[1]) {
					// Success needs 9000 and more than 64 hex chars in all: a reply of 40 data
					// bytes plus 9000, 84 chars, gives macKey from chars 0 to 32, encKey from 32
					// to 64, and returns chars 64 to 80, 8 bytes.
					if (response[1].endsWith("9000") && response[1].length() > cardInfoLength) {
						response[0] = RES_OK;
						macKey = response[1].substring(0, cardIdLength);
						encKey = response[1].substring(cardIdLength, cardInfoLength);
						response[1] = response[1].substring(cardInfoLength, response[1].length() - statusWordLength * 2);
					} else if (response[1].equals("6983")) {
						response[0] = RES_CARD_LOCKED;
						response[1] = null;
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
				}
			} else if (response[1].endsWith("9000")) {
				// Under the secure channel the same key split applies as after a retry; without it
				// no keys are stored and the whole data part is returned.
				if (secureChannel) {
					if (response[1].length() > cardInfoLength) {
						response[0] = RES_OK;
						macKey = response[1].substring(0, cardIdLength);
						encKey = response[1].substring(cardIdLength, cardInfoLength);
						response[1] = response[1].substring(cardInfoLength, response[1].length() - statusWordLength * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
					}
				} else {
					response[0] = RES_OK;
					response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
				}
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else if (response[1].equals("6A82")) {
				response[0] = RES_FILE_NOT_EXIST;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * This method changes a value of a PIN(Personal Identification Number).
	 * @param pinId : PIN number.
	 * @param oldPin : The original password pin.
	 * @param newPin : The new password pin.
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *         -1 : File I/O failed.<br>
	 *         -3 : IccData Error.<br>
	 *         -21 : card is locked.<br>
	 *         otherwise : The number of remaining attempts.<br>
	 *         <br>
	 */
	public String ChangePIN(int pinId, String oldPin, String newPin) {
		// PINs arrive as hex and become length-prefixed fields: old "1234" and new "567890" give
		// 02 12 34 03 56 78 90, seven bytes in tmpBytes.
		byte[] oldPinBytes = ApduUtil.hexToByteArray(oldPin);
		byte[] newPinBytes = ApduUtil.hexToByteArray(newPin);
		byte[] tmpBytes = new byte[oldPinBytes.length + newPinBytes.length + 2];
		
		tmpBytes[0] = (byte) oldPinBytes.length;
		System.arraycopy(oldPinBytes, 0, tmpBytes, 1, oldPinBytes.length);
		tmpBytes[oldPinBytes.length + 1] = (byte) newPinBytes.length;
		System.arraycopy(newPinBytes, 0, tmpBytes, oldPinBytes.length + 2, newPinBytes.length);
		
		String data;
		
		if (secureChannel) {
			// The random is stored in pinRandom before sending because appendMac must build this
			// command's MAC from the same bytes that masked the PIN; a call made in between would
			// consume them first.
			pinRandom = randomBytes(4);
			data = encryptPin(tmpBytes, pinRandom);
		} else {
			data = ApduUtil.byteArrayToHex(tmpBytes);
		}
		
		// Lc counts bytes, half the hex length; encryptPin pads to a multiple of 8, so the
		// seven-byte block above is sent as 8 bytes. pinId goes in P2, with P1 00 here and 01 in
		// ChangePUK.
		String lc = ApduUtil.intToHex(data.length() / 2);
		String apdu = "B02400" + ApduUtil.intToHex(pinId) + lc + data;
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method changes the PUK(Personal Unblocking Key ) value.
	 * @param pinId : PIN number.
	 * @param oldPuk :	The original puk.
	 * @param newPuk : The new puk.
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *  	   -1 : File I/O failed.<br>
	 *  	   -3 : IccData Error.<br>
	 *  	   -21 : Card is locked.<br>
	 *  	   -12 : No power to change PUK.<br>
	 *  	   otherwise : The number of remaining attempts.<br>
	 *  	     <br>
	 */
	public String ChangePUK(int pinId, String oldPuk, String newPuk) {
		// Same length-prefixed layout and masking as ChangePIN, with the old and new PUK in place
		// of the PINs.
		byte[] oldPukBytes = ApduUtil.hexToByteArray(oldPuk);
		byte[] newPukBytes = ApduUtil.hexToByteArray(newPuk);
		byte[] tmpBytes = new byte[oldPukBytes.length + newPukBytes.length + 2];
		
		tmpBytes[0] = (byte) oldPukBytes.length;
		System.arraycopy(oldPukBytes, 0, tmpBytes, 1, oldPukBytes.length);
		tmpBytes[oldPukBytes.length + 1] = (byte) newPukBytes.length;
		System.arraycopy(newPukBytes, 0, tmpBytes, oldPukBytes.length + 2, newPukBytes.length);
		
		String data;
		
		if (secureChannel) {
			pinRandom = randomBytes(4);
			data = encryptPin(tmpBytes, pinRandom);
		} else {
			data = ApduUtil.byteArrayToHex(tmpBytes);
		}
		
		String lc = ApduUtil.intToHex(data.length() / 2);
		String apdu = "B02401" + ApduUtil.intToHex(pinId) + lc + data;
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else if (response.equals("6982") || response.equals("9804")) {
				response = RES_NO_POWER;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method checks whether a value of a PIN(Personal Identification Number) is correct.
	 * @param pinId : PIN number.
	 * @param pin : The password pin.
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
 	 *         otherwise : PIN error, the number of remaining attempts.<br>
     *         <br>
	 */
	public String VerifyPIN(int pinId, String pin) {
		// The length-prefixed block is used only by the secure path; the plain path below sends
		// the pin hex as given, with Lc taken from its own length.
		byte[] pinBytes = ApduUtil.hexToByteArray(pin);
		byte[] tmpBytes = new byte[pinBytes.length + 1];
		tmpBytes[0] = (byte) pinBytes.length;
		System.arraycopy(pinBytes, 0, tmpBytes, 1, pinBytes.length);
		
		String apdu;
		
		if (secureChannel) {
			// pinRandom is set here for the same reason as in ChangePIN: appendMac reuses it for
			// this command's MAC.
			pinRandom = randomBytes(4);
			String data = encryptPin(tmpBytes, pinRandom);
			String lc = ApduUtil.intToHex(data.length() / 2);
			apdu = "B02000" + ApduUtil.intToHex(pinId) + lc + data;
		} else {
			String lc = ApduUtil.intToHex(pin.length() / 2);
			apdu = "B02000" + ApduUtil.intToHex(pinId) + lc + pin;
		}
		
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method gets the number of tries of a PIN(Personal Identification Number).
	 * @param pinId : PIN number.
	 * @return String : <br>
	 *         <br>
	 *         -1 : File I/O failed.<br> 
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
     *         otherwise : The number of remaining attempts.<br>
     *         <br>
	 */
	public String GetPINTryCount(int pinId) {
		// Header-only command ending in 00; only a 63Cx reply yields a count, and any other
		// status, 9000 included, returns RES_BACK_DATA.
		String apdu = "B02001" + ApduUtil.intToHex(pinId) + "00";
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method unblocks a PIN(Personal Identification Number) with its PUK and sets a new PIN.
	 * @param pinId : PIN number.
	 * @param puk : The puk.
	 * @param newPin : The new password pin.
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
	 *         otherwise : The number of remaining attempts.<br>
	 *         <br>
	 */
	public String UnlockPIN(int pinId, String puk, String newPin) {
		// Block holds the PUK, then the new PIN, each after its length byte: an 8-byte PUK and a
		// 3-byte PIN make 13 bytes, which encryptPin pads to 16.
		byte[] pukBytes = ApduUtil.hexToByteArray(puk);
		byte[] newPinBytes = ApduUtil.hexToByteArray(newPin);
		byte[] tmpBytes = new byte[pukBytes.length + newPinBytes.length + 2];
		
		tmpBytes[0] = (byte) pukBytes.length;
		System.arraycopy(pukBytes, 0, tmpBytes, 1, pukBytes.length);
		tmpBytes[pukBytes.length + 1] = (byte) newPinBytes.length;
		System.arraycopy(newPinBytes, 0, tmpBytes, pukBytes.length + 2, newPinBytes.length);
		
		String data;
		
		if (secureChannel) {
			pinRandom = randomBytes(4);
			data = encryptPin(tmpBytes, pinRandom);
		} else {
			data = ApduUtil.byteArrayToHex(tmpBytes);
		}
		
		String lc = ApduUtil.intToHex(data.length() / 2);
		String apdu = "B02C00" + ApduUtil.intToHex(pinId) + lc + data;
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method gets the number of tries of a PUK(Personal Unblocking Key ).
	 * @param pinId : PIN number.
	 * @return <b>String</b> : <br>
	 *         <br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
	 *         otherwise : The number of remaining attempts.
	 *         <br>
	 */
	public String GetPUKTryCount(int pinId) {
		// Same pattern as GetPINTryCount with instruction 2C and P1 01.
		String apdu = "B02C01" + ApduUtil.intToHex(pinId) + "00";
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.startsWith("63C")) {
				response = response.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}

	/**
	 * This method creates a file with specified access permission.
	 * @param fileId : File id.
	 * @param fileType : File type is defined by Const variable
	 * @param fileSize : File size.
	 * @param readAccess : Access to the authority of reading data.
	 * @param writeAccess : Access to the authority of writing data.
	 * @param otherAccess : Others' access to this file.
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
 	 *         -18 : File exists.<br>
 	 *         <br>
 	 */
	public String CreateFile(int fileId, byte fileType, int fileSize, byte readAccess, byte writeAccess, byte otherAccess) {
		// Fixed Lc 08 matches the data: 2-byte file id, 1-byte type, 2-byte size and three access
		// bytes. fileId and fileSize are cast to short, so only their low 16 bits are sent, e.g.
		// 0x10001 becomes 0001.
		String apdu = "B0E0000008" + ApduUtil.shortToHex((short) fileId)
				+ ApduUtil.byteToHex(fileType)
				+ ApduUtil.shortToHex((short) fileSize)
				+ ApduUtil.byteToHex(readAccess)
				+ ApduUtil.byteToHex(writeAccess)
				+ ApduUtil.byteToHex(otherAccess);
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else if (response.equals("6F88")) {
				// 6F88 is the only status mapped to RES_FILE_EXIST.
				response = RES_FILE_EXIST;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method selects a specified file.
	 * @param fileId : File id.
	 * @return String : <br>
	 *         <br>
	 *         0 : Succeed.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
	 *         -15 : File does not exist.<br>
	 *         <br>
	 */
	public String SelectFile(int fileId) {
		// Same select command that ReadFile and WriteFile send before their data commands; Lc 02
		// carries the 2-byte id.
		String apdu = "B0A4000C02" + ApduUtil.shortToHex((short) fileId);
		String response = sendApdu(apdu);
		
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else if (response.equals("6A82")) {
				response = RES_FILE_NOT_EXIST;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method deletes a file.
     * @param fileId : File id.
	 * @return String : <br>
	 *         <br>
	 *         0 : Success.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -12 : No power.<br>
	 *         -21 : Card is locked.<br>
	 *         -15 : File does not exist.<br>
     *         <br>
	 */
	public String DeleteFile(int fileId) {
		// Only 698F maps to RES_NO_POWER here, unlike ChangePUK, which maps 6982 and 9804.
		String apdu = "B004000002" + ApduUtil.shortToHex((short) fileId);
		String response = sendApdu(apdu);

		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else if (response.equals("6A82")) {
				response = RES_FILE_NOT_EXIST;
			} else if (response.equals("698F")) {
				response = RES_NO_POWER;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * This method gets the information of a specified file.
	 * @param fileId : File id.
	 * @return String[] array : <br>
	 *         <br>
	 *         [0] Return 0 means Success.<br>
	 *        		-1 : File I/O failed.<br>
 	 *         	    -3 : IccData Error.<br>
 	 *         	    -21 : Card is locked.<br>
	 *        		-15 : File does not exist.<br>
	 *              <br>
	 *         [1] : result<br>
	 *         <br>
	 */
	public String[] GetFileInfo(int fileId) {
		// File id fills P1 and P2 and 08 is the last header byte, so this is header-only; under
		// the secure channel transmitSecure raises that Le to 0x10 for the random and MAC, then
		// strips them.
		String apdu = "B0B1" + ApduUtil.shortToHex((short) fileId) + "08";
		String[] response = new String[2];
		
		response[1] = sendApdu(apdu);
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else if (response[1].equals("6A82")) {
				response[0] = RES_FILE_NOT_EXIST;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * This method selects the binary file and reads data from it.
	 * @param fileId : File id.
	 * @param offset : The number of starting position in read binary file.
	 * @param length : read the length of the binary file.
	 * @return String[] array : <br>
	 *         <br>
	 *         [0] : Return 0 means Success.<br>
	 *              -1 : File I/O failed.<br>
 	 *              -3 : IccData Error.<br>
 	 *              -21 : Card is locked.<br>
	 *              -12 : No power.<br>
	 *              -15 : File does not exist.<br>
	 *              <br>
	 *         [1] : result<br>
	 *              <br>
 	 */
	public String[] ReadFile(int fileId, int offset, int length) {
		// The file is selected first, and the reads that follow depend on that selection
		// succeeding with exactly 9000.
		String apdu = "B0A4000C02" + ApduUtil.shortToHex((short) fileId);
		String data;
		String[] response = new String[2];
		
		response[1] = sendApdu(apdu);
		if (null != response[1]) {
			if (response[1].equals("9000")) {
				data = "";
				// Reads at most chunkSize, 247, bytes per command: length 600 at offset 0 reads
				// 247 at 0, 247 at 247, then the final read asks for 106 at 494. A length of
				// exactly 247 skips the loop.
				while (length > chunkSize) {
					// Each read is header-only, with the 2-byte offset in P1 and P2 and the count
					// as Le, which transmitSecure allows up to 247, the same value as chunkSize.
					apdu = "B0B0" + ApduUtil.shortToHex((short) offset) + ApduUtil.intToHex(chunkSize);
					response[1] = sendApdu(apdu);
					if (null != response[1]) {
						if (response[1].endsWith("9000")) {
							data += response[1].substring(0, response[1].length() - statusWordLength * 2);
							offset += chunkSize;
							length -= chunkSize;
						} else if (response[1].equals("698F")) {
							response[0] = RES_NO_POWER;
							response[1] = null;
							return response;
						} else {
							response[0] = RES_BACK_DATA;
							response[1] = null;
							return response;
						}
					} else {
						response[0] = RES_IO_FAILED;
						response[1] = null;
						return response;
					}
				}
				apdu = "B0B0" + ApduUtil.shortToHex((short) offset) + ApduUtil.intToHex(length);
				response[1] = sendApdu(apdu);
				if (null != response[1]) {
					if (response[1].endsWith("9000")) {
						data += response[1].substring(0, response[1].length() - statusWordLength * 2);
						response[0] = RES_OK;
						response[1] = data;
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
				}
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else if (response[1].equals("6A82")) {
				response[0] = RES_FILE_NOT_EXIST;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}

	/**
	 * This method selects the binary file and writes data to it.
	 * @param fileId : File id.
	 * @param offset : The number of starting position in write binary file.
	 * @param data : string value
	 * @return String : <br>
	 *         <br>
	 *         0 : success.<br>
	 *         -1 : File I/O failed.<br>
 	 *         -3 : IccData Error.<br>
 	 *         -21 : Card is locked.<br>
	 *         -12 : No power.<br>
	 *         -15 : File does not exist.<br>
	 *         <br>
     */
	public String WriteFile(int fileId, int offset, String data) {
		// Selects the file first; the writes below are sent only after a 9000 reply.
		String apdu = "B0A4000C02" + ApduUtil.shortToHex((short) fileId);
		String response = sendApdu(apdu);
		String tmpData = data;
		
		if (null != response) {
			if (response.equals("9000")) {
				// Splits the hex data into 247-byte pieces, 494 hex chars: 600 bytes are written
				// as 247, 247, then 106, each at an offset advanced by the bytes already written.
				// A failing piece returns at once, and earlier pieces stay written.
				while (tmpData.length() / 2 > chunkSize) {
					apdu = "B0D6" + ApduUtil.shortToHex((short) offset) + ApduUtil.intToHex(chunkSize) + tmpData.substring(0, chunkSize * 2);
					response = sendApdu(apdu);
					if (null != response) {
						if (response.equals("9000")) {
							offset += chunkSize;
							tmpData = tmpData.substring(chunkSize * 2);
						} else if (response.equals("698F")) {
							return RES_NO_POWER;
						} else {
							return RES_BACK_DATA;
						}
					} else {
						return RES_IO_FAILED;
					}
				}
				// Final piece; with empty data it still sends a write with Lc 00.
				apdu = "B0D6" + ApduUtil.shortToHex((short) offset) + ApduUtil.intToHex(tmpData.length() / 2) + tmpData;
				response = sendApdu(apdu);
				if (null != response) {
					if (response.equals("9000")) {
						response = RES_OK;
					} else {
						response = RES_BACK_DATA;
					}
				} else {
					response = RES_IO_FAILED;
				}
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else if (response.equals("6A82")) {
				response = RES_FILE_NOT_EXIST;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}

	/**
	 * This method generates a random data.
	 * @param length : The length of the data, unit: (byte).
	 * @return String[] array : <br>
	 *         <br>
	 *         [0] : return code 0 means success.<br>
	 *         	    -1 : File I/O failed.<br>
 	 *              -3 : IccData Error.<br>
 	 *              -21 : Card is locked.<br>
	 *         <br>
	 *         [1] : result<br>
     *         <br>
	 */
	public String[] GenRandom(int length) {
		// length becomes Le of a header-only command; under the secure channel a length over 247
		// makes transmitSecure throw, which transmit catches, so the call returns RES_IO_FAILED
		// without reaching the card.
		String apdu = "B0FE0000" + ApduUtil.intToHex(length);
		String[] response = new String[2];
		
		response[1] = sendApdu(apdu);
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * Shared by all symmetric cipher wrappers. The payload is the inline key, IV and data, or a
	 * 2-byte key-file id, IV and data; mode goes in P1, and P2 marks the chunk: 00 for a single
	 * command, 01 first, 02 middle, 03 last.
	 */
	private String[] sendCryptoCommand(String data, String keyStr, int keyFile, String iv, String mode) {
		String dataStr;
		String[] response = new String[2];
		String lc;
		int tmp;
		
		if (null != keyStr) {
			dataStr = keyStr + iv + data;
		} else {
			// With no inline key, a file id of 0 is rejected before any command is sent.
			if (keyFile == 0) {
				response[0] = RES_PARAMETER;
				response[1] = null;
				return response;
			}
			dataStr = ApduUtil.shortToHex((short) keyFile) + iv + data;
		}
		
		// A 600-byte payload goes as 247 bytes with P2 01, 247 with 02 and 106 with 03; 248 bytes
		// give 247 with 01 and 1 with 03; up to 247 go as one command with 00.
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0FD" + mode + "01" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0FD" + mode + "02" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0FD" + mode + "03" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0FD" + mode + "00" + lc + dataStr);
		}
		
		// Only the reply to the last command carries the result; earlier chunks must answer
		// exactly 9000.
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * An inline key selects the even mode 00 and a key file the following odd mode 01, the pattern
	 * every wrapper below follows; ECB passes an empty IV. A null key with file 0 returns
	 * RES_PARAMETER here, before sendCryptoCommand's matching check.
	 */
	public String[] SM4EncryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "00");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "01");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * CBC variant with modes 04 and 05; iv is placed between the key or file id and the data, so
	 * its hex length adds to the payload that is chunked.
	 */
	public String[] SM4EncryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "04");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "05");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 02 with an inline key and 03 with a key file, no IV.
	 */
	public String[] SM4DecryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "02");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "03");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 06 and 07, with iv inserted before the data.
	 */
	public String[] SM4DecryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "06");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "07");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 08 and 09, no IV.
	 */
	public String[] DESEncryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "08");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "09");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 0C and 0D, with iv.
	 */
	public String[] DESEncryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "0C");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "0D");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 0A and 0B, no IV.
	 */
	public String[] DESDecryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "0A");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "0B");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 0E and 0F, with iv.
	 */
	public String[] DESDecryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "0E");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "0F");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}

	/**
	 * Modes 10 and 11, no IV.
	 */
	public String[] TripleDESEncryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "10");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "11");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 14 and 15, with iv.
	 */
	public String[] TripleDESEncryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "14");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "15");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 12 and 13, no IV.
	 */
	public String[] TripleDESDecryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "12");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "13");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 16 and 17, with iv.
	 */
	public String[] TripleDESDecryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "16");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "17");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 18 and 19, no IV.
	 */
	public String[] AESEncryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "18");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "19");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 1C and 1D, with iv.
	 */
	public String[] AESEncryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "1C");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "1D");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 1A and 1B, no IV.
	 */
	public String[] AESDecryptECB(String data, String key, int file) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, "", "1A");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, "", "1B");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Modes 1E and 1F, with iv.
	 */
	public String[] AESDecryptCBC(String data, String key, int file, String iv) {
		String[] tmp = new String[2];
		
		if (null != key) {
			return sendCryptoCommand(data, key, file, iv, "1E");
		} else {
			if (file != 0) {
				return sendCryptoCommand(data, key, file, iv, "1F");
			} else {
				tmp[0] = RES_PARAMETER;
				tmp[1] = null;
				return tmp;
			}
		}
	}
	
	/**
	 * Same chunk numbering in P2 as sendCryptoCommand, with instruction FC and the hash selector
	 * in P1, but the data goes with no key or file prefix; data must be hex with an even length.
	 */
	private String[] sendHashCommand(String data, String hash) {
		String[] response = new String[2];
		int tmp;
		
		// A 500-byte input goes as 247 bytes with P2 01, 247 with 02, then the last 6 with 03.
		if (data.length() / 2 > chunkSize) {
			tmp = data.length() / 2;
			response[1] = sendApdu("B0FC" + hash + "01" + ApduUtil.intToHex(chunkSize) + data.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					data = data.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0FC" + hash + "02" + ApduUtil.intToHex(chunkSize) + data.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						data = data.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			response[1] = sendApdu("B0FC" + hash + "03" + ApduUtil.intToHex(data.length() / 2) + data);
		} else {
			response[1] = sendApdu("B0FC" + hash + "00" + ApduUtil.intToHex(data.length() / 2) + data);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * Selector 01; SHA256Calc and SM3Calc below differ only in passing 02 and 03.
	 */
	public String[] SHA1Calc(String data) {
		return sendHashCommand(data, "01");
	}
	
	public String[] SHA256Calc(String data) {
		return sendHashCommand(data, "02");
	}
	
	public String[] SM3Calc(String data) {
		return sendHashCommand(data, "03");
	}
	
	/**
	 * 1024 maps to P1 01 and 2048 to 02; Lc 04 then carries the public and the private key file
	 * ids, two bytes each.
	 */
	public String GenRSAKeyPair(int bits, int pubFile, int priFile) {
		String rsaId;
		String response;
		
		if (bits == RSA_1024_BITS) {
			rsaId = "01";
		} else if (bits == RSA_2048_BITS) {
			rsaId = "02";
		} else {
			return RES_PARAMETER;
		}
		
		response = sendApdu("B0FB" + rsaId + "0004" + ApduUtil.shortToHex((short) pubFile) + ApduUtil.shortToHex((short) priFile));
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * Same instruction as GenRSAKeyPair with P1 03 and the same two file ids.
	 */
	public String GenSM2KeyPair(int pubFile, int priFile) {
		String response;
		
		response = sendApdu("B0FB030004" + ApduUtil.shortToHex((short) pubFile) + ApduUtil.shortToHex((short) priFile));
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * alg is inserted as P1 without a check, so it must be two hex chars; Lc 02 carries the single
	 * file id.
	 */
	public String GenSymmetricKey(int file, String alg) {
		String response;
		
		response = sendApdu("B0FB" + alg + "0002" + ApduUtil.shortToHex((short) file));
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * The four wrappers differ only in P1: SM4 04, DES 05, Triple DES 06, AES 07.
	 */
	public String GenSM4Key(int file) {
		return GenSymmetricKey(file, "04");
	}
	
	public String GenDESKey(int file) {
		return GenSymmetricKey(file, "05");
	}
	
	public String GenTripleDESKey(int file) {
		return GenSymmetricKey(file, "06");
	}
	
	public String GenAESKey(int file) {
		return GenSymmetricKey(file, "07");
	}
	
	/**
	 * The 2-byte key file id is prefixed and counts toward the first chunk, so up to 245 data
	 * bytes fit one command (2 + 245 = 247); larger inputs chain with instruction F9, P1 00.
	 */
	public String[] RSAPubKeyCalc(String data, int file) {
		String dataStr;
		String[] response = new String[2];
		String lc;
		int tmp;
		
		dataStr = ApduUtil.shortToHex((short) file) + data;
		
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0F90001" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0F90002" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F90003" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F90000" + lc + dataStr);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * pkcs15 true sends P1 00, the same value RSAPubKeyCalc uses, and false sends 01; the id
	 * prefix and chunking match RSAPubKeyCalc.
	 */
	public String[] RSAPriKeyCalc(String data, boolean pkcs15, int file) {
		String dataStr;
		String[] response = new String[2];
		String cmd;
		String lc;
		int tmp;
		
		dataStr = ApduUtil.shortToHex((short) file) + data;
		if (pkcs15) {
			cmd = "00";
		} else {
			cmd = "01";
		}
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0F9" + cmd + "01" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0F9" + cmd + "02" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F9" + cmd + "03" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F9" + cmd + "00" + lc + dataStr);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * id is hex and its byte count becomes Lc; it must fit one command, since past 247 bytes
	 * transmitSecure throws and the call returns RES_IO_FAILED.
	 */
	public String SetSM2Id(String id) {
		String response;
		
		response = sendApdu("B0F80001" + ApduUtil.intToHex(id.length() / 2) + id);
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	public String[] GetSM2Id() {
		String[] response = new String[2];
		
		// Header-only with Le 00, which transmitSecure leaves unchanged; a 6Cxx answer is retried
		// inside the transmit layer with xx as Le.
		response[1] = sendApdu("B0F8010100");
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	public String SetSM2Param(String p, String a, String b, String n, String gx, String gy) {
		int paramLen = 192;
		String param = p + a + b + n + gx + gy;
		String response;
		
		// The six hex values must total exactly 192 bytes, the fixed Lc C0, e.g. six 32-byte
		// values; only the total is checked, and any other total returns RES_BACK_DATA unsent.
		if (param.length() / 2 != paramLen) {
			return RES_BACK_DATA;
		}
		
		response = sendApdu("B0F80002" + "C0" + param);
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}

	// response[1] to response[6] : p, a, b, n, gx, gy
	public String[] GetSM2Param() {
		// Results take slots 1 to 6, each 64 hex chars (32 bytes) in reply order; slot 0 holds the
		// code.
		String[] response = new String[7];
		String tmp;
		
		// Header-only asking for 0xC0 = 192 bytes; under the secure channel transmitSecure raises
		// the Le to C8 for the random and MAC.
		tmp = sendApdu("B0F80102" + "C0");
		if (null != tmp) {
			if (tmp.endsWith("9000")) {
				response[0] = RES_OK;
				// A reply shorter than 384 hex chars makes substring throw, which is caught and
				// reported as back data with every field null.
				try {
					response[1] = tmp.substring(0, 64);
					response[2] = tmp.substring(64, 128);
					response[3] = tmp.substring(128, 192);
					response[4] = tmp.substring(192, 256);
					response[5] = tmp.substring(256, 320);
					response[6] = tmp.substring(320, 384);
				} catch (Exception e){
					Log.e("OTI", "GetSM2Param error!");
					response[0] = RES_BACK_DATA;
					response[1] = null;
					response[2] = null;
					response[3] = null;
					response[4] = null;
					response[5] = null;
					response[6] = null;
				}
			} else if (tmp.equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
				response[2] = null;
				response[3] = null;
				response[4] = null;
				response[5] = null;
				response[6] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
				response[2] = null;
				response[3] = null;
				response[4] = null;
				response[5] = null;
				response[6] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
			response[2] = null;
			response[3] = null;
			response[4] = null;
			response[5] = null;
			response[6] = null;
		}
		
		return response;
	}

	/**
	 * File id prefix plus data, chained with instruction F7 and P1 01; SM2Decrypt below is
	 * identical except for P1 02.
	 */
	public String[] SM2Encrypt(String data, int file) {
		String dataStr;
		String[] response = new String[2];
		String lc;
		int tmp;
		
		dataStr = ApduUtil.shortToHex((short) file) + data;
		
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0F70101" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0F70102" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F70103" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F70100" + lc + dataStr);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	public String[] SM2Decrypt(String data, int file) {
		String dataStr;
		String[] response = new String[2];
		String lc;
		int tmp;
		
		dataStr = ApduUtil.shortToHex((short) file) + data;
		
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0F70201" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0F70202" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F70203" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F70200" + lc + dataStr);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}

	/**
	 * psw is hex and follows the 2-byte file id; PSWFlag, a byte, compares equal to the int modes
	 * by value, and any other flag returns RES_PARAMETER unsent.
	 */
	public String[] SM2Sign(String psw, byte PSWFlag, int file) {
		String dataStr;
		String[] response = new String[2];
		String lc;
		int tmp;
		
		dataStr = ApduUtil.shortToHex((short) file) + psw;
		
		// Mode 1 sends a single command with fixed Lc 0x22 = 34 bytes, so psw must be exactly 32
		// bytes; any other length returns back data without sending.
		if (PSWFlag == alternateMode) {
			if (dataStr.length() / 2 != 0x22) {
				response[0] = RES_BACK_DATA;
				response[1] = null;
				return response;
			}
			response[1] = sendApdu("B0F7030022" + dataStr);
		} else if (PSWFlag == defaultMode) {
			if (dataStr.length() / 2 > chunkSize) {
				tmp = dataStr.length() / 2;
				response[1] = sendApdu("B0F70401" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else if (response[1].equals("6983")) {
						response[0] = RES_CARD_LOCKED;
						response[1] = null;
						return response;
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
				while (tmp > chunkSize) {
					response[1] = sendApdu("B0F70402" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
					if (null != response[1]) {
						if (response[1].equals("9000")) {
							tmp -= chunkSize;
							dataStr = dataStr.substring(chunkSize * 2);
						} else {
							response[0] = RES_BACK_DATA;
							response[1] = null;
							return response;
						}
					} else {
						response[0] = RES_IO_FAILED;
						response[1] = null;
						return response;
					}
				}
				lc = ApduUtil.intToHex(dataStr.length() / 2);
				response[1] = sendApdu("B0F70403" + lc + dataStr);
			} else {
				lc = ApduUtil.intToHex(dataStr.length() / 2);
				response[1] = sendApdu("B0F70400" + lc + dataStr);
			}
		} else {
			response[0] = RES_PARAMETER;
			response[1] = null;
			return response;
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * Payload is the file id, then src, then sign; the result is a bare code, and success needs a
	 * reply of exactly 9000.
	 */
	public String SM2SignVerify(String sign, byte psw, String src, int file) {
		String data;
		String response;
		int l;
		int tmp;
		
		data = ApduUtil.shortToHex((short) file) + src + sign;
		
		// Mode 1 needs exactly 0x62 = 98 bytes in all, e.g. 2 + a 32-byte src + a 64-byte sign,
		// sent with P1 05; mode 0 chains with P1 06.
		if (psw == alternateMode) {
			if (data.length() / 2 != 0x62) {
				return RES_BACK_DATA;
			}
			
			response = sendApdu("B0F7050062" + data);
		} else if (psw == defaultMode) {
			if (data.length() / 2 > chunkSize) {
				tmp = data.length() / 2;
				response = sendApdu("B0F70601" + ApduUtil.intToHex(chunkSize) + data.substring(0, chunkSize * 2));
				if (null != response) {
					if (response.equals("9000")) {
						tmp -= chunkSize;
						data = data.substring(chunkSize * 2);
					} else if (response.equals("6983")) {
						return RES_CARD_LOCKED;
					} else {
						return RES_BACK_DATA;
					}
				} else {
					return RES_IO_FAILED;
				}
				while (tmp > chunkSize) {
					response = sendApdu("B0F70602" + ApduUtil.intToHex(chunkSize) + data.substring(0, chunkSize * 2));
					if (null != response) {
						if (response.equals("9000")) {
							tmp -= chunkSize;
							data = data.substring(chunkSize * 2);
						} else {
							return RES_BACK_DATA;
						}
					} else {
						return RES_IO_FAILED;
					}
				}
				response = sendApdu("B0F70603" + ApduUtil.intToHex(data.length() / 2) + data);
			} else {
				l = data.length() / 2;
				response = sendApdu("B0F70600" + ApduUtil.intToHex(l) + data);
			}
		} else {
			return RES_PARAMETER;
		}
		
		if (null != response) {
			if (response.equals("9000")) {
				response = RES_OK;
			} else if (response.equals("6983")) {
				response = RES_CARD_LOCKED;
			} else {
				response = RES_BACK_DATA;
			}
		} else {
			response = RES_IO_FAILED;
		}
		
		return response;
	}
	
	/**
	 * funcId becomes P1 of instruction F5, and the entries are chained with the same P2 chunk
	 * numbering as the cipher commands.
	 */
	public String[] CustomizedFunc(byte func, String[] data) {
		String dataStr;
		String funcId = ApduUtil.intToHex((int) func);
		String[] response = new String[2];
		String lc;
		int tmp;
		
		dataStr = "";
		if (null != data) {
			// Each non-empty entry is sent as: index, length, value
			for (int i = 0; i < data.length; i++) {
				// Example: {"AABB", null, "", "01"} yields 0002AABB030101; skipped entries keep
				// later indices unchanged, so the card sees gaps rather than renumbering. Each
				// value's byte length must fit one hex byte.
				if (null != data[i] && !data[i].isEmpty()) {
					dataStr += ApduUtil.intToHex(i);
					dataStr += ApduUtil.intToHex(data[i].length() / 2);
					dataStr += data[i];
				}
			}
		}
		
		if (dataStr.length() / 2 > chunkSize) {
			tmp = dataStr.length() / 2;
			response[1] = sendApdu("B0F5" + funcId + "01" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
			if (null != response[1]) {
				if (response[1].equals("9000")) {
					tmp -= chunkSize;
					dataStr = dataStr.substring(chunkSize * 2);
				} else if (response[1].equals("6983")) {
					response[0] = RES_CARD_LOCKED;
					response[1] = null;
					return response;
				} else {
					response[0] = RES_BACK_DATA;
					response[1] = null;
					return response;
				}
			} else {
				response[0] = RES_IO_FAILED;
				response[1] = null;
				return response;
			}
			while (tmp > chunkSize) {
				response[1] = sendApdu("B0F5" + funcId + "02" + ApduUtil.intToHex(chunkSize) + dataStr.substring(0, chunkSize * 2));
				if (null != response[1]) {
					if (response[1].equals("9000")) {
						tmp -= chunkSize;
						dataStr = dataStr.substring(chunkSize * 2);
					} else {
						response[0] = RES_BACK_DATA;
						response[1] = null;
						return response;
					}
				} else {
					response[0] = RES_IO_FAILED;
					response[1] = null;
					return response;
				}
			}
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F5" + funcId + "03" + lc + dataStr);
		} else {
			lc = ApduUtil.intToHex(dataStr.length() / 2);
			response[1] = sendApdu("B0F5" + funcId + "00" + lc + dataStr);
		}
		
		if (null != response[1]) {
			if (response[1].endsWith("9000")) {
				response[0] = RES_OK;
				response[1] = response[1].substring(0, response[1].length() - statusWordLength * 2);
			} else if (response[1].equals("6983")) {
				response[0] = RES_CARD_LOCKED;
				response[1] = null;
			} else {
				response[0] = RES_BACK_DATA;
				response[1] = null;
			}
		} else {
			response[0] = RES_IO_FAILED;
			response[1] = null;
		}
		
		return response;
	}
	
	/**
	 * Hex to bytes, transmit, then back to hex; the reply is upper-cased so callers' comparisons
	 * with literals such as 6A82 and 6F88 hold whatever case byteArrayToHex writes, and a null
	 * result reaches callers, which report RES_IO_FAILED.
	 */
	private String sendApdu(String apdu) {
		String response = ApduUtil.byteArrayToHex(transmit(ApduUtil.hexToByteArray(apdu)));
		if (null != response)
			response = response.toUpperCase();
		return response;
	}
	
	private byte[] transmit(byte[] apdu) {
		if (null == apdu)
			return null;
		// On reader type 1, the proprietary class byte 0xBx is replaced by 0x80
		// and the secure channel is turned off.
		if (seReader.getReaderType() == 1 && (apdu[0] & 0xB0) == 0xB0) {
			// Class bytes 0xB0 to 0xBF and 0xF0 to 0xFF all pass the mask test. The byte is
			// changed in the array sendApdu built, and the check runs before the connection check,
			// so even a call while disconnected can switch the shared flag.
			apdu[0] = (byte) 0x80;
			secureChannel = false;
		}
		// if connection lost:
		if (!connected)
			return null;
		// Plain mode returns transmitChained's result directly; the secure path turns any
		// exception, such as a size check or MAC mismatch, into null, which callers report as
		// RES_IO_FAILED.
		if (!secureChannel) {
			return transmitChained(apdu);
		} else {
			try {
				return transmitSecure(apdu);
			} catch (Exception e) {
				Log.e("OTI", "sendAPDU error!");
			}
		}
		return null;
	}
	
	private void sendApduAsync(byte[] apdu, ByteArrayCallback callback) {
		// if connection lost:
		if (!connected)
			return;
		// Stores the callback in the shared field and returns at once; the reply reaches it
		// through handler. When disconnected it returns without ever calling back.
		byteArrayCallback = callback;
		new SendApduThread(handler, apdu).start();
	}
	
	/**
	 * Worker thread that runs one exchange off the calling thread and posts the outcome to
	 * handler, which holds the only link back to the callback.
	 */
	private class SendApduThread extends Thread {
		
		private Handler mHandler;
		private byte[] apdu;
		
		public SendApduThread(Handler handler, byte[] commandApdu) {
			mHandler = handler;
			apdu = commandApdu;
		}
		
		@Override
		public void run() {
			Message msg = Message.obtain(mHandler, MSG_BYTES_B);
			byte[] response = null;
			
			// Same plain or secure path as transmit, but it skips transmit's reader-type check; a
			// null plain reply or a secure exception is posted as MSG_BYTES_B with a null array.
			if (!secureChannel) {
				response = transmitChained(apdu);
				if (null == response) {
					msg = Message.obtain(mHandler, MSG_BYTES_B, response);
					msg.sendToTarget();
					return;
				}
			} else {
				try {
					response = transmitSecure(apdu);
				} catch (Exception e) {
					Log.e("OTI", "sendAPDU Thread error!");
					msg = Message.obtain(mHandler, MSG_BYTES_B, response);
					msg.sendToTarget();
					return;
				}
			}
			
			// Success is posted as MSG_BYTES_A with the reply bytes.
			msg = Message.obtain(mHandler, MSG_BYTES_A, response);
			msg.sendToTarget();
		}
	}
	
	/**
	 * Plain-mode exchange: sends apdu and assembles the full reply when the card answers with
	 * continuation status words, returning data followed by 9000, the card's reply unchanged, or
	 * null when a reply is missing or shorter than two bytes.
	 */
	private byte[] transmitChained(byte[] apdu) {
		String apduS = ApduUtil.byteArrayToHex(apdu);
		String responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(apdu));
		byte[] response = null;
		
		if (null != responseS) {
			if (responseS.length() == statusWordLength * 2) {
				// SW1 61 fetches with instruction C0 and SW1 62 with C1, each using the command's
				// class byte and SW2 as the length; the data part of each reply is appended until
				// a reply's SW1 is neither.
				if (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
					String data = "";
					String part = "";
					while (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
						if (getSw1(responseS).equals("61")) {
							responseS = ApduUtil.byteArrayToHex(seReader
									.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C00000" + getSw2(responseS))));
						} else if (getSw1(responseS).equals("62")) {
							responseS = ApduUtil.byteArrayToHex(seReader
									.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C10000" + getSw2(responseS))));
						}
						if (null != responseS) {
							part = stripStatusWord(responseS);
							data = data + part;
						} else {
							return null;
						}
					}
					// Then keeps asking with C1 and Le 00 while the last reply is over ten bytes
					// and ends in 9000; a 6Cxx answer is repeated with xx as Le. The ten-byte
					// threshold is the MAC overhead plus status word, used here too.
					while (responseS.length() > (macPrefixLength + macSuffixLength + statusWordLength) * 2
							&& getStatusWord(responseS).equals("9000")) {
						responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000")));
						if (null != responseS) {
							if (getSw1(responseS).equals("6C")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000" + getSw2(responseS))));
							}
							if (null != responseS) {
								part = stripStatusWord(responseS);
								data = data + part;
							} else {
								break;
							}
						} else {
							break;
						}
					}
					// getStatusWord of the literal "9000" returns it whole, so the assembled reply
					// always ends in 9000 whatever status the last fetch had.
					response = ApduUtil.hexToByteArray(data + getStatusWord("9000"));
				} else if (getSw1(responseS).equals("6C")) {
					String apduHigh = ApduUtil.byteArrayToHex(apdu).substring(0, lcOffset);
					String le = getSw2(responseS);
					
					apduS = apduHigh + le;
					responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(apduS)));
					if (null != responseS) {
						response = ApduUtil.hexToByteArray(responseS);
					}
				} else {
					response = ApduUtil.hexToByteArray(responseS);
				}
			} else if (responseS.length() > statusWordLength * 2) {
				// Only commands longer than the 5-byte header whose reply carries data and 9000
				// enter the follow-up loop; header-only commands return their first reply
				// directly.
				if (ApduUtil.byteArrayToHex(apdu).length() / 2 > apduHeaderLength && getStatusWord(responseS).equals("9000")) {
					String part;
					String data = "";
					// Each pass keeps the current reply's data, then asks for more with C1 and Le
					// 00, stopping on a missing reply, a bare status word, or a status other than
					// 9000.
					while (responseS.length() > statusWordLength * 2 && getStatusWord(responseS).equals("9000")) {
						part = stripStatusWord(responseS);
						data = data + part;
						responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000")));
						if (null != responseS) {
							if (getSw1(responseS).equals("6C")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000" + getSw2(responseS))));
								if (null == responseS) {
									break;
								}
							} else if (responseS.length() == statusWordLength * 2) {
								break;
							}
						} else {
							break;
						}
					}
					response = ApduUtil.hexToByteArray(data + getStatusWord("9000"));
				} else {
					response = ApduUtil.hexToByteArray(responseS);
				}
			} else {
				// Replies of fewer than two bytes return null, as does a missing reply below.
				return null;
			}
		} else {
			return null;
		}
		
		return response;
	}

	/**
	 * Secured exchange: commands with data get a random and MAC from appendMac, and every reply
	 * part's trailing random, MAC and status word is checked by verifyMac and stripped, so callers
	 * see plain data plus a status word. Size violations, missing replies and MAC mismatches
	 * throw.
	 */
	private byte[] transmitSecure(byte[] apdu) throws Exception {
		String apduS = ApduUtil.byteArrayToHex(apdu);
		String responseS;
		byte[] response = null;
		
		// Limit 5 + 255 - 8 = 252 bytes, which leaves room for the 8 bytes appendMac adds without
		// Lc passing 255.
		if (apduS.length() / 2 > apduHeaderLength + maxApduLength - (macPrefixLength + macSuffixLength)) {
			throw new Exception("APDU command can't be larger than 252 bytes!");
		}
		
		if (apduS.length() / 2 < apduHeaderLength) {
			throw new Exception("APDU command can't be less than 5 bytes!");
		}
		
		// An odd hex length cannot form whole bytes; the length checks above used half the length
		// rounded down.
		if (apduS.length() % 2 > 0) {
			throw new Exception("APDU command format error!");
		}
		
		// Header-only command: its last byte is an expected length, not Lc, and the command is
		// sent without a MAC.
		if (apduS.length() / 2 == apduHeaderLength) {
			int le = Integer.valueOf(apduS.substring(lcOffset, leOffset), 16);
			if (le > chunkSize) {
				throw new Exception("Le can't be larger than 247 bytes!");
			}
			// Le is raised by 8 so the reply can carry the card's random and MAC: Le 0x10 is sent
			// as 0x18, while Le 00 is sent unchanged.
			if (le > 0) {
				le += (macPrefixLength + macSuffixLength);
				apduS = apduS.substring(0, lcOffset) + ApduUtil.intToHex(le);
			}
			responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(apduS)));
			if (null != responseS) {
				if (responseS.length() == statusWordLength * 2) {
					// Same 61/62 fetch loop as transmitChained, but each part must pass verifyMac;
					// a bare status word mid-loop is returned alone, dropping the parts gathered
					// so far.
					if (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
						String data = "";
						String part = "";
						while (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
							if (getSw1(responseS).equals("61")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C00000" + getSw2(responseS))));
							} else if (getSw1(responseS).equals("62")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C10000" + getSw2(responseS))));
							}
							
							if (null == responseS)
								throw new Exception("Card response error!");

							if (responseS.length() == statusWordLength * 2)
								return ApduUtil.hexToByteArray(responseS);

							if (!verifyMac(responseS)) {
								throw new Exception("Verify Mac failed!");
							} else {
								part = stripMac(responseS);
								data = data + part;
							}
						}
						// In this header-only branch the final status word is the card's own,
						// while the data-command branch below always ends in 9000.
						data = data + getStatusWord(responseS);
						response = ApduUtil.hexToByteArray(data);
					} else if (getSw1(responseS).equals("6C")) {
						String apduHigh = apduS.substring(0, lcOffset);
						String le2 = getSw2(responseS);
						
						apduS = apduHigh + le2;
						responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(apduS)));
						if (null == responseS) {
							throw new Exception("Card response error!");
						}
						if (responseS.length() == statusWordLength * 2) {
							response = ApduUtil.hexToByteArray(responseS);
						} else if (verifyMac(responseS)) {
							response = ApduUtil.hexToByteArray(stripMac(responseS) + getStatusWord(responseS));
						} else {
							throw new Exception("Verify Mac failed!");
						}
					} else {
						response = ApduUtil.hexToByteArray(responseS);
					}
				} else if (responseS.length() > (macPrefixLength + macSuffixLength + statusWordLength) * 2) {
					if (verifyMac(responseS)) {
						response = ApduUtil.hexToByteArray(stripMac(responseS) + getStatusWord(responseS));
					} else {
						throw new Exception("Verify Mac failed!");
					}
				} else {
					throw new Exception("Card response error!");
				}
			} else {
				throw new Exception("Card response error!");
			}
		} else {
			// Commands with data always carry a MAC; a pending pinRandom set by a PIN method is
			// consumed here.
			responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(appendMac(apduS))));
			if (null != responseS) {
				if (responseS.length() == statusWordLength * 2) {
					if (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
						String data = "";
						String part;
						while (getSw1(responseS).equals("61") || getSw1(responseS).equals("62")) {
							if (getSw1(responseS).equals("61")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C00000" + getSw2(responseS))));
							} else if (getSw1(responseS).equals("62")) {
								responseS = ApduUtil
										.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C10000" + getSw2(responseS))));
							}
							
							if (null == responseS)
								throw new Exception("Card response error!");

							if (responseS.length() == statusWordLength * 2)
								return ApduUtil.hexToByteArray(responseS);

							if (!verifyMac(responseS)) {
								throw new Exception("Verify Mac failed!");
							} else {
								part = stripMac(responseS);
								data = data + part;
							}
						}
						
						// After the 61/62 loop, more parts are fetched with C1 and Le 00 while the
						// last one is a MAC-bearing 9000 reply; each must pass verifyMac, and the
						// result always ends in 9000.
						while (responseS.length() > (macPrefixLength + macSuffixLength + statusWordLength) * 2
								&& getStatusWord(responseS).equals("9000")) {
							responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000")));
							if (null != responseS) {
								if (getSw1(responseS).equals("6C")) {
									responseS = ApduUtil.byteArrayToHex(
											seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000" + getSw2(responseS))));
									if (null == responseS) {
										break;
									}
								} else if (responseS.length() == statusWordLength * 2) {
									break;
								}
								if (!verifyMac(responseS)) {
									throw new Exception("Verify Mac failed!");
								} else {
									part = stripMac(responseS);
									data = data + part;
								}
							} else {
								break;
							}
						}
						data = data + getStatusWord("9000");
						response = ApduUtil.hexToByteArray(data);
					} else if (getSw1(responseS).equals("6C")) {
						String apduHigh = apduS.substring(0, lcOffset);
						String le = getSw2(responseS);
						
						apduS = apduHigh + le;
						responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(apduS)));
						if (null == responseS) {
							throw new Exception("Card response error!");
						}
						if (responseS.length() == statusWordLength * 2) {
							response = ApduUtil.hexToByteArray(responseS);
						} else if (verifyMac(responseS)) {
							response = ApduUtil.hexToByteArray(stripMac(responseS) + getStatusWord(responseS));
						} else {
							throw new Exception("Verify Mac failed!");
						}
					} else {
						response = ApduUtil.hexToByteArray(responseS);
					}
				} else if (responseS.length() > (macPrefixLength + macSuffixLength + statusWordLength) * 2
						&& responseS.length() <= (longChunkSize + statusWordLength) * 2) {
					// Replies up to 250 bytes are single MAC-covered parts; while they end in 9000
					// the next is fetched with C1 and Le 00, and the loop ends on a null, a reply
					// of ten bytes or fewer, or another status.
					String data = "";
					while (responseS.length() > (macPrefixLength + macSuffixLength + statusWordLength) * 2
							&& getStatusWord(responseS).equals("9000")) {
						if (!verifyMac(responseS)) {
							throw new Exception("Verify Mac failed!");
						} else {
							data = data + stripMac(responseS);
							responseS = ApduUtil.byteArrayToHex(seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000")));
							if (null != responseS) {
								if (getSw1(responseS).equals("6C")) {
									responseS = ApduUtil.byteArrayToHex(
											seReader.transmitApdu(ApduUtil.hexToByteArray(getFirstByte(apduS) + "C1000000" + getSw2(responseS))));
								}
								if (null == responseS) {
									break;
								}
							} else {
								break;
							}
						}
					}
					// The assembled result always ends in 9000 here, even when the last fetch
					// reported something else.
					responseS = getStatusWord("9000");
					data = data + responseS;
					response = ApduUtil.hexToByteArray(data);
				} else if (responseS.length() > (longChunkSize + statusWordLength) * 2) {
					// Long responses are split into blocks, each carrying its own MAC.
					String destination = "";
					String temp;
					// Splits at 256-byte steps: 400 data bytes plus 9000 give one full block (256
					// bytes, with 9000 appended only for the check, 248 kept) and a last block of
					// 144 bytes plus the real status word (136 kept), 384 in all.
					for (int i = 0; i < (responseS.length() - statusWordLength * 2); i += (maxResponseLength * 2)) {
						if (i + (maxResponseLength * 2) <= (responseS.length() - statusWordLength * 2)) {
							temp = responseS.substring(i, i + (maxResponseLength * 2));
							temp = temp + "9000";
						} else {
							temp = responseS.substring(i);
						}
						if (!verifyMac(temp)) {
							throw new Exception("Verify Mac failed!");
						} else {
							destination += temp.substring(0, temp.length()
									- ((macPrefixLength + macSuffixLength + statusWordLength) * 2));
						}
					}
					// The real status word of the long reply is appended after all blocks have
					// passed verifyMac.
					response = ApduUtil.hexToByteArray(destination + getStatusWord(responseS));
				} else {
					throw new Exception("Card response error!");
				}
			} else {
				throw new Exception("Card response error!");
			}
		}
		
		return response;
	}

	/**
	 * Class byte of a command as two hex chars, or "" when the string is shorter than a 5-byte
	 * header; follow-up commands reuse it so they match the original command's class.
	 */
	private String getFirstByte(String apdu) {
		if (apdu.length() < apduHeaderLength * 2) {
			return "";
		} else {
			return apdu.substring(0, 2);
		}
	}
	
	/**
	 * Last four hex chars, e.g. "AABB9000" gives "9000"; a string shorter than that gives "",
	 * which matches no status literal.
	 */
	private String getStatusWord(String reply) {
		if (reply.length() < statusWordLength * 2) {
			return "";
		} else {
			return reply.substring(reply.length() - statusWordLength * 2);
		}
	}
	
	/**
	 * First status byte, e.g. "AABB6C10" gives "6C"; getSw2 below gives "10".
	 */
	private String getSw1(String reply) {
		if (reply.length() < statusWordLength * 2) {
			return "";
		} else {
			return reply.substring(reply.length() - (statusWordLength * 2), reply.length() - (statusWordLength * 2) + 2);
		}
	}
	
	private String getSw2(String reply) {
		if (reply.length() < statusWordLength * 2) {
			return "";
		} else {
			return reply.substring(reply.length() - (statusWordLength * 2) + 2);
		}
	}
	
	/**
	 * Data part of a plain reply, e.g. "AABB9000" gives "AABB"; shorter than four chars gives "".
	 */
	private String stripStatusWord(String reply) {
		if (reply.length() < statusWordLength * 2) {
			return "";
		} else {
			return reply.substring(0, reply.length() - statusWordLength * 2);
		}
	}
	
	/**
	 * Removes the trailing random, MAC and status word, ten bytes: a 13-byte reply keeps its first
	 * 3 bytes, and a reply under ten bytes gives "".
	 */
	private String stripMac(String reply) {
		if (reply.length() < (macPrefixLength + macSuffixLength + statusWordLength) * 2) {
			return "";
		} else {
			return reply.substring(0, reply.length() - ((macPrefixLength + macSuffixLength + statusWordLength) * 2));
		}
	}
	
	private byte[] randomBytes(int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			// nextInt(256) gives 0 to 255, and the cast keeps the low 8 bits, so each byte covers
			// all 256 values.
			b[i] = (byte) secureRandom.nextInt(256);
		}
		return b;
	}
	
	private String encryptPin(byte[] b, byte[] s) {
		// b must be at most 39 bytes so that l stays within this 40-byte buffer; the unused tail
		// bytes stay 0xFF and act as padding.
		byte[] padded = new byte[40];
		Arrays.fill(padded, (byte) 0xFF);
		System.arraycopy(b, 0, padded, 0, b.length);
		// Rounds up to the next multiple of 8 and always adds at least one byte: 7 bytes give 8, 8
		// give 16, 13 give 16.
		int l = ((b.length / 8) + 1) * 8;
		String pin = DesUtil.bytesToHex(padded).substring(0, l * 2);

		// Control block: four zero bytes and the 4 random bytes, then the bitwise inverse of those
		// 8, 16 bytes in all; appendMac builds the same shape from the same random via pinRandom.
		byte[] mask = new byte[8];
		mask[0] = 0x00;
		mask[1] = 0x00;
		mask[2] = 0x00;
		mask[3] = 0x00;
		System.arraycopy(s, 0, mask, 4, 4);
		String r = DesUtil.bytesToHex(mask);
		r += DesUtil.bytesToHex(invertBytes(mask));
		
		try {
			// Two DesUtil triple-DES ECB steps: encKey with the control block gives a session
			// value, which is then used with the padded PIN; any exception is logged and null
			// returned.
			String sessionKey = DesUtil.encryptTripleDesEcb(encKey, r);
			return DesUtil.encryptTripleDesEcb(sessionKey, pin);
		} catch (Exception e) {
			Log.e("OTI", "encryptPIN error!");
		}
		return null;
	}
	
	// invert all bits in b
	// example: 00010010 => 11101101
	private byte[] invertBytes(byte[] b) {
		// Returns a new array and leaves the input unchanged, so callers can keep using the
		// original block alongside its inverse.
		byte[] c = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = (byte) (b[i] ^ 0xff);
		}
		return c;
	}
	
	/**
	 * Checks one reply part laid out as data, 4-byte random, 4-byte MAC and 2-byte status word,
	 * recomputing the MAC with a key derived from macKey and the part's own random.
	 */
	private boolean verifyMac(String s) {
		String apduS;
		String responseS;
		String sControl;

		// A part shorter than ten bytes fails even while checks are off; with macCheckEnabled
		// false any longer string passes.
		if (s.length() < (macPrefixLength + macSuffixLength + statusWordLength) * 2) {
			return false;
		} else if (!macCheckEnabled) {
			return true;
		} else {
			responseS = stripMac(s);
		}
		
		int l = responseS.length();
		// Padding: 80 then 00 up to a multiple of 8 bytes, or a whole 80 00..00 block when already
		// aligned; 5 data bytes get 80 00 00, 8 bytes get 8 more, and empty data gets one block.
		if (l / 2 % 8 != 0) {
			responseS += "80";
			l += 2;
			while (l / 2 % 8 != 0) {
				responseS += "00";
				l += 2;
			}
		} else {
			responseS += "8000000000000000";
		}
		
		// Control block from the part's random: four zero bytes, the 4 random bytes, then the
		// inverse of those 8.
		String sTemp = "00000000" + s.substring(s.length() - (macPrefixLength + macSuffixLength + statusWordLength) * 2, s.length() - (macSuffixLength + statusWordLength) * 2);
		byte[] bTemp = DesUtil.hexToBytes(sTemp);
		sControl = sTemp + DesUtil.bytesToHex(invertBytes(bTemp));
		try {
			// The first 8 bytes of the triple-DES result with macKey become a single-DES key for
			// CBC over the padded data with a zero IV; the expected MAC is the first 4 bytes of
			// the last 8-byte block.
			apduS = DesUtil.encryptDes(DesUtil.encryptTripleDesEcb(macKey, sControl).substring(0, 16), responseS, "0000000000000000", "DES/CBC/NoPadding");
			if (null != apduS)
				apduS = apduS.substring(apduS.length() - 16, apduS.length() - (16 - macSuffixLength * 2));
			else
				return false;
			// The received MAC, the 4 bytes right before the status word.
			sControl = s.substring(s.length() - (macSuffixLength + statusWordLength) * 2, s.length() - statusWordLength * 2);
		} catch (Exception e) {
			Log.e("OTI", "verifyMac error!");
			return false;
		}

		// Case is ignored because the computed hex from DesUtil and the reply's hex need not share
		// letter case.
		if (apduS.equalsIgnoreCase(sControl)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds a 4-byte random and 4-byte MAC after a command's data and raises Lc by 8; the MAC is
	 * computed as in verifyMac, over the data only, not the header.
	 */
	private String appendMac(String apduS) {
		String rs = "";
		String sControl;
		byte[] bTemp;
		String mac;
		
		// Everything after the 5-byte header, padded as in verifyMac before the CBC step.
		rs = apduS.substring(apduHeaderLength * 2);
		int l = rs.length();
		if (l / 2 % 8 != 0) {
			rs += "80";
			l += 2;
			while (l / 2 % 8 != 0) {
				rs += "00";
				l += 2;
			}
		} else {
			rs += "8000000000000000";
		}

		bTemp = new byte[8];
		bTemp[0] = (byte) 0x00;
		bTemp[1] = (byte) 0x00;
		bTemp[2] = (byte) 0x00;
		bTemp[3] = (byte) 0x00;
		// Use the pending PIN random if there is one, else fresh random bytes.
		if (null == pinRandom) {
			bTemp[4] = (byte) secureRandom.nextInt(256);
			bTemp[5] = (byte) secureRandom.nextInt(256);
			bTemp[6] = (byte) secureRandom.nextInt(256);
			bTemp[7] = (byte) secureRandom.nextInt(256);
		} else {
			System.arraycopy(pinRandom, 0, bTemp, 4, 4);
			// Cleared so a PIN random serves exactly one command; later commands draw fresh bytes.
			pinRandom = null;
		}
		sControl = DesUtil.bytesToHex(bTemp);
		sControl += DesUtil.bytesToHex(invertBytes(bTemp));
		try {
			mac = DesUtil.encryptDes(DesUtil.encryptTripleDesEcb(macKey, sControl).substring(0, 16), rs, "0000000000000000", "DES/CBC/NoPadding");
			// Trailer: chars 8 to 16 of the control block are the 4 random bytes, followed by the
			// first 4 bytes of the last CBC block.
			rs = sControl.substring(8, 16) + mac.substring(mac.length() - 16, mac.length() - 8);
		} catch (Exception e) {
			Log.e("OTI", "appendMac error!");
			return null;
		}

		// New Lc is the data byte count plus 8 as two uppercase hex digits: 16 data bytes give 18;
		// transmitSecure's 252-byte limit keeps it at most 247 + 8 = 255, FF.
		sControl = apduS.substring(10);
		sControl = Integer.toString(sControl.length() / 2 + (macPrefixLength + macSuffixLength), 16).toUpperCase();
		sControl = (sControl.length() < 2) ? "0" + sControl : sControl;
		// Rebuilt as the first four header bytes, the new Lc, the original data and the trailer,
		// replacing any original Lc.
		rs = apduS.substring(0, lcOffset) + sControl + apduS.substring(leOffset) + rs;

		return rs;
	}
	
	private void initReader() {
		// The listener reports through handler instead of calling supportCallback directly, so
		// isSupported runs on the handler's thread.
		seReader = new SeReader(context, seName, seKey, new SeReader.ConnectListener() {

			@Override
			public void onConnected(boolean connected) {
				// Defaults to code 1, unsupported; only a successful connect switches to 0 and
				// sets the field, where Card.this is needed because the parameter named connected
				// hides it.
				Message msg = Message.obtain(handler, 1);
				if (connected == true) {
					msg = Message.obtain(handler, 0);
					Card.this.connected = connected;
				}
				msg.sendToTarget();
				String typeName = "";
				// Logs the type on every connect callback, including failed connects.
				switch (getOtiType()) {
				case HIGH_SPEED_1:
					typeName = "High Speed 1";
					break;
				case HIGH_SPEED_2:
					typeName = "High Speed 2";
					break;
				case LOW_SPEED_1:
					typeName = "Low Speed 1";
					break;
				case LOW_SPEED_2_1:
				case LOW_SPEED_2_2:
					typeName = "Low Speed 2";
					break;
				default:
					typeName = "Not Support";
					break;
				}
				android.util.Log.i("OTI", "OTI Type: " + typeName);
			}
		});
	}
	
	/**
	 * This method return which type of SE this card is belonging to.<br>
	 * @return int : return type number with following definitions.<br>
	 *              -1 : Not Support<br>
	 *              0 : High Speed 1<br>
	 *              1 : High Speed 2<br>
	 *              2 : Low Speed 1<br>
	 *              3 : Low Speed 2<br>
	 *              4 : Low Speed 2<br>
     *         <br>
 	 */
	public int getOtiType() {
		// Delegates to seReader, which exists only after OpenSEService; an earlier call throws
		// NullPointerException.
		return seReader.getCardType();
	}
}
