// Stand-in for Qt for Android's QtActivity binding, which no registry here serves. On a device Qt's own
// class loads the app's native library, which implements PerseusActivity's native methods.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
