// Stand-in for Qt for Android's QtActivity (not served by any registry). Like Qt's, it loads the
// app's native library; that library (stubs/c/pioneer_radio.c) stands in for the Qt C++ side and
// hands each native call back here, where its name is recorded. The Qt player is not rebuilt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QtActivity extends Activity
{
    public static final List<String> nativeCalls = Collections.synchronizedList(new ArrayList<String>());

    static
    {
        System.loadLibrary("pioneer_radio");
    }

    // called by the native library
    static void onNativeCall(String name)
    {
        nativeCalls.add(name);
    }
}
