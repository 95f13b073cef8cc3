// Stand-in for HMS's AppInfo, which MainModule only keeps in a list.
package com.huawei.hms.support.api.entity.auth;

public class AppInfo {
}
