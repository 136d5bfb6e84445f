/*
 * Abstract background service that gets locations from the AMap location SDK and hands them to a
 * subclass through IBaseLocation. onCreate builds a high-accuracy client whose interval comes from
 * getLocationInterval. It also prepares a broadcast PendingIntent with action "LOCATION" and
 * registers a receiver for that same action. onStartCommand starts locating and sets a repeating
 * elapsed-realtime wakeup alarm; each alarm broadcast calls startLocation again.
 * MyLocationListener drops stale results and turns successful ones into BaseLocation. onDestroy
 * cancels the alarm, destroys the client and unregisters the receiver.
 */
package com.dalsanor.gpslib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AMapGpsService extends Service implements IBaseLocation {

	/**
	 * Shared by every call of formatTime. It is built on the first call with that call's pattern;
	 * later calls reapply their own pattern to it.
	 */
	private static SimpleDateFormat dateFormat;

	//region 成员变量=====================================================================================================

	private final String logTag = "dds_gps";
	/**
	 * Time of the most recently seen result; 0 before the first one.
	 */
	private long lastLocationTime;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption clientOption = null;
	/**
	 * Created at field initialisation, so it already exists when onCreate hands it to the client.
	 */
	private MyLocationListener locationListener = new MyLocationListener();

	private Intent alarmIntent = null;
	private PendingIntent alarmPendingIntent = null;
	private AlarmManager alarmManager = null;

	//endregion

	//region 生命周期=====================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		locationClient = new AMapLocationClient(getApplicationContext());
		clientOption = createLocationOption();
		locationClient.setLocationListener(locationListener);

		//收到的广播为intent的action,与Intent的ComponentName，IntentFilter匹配
		alarmIntent = new Intent();
		// The action must equal the one added to the filter below, or the alarm broadcast never
		// reaches wakeupReceiver.
		alarmIntent.setAction("LOCATION");

		alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("LOCATION");
		// Registered here and unregistered in onDestroy.
		registerReceiver(wakeupReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The option is applied and startLocation() is called only when isStarted() returns false. Otherwise a start
		// command changes nothing.
		if (locationClient != null && !locationClient.isStarted()) {
			// The same interval drives both the SDK option and the alarm. If getLocationInterval
			// returns 60000, the first alarm fires 60 s after the start and then every 60 s.
			locationClient.setLocationOption(clientOption);
			locationClient.startLocation();// 启动定位
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + getLocationInterval(), getLocationInterval(), alarmPendingIntent);
		}
		// Returns the default start mode of Service.
		return super.onStartCommand(intent, flags, startId);
	}

	private BroadcastReceiver wakeupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("LOCATION".equals(intent.getAction())) {
				// The client is null after onDestroy, so a late broadcast does nothing.
				if (locationClient != null) {
					locationClient.startLocation();// 启动定位

					if (Build.VERSION.SDK_INT >= 26) {
						// On API 26 and up, this runs on every alarm and builds a new notification
						// each time. The channel itself is created only once per instance.
						locationClient.enableBackgroundLocation(2001, createNotification());
					}
				}
			}
		}
	};

	/**
	 * 构造定位参数实例
	 *
	 * @return 定位参数
	 */
	private AMapLocationClientOption createLocationOption() {
		// The local variable shadows the field; onCreate stores the returned option in the field.
		AMapLocationClientOption clientOption = new AMapLocationClientOption();
		clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// HTTP timeout of 30 seconds.
		clientOption.setHttpTimeOut(30 * 1000);
		clientOption.setInterval(getLocationInterval());
		return clientOption;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(alarmManager != null)
			alarmManager.cancel(alarmPendingIntent);

		if (locationClient != null) {
			// After destroying the client, the field is set to null so the null checks in
			// onStartCommand and the receiver skip it.
			locationClient.onDestroy();
			locationClient = null;
			clientOption = null;
		}

		// The field is set to null after unregistering, so this check blocks a second unregister
		// call.
		if (wakeupReceiver != null) {
			unregisterReceiver(wakeupReceiver);
			wakeupReceiver = null;
		}
	}
	//endregion

	//region 回调=====================================================================================================

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	/**
	 * 高德回调
	 */
	public class MyLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {

			// 忽略时间不晚于上一次的定位结果
			if (amapLocation.getTime() <= lastLocationTime) {
				lastLocationTime = amapLocation.getTime();
				return;
			}
			lastLocationTime = amapLocation.getTime();

			// Only error code 0 reaches onLocationReceived; other results are dropped without
			// notice.
			if (amapLocation.getErrorCode() == 0) {
				BaseLocation location = new BaseLocation();
				location.setLocationType(amapLocation.getLocationType());
				location.setAddress(amapLocation.getAddress());
				location.setLongitude(amapLocation.getLongitude());
				location.setLatitude(amapLocation.getLatitude());
				location.setTime(formatTime(amapLocation.getTime(), "yyyy-MM-dd HH:mm:ss"));
				location.setCountry(amapLocation.getCountry());
				location.setCity(amapLocation.getCity());
				location.setProvince(amapLocation.getProvince());
				location.setDistrict(amapLocation.getDistrict());
				location.setStreet(amapLocation.getStreet());
				onLocationReceived(location);
			}
		}
	}

	//endregion

	//region 功能方法=====================================================================================================

	/**
	 * 将时间戳格式化为字符串类型的方法
	 *
	 * @param timeStamp
	 * @param timeFormat 例如：yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static String formatTime(long timeStamp, String timeFormat) {
		// A null or empty pattern falls back to the default.
		if (TextUtils.isEmpty(timeFormat)) {
			timeFormat = "yyyy-MM-dd HH:mm:ss";
		}
		if (dateFormat == null) {
			try {
				// An invalid first pattern leaves the field null. This call then returns "NULL",
				// and the next call tries to build the formatter again.
				dateFormat = new SimpleDateFormat(timeFormat, Locale.CHINA);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			dateFormat.applyPattern(timeFormat);
		}
		// The long is boxed and formatted as milliseconds since the epoch.
		return dateFormat == null ? "NULL" : dateFormat.format(timeStamp);
	}

	private NotificationManager notificationManager = null;
	/**
	 * Per-instance flag, so the "gps" channel is created at most once for each service object.
	 */
	boolean channelCreated = false;

	private Notification createNotification() {

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			if (!channelCreated) {
				NotificationChannel channel = new NotificationChannel("gps", "BackgroundLocation",
						NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration(false);
				channel.enableLights(false);
				channel.setShowBadge(false);
				channel.setSound(null, null);
				channel.setVibrationPattern(new long[]{0});
				notificationManager.createNotificationChannel(channel);
				channelCreated = true;
			}
			// The channel id must match the channel created above.
			builder = new Notification.Builder(getApplicationContext(), "gps");
		} else {
			builder = new Notification.Builder(getApplicationContext());
		}
		// Sound is set to null and the vibration pattern to {0}, matching the silent channel.
		builder.setSmallIcon(R.drawable.gps_ic_launcher)
				.setContentTitle(getString(R.string.gps_notification))
				.setDefaults(8)
				.setContentText(getString(R.string.gps_notification_content))
				.setVibrate(new long[]{0})
				.setSound(null)
				.setWhen(System.currentTimeMillis());
		return builder.build();
	}
	//endregion
}
