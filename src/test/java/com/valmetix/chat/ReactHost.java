/*
 * Starts lazily: the first call to activity(), context(), run() or ask() builds everything, and
 * later calls reuse it. Calls are parsed from text and invoked by reflection. Every answer, event
 * and screen change lands in one output list, and ask searches only the lines its own call added.
 */
package com.valmetix.chat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import android.content.Intent;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the React Native host's part on a Robolectric device: builds MainActivity, a
 * ReactApplicationContext whose current activity it is, and the modules of MainPackage, then makes
 * JS's calls, one a line, `Module.method(args)` with the args as JSON values. Each answer prints
 * `Module.method -> <args as JSON>`, each event `event <name> <payload as JSON>`, a thrown
 * exception `Module.method !! <class>: <message>`, and what the device then shows: each activity
 * started, `started <intent> <extras>`, and a new toast, `toast <text>`.
 * Run with: mvn -q test -Dtest=ReactHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    /**
     * Never cleared, and run() returns this same list, so callers see later lines appear in lists
     * they already hold.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Keyed by getName(), so a later module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    private MainActivity activity;
    private ReactApplicationContext context;
    /**
     * Compared by identity, so the same toast is not printed twice.
     */
    private Toast lastToast;

    @Test
    public void main() throws IOException {
        // Needs the calls system property; each line of the file is one call.
        run(Files.readAllLines(Paths.get(System.getProperty("calls"))).toArray(new String[0]));
    }

    public MainActivity activity() {
        start();
        return activity;
    }

    public ReactApplicationContext context() {
        start();
        return context;
    }

    /** Makes the calls and answers every line printed since this host started. */
    public List<String> run(String... calls) {
        start();
        for (String call : calls) {
            // Blank lines are skipped. shown() runs after each call, so started activities and
            // toasts follow that call's own lines.
            if (!call.trim().isEmpty()) {
                call(call.trim());
                shown();
            }
        }
        return output;
    }

    /** Makes one call and answers the args of its last answer, or null when it gave none. */
    public JSONArray ask(String call) throws JSONException {
        // For MainModule.getChannel() the prefix is "MainModule.getChannel -> ", and that line's
        // tail parses as ["official"]. Only lines from index before onward are searched, last
        // first, so an older answer is never returned. A call that only threw, or never answered,
        // gives null.
        int before = run().size();
        run(call);
        String answer = call.substring(0, call.indexOf('(')) + " -> ";
        for (int i = output.size() - 1; i >= before; i--) {
            if (output.get(i).startsWith(answer)) {
                return new JSONArray(output.get(i).substring(answer.length()));
            }
        }
        return null;
    }

    private void start() {
        if (activity != null) {
            return;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives both raw sounds a 300 ms length and no preparation delay, so the shadow media
        // player can play them.
        for (int sound : new int[]{R.raw.prefix_audio_z, R.raw.random_video_ring}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        context = new ReactApplicationContext(activity,
                (name, data) -> print("event " + name + " " + json(data)));
        context.onHostResume(activity);
        for (NativeModule module : new MainPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    private void call(String call) {
        int open = call.indexOf('(');
        String name = call.substring(0, open);
        NativeModule module = modules.get(name.substring(0, name.indexOf('.')));
        try {
            // The text between the first ( and the last ) becomes a JSON array. For example,
            // MainModule.launchApp("x") gives the args ["x"] under the name MainModule.launchApp.
            JSONArray args = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
            // Takes the first public @ReactMethod whose name follows the dot. With overloads,
            // whichever getMethods lists first wins.
            Method method = Arrays.stream(module.getClass().getMethods())
                    .filter(m -> m.isAnnotationPresent(ReactMethod.class) && name.endsWith("." + m.getName()))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Callback and Promise parameters take no JSON arg, and every other parameter takes
            // the next one in order. Too few args throw a JSONException, which prints as a !!
            // line.
            for (int i = 0, arg = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    // Each invocation prints one line, so a callback called twice prints twice.
                    values[i] = (Callback) answer -> print(name + " -> " + json(answer));
                } else if (types[i] == Promise.class) {
                    // A Promise answer prints as a one-element array, the same shape as a callback
                    // with one arg.
                    values[i] = (Promise) answer -> print(name + " -> " + json(new Object[]{answer}));
                } else {
                    values[i] = value(types[i], args.get(arg++));
                }
            }
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            // Unwraps the module's own exception, so the line names it rather than the reflection
            // wrapper.
            print(name + " !! " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
        } catch (ReflectiveOperationException | JSONException e) {
            print(name + " !! " + e.getClass().getName() + ": " + e.getMessage());
        }
    }

    private void shown() {
        // Drains every activity started during the call.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            print("started " + i + " " + i.getExtras());
        }
        // Only the latest toast is checked, so if one call shows two toasts, only the last prints.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Object value(Class<?> type, Object json) {
        // JSON null becomes Java null, and a number for an int parameter is cut to its int part:
        // 7.9 becomes 7. Other values pass as parsed.
        if (json == JSONObject.NULL) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return ((Number) json).intValue();
        }
        return json;
    }

    /**
     * Arrays recurse and strings are quoted and escaped; anything else prints by String.valueOf.
     * So {1009, "x"} gives [1009,"x"].
     */
    private static String json(Object value) {
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(json(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
