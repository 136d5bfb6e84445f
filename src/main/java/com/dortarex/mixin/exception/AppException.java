/*
 * Builds categorised application exceptions and also serves as the crash handler for uncaught
 * exceptions. The static factories each set a byte type, an int code and an optional cause, and
 * the classify methods choose the type from the exception's class. createDefault makes the handler
 * instance, which remembers whatever default handler is installed at that moment, so it has to run
 * before its result is installed. On a crash it formats a text report and hands it, with the
 * current Activity, to UIHelper on a pool thread. If there is no Activity, it passes the crash to
 * the remembered handler.
 */
package com.dortarex.mixin.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 根据需要自定义的应用程序异常类
 * 
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {

	private final static String TAG = AppException.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	/**
	 * Only the no-argument constructor sets this, so instances made by the factories hold null
	 * here.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	/**
	 * Category set by the factory: 1 for unknown host or connect failures, 2 socket, 3 forCode, 4
	 * wrap, 7 other IOException, 8 wrapRuntime.
	 */
	private byte type;
	private int code;

	private AppException() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}
	
	/**
	 * 网络请求异常
	 */
	public static AppException forCode(int code) {
		return new AppException((byte) 3, code, null);
	}

	/**
	 * 未知异常
	 */
	public static AppException wrap(Exception excp) {
		return new AppException((byte) 4, 0, excp);
	}

	/**
	 * 套接字异常
	 */
	public static AppException forSocket(Exception excp) {
		return new AppException((byte) 2, 0, excp);
	}

	/**
	 * 网络异常
	 */
	public static AppException classifyNetwork(Exception excp) {
		// UnknownHostException and ConnectException are both IOExceptions, so they must be tested
		// first or they would get type 7.
		if ((excp instanceof UnknownHostException)
				|| (excp instanceof ConnectException)) {
			return new AppException((byte) 1, 0, excp);
		} else if (excp instanceof IOException) {
			return new AppException((byte) 7, 0, excp);
		}
		// A null argument also ends up here, because instanceof is false for null.
		return wrapRuntime(excp);
	}
	
	/**
	 * run异常
	 */
	public static AppException wrapRuntime(Exception e) {
		return new AppException((byte) 8, 0, e);
	}

	public static AppException classifyRequest(Exception excp) {
		if ((excp instanceof UnknownHostException)
				|| (excp instanceof ConnectException)) {
			return new AppException((byte) 1, 0, excp);
		}else if(excp instanceof HttpRetryException){
			return wrap(excp);
		}else if (excp instanceof SocketException){
			return forSocket(excp);
		}
		return wrap(excp);
	}
	
	public static AppException createDefault() {
		return new AppException();
		
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// When reportCrash has scheduled a report, the earlier handler is not called.
		if (!reportCrash(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private boolean reportCrash(Throwable ex) {
		if (ex == null)
			return false;
		// The foreground Activity is the context for the report UI, and without one the crash goes
		// to the earlier handler.
		final Context context = AppManager.getInstance().getCurrentActivity();
		if (context == null)
			return false;
		// The report is built on the crashing thread, before the work moves to the pool.
		final String crashReport = buildReport(ex);

		ThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {

				// Looper.prepare gives this worker thread a message queue so handleCrashReport can
				// use Looper-bound UI. Looper.loop then keeps the thread processing messages.
				Looper.prepare();

				UIHelper.handleCrashReport(context, crashReport);

				Looper.loop();
			}
		});
		return true;
	}

	private String buildReport(Throwable ex) {
		PackageInfo info = AppContext.getInstance().getPackageInfo2();
		// The report has a version line, an Android release and model line, an exception message
		// line, and then one line for each stack frame.
		StringBuilder str = new StringBuilder();

		str.append("Version: ").append(info.versionName).append("(")
				.append(info.versionCode).append(")\n");
		str.append("Android: ").append(Build.VERSION.RELEASE).append("(")
				.append(Build.MODEL).append(")\n");
		str.append("Exception: ").append(ex.getMessage());
		str.append("\n");
		StackTraceElement[] elements = ex.getStackTrace();
		for (StackTraceElement element : elements) {
			str.append(element.toString());
			str.append("\n");
		}
		return str.toString();
	}
}
