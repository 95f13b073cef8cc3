/*
 * Bridges the React Native JS layer to Android services: launching activities by class name, going
 * to the home screen, returning the channel string, proximity-sensor events, headset detection,
 * two one-shot sound players, an installed-app lookup by label, and a device identifier lookup.
 * The constructor registers a headset and Bluetooth broadcast receiver, which invalidate
 * unregisters. It also subscribes to host lifecycle events and, when an activity exists at
 * construction time, to MainActivity permission results. Proximity events reach JS as
 * "sensorChanged" only between registerSensorListener and unregisterSensorListener. Each sound
 * method owns its own MediaPlayer field, which is cleared once that player is stopped or has
 * completed.
 */
package com.valmetix.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.valmetix.chat.util.ChannelUtil;
import com.valmetix.chat.util.LogUtil;
import com.valmetix.chat.util.PushVendorChecker;
import com.valmetix.chat.util.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nonnull;

public class MainModule extends ReactContextBaseJavaModule implements SensorEventListener, LifecycleEventListener, MainActivity.OnRequestPermissionResultListener {

    private static final String TAG = "MainModule";
    /**
     * Set by registerSensorListener and cleared by unregisterSensorListener, so a null value means
     * no proximity listener is registered.
     */
    private SensorManager sensorManager;
    /**
     * Read in onSensorChanged for its maximum range, so it must have been assigned by
     * registerSensorListener before any event arrives.
     */
    private Sensor sensor;
    /**
     * Replaced in the constructor by the value from ChannelUtil; "none" is only the initial value
     * of the field.
     */
    private String mChannel = "none";
    private AudioManager audioManager;
    private MediaPlayer mPlayer;
    private MediaPlayer mRandomPlayer;

    private ReactApplicationContext mContext;

    public MainModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // The receiver is registered once per module instance, on the application context, and
        // unregistered when the host discards the module (invalidate).
        mContext.registerReceiver(mReceiver, filter);
        // 监听蓝牙耳机在音乐播放时的连接和断开

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mChannel = ChannelUtil.getChannel(mContext);

        mContext.addLifecycleEventListener(this);

