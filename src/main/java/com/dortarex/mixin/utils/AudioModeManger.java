/*
 * Switches audio output between the loudspeaker and the earpiece using the proximity sensor.
 * register must run first: it gets the AudioManager, registers the sensor listener and creates a
 * proximity wake lock, all of which the listener uses. A near reading sends audio to the earpiece,
 * holds the lock that turns the screen off and tells the speaker listener false. A far reading
 * restores the speaker, releases the lock and tells the listener true. unregister returns to
 * speaker output.
 */
package com.dortarex.mixin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

public class AudioModeManger {

    private SensorManager sensorManager;//定义传感器管理器
    private Sensor proximitySensor;//传感器

    private PowerManager powerManager = null;//电源管理对象
    private PowerManager.WakeLock wakeLock = null;//屏幕唤醒

    private AudioManager audioManager;//音频管理器

    private onSpeakerListener speakerListener;

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared through this
     * method.
     */
    public void setSpeakerListener(onSpeakerListener speakerListener) {
        if (speakerListener != null) {
            this.speakerListener = speakerListener;
        }
    }

    public interface onSpeakerListener {
        void onSpeakerStateChanged(boolean isSpeakerOutput);
    }

    //传感器事件监听器
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading at or above the sensor's maximum range counts as far: with a maximum of 5,
            // a reading of 5 selects the speaker and 0 selects the earpiece.
            if (event.values[0] >= proximitySensor.getMaximumRange()) {
                applyAudioMode(true);

                if (speakerListener != null) {
                    speakerListener.onSpeakerStateChanged(true);
                }
                // 远离手机
                if (wakeLock.isHeld()) {
                    // Turning off reference counting lets this single release free the lock even
                    // if acquire ran more than once.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.release(); // 释放设备电源锁
                }
            } else {
                applyAudioMode(false);

                if (speakerListener != null) {
                    speakerListener.onSpeakerStateChanged(false);
                }
                // 贴近手机
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(); // 申请设备电源锁
                }
            }

        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @SuppressLint("InvalidWakeLockTag")
    public void register(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);//获取传感器管理器的实例
        if (sensorManager != null && sensorListener != null) {
            //通过传感器管理器获得相应的传感器
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // The listener is registered as soon as the sensor is found, but it also uses the wake
            // lock created further down.
            sensorManager.registerListener(sensorListener//注册传感器监听器
                    , proximitySensor
                    , SensorManager.SENSOR_DELAY_NORMAL
            );
        }

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK lets the system switch the screen off while an object
            // is near the sensor and the lock is held.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
        }
    }

    public void unregister() {
        if (sensorManager != null && sensorListener != null) {
            // Output is put back on the speaker before the listener is removed, so no call state
            // stays on the earpiece.
            applyAudioMode(true);//外放
            sensorManager.unregisterListener(sensorListener);//注销传感器监听器
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private void applyAudioMode(boolean isSpeakerOn) {
        if (isSpeakerOn) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Writes the current music volume back unchanged; flags 0 means no volume UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
        } else {
            audioManager.setSpeakerphoneOn(false);//关闭扬声器
            // Speaker off uses MODE_IN_COMMUNICATION from API 21 and MODE_IN_CALL below it; both
            // branches set the voice-call stream to its maximum volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);
            }
        }
    }
}
