// Stand-in for the one-key login SDK's listener h (a carrier sign-in service): (code, result).
package com.chuanglan.shanyan_sdk.d;

public interface h {
    void a(int code, String result);
}
