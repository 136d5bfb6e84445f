/*
 * Adapts the Samsung Pass SDK to the base identify flow. Starting and stopping are both posted
 * with runOnUiThread, so they run later on the UI thread, not inside the caller. The identify
 * listener stores each status in resultCode from onFinished and picks the outcome only in
 * onCompleted. The result therefore depends on onFinished arriving before onCompleted.
 */
package com.dalsanor.fingerprintidentify.impl;

import android.app.Activity;

import com.dalsanor.fingerprintidentify.base.BaseFingerprint;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Implementation class using Samsung Pass fingerprint api.
 */
public class SamsungFingerprint extends BaseFingerprint {

	/**
	 * Holds the last status from onFinished(int). It is -1 until the first event.
	 */
	private int resultCode = -1;
	/**
	 * Stays null if the constructor throws before creating it. stopListening checks for null;
	 * startListening relies on its catch block.
	 */
	private SpassFingerprint spassFingerprint;

	public SamsungFingerprint(Activity appContext, FingerprintIdentifyExceptionListener exceptionListener) {
		super(appContext, exceptionListener);

		// A throw at any step goes to the exception listener, and flags not yet set stay false.
		try {
			Spass spass = new Spass();
			spass.initialize(appContext);
			spassFingerprint = new SpassFingerprint(appContext);
            setHardwareEnabled(spass.isFeatureEnabled(0));
            setHasEnrolledFingerprint(spassFingerprint.hasRegisteredFinger());
        } catch (Throwable t) {
			notifyException(t);
        }
    }

//region override=============================================================================================================================

	@Override
	protected void startListening() {
		// Posted, so startIdentify runs after this method has already returned.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					spassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
						@Override
						public void onFinished(int eventStatus) {
							// Only records the status; the decision waits for onCompleted.
							resultCode = eventStatus;
						}

						@Override
						public void onCompleted() {
							// maps the last reported status code to success, retryable failure or fatal failure
							switch (resultCode) {
								// Statuses 0 and 100 count as success. For example, onFinished(0)
								// followed by onCompleted calls notifySuccess.
								case 0:
								case 100:
									notifySuccess();
									break;

								// These five statuses count as a retryable miss. The base class
								// may then call startListening again, since
								// shouldContinueOnFailure is true here. With maxAttempts 3, a
								// first status of 4 reports onFailedAttempt(2) and restarts
								// identify.
								case 4:
								case 9:
								case 12:
								case 13:
								case 16:
									notifyFailure();
									break;

								// Any other status ends the session as fatal. This includes -1
								// when onCompleted arrives with no onFinished before it.
								default:
									notifyFatalFailure();
									break;
							}
						}

						@Override
						public void onStarted() {
						}

						@Override
						public void onReady() {
						}
					});
				} catch (Throwable t) {
					// A throw from startIdentify is reported and ends the session as fatal.
					notifyException(t);
					notifyFatalFailure();
				}
			}
		});
	}

	@Override
	protected void stopListening() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Null when the constructor failed before creating the SDK object.
					if (spassFingerprint != null) {
						spassFingerprint.cancelIdentify();
					}
				} catch (Throwable t) {
					notifyException(t);
				}
			}
		});
	}

//endregion override=============================================================================================================================

}
