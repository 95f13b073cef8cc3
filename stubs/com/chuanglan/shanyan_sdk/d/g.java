// Stand-in for the one-key login SDK's listener g (a carrier sign-in service): (code, result).
package com.chuanglan.shanyan_sdk.d;

public interface g {
    void a(int code, String result);
}
