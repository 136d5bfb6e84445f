/*
 * Opens a logical channel to a secure element through the SIMalliance Open Mobile API, selects an
 * applet and reports success or failure to a listener on the handler's thread. The constructor
 * creates an SEService with this object as its callback. serviceConnected then starts a thread
 * that walks the readers, tries a fixed AID before the caller's AID, and sends
 * ApduUtil.QUERY_APDU, parsing a 9000 reply into the shared ApduResponse. activeChannel holds the
 * session and channel that transmitApdu uses afterwards. On failure the handler closes the channel
 * and shuts the service down before calling the listener.
 */
package com.lanbemex.oti;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OmaSeChannel implements SEService.CallBack {
	public interface OmaResultListener {
		void onResult(boolean success);
	}

	public static final int MSG_SUCCESS = 0;
	public static final int MSG_FAILURE = 1;

	private static final String TAG = "OTI";

	/**
	 * Pairs a session with the logical channel opened on it. The channel stays null when the
	 * session opened but the channel did not.
	 */
	private class ReaderSession {
		Session session = null;
		Channel channel = null;

		public ReaderSession() {
			session = null;
			channel = null;
		}
	}

	private Context context;
	private OmaResultListener listener;
	private SEService seService = null;
	private String aid;
	private ReaderSession activeChannel = null;
	private ApduResponse response;

	/**
	 * Bound to the Looper of the constructing thread. A failure drops seService, and only the
	 * constructor starts a service, so retrying needs a new instance.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (listener != null) {
					listener.onResult(true);
				}
				break;
			case MSG_FAILURE:
				closeChannel();
				if (listener != null) {
					listener.onResult(false);
				}
				break;
			default:
				break;
			}
		}
	};

	private class OmaOpenThread extends Thread {
		private Handler handler;
		private SEService service;
		private String aid;

		public OmaOpenThread(Handler handler, SEService service, String aid) {
			this.handler = handler;
			this.service = service;
			this.aid = aid;
		}

		@Override
		public void run() {
			boolean selectSuccess = false;
			Message msg = Message.obtain(handler, MSG_FAILURE);

			// Written from the worker thread and later read by transmitApdu and closeChannel on
			// other threads.
			activeChannel = openChannel(service, "A000000701000104000601");

			if ((activeChannel != null) && (activeChannel.channel != null)) {
				selectSuccess = sendSelectApdu();
			}
			// openChannel starts by closing every reader's sessions, which also drops the channel
			// from the first attempt.
			if (!selectSuccess) {
				activeChannel = openChannel(service, aid);
			}

			// activeChannel can be a ReaderSession with a null channel when every reader failed,
			// so both checks are needed.
			if ((!selectSuccess) && (activeChannel != null)
					&& (activeChannel.channel != null)) {
				selectSuccess = sendSelectApdu();
			}

			if (selectSuccess) {
				msg = Message.obtain(handler, MSG_SUCCESS);
			}
			msg.sendToTarget();
		}
	}

	public OmaSeChannel(Context context, String aid,
			OmaResultListener listener) {
		this.context = context;
		this.listener = listener;
		this.aid = aid;
		activeChannel = null;
		seService = null;
		response = new ApduResponse();

		// The result arrives through serviceConnected, or through a queued failure message if
		// building the SEService throws.
		initService();
	}

	private void initService() {
		boolean status = true;

		ApduUtil.log("init Smartcard Service");
		try {
			seService = new SEService(context, this);
		} catch (SecurityException e) {
			ApduUtil.logStackTrace(e.getStackTrace());
			status = false;
		} catch (Exception e) {
			ApduUtil.logStackTrace(e.getStackTrace());
			status = false;
		}

		if (!status) {
			notifyFailure();
		}
	}

	private void notifyFailure() {
		Message.obtain(handler, MSG_FAILURE).sendToTarget();
	}

	@Override
	public void serviceConnected(SEService service) {
		this.seService = service;
		if (service != null) {
			new OmaOpenThread(handler, service, aid).start();
		} else {
			notifyFailure();
		}
	}

	/**
	 * A missing session or channel counts as closed, so callers can treat "absent" and "closed"
	 * alike.
	 */
	public boolean isChannelClosed() {
		if ((activeChannel != null) && (activeChannel.channel != null)) {
			return activeChannel.channel.isClosed();
		} else {
			return true;
		}
	}

	/**
	 * Exceptions are only logged. The fields are cleared in every case, so transmitApdu returns
	 * null afterwards. If the service is not connected, the reference is dropped without calling
	 * shutdown.
	 */
	public void closeChannel() {
		ApduUtil.log("OMA close channel");
		try {
			if ((seService != null) && (seService.isConnected())) {
				if (null != activeChannel) {
					if (!isChannelClosed()) {
						activeChannel.channel.close();
					}
					activeChannel.session = null;
					activeChannel.channel = null;
				}
				seService.shutdown();
			}
		} catch (Exception e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		}
		activeChannel = null;
		seService = null;
	}

	/**
	 * A failure on one reader is ignored so the remaining readers are still closed.
	 */
	private void closeSessions(Reader[] readers) {
		int i = 0;

		if (readers != null) {
			ApduUtil.log("OMA close session");
			for (i = 0; i < readers.length; i++) {
				try {
					readers[i].closeSessions();
				} catch (Exception e) {

				}
			}
		}
	}

	public int getStatus() {
		return response.getStatus();
	}

	public ApduResponse getResponse() {
		return response;
	}

	/**
	 * Walks the readers in order and returns the first one whose logical channel to aid opens. If
	 * none opens, it returns the last reader's ReaderSession with a null channel, or null when
	 * there are no readers.
	 */
	private ReaderSession openChannel(SEService ses, String aid) {
		Reader[] readers = null;

		ApduUtil.log("OMA Open AID=" + aid);
		ReaderSession channelReader = null;

		try {
			readers = ses.getReaders();
		} catch (java.lang.NullPointerException e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		} catch (java.lang.IllegalArgumentException e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		}

		closeSessions(readers);

		if ((readers != null) && (readers.length > 0)) {
			for (Reader reader : readers) {

				Session session = null;

				channelReader = new ReaderSession();
				String readername = reader.getName();
				try {
					ApduUtil.log(reader.getName() + " open session");
					session = reader.openSession();
					channelReader.session = session;

					if (session != null) {
						ApduUtil.log(readername + " open logic channel");
						String tempAtr = ApduUtil.byteArrayToHex(session.getATR());
						ApduUtil.log("ATR=" + tempAtr);

						// aid is hex text, turned into bytes for the select.
						channelReader.channel = session
								.openLogicalChannel(ApduUtil.hexToByteArray(aid));

						if (channelReader.channel != null) {
							ApduUtil.log(readername + " open logic channel success");
							return channelReader;
						}
						ApduUtil.log(readername + " logic channel closed!!");
					}
				} catch (Exception e) {

					ApduUtil.log(readername + " open fail");

					// A channel that was already assigned before the exception is closed so it is
					// not left open.
					if (channelReader.channel != null) {
						channelReader.channel.close();
					}
					ApduUtil.logStackTrace(e.getStackTrace());
				}

			}
		}

		return channelReader;
	}

	/**
	 * Same rule as the carrier path: returns the bytes without the last two status bytes when the
	 * status word is 9000, otherwise null.
	 */
	public byte[] extractResponse(byte[] data) {
		byte[] response = null;

		if (data == null) {
			return null;
		}

		// 如果成功就把 SW 拿掉
		if (ApduUtil.getStatusWord(data).equals("9000")) {
			response = new byte[data.length - 2];
			System.arraycopy(data, 0, response, 0, response.length);
		}
		return response;
	}

	/**
	 * Needs a 9000 reply and a parsed status other than -1. The parse overwrites the shared
	 * response exposed by getStatus and getResponse.
	 */
	private boolean sendSelectApdu() {
		boolean status = false;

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
	 * Sends the APDU bytes unchanged over the active channel; the reply includes the status word.
	 * Returns null when no channel is open or the transmit throws.
	 */
	public byte[] transmitApdu(byte[] apdu) {
		byte[] response = null;

		try {
			if ((activeChannel != null) && (activeChannel.channel != null)) {

				response = activeChannel.channel.transmit(apdu);
			}
		} catch (IOException e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			ApduUtil.logStackTrace(e.getStackTrace());
		}
		return response;
	}
}
