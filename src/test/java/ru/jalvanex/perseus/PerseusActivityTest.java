/*
 * Checks the activity and PerseusService together under Robolectric. Creating the activity must
 * start and bind the service and show its foreground notification, and destroying the activity
 * must unbind. Each bind, unbind and rebind must reach the native side in order.
 */
package ru.jalvanex.perseus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.ShadowPerseusService.class, NativeSide.ShadowPerseusActivity.class})
public class PerseusActivityTest {
    @Before
    public void setUp() {
        // NativeSide.calls and PerseusService.usbManager are static and outlive a test, so both
        // are reset before each one.
        NativeSide.calls.clear();
        PerseusService.usbManager = null;
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PerseusService.class);
        PerseusService service = Robolectric.buildService(PerseusService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // Robolectric runs no real bind. This makes bindService hand back the binder of the
        // service built above, so onServiceConnected sets PerseusActivity.service to that same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PerseusService.class), binder);

        // setup() drives the activity through onCreate, which starts and binds the service.
        ActivityController<PerseusActivity> activity = Robolectric.buildActivity(PerseusActivity.class).setup();

        assertEquals(PerseusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(service, PerseusActivity.service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("perseus_service", notification.getChannelId());
        assertEquals("Персей сервис", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сервис запущен", notification.extras.getString(Notification.EXTRA_TEXT));
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));

        activity.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void bindAndUnbind() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerseusService.class);
        PerseusService service = Robolectric.buildService(PerseusService.class, intent).create().get();

        assertSame(service, ((PerseusService.LocalBinder) service.onBind(intent)).getService());
        // A true result from onUnbind makes the system call onRebind, not onBind, for the next
        // client. Both the bind and the rebind reach the native side as onBindClient.
        assertTrue(service.onUnbind(intent));
        service.onRebind(intent);
        assertEquals(Arrays.asList("onBindClient", "onUnbindClient", "onBindClient"), NativeSide.calls);
    }
}
