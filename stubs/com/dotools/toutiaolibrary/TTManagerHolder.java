// Stand-in for the maker's TT (toutiao) ad SDK holder: ads are not rebuilt, init only logs.
package com.dotools.toutiaolibrary;

import android.content.Context;
import android.util.Log;

public class TTManagerHolder {
    public static void doInit(Context context, String appId, boolean b1, boolean b2, boolean b3,
                              boolean b4, boolean b5, boolean b6) {
        Log.d("TTManagerHolder", "doInit: " + appId + " (no ad SDK)");
    }
}
