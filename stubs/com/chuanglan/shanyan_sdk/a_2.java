// Stand-in for the one-key login SDK's manager (a carrier sign-in service). It reaches no carrier
// and shows no page: it answers from the device's SIM as TelephonyManager reports it, with 1009
// when no SIM is ready, else 1022 for the pre-fetch and 1000 for the page and the login, whose
// result holds a new token and the SIM operator's name.
package com.chuanglan.shanyan_sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.chuanglan.shanyan_sdk.d.d_2;
import com.chuanglan.shanyan_sdk.d.g;
import com.chuanglan.shanyan_sdk.d.h;
import com.chuanglan.shanyan_sdk.e.c_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private static final String NO_SIM = "{\"innerDesc\":\"SIM not ready\"}";
    private c_2 config;

    public static a_2 a() {
        return INSTANCE;
    }

    /** Pre-fetches the number. */
    public void a(d_2 listener) {
        TelephonyManager telephony = telephony();
        if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            listener.a(1009, NO_SIM);
        } else {
            listener.a(1022, result(telephony, false));
        }
    }

    /** Keeps the auth page's config. */
    public void a(c_2 config) {
        this.config = config;
    }

    /** Opens the auth page, then logs in. */
    public void a(boolean finishOnLogin, h pageListener, g loginListener) {
        TelephonyManager telephony = telephony();
        if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            pageListener.a(1009, NO_SIM);
            return;
        }
        pageListener.a(1000, "{}");
        loginListener.a(1000, result(telephony, true));
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) ActivityThread.currentApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String result(TelephonyManager telephony, boolean withToken) {
        try {
            String operator = telephony.getSimOperatorName();
            JSONObject json = new JSONObject().put("telecom", operator == null ? "" : operator);
            if (withToken) {
                json.put("token", UUID.randomUUID().toString());
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