        // The cast assumes the current activity is a MainActivity. If no activity exists yet when
        // the module is built, this instance never receives permission results.
        MainActivity activity = (MainActivity) mContext.getCurrentActivity();
        if (activity != null) {
            activity.addPermissionResultListener(this);
        }
    }

    @ReactMethod
    public void getChannel(Callback cb) {
        // Returns the channel read once at construction; later changes are not seen.
        cb.invoke(mChannel);
    }

    /**
     * RN发起原生跳转
     * @param targetClassName 目标跳转类
     * @param params 传递参数
     */
    @ReactMethod
    public void startActivityFromJS(String targetClassName,String params) {
        // Class.forName needs a fully qualified class name. An unknown name becomes a
        // JSApplicationIllegalArgumentException raised back to the bridge, while a missing current
        // activity makes the call do nothing.
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                // 使用currentActivity参数跳转至指定页面
                Class<?> activityClass = Class.forName(targetClassName);
                Intent i = new Intent(currentActivity, activityClass);
                // The JS string reaches the target activity unparsed, under the extra key
                // "params".
                i.putExtra("params",params);
                // The activity is started through the application context, not the activity, so
                // FLAG_ACTIVITY_NEW_TASK is required; SINGLE_TOP reuses an instance already at the
                // top instead of stacking a copy.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(
                        mContext, R.anim.photo_fade_in, R.anim.photo_fade_out_nothing);
                ActivityCompat.startActivity(mContext, i, optionsCompat.toBundle());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new JSApplicationIllegalArgumentException("can't find the Activity : "+e.getMessage());
        }
    }

    /**
     * 启动APP
     * @param targetClassName 目标跳转类
     */
    @ReactMethod
    public void launchApp(String targetClassName) {
        // Same launch path as startActivityFromJS, but with no extras and no SINGLE_TOP, so an
        // existing top instance is not reused.
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                // 使用currentActivity参数跳转至指定页面
                Class<?> activityClass = Class.forName(targetClassName);
                Intent i = new Intent(currentActivity, activityClass);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(
                        mContext, R.anim.photo_fade_in, R.anim.photo_fade_out_nothing);
                ActivityCompat.startActivity(mContext, i, optionsCompat.toBundle());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new JSApplicationIllegalArgumentException("can't find the Activity : "+e.getMessage());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // 检测硬件耳机是否插入，插入时不处理距离事件
        if (isHeadsetOn()) {
            return;
        }

        for (float value : sensorEvent.values) {
            LogUtil.i(getName(),"值=" + value);
        }
        // Proximity sensors commonly report either their maximum range (far) or a smaller value
        // (near). With a range of 5.0, a reading of 5.0 emits true (away from the ear) and a
        // reading of 0.0 emits false (held to the ear).
        if (sensorEvent.values[0] >= sensor.getMaximumRange()) { //远离了传感器
            LogUtil.i(getName(), "onSensorChanged: 远离听筒");
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("sensorChanged",true);
        } else { //靠近传感器
            LogUtil.i(getName(), "onSensorChanged: 贴近耳朵");
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("sensorChanged",false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    // 判断是否检测了耳机存在（有线耳机或蓝牙SCO耳机）
    private boolean isHeadsetOn() {
        // From Android M the output device list is scanned, and only wired headsets and Bluetooth
        // SCO devices count. Other outputs, such as Bluetooth A2DP, leave this false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (audioDevices.length > 0) {
                for (int i = 0; i < audioDevices.length; i++) {
                    if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || audioDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        return true;
                    }
                }
            }
        } else {
            // Before M only a wired headset can be detected.
            if (audioManager.isWiredHeadsetOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册传感器监听
     */
    @ReactMethod
    public void registerSensorListener() {
        // Registration needs the current activity for the sensor service; without one the call
        // returns silently and no events follow.
        if (getCurrentActivity() == null)
            return;
        sensorManager = (SensorManager) getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);//得到传感器管理器
        if (sensorManager == null)
            return;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);//得到距离传感器
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);//为传感器管理器注册距离传感器
        LogUtil.i(getName(), "注册了");
    }

    /**
     * 解注册
     */
    @ReactMethod
    public void unregisterSensorListener() {
        // unregisterListener(this) detaches this module from every sensor. Clearing the manager
        // makes repeated calls harmless.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        LogUtil.i(getName(), "解注了");
    }

    /**
     * 回到桌面
     */
    @ReactMethod
    public void goHome(Callback callback){
        // The callback reports strings, not booleans: "false" after the home intent is started,
        // and "true" when no activity was available to start it.
        Intent home = new Intent();
        home.setAction(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);

        // CATEGORY_DEFAULT is added only when PushVendorChecker reports no match, so the home
        // intent resolves differently per device vendor.
        if (!PushVendorChecker.isVendorMatched())
            home.addCategory(Intent.CATEGORY_DEFAULT);

        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.startActivity(home);
            callback.invoke("false");
        } else {
            callback.invoke("true");
        }
    }

    /**
     * 显示Toast
     */
    @ReactMethod
    public void showToast() {
        // Uses the current activity as the toast context and always shows the same
        // exit-confirmation text.
        ToastUtil.show(getCurrentActivity(), "再次点击退出应用");
    }

    /**
     * 是否插有耳机
     */
    @ReactMethod
    public void getHeadsetOn(Callback cb) {
        cb.invoke(isHeadsetOn());
    }

    /**
     * 播放Z音
     */
    @ReactMethod
    public void playSound() {
        // A player that is still playing is left alone, so repeated calls do not restart or
        // overlap the sound. A held player that is not playing is released and rebuilt from the
        // raw resource before starting.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                LogUtil.i("ReactNative", "mediaPlayer is playing");
            } else {
                mPlayer.release();
                mPlayer = null;
                mPlayer = MediaPlayer.create(mContext, R.raw.prefix_audio_z);
                mPlayer.start();
            }
            // The completion listener is attached again here in both sub-branches. It releases the
            // finished player and clears the field, so the next call takes the creation branch.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    mPlayer = null;
                }
            });
            LogUtil.i("ReactNative", "mediaPlayer is not null");
        } else {
            LogUtil.i("ReactNative", "playSound");
            mPlayer = MediaPlayer.create(mContext, R.raw.prefix_audio_z);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    mPlayer = null;
                }
            });
            mPlayer.start();
        }
    }

    /**
     * 播放随机匹配铃声
     */
    @ReactMethod
    public void playRandomSound() {
        // Same control flow as playSound, but on a separate field and resource, so the match ring
        // and the Z sound can play at the same time.
        if (mRandomPlayer != null) {
            if (mRandomPlayer.isPlaying()) {
                LogUtil.i("ReactNative", "mRandomPlayer is playing");
            } else {
                mRandomPlayer.release();
                mRandomPlayer = null;
                mRandomPlayer = MediaPlayer.create(mContext, R.raw.random_video_ring);
                mRandomPlayer.start();
            }
            mRandomPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    mRandomPlayer = null;
                }
            });
            LogUtil.i("ReactNative", "mRandomPlayer is not null");
        } else {
            LogUtil.i("ReactNative", "playRandomSound");
            mRandomPlayer = MediaPlayer.create(mContext, R.raw.random_video_ring);
            mRandomPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    mRandomPlayer = null;
                }
            });
            mRandomPlayer.start();
        }
    }

    /**
     * 停止播放Z音
     */
    @ReactMethod
    public void stopSound() {
        // Only a playing player is stopped and released; a call while idle leaves the field
        // untouched.
        if (mPlayer != null && mPlayer.isPlaying()) {
            LogUtil.i("ReactNative", "stopSound");
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 停止播放随机匹配铃声
     */
    @ReactMethod
    public void stopRandomSound() {
        // Mirrors stopSound for the random-match ring player.
        if (mRandomPlayer != null && mRandomPlayer.isPlaying()) {
            LogUtil.i("ReactNative", "stopRandomSound");
            mRandomPlayer.stop();
            mRandomPlayer.release();
            mRandomPlayer = null;
        }
    }

    // 监听耳机插入
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            // 蓝牙耳机连接状态发生变化
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                if (BluetoothHeadset.STATE_CONNECTED == blueadapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {

                } else if (BluetoothHeadset.STATE_DISCONNECTED == blueadapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {

                }
            }

            if (intent.getAction() == Intent.ACTION_HEADSET_PLUG) {
                // For ACTION_HEADSET_PLUG the "state" extra is 1 when plugged and 0 when
                // unplugged; a missing extra is read as 0.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {

                } else if (state == 0) {

                }
            }
        }
    };

    @Override
    public void onHostResume() {
        // Lifecycle callbacks here only log; sensor and player state are not touched on resume or
        // pause.
        LogUtil.v("ReactNativeJS","onHostResume");
    }

    @Override
    public void onHostPause() {
        LogUtil.v("ReactNativeJS","onHostPause");
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void invalidate() {
        // Pairs with the registration in the constructor. It must run at most once per instance,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * 获取应用列表
     */
    @ReactMethod
    public void getAppList(String appNames, Callback cb) {
        // appNames is a comma-separated list of app labels. Entries are not trimmed, so for "Foo,
        // Bar" the second entry " Bar" only matches a label with a leading space. String.split
        // also drops trailing empty entries.
        WritableArray list = Arguments.createArray();

        String names[] = appNames.split(",");

        PackageManager pm=mContext.getPackageManager();
        List<PackageInfo> packinfos = pm.getInstalledPackages(0);
        LogUtil.i("MainModule", "安装应用个数："+packinfos.size());

        // The output is ordered by requested name first, then by installed-package order. A name
        // listed twice yields its matches twice, and a name with no match adds nothing.
        for(int i=0;i<names.length;i++){
            // The installed list is walked once per entry, so labels are loaded entries × packages
            // times.
            for (PackageInfo packinfo : packinfos) {
                String app_pkg = packinfo.packageName;

                ApplicationInfo appInfo = packinfo.applicationInfo;
                String app_name = appInfo.loadLabel(pm).toString();

                //Only display the non-system app info
                //判断此应用是否为系统应用
                if((appInfo.flags& ApplicationInfo.FLAG_SYSTEM)==1){
                    //系统应用
                    LogUtil.d("MainModule", "包名："+app_pkg+",应用名称："+app_name+"，安装时间："+packinfo
                            .firstInstallTime+"，该产品是系统应用");
                } else {
                    //非系统应用
                    LogUtil.i("MainModule", "包名："+app_pkg+",应用名称："+app_name+"，安装时间："+packinfo
                            .firstInstallTime+"，该产品是用户应用");

                    // Matching is an exact, case-sensitive comparison of the label loaded for the
                    // current locale.
                    if (app_name.equals(names[i])) {
                        WritableMap map = Arguments.createMap();
                        map.putString("appPkg", app_pkg);
                        map.putString("appName", app_name);
                        list.pushMap(map);
                    }
                }
            }
        }
        // The callback receives an array of {appPkg, appName} maps, which is empty when nothing
        // matched.
        cb.invoke(list);
    }


    @Override
    @Nonnull
    public String getName() {
        // This string is the name under which JS looks up the module.
        return "MainModule";
    }

    /**
     * Builds a player for the Z sound from a file descriptor of the raw resource. No prepare call
     * is made, so the returned player still needs preparing before it can start. On IOException
     * the player is returned without a data source.
     */
    private MediaPlayer createPlayer() {
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getResources()
                .openRawResourceFd(R.raw.prefix_audio_z);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mMediaPlayer;
    }

    /**
     *  前端调用获取IMEI
     */
    @ReactMethod
    public void getIMEINumber(Promise promise) {
        // The promise always resolves, never rejects. Without READ_PHONE_STATE, or with no current
        // activity, it resolves with an empty string.
        String imei = "";
        if (checkPermission()) {
            // Below Android Q the IMEI is read synchronously. From Q onward the SDK callback
            // supplies an OAID instead, and the promise resolves inside that callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imei = getIMEI(mContext);
                LogUtil.i("ReactNativeJS", "imei==" + imei);
                setPromise(promise,imei);
            } else {
                LogUtil.i("ReactNativeJS", "大于等于Android Q");
                try {
                    MdidSdkHelper.InitSdk(mContext, true, new IIdentifierListener() {
                        @Override
                        public void OnSupport(boolean isSupport, IdSupplier supplier) {
                            if (isSupport) {
                                String oaid = supplier.getOAID();
                                LogUtil.i("ReactNativeJS", oaid);
                                setPromise(promise,oaid);
                            } else {
                                setPromise(promise,"");
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure to start the SDK still resolves the promise, with an empty
                    // identifier.
                    setPromise(promise,"");
                }
            }
        } else {
            LogUtil.i("ReactNativeJS", "没权限");
            setPromise(promise,"");
        }
    }

    /**
     * Wraps any identifier in a map under the single key "IMEI", whether the value is an IMEI, an
     * OAID or empty.
     */
    private void setPromise(Promise promise,String IMEI) {
        WritableMap map = Arguments.createMap();
        map.putString("IMEI", IMEI);
        promise.resolve(map);
    }

    /**
     * Permission results carrying any other request code are ignored in onRequestPermissionResult.
     */
    final private static int REQ_PERMISSION_CODE = 0x1003;

    /**
     * 检查是否获取权限
     */
    public boolean checkPermission() {
        // The permission is checked against the current activity, so the method reports false
        // whenever no activity is attached.
        if (mContext.getCurrentActivity() != null){
            int permission = ActivityCompat.checkSelfPermission(mContext.getCurrentActivity(), "android.permission.READ_PHONE_STATE");

            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public String getIMEI(Context context) {
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {

            // getImei(int) is looked up by reflection and read for slots 0 and 1.
            Class<?> clazz = telephonyManager.getClass();
            Method getImei = clazz.getMethod("getImei",int.class);
            String imei0 = (String) getImei.invoke(telephonyManager,0);
            String imei1 = (String) getImei.invoke(telephonyManager,1);
            // If slot 1 is empty, slot 0 is returned as is, even if it is also null or empty.
            if (TextUtils.isEmpty(imei1))
                return imei0;
            else {
                if (!TextUtils.isEmpty(imei0)) {
                    // With both slots filled, the lexicographically smaller value wins. For
                    // example, "123" and "456" give "123" in either slot order, so dual-SIM
                    // devices report a stable value.
                    if (imei0.compareTo(imei1) <= 0) {
                        imei = imei0;
                    } else {
                        imei = imei1;
                    }
                } else {
                    imei = imei1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflective failure, including exceptions wrapped in InvocationTargetException,
            // falls back to getDeviceId.
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for REQ_PERMISSION_CODE with a non-null result array are handled. Below Q
        // the IMEI is read; otherwise ANDROID_ID is read. In both cases the value is held in a
        // local variable.
        if(requestCode == REQ_PERMISSION_CODE) {
            if (grantResults != null) {
                LogUtil.i("ReactNativeJS", "onRequestPermissionResult");
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                    String imei = getIMEI(mContext);
                } else {
                    String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        }
    }
}
