package com.dalsanor.fingerprintidentify.impl;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.dalsanor.fingerprintidentify.base.BaseFingerprint;
import com.fingerprints.service.FingerprintManager;

/**
 * Implementation class using MeiZu fingerprint api.
 */
public class MeiZuFingerprint extends BaseFingerprint {

	private FingerprintManager fingerprintManager;

	public MeiZuFingerprint(Activity context, FingerprintIdentifyExceptionListener exceptionListener) {
		super(context, exceptionListener);

		try {
			fingerprintManager = FingerprintManager.open();

            if (fingerprintManager != null) {
				// The hardware flag comes from the manufacturer string, not the manager. If open()
				// returns null, both flags stay false.
				setHardwareEnabled(isMeizuManufacturer(Build.MANUFACTURER));
				int[] ids = fingerprintManager.getIds();
				// A device counts as enrolled only when getIds() returns a non-empty array.
				setHasEnrolledFingerprint(ids != null && ids.length > 0);
			}
		} catch (Throwable t) {
			notifyException(t);
		}
		// This runs even when setup threw. cancelIdentify skips a null manager.
		cancelIdentify();
	}

//region override=============================================================================================================================

	@Override
	protected void startListening() {
		try {
			// The manager is fetched again on every start, and the current result of getIds() is passed
			// with the callback.
			fingerprintManager = FingerprintManager.open();
			fingerprintManager.startIdentify(new FingerprintManager.IdentifyCallback() {
				@Override
				public void onIdentified(int fid, boolean isMatchSelfFinger) {
					notifySuccess();
				}

				@Override
				public void onNoMatch() {
					notifyFailure();
				}
			}, fingerprintManager.getIds());
		} catch (Throwable t) {
			notifyException(t);
			notifyFatalFailure();
		}
	}

	@Override
	protected void stopListening() {
		cancelIdentify();
	}

//endregion override=============================================================================================================================

//region private method=============================================================================================================================

	private void cancelIdentify() {
		try {
			if (fingerprintManager != null) {
				fingerprintManager.abort();
			}
		} catch (Throwable t) {
			notifyException(t);
		}
	}

	private boolean isMeizuManufacturer(String androidManufacture) {
		// The match is case-insensitive on a substring, so "Meizu" passes. A null or empty value
		// returns false.
		return !TextUtils.isEmpty(androidManufacture) && androidManufacture.toUpperCase().contains("MEIZU");
	}

//endregion private method=============================================================================================================================

}
