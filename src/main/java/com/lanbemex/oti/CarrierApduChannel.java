/*
 * Opens a logical channel to the SIM through TelephonyManager on a background thread, selects an
 * applet and reports the outcome to a listener on the handler's thread. The constructor starts the
 * open at once. The thread tries a fixed AID first and then the caller's AID, sending
 * ApduUtil.QUERY_APDU on each and parsing a 9000 reply into the shared ApduResponse. The open
 * channel number is kept in channelId and is also saved in default shared preferences under
 * "csChannel", so a channel left open earlier is closed before a new one opens. After a true
 * result, transmitApdu sends further commands on that channel and closeChannel releases it.
 */
package com.lanbemex.oti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CarrierApduChannel {
	public interface CarrierResultListener {
		void onResult(boolean success);
	}

	private static final int MSG_FAILURE = 0;
	private static final int MSG_SUCCESS = 1;

	private Context context;
	private CarrierResultListener listener;
	private TelephonyManager telephonyManager = null;
	private int channelId = -1;
	private ApduResponse response;

	/**
	 * A Handler made with no Looper argument binds to the Looper of the thread that builds this
	 * object, so listener callbacks run there. With a null listener the result is dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAILURE:
				if (listener != null) {
					listener.onResult(false);
				}
				break;
			case MSG_SUCCESS:
				if (listener != null) {
					listener.onResult(true);
				}
				break;
			default:
				break;
			}
		}
	};

	private class OpenChannelThread extends Thread {
		private Handler handler;
		private String aid;

		public OpenChannelThread(Handler handler, String aid) {
			this.handler = handler;
			this.aid = aid;
		}

		@Override
		public void run() {
			// Builds the failure message first, so every early path still sends exactly one
			// message and the listener gets one callback per open.
			boolean selectSuccess = false;
			Message msg = Message.obtain(handler, MSG_FAILURE);

			// Only logs the privilege status; its return value is not used, and the branch below
			// relies on hasCarrierPrivileges instead.
			checkCarrierPrivilege();
			// On API 22 and later, a missing carrier privilege skips both opens and reports
			// failure.
			if (Build.VERSION.SDK_INT >= 22
					&& !telephonyManager.hasCarrierPrivileges()) {
				channelId = -1;
			} else {
				channelId = openLogicalChannel("A000000701000104000601");
				if (channelId >= 0) {
					selectSuccess = sendSelectApdu();
				}

				// The second open replaces channelId. openLogicalChannel first closes the channel
				// id that the first attempt saved, so the fixed-AID channel does not stay open.
				if (!selectSuccess) {
					channelId = openLogicalChannel(aid);
				}
				if (channelId >= 0 && !selectSuccess) {
					selectSuccess = sendSelectApdu();
				}
			}
			if (selectSuccess) {
				msg = Message.obtain(handler, MSG_SUCCESS);
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Even the immediate failure below API 21 reaches the listener later, because sendToTarget
	 * only queues the message.
	 */
	public CarrierApduChannel(Context context, String aid,
			CarrierResultListener listener) {
		this.context = context;
		this.listener = listener;
		channelId = -1;
		response = new ApduResponse();
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		openAsync(aid);
	}

	/**
	 * Holds the status parsed from the last select reply. sendSelectApdu treats -1 as a failed
	 * select.
	 */
	public int getStatus() {
		return response.getStatus();
	}

	public ApduResponse getResponse() {
		return response;
	}

	private void openAsync(String aid) {
		// The logical-channel calls on TelephonyManager exist only from API 21, so older devices
		// fail without starting a thread.
		if (Build.VERSION.SDK_INT < 21) {
			Message.obtain(handler, MSG_FAILURE).sendToTarget();
		} else {
			new OpenChannelThread(handler, aid).start();
		}
	}

	/**
	 * The saved id is reset only when the close call returns true; channelId itself is not changed
	 * here.
	 */
	public void closeChannel() {
		ApduUtil.log("CarrierService close channel");
		if (channelId != -1) {
			try {
				if (telephonyManager.iccCloseLogicalChannel(channelId)) {
					saveChannel(-1);
				}
			} catch (Exception e) {
				ApduUtil.logStackTrace(e.getStackTrace());
			}
		}
	}

	/**
	 * Looks up checkCarrierPrivilegesForPackage(String) by reflection and falls back to
	 * hasCarrierPrivileges(String). It calls the method with this app's package name, logs the
	 * status and returns it. It returns -99 when neither method exists or when one of the caught
	 * exceptions is thrown.
	 */
	private int checkCarrierPrivilege() {
		try {
			Class<?> tmClass = Class
					.forName("android.telephony.TelephonyManager");

			Method m = null;
			try {
				m = tmClass.getMethod("checkCarrierPrivilegesForPackage",
						String.class);
			} catch (NoSuchMethodException e) {
				try {
					m = tmClass.getMethod("hasCarrierPrivileges", String.class);
				} catch (NoSuchMethodException e2) {
				}
			}

			if (m != null) {
				Integer status = (Integer) m.invoke(telephonyManager,
						context.getPackageName());
				ApduUtil.log("Carrier Privilege status=" + status);
				switch (status) {
				case -2:
					ApduUtil.log("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
					break;
				case -1:
					ApduUtil.log("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
					break;
				case 0:
					ApduUtil.log("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
					break;
				case 1:
					ApduUtil.log("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
					break;
				default:
					ApduUtil.log("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
					break;
				}
				return status;
			}
		} catch (ClassNotFoundException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return -99;
	}

	private void logStatusCode(int status) {
		switch (status) {
		case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
			ApduUtil.log("STATUS_NO_ERROR");
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
			ApduUtil.log("STATUS_NO_SUCH_ELEMENT");
			break;
		case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
			ApduUtil.log("STATUS_UNKNOWN_ERROR");
			break;
		case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
			ApduUtil.log("STATUS_MISSING_RESOURCE");
			break;
		case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
			ApduUtil.log("INVALID_CHANNEL");
			break;
		}
	}

	/**
	 * Returns the new channel number or -1. Any exception also gives -1. The result is always
	 * saved, so the next call can close it.
	 */
	private int openLogicalChannel(String aid) {
		int channel = -1;
		ApduUtil.log("CS Open AID=" + aid);
		ApduUtil.log("CS Open Channel");
		try {
			// A channel id saved by an earlier call or an earlier run is closed first, so channels
			// do not pile up on the card.
			int pre_channel = loadChannel();
			if (pre_channel >= 0) {
				ApduUtil.log("CS prv no close channel=" + pre_channel);
				telephonyManager.iccCloseLogicalChannel(pre_channel);
			}

			IccOpenLogicalChannelResponse ior = null;
			// Response with new P2 parameter
			if (Build.VERSION.SDK_INT >= 26) {
				ior = telephonyManager.iccOpenLogicalChannel(aid, 0);
			} else {
				ior = telephonyManager.iccOpenLogicalChannel(aid);
			}

			if (ior != null) {
				ApduUtil.log("Carrier Response Status=" + ior.getStatus());
				logStatusCode(ior.getStatus());
				ApduUtil.log("CS select response="
						+ ApduUtil.byteArrayToHex(ior.getSelectResponse()));
				if (ior.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					channel = ior.getChannel();
					ApduUtil.log("CS Channel=" + channel);
				} else {
					// A response whose status is not success is closed at once so it does not keep
					// a channel.
					telephonyManager.iccCloseLogicalChannel(ior.getChannel());
				}
			} else {
				ApduUtil.log("Carrier Response Status is NULL");
			}
		} catch (Exception e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		}
		saveChannel(channel);
		return channel;
	}

	private void saveChannel(int channel) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("csChannel", channel).commit();
	}

	public int loadChannel() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"csChannel", -1);
	}

	/**
	 * Returns null unless the status word is 9000. For example, 5 bytes ending 90 00 come back as
	 * the first 3 bytes.
	 */
	public byte[] extractResponse(byte[] data) {
		byte[] response = null;

		if (data == null) {
			return null;
		}
		ApduUtil.log("CS Slimduet:" + ApduUtil.byteArrayToHex(data));

		// 如果成功就把 SW 拿掉
		if (ApduUtil.getStatusWord(data).equals("9000")) {
			response = new byte[data.length - 2];
			System.arraycopy(data, 0, response, 0, response.length);
		}
		return response;
	}

	/**
	 * Success needs both a 9000 status word and a parsed status other than -1. The parse
	 * overwrites the shared response that getStatus and getResponse return.
	 */
	private boolean sendSelectApdu() {
		boolean status = false;

		ApduUtil.log("CS Send Apdu=" + ApduUtil.byteArrayToHex(ApduUtil.QUERY_APDU));
		byte[] result = extractResponse(transmitApdu(ApduUtil.QUERY_APDU));

		if (result != null) {
			response.parse(result);
			if (response.getStatus() != -1) {
				status = true;
			}
		}
		return status;
	}

	/**
	 * Splits a raw command into CLA, INS, P1, P2, P3 and hex data for
	 * iccTransmitApduLogicalChannel. It returns null when no channel is open, when the command is
	 * shorter than 5 bytes or when the call throws. The hex reply is turned back into bytes,
	 * status word included.
	 */
	public byte[] transmitApdu(byte[] apdu) {
		byte[] response = null;

		if (channelId == -1) {
			return null;
		}
		// 5-byte header: CLA, INS, P1, P2, P3
		if (apdu.length >= 5) {
			int cla = apdu[0] & 0xff;
			int ins = apdu[1] & 0xff;
			int p1 = apdu[2] & 0xff;
			int p2 = apdu[3] & 0xff;
			int p3 = apdu[4] & 0xff;
			String data = null;

			// A plain 5-byte command passes data as null. Every byte after the header goes in as
			// hex.
			if (apdu.length > 5) {
				byte[] temp = new byte[apdu.length - 5];
				System.arraycopy(apdu, 5, temp, 0,
						temp.length);

				data = ApduUtil.byteArrayToHex(temp);
			}
			String rsp = null;
			try {
				rsp = telephonyManager.iccTransmitApduLogicalChannel(channelId,
						cla, ins, p1, p2, p3, data);
			} catch (Exception e) {
				ApduUtil.logStackTrace(e.getStackTrace());
			}
			if (rsp != null) {
				response = ApduUtil.hexToByteArray(rsp);
			}
		}
		return response;
	}
}
