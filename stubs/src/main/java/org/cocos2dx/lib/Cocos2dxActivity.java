// Stand-in for the Cocos2d-x engine's activity: the engine and its native libraries are not
// rebuilt here, so it only keeps the lifecycle hooks that GameActivity overrides.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    protected static final String TAG = "Cocos2dxActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
    }

    protected void onLoadNativeLibraries() {
    }
}
