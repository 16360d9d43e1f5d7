// Stand-in for the Baidu map SDK's SDKInitializer, which no registry serves: the stand-in map
// needs no native engine or key check, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
    }
}
