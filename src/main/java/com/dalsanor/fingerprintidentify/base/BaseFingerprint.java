package com.dalsanor.fingerprintidentify.base;

import android.app.Activity;

/**
 * Base class for implementing a fingerprint identify module
 */
public abstract class BaseFingerprint {

	public interface FingerprintIdentifyExceptionListener {
		/**
		 * Callback when an unexpected exception occurs.
		 * */
        void onException(Throwable throwable);
	}

	public interface FingerprintIdentifyListener {
		/**
		 * Callback to indicate the fingerprint identification is successful.
		 */
		void onSucceeded();

        /**
		 * A single fingerprint identification attempt has failed.
		 *
		 * Once no attempts are left, {@link #onFailure()} is called instead.
		 * 
		 * @param availableAttempts
		 *            number of retry attempts left
		 */
		void onFailedAttempt(int availableAttempts);

        /**
		 * The fingerprint identification failed with a fatal error.
		 * 
		 * This can occur if the fingerprint reader reports an error after a
		 * fingerprint scan has been successfully initiated or if the attempt for
		 * entering the fingerprint has been failed for number of allowed times.
		 */
		void onFailure();
	}

    /**
     * Neither listener is set here. notifyException drops exceptions while exceptionListener is
     * null.
     */
    public BaseFingerprint(Activity activity, FingerprintIdentifyExceptionListener exceptionListener) {
        this.activity = activity;
        this.exceptionListener = exceptionListener;
    }

    /** Start listening for a fingerprint identification. */
    protected abstract void startListening();

    /** Stop listening for a fingerprint identification. */
    protected abstract void stopListening();


//region base=============================================================================================================================

	protected Activity activity;
	private FingerprintIdentifyListener listener;
	private FingerprintIdentifyExceptionListener exceptionListener;

    private int failedCount = 0;		// 记录指纹识别尝试的次数
    private int maxAttempts = 3;		// 允许用户尝试指纹识别的最大次数。
    private boolean hardwareEnabled = false;	// 返回移动设备是否存在指纹硬件。
	private boolean hasEnrolledFingerprint = false;	// 返回移动设备中是否至少存在一个登记的指纹。
	private boolean cancelled = false;	// 标记指纹识别取消。用于处理异步回调。
	/**
	 * Set by startIdentify. resume() restarts only while this is true.
	 */
	private boolean listening = false;

    /**
     * Begins listening for fingerprint identification.
     *
     * @param maxAttemptsParam
     *            number of attempts allowed before the identification fails
     * @param callBack
     *            listener notified of the identification results
     */
	public void startIdentify(int maxAttemptsParam, FingerprintIdentifyListener callBack) {
        // A new session clears the count and the cancelled flag, so it starts fresh even after an
        // earlier success or fatal failure.
        maxAttempts = maxAttemptsParam;
        listening = true;
		this.listener = callBack;
		cancelled = false;
		failedCount = 0;
		startListening();
	}

	/**
	 * Resume listening for fingerprint identification.
	 */
	public void resume() {
		// After success or fatal failure, failedCount equals maxAttempts, so resume() does nothing
		// until startIdentify is called again.
		if (listening && listener != null && failedCount < maxAttempts) {
			cancelled = false;
			startListening();
        }
	}

	/** Cancel listening for fingerprint identification. */
    public void cancel() {
		// The flag is set before stopping, so late callbacks from the reader are ignored by the
		// notify methods.
		cancelled = true;
		stopListening();
	}

	protected void notifyException(Throwable t) {
		if (exceptionListener != null && t != null) {
			exceptionListener.onException(t);
		}
	}

	protected void notifySuccess() {
		if (cancelled) {
			return;
		}

		failedCount = maxAttempts; // making sure fingerprint auth cannot be reused.
		if (listener != null) {
			// The listener runs later on the UI thread. cancel() below has already set cancelled
			// by then.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    listener.onSucceeded();
				}
			});
		}

		cancel();
	}

	protected void notifyFailure() {
		if (cancelled) {
			return;
		}

		failedCount++;

		// With maxAttempts 3, failures one and two report 2 and 1 attempts left, and the third
		// becomes a fatal failure.
		if (failedCount < maxAttempts) {
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        listener.onFailedAttempt(maxAttempts - failedCount);
					}
				});
			}

			// Subclasses returning false do not restart the scan after a single failed attempt.
			if (shouldContinueOnFailure()) {
				startListening();
			}
        } else {
			notifyFatalFailure();
		}
	}

	protected void notifyFatalFailure() {
		if (cancelled) {
			return;
		}

		failedCount = maxAttempts;// making sure fingerprint auth cannot be reused.

		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                   listener.onFailure();
				}
			});
		}

		cancel();
	}

	/**
	 * Returns whether the device has fingerprint hardware and has at least one
	 * fingerprint enrolled.
	 */
	public boolean isFingerprintReady() {
		return hardwareEnabled && hasEnrolledFingerprint;
	}

	/**
	 * Returns whether the device has fingerprint hardware.
	 */
	public boolean isHardwareEnabled() {
		return hardwareEnabled;
	}

	protected void setHardwareEnabled(boolean hardwareEnabled) {
		this.hardwareEnabled = hardwareEnabled;
	}

	/**
	 * Returns whether at least one fingerprint is enrolled.
	 */
	public boolean hasEnrolledFingerprint() {
		return hasEnrolledFingerprint;
	}

	protected void setHasEnrolledFingerprint(boolean hasEnrolledFingerprint) {
		this.hasEnrolledFingerprint = hasEnrolledFingerprint;
	}

    /** Whether or not the fingerprint identification process can continue. */
	protected boolean shouldContinueOnFailure() {
		return true;
	}

//endregion base=============================================================================================================================

}
