/*
 * Checks the one-key-login module's answers through ReactHost. The SIM state and operator name are
 * staged on the shadow TelephonyManager beforehand.
 */
package com.valmetix.chat;

import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginModuleTest {
    private final ReactHost host = new ReactHost();
    private final ShadowTelephonyManager sim = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));

    @Test
    public void preGetPhonenumberAnswersTheSdkCodeAndItsMessage() throws Exception {
        // The default shadow SIM state answers code 1022 with an empty message, while an absent
        // SIM answers 1009 with a message.
        assertEquals("[1022,\"\"]", host.ask("OneKeyLoginModule.preGetPhonenumber()").toString());
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("[1009,\"未检测到SIM卡\"]", host.ask("OneKeyLoginModule.preGetPhonenumber()").toString());
    }

    @Test
    public void loginAnswersTheTokenAndOperatorAsAMap() throws Exception {
        // The answer is code 1000 with a two-entry map: telecom is the SIM operator name, and the
        // token differs on each call.
        sim.setSimOperatorName("China Mobile");
        JSONArray first = host.ask("OneKeyLoginModule.login()");
        assertEquals(1000, first.getInt(0));
        JSONObject data = first.getJSONObject(1);
        assertEquals("China Mobile", data.getString("telecom"));
        assertEquals(2, data.length());
        JSONObject second = host.ask("OneKeyLoginModule.login()").getJSONObject(1);
        assertNotEquals(data.getString("token"), second.getString("token"));
    }

    @Test
    public void loginWithoutASimAnswersOnceWithTheMessage() throws Exception {
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        host.run("OneKeyLoginModule.login()");
        // run() answers every line since the host started, so this counts answers to all login
        // calls so far, and exactly one means the callback fired once.
        assertEquals(1, host.run().stream().filter(line -> line.startsWith("OneKeyLoginModule.login -> ")).count());
        assertEquals("[1009,\"未检测到SIM卡\"]", host.ask("OneKeyLoginModule.login()").toString());
    }
}
