// Stand-in for the one-key login SDK's listener d_2 (a carrier sign-in service): (code, result).
package com.chuanglan.shanyan_sdk.d;

public interface d_2 {
    void a(int code, String result);
}
