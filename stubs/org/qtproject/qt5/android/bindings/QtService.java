// Stand-in for Qt for Android's QtService binding, which no registry here serves. On a device Qt's own
// class loads the app's native library, which implements PerseusService's native methods.
package org.qtproject.qt5.android.bindings;

import android.app.Service;

public abstract class QtService extends Service {
}
