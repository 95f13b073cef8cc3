/*
 * Drives MainModule as JS would, through a fresh ReactHost per test, and checks the lines it
 * prints after Robolectric shadows stage the device. The list that run answers is the host's live
 * output, so a list kept from an earlier run also holds the lines of later calls. The sound test
 * builds its own module and reads its private players by reflection.
 */
package com.valmetix.chat;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainModuleTest {
    private final ReactHost host = new ReactHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getChannelAnswersTheManifestChannel() throws Exception {
        // The answer arrives as a one-element args array, and the CHANNEL meta-data is expected to
        // be official.
        assertEquals("[\"official\"]", host.ask("MainModule.getChannel()").toString());
    }

    @Test
    public void startActivityFromJSAndLaunchAppOpenTheNamedActivity() throws Exception {
        // The JSON string given as params is expected back in the started intent's extras, under
        // the key params.
        List<String> out = host.run("MainModule.startActivityFromJS(\"com.valmetix.chat.MainActivity\", \"{\\\"id\\\":7}\")");
        assertTrue(out.get(out.size() - 1), out.get(out.size() - 1).matches("started .*MainActivity.* Bundle\\[\\{params=\\{\"id\":7}}]"));
        // Without params the started intent has no extras, so they print as null.
        out = host.run("MainModule.launchApp(\"com.valmetix.chat.MainActivity\")");
        assertTrue(out.get(out.size() - 1).matches("started .*MainActivity.* null"));
        // An unknown class name makes the module throw, and ReactHost prints the cause on a !!
        // line.
        out = host.run("MainModule.launchApp(\"com.valmetix.chat.Missing\")");
        assertEquals("MainModule.launchApp !! com.facebook.react.bridge.JSApplicationIllegalArgumentException: "
                + "can't find the Activity : com.valmetix.chat.Missing", out.get(out.size() - 1));
    }

    @Test
    public void proximityEventsSayFarOrNearUnlessAHeadsetIsOn() {
        // The proximity sensor's maximum range is 5. An event reading 5 is expected to print true,
        // and one reading 0 to print false.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(SensorManager.class));
        sensors.addSensor(proximity);
        List<String> out = host.run("MainModule.registerSensorListener()");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(List.of("event sensorChanged true", "event sensorChanged false"), out.subList(out.size() - 2, out.size()));

        // From here no event line may appear: first because a wired headset is plugged in, then
        // because the listener is gone even with only the speaker.
        int seen = out.size();
        plugHeadset(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        host.run("MainModule.unregisterSensorListener()");
        plugHeadset(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(seen, out.size());
    }

    @Test
    public void getHeadsetOnSeesWiredAndScoHeadsetsOnly() throws Exception {
        // Only a wired headset or a Bluetooth SCO device counts. plugHeadset replaces the outputs,
        // so wired headphones alone answer false again.
        assertEquals("[false]", host.ask("MainModule.getHeadsetOn()").toString());
        plugHeadset(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertEquals("[true]", host.ask("MainModule.getHeadsetOn()").toString());
        plugHeadset(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        assertEquals("[false]", host.ask("MainModule.getHeadsetOn()").toString());
    }

    @Test
    public void goHomeStartsTheHomeScreenWithTheDefaultCategoryOffPushVendors() throws Exception {
        // The default manufacturer answers the string false and starts home with both the HOME and
        // DEFAULT categories.
        List<String> out = host.run("MainModule.goHome()");
        assertEquals(List.of("MainModule.goHome -> [\"false\"]", "started Intent { act=android.intent.action.MAIN "
                + "cat=[android.intent.category.HOME,android.intent.category.DEFAULT] } null"), out.subList(out.size() - 2, out.size()));
        // With the manufacturer set to Xiaomi the intent keeps only HOME. out is the host's live
        // list, so it already holds the new line.
        ShadowBuild.setManufacturer("Xiaomi");
        host.run("MainModule.goHome()");
        assertEquals("started Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME] } null", out.get(out.size() - 1));

        List<String> answers = new ArrayList<>();
        // This calls the module directly, on a context with null in place of ReactHost's event
        // printer. The manufacturer is still Xiaomi, so the first callback arg is true.
        new MainModule(new ReactApplicationContext(app, null)).goHome(args -> answers.add((String) args[0]));
        assertEquals(List.of("true"), answers);
    }

    @Test
    public void showToastShowsTheExitHint() {
        List<String> out = host.run("MainModule.showToast()");
        assertEquals("toast 再次点击退出应用", out.get(out.size() - 1));
    }

    @Test
    public void soundsPlayFromTheStartStopAndReleaseThemselvesApart() throws Exception {
        // host.activity() starts the host first, which registers both raw sounds with a 300 ms
        // length. This module is separate from the host's own.
        MainModule module = new MainModule(new ReactApplicationContext(host.activity(), null));
        module.playSound();
        // The private player fields are read by name, so renaming mPlayer or mRandomPlayer breaks
        // this test.
        MediaPlayer first = player(module, "mPlayer");
        assertTrue(first.isPlaying());
        // Playing again while already playing keeps the same player.
        module.playSound();
        assertSame(first, player(module, "mPlayer"));
        module.playRandomSound();
        assertTrue(player(module, "mRandomPlayer").isPlaying());
        // Stopping the random sound drops only its player; the main one keeps playing.
        module.stopRandomSound();
        assertNull(player(module, "mRandomPlayer"));
        assertTrue(first.isPlaying());

        // Once the player is at its 300 ms end and the main looper has run 400 ms, the player
        // completes. Completion is expected to clear mPlayer, so the next play builds a new
        // player.
        shadowOf(first).setCurrentPosition(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(player(module, "mPlayer"));
        module.playSound();
        assertNotSame(first, player(module, "mPlayer"));
        module.stopSound();
        assertNull(player(module, "mPlayer"));
    }

    @Test
    public void getAppListMatchesUserAppsByLabelInTheOrderAsked() throws Exception {
        install("com.example.notes", "Notes", 0);
        install("com.example.system", "Notes", ApplicationInfo.FLAG_SYSTEM);
        // Labels come comma-separated, and the answer follows their order. The system-flagged copy
        // and a label with no match are left out.
        JSONArray apps = host.ask("MainModule.getAppList(\"Notes,Valmetix Chat,Nothing\")").getJSONArray(0);
        assertEquals("[{\"appPkg\":\"com.example.notes\",\"appName\":\"Notes\"},"
                + "{\"appPkg\":\"com.valmetix.chat\",\"appName\":\"Valmetix Chat\"}]", apps.toString());
    }

    @Test
    public void getIMEINumberNeedsThePhonePermissionThenAnswersTheOaid() throws Exception {
        // The answer is empty without the permission, still empty with it while ANDROID_ID is
        // unset, then equal to the ANDROID_ID setting.
        assertEquals("[{\"IMEI\":\"\"}]", host.ask("MainModule.getIMEINumber()").toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("[{\"IMEI\":\"\"}]", host.ask("MainModule.getIMEINumber()").toString());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("[{\"IMEI\":\"a1b2c3\"}]", host.ask("MainModule.getIMEINumber()").toString());
    }

    @Test
    public void permissionResultsAndHostLifecycleReachTheModule() {
        // A bare run only starts the host, and its start resumes the context. The module is
        // expected to log each lifecycle step under ReactNativeJS.
        host.run();
        assertTrue(logged("ReactNativeJS", "onHostResume"));
        host.context().onHostPause();
        assertTrue(logged("ReactNativeJS", "onHostPause"));
        // MainActivity passes both results on, but only code 0x1003 is expected to get logged by
        // the module.
        host.activity().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(logged("ReactNativeJS", "onRequestPermissionResult"));
        host.activity().onRequestPermissionsResult(0x1003, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertTrue(logged("ReactNativeJS", "onRequestPermissionResult"));
    }

    /**
     * Replaces all audio outputs with one device of the given type.
     */
    private void plugHeadset(int type) {
        shadowOf((AudioManager) app.getSystemService(AudioManager.class))
                .setOutputDevices(Collections.singletonList(AudioDeviceInfoBuilder.newBuilder().setType(type).build()));
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the package manager reports, and flags mark the package
        // as a system app when FLAG_SYSTEM is passed.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static MediaPlayer player(MainModule module, String field) throws ReflectiveOperationException {
        Field f = MainModule.class.getDeclaredField(field);
        f.setAccessible(true);
        return (MediaPlayer) f.get(module);
    }

    /**
     * True when any log entry under the tag has exactly this message.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }
}
