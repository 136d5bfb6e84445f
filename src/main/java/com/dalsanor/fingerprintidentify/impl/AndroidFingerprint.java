/*
 * Connects the base identify flow to FingerprintManagerCompat. The constructor probes the device
 * once to set the hardware and enrollment flags. startListening makes a new CancellationSignal and
 * passes the three authentication callbacks on to notifySuccess, notifyFailure and
 * notifyFatalFailure. stopListening cancels that signal. Because shouldContinueOnFailure returns
 * false, the base class never calls startListening again after a failed attempt.
 */
package com.dalsanor.fingerprintidentify.impl;

import android.app.Activity;
import android.support.v4.os.CancellationSignal;

import com.dalsanor.fingerprintidentify.aosp.FingerprintManagerCompat;
import com.dalsanor.fingerprintidentify.base.BaseFingerprint;

public class AndroidFingerprint extends BaseFingerprint {

	private FingerprintManagerCompat fingerprintManager;
	private CancellationSignal cancellationSignal;

	public AndroidFingerprint(Activity appContext, FingerprintIdentifyExceptionListener exceptionListener) {
		super(appContext, exceptionListener);
		// If any probe call throws, the error goes to the exception listener. A flag not yet set
		// keeps its default of false, so isFingerprintReady then reports false.
		try {
			fingerprintManager = FingerprintManagerCompat.from(appContext);
			setHardwareEnabled(fingerprintManager.isHardwareDetected());
			setHasEnrolledFingerprint(fingerprintManager.hasEnrolledFingerprints());
		} catch (Throwable t) {
			notifyException(t);
		}
	}

//region override=============================================================================================================================

	@Override
	protected void startListening() {
		try {
			// A fresh signal for each start, so stopListening cancels only the latest authenticate
			// call.
			cancellationSignal = new CancellationSignal();
			// No crypto object and no handler are passed.
			fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
					AndroidFingerprint.this.notifySuccess();
				}

				@Override
				public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
					// Each rejected finger counts one failed attempt in the base class.
					AndroidFingerprint.this.notifyFailure();
				}

				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
					// Any reported error ends the session as fatal, whatever its code.
					AndroidFingerprint.this.notifyFatalFailure();
				}
			}, null);
		} catch (Throwable t) {
			// If the constructor probe failed and fingerprintManager is null, authenticate throws
			// NullPointerException. The error is reported and the session ends as fatal.
			notifyException(t);
			notifyFatalFailure();
		}
	}

	@Override
	protected void stopListening() {
		try {
			// The signal is null until the first start, and cancel() can come before that.
			if (cancellationSignal != null) {
				cancellationSignal.cancel();
			}
		} catch (Throwable t) {
			notifyException(t);
		}
	}

	@Override
	protected boolean shouldContinueOnFailure() {
		// After onFailedAttempt, listening is not restarted by the base class.
		return false;
	}

//endregion override=============================================================================================================================

}
