// Stand-in for the Cocos engine's GlobalObject, which this project does not rebuild: it holds the
// activity that the host hands it, as the engine does at start, and returns it from getActivity().
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static Activity sActivity;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
