/*
 * Starts PerseusService and binds to it when the Qt activity is created, keeps the bound instance
 * in the static field the native side uses, and unbinds on destroy. The service is also started,
 * so it keeps running after the unbind.
 */
package ru.jalvanex.perseus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.qtproject.qt5.android.bindings.QtActivity;

public class PerseusActivity extends QtActivity {
    // The native side calls the service's device methods through this field.
    public static PerseusService service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The field stays null until this callback runs, so a native call made before it finds
            // no service.
            service = ((PerseusService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PerseusService.class);
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    public static native void usbDeviceAttached(String deviceName);
    public static native void usbDeviceDetached(String deviceName);
}
