/*
 * Runs as a Qt-based Android foreground service that exposes USB serial ports through integer
 * keys, turns a held volume-up key into native start and stop recording calls, and offers Wi-Fi
 * lock and vibration helpers. getDeviceList probes ports into listItems. deviceOpen opens one by
 * name and returns a key kept in fileDescriptorMap, and that key drives deviceSetParams,
 * deviceWrite, deviceRead and deviceClose. The name and key tables are shared state, each guarded
 * by its own monitor and taken in the order openedFileDescriptorSet, listItems, fileDescriptorMap.
 * Volume presses arrive only after registerMediaSession, through a remote volume provider that
 * starts a 500 ms timer. USB attach and detach broadcasts are forwarded to PerseusActivity by
 * device name.
 */
package ru.jalvanex.perseus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.VolumeProviderCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.QtService;

public class PerseusService extends QtService {
    private static final String TAG = "perseus ";

    /**
     * Created by registerMediaSession and set back to null by unregisterMediaSession; null means
     * volume keys are not being watched.
     */
    private MediaSessionCompat mediaSession = null;
    /**
     * Non-null only while a volume-up press is being timed or held; onAdjustVolume uses it to
     * ignore repeats and to recognise the release.
     */
    private Timer volumeButtonTimer = null;
    /**
     * True from the press until either the release or the 500 ms task runs; stopVolumeTimer reads
     * false at release as proof that recording started.
     */
    private boolean volumeButtonTimerStarted = false;
    private VolumeProviderCompat myVolumeProvider = null;

    /**
     * Static, like usbManager, so both are set once per process by initUsb and stay null if the
     * USB service is unavailable.
     */
    public static UsbSerialProber usbDefaultProber;
    public static UsbManager usbManager;
    /**
     * Rebuilt by each getDeviceList call and guarded by its own monitor.
     */
    private final ArrayList<ListItem> listItems = new ArrayList<>();              // Найденные порты USB устройств
    /**
     * Maps each key handed out by doOpenDevice to its open connection and port; keys start at 1
     * and are never reused, so a closed key stays invalid.
     */
    public final Map<Integer, DeviceConnectionInfo> fileDescriptorMap = new HashMap<>();
    /**
     * Holds the ListItem names of open ports so deviceOpen can refuse a second open of the same
     * port.
     */
    public final Set<String> openedFileDescriptorSet = new HashSet<>();
    public int lastDescriptorId = 1; // нумерация устройств начинается с единицы

    private Vibrator vibrator = null;

    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private ConnectivityManager cm = null;

    /**
     * Scheduled 500 ms after a volume-up press; reaching run means the key was held that long.
     */
    private class VolumeButtonTask extends TimerTask {
        @Override
        public void run() {
            // The flag is cleared before recording starts, which tells stopVolumeTimer that
            // recording has begun and must be stopped. This runs on the timer thread, not the main
            // thread, so it holds the service's lock as stopVolumeTimer does: a release that
            // already cleared the flag cancelled this task.
            synchronized (PerseusService.this) {
                if (!volumeButtonTimerStarted) return;
                volumeButtonTimerStarted = false;
                Log.i(TAG, "START RECORDING");
                onStartRecording();
            }
        }
    }

    /**
     * One probed serial port: a device, the index of one of its driver's ports, and the driver.
     * Its name is the device name plus the port index in brackets, so a driver's second port ends
     * in " [1]". That name is the identifier shared by getDeviceList, deviceOpen and
     * openedFileDescriptorSet.
     */
    static class ListItem {
        UsbDevice      device;
        int            port;
        UsbSerialDriver driver;

        ListItem(UsbDevice device, int port, UsbSerialDriver driver) {
            this.device = device;
            this.port   = port;
            this.driver = driver;
        }

        String getName() {
            return this.device.getDeviceName() + " [" + this.port + "]";
        }
    }

    /**
     * Everything an open key refers to: the probed item, whose name deviceClose removes from
     * openedFileDescriptorSet, the USB connection and the opened port.
     */
    static class DeviceConnectionInfo {
        ListItem            item;
        UsbDeviceConnection conn;
        UsbSerialPort       port;

        DeviceConnectionInfo(ListItem item, UsbDeviceConnection conn, UsbSerialPort port) {
            this.item   = item;
            this.conn   = conn;
            this.port   = port;
        }
    }

    /**
     * Handed to local clients from onBind so they can reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        PerseusService getService() {
            return PerseusService.this;
        }
    }

    @Override
    public void onCreate() {
        // The foreground notification is posted first; USB and network setup each return early if
        // their system service is missing, so creation continues either way.
        super.onCreate();
        Log.i(TAG, "Creating Service");
        createServiceNotification();
        initUsb();
        registerNetworkCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroying Service");
        // Guards against onDestroy arriving before registerMediaSession was ever called.
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    private void createServiceNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = null;
            // Notification channels exist from Android O; older versions use the channel-less
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("perseus_service", "Персей сервис", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(this, channel.getId());
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder
                    .setSmallIcon(R.mipmap.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                    .setContentTitle("Персей сервис")
                    .setContentText("Сервис запущен")
                    .build();
            // Id 1 is the only notification this service posts; any failure above is caught, so
            // the service keeps running without foreground status.
            startForeground(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterMediaSession() {
        // Resolves a pending or held press, possibly calling onStopRecording, before the session
        // is released.
        stopVolumeTimer();
        if (mediaSession == null) return;
        mediaSession.release();
        mediaSession = null;
        myVolumeProvider = null;
    }

    /**
     * Called on key release and from unregisterMediaSession. If the key is pressed and released
     * after 200 ms, the flag is still true, so the timer is cancelled and no recording call is
     * made. If it is held 800 ms, the task has already cleared the flag and called
     * onStartRecording, so this call issues onStopRecording. With no press pending the flag is
     * false, so onStopRecording is called as well.
     */
    private synchronized void stopVolumeTimer() {
        if (volumeButtonTimer != null) {
            try {
                volumeButtonTimer.cancel();
                // purge drops the cancelled task from the queue; cancel alone already prevents a
                // pending run.
                volumeButtonTimer.purge();
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
            volumeButtonTimer = null;
        }

        if (!volumeButtonTimerStarted) {
            Log.i(TAG, "STOP RECORDING");
            onStopRecording();
        }
        volumeButtonTimerStarted = false;
    }

    public void registerMediaSession() {
        mediaSession = new MediaSessionCompat(this, "PerseusPlayerService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // The playing state and the remote playback set below let this session receive volume-key
        // adjustments.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build());
        // Relative control means the provider receives direction values instead of absolute
        // levels; the maximum and current volume of 100 are only reported and nothing here changes
        // them.
        myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 100) {
            @Override
            public void onAdjustVolume(int direction) {
                // ADJUST_RAISE is a volume-up press and ADJUST_SAME the release. The null check ignores
                // repeated presses while the button is held, so only one timer is pending at a
                // time.
                if (direction == AudioManager.ADJUST_RAISE && (volumeButtonTimer == null)) {
                    try {
                        // A daemon timer, so its thread does not hold the process open.
                        volumeButtonTimer = new Timer(true);
                        volumeButtonTimer.schedule(new VolumeButtonTask(), 500);
                        volumeButtonTimerStarted = true;
                    } catch (Exception e) {
                        Log.i(TAG, e.toString());
                    }
                } else
                if (direction == AudioManager.ADJUST_SAME && (volumeButtonTimer != null)) {
                    stopVolumeTimer();
                }
            }
        };
        // From here volume-key adjustments go to myVolumeProvider instead of changing a local
        // audio stream.
        mediaSession.setPlaybackToRemote(myVolumeProvider);
        mediaSession.setActive(true);
    }

    // Инициализация менеджера универсальных последовательных шин и обработчиков подключения устройств
    private void initUsb() {
        // usbManager is static, so the receivers are registered only once per process, on the
        // application context, so that they outlive a service that is destroyed and created again.
        if(usbManager != null) return;

        // Менеджер USB
        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        // Without the USB service the prober stays null and no receivers are registered; a later
        // onCreate tries again because usbManager is still null.
        if(usbManager == null) return;

        // Т.к. менеджер стандартный, то и список драйверов будет стандартным
        usbDefaultProber = UsbSerialProber.getDefaultProber();

        // Обработчик событий извлечения устройства
        BroadcastReceiver usbDeviceDetachReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // Only the raw device name is forwarded, without a port suffix, so it differs
                    // from the ListItem names used elsewhere.
                    UsbDevice device = (UsbDevice) extras.get(UsbManager.EXTRA_DEVICE);
                    Log.i(TAG, "USB device detached: " + device.getDeviceName());
                    PerseusActivity.usbDeviceDetached(device.getDeviceName());
                }
            }
        };

        // Регистрируем обработчики
        IntentFilter fUsbDeviceDetach = new IntentFilter();
        fUsbDeviceDetach.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getApplicationContext().registerReceiver(usbDeviceDetachReceiver, fUsbDeviceDetach);


        // Обработчик событий подключения устройства
        BroadcastReceiver usbDeviceAttachedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // Attachment is only reported; the port list is refreshed later by
                    // getDeviceList.
                    UsbDevice device = (UsbDevice) extras.get(UsbManager.EXTRA_DEVICE);
                    Log.i(TAG, "USB device attached: " + device.getDeviceName());
                    PerseusActivity.usbDeviceAttached(device.getDeviceName());
                }
            }
        };

        // Регистрируем обработчики
        IntentFilter fUsbDeviceAttached = new IntentFilter();
        fUsbDeviceAttached.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        getApplicationContext().registerReceiver(usbDeviceAttachedReceiver, fUsbDeviceAttached);
    }


    /**
     * Rebuilds listItems from the devices the USB manager currently sees and returns their names
     * in the same order. Devices without a matching driver are skipped, and a driver with two
     * ports yields two entries, "name [0]" and "name [1]".
     */
    public String[] getDeviceList(){
        ArrayList<String> listAvailableDevice = new ArrayList<>();

        // Before initUsb succeeds there is nothing to probe, so an empty array is returned.
        if(usbDefaultProber == null) return listAvailableDevice.toArray(new String[0]);

        synchronized (this.listItems) {
            // Cleared and refilled under the lock so deviceOpen, which calls this while holding
            // the same lock, sees a consistent list.
            this.listItems.clear();
            for (final UsbDevice device : usbManager.getDeviceList().values()) {
                final UsbSerialDriver driver = usbDefaultProber.probeDevice(device);
                if (driver != null) {
                    for (int port = 0; port < driver.getPorts().size(); port++) {
                        listItems.add(new ListItem(device, port, driver));
                    }
                }
            }
            for (final ListItem item : listItems) {
                listAvailableDevice.add(item.getName());
            }
        }
        return listAvailableDevice.toArray(new String[0]);
    }

    // Открываем последовательное устройство
    public int doOpenDevice(ListItem item) {
        final UsbDeviceConnection conn = usbManager.openDevice(item.driver.getDevice());
        if (conn == null) return -1; // Не удалось открыть устройство

        // Для некоторых устройств может быть несколько последовательных интерфейсов
        final UsbSerialPort port = item.driver.getPorts().get(item.port);
        // Открываем выбранный порт
        try {
            port.open(conn);
        } catch (IOException e) {
            // Не удалось открыть порт
            e.printStackTrace();
            return -1;
        }

        // Все необходимое нашли. Открываем такой дескриптор
        int ukey = lastDescriptorId++; // Если у нас переполняется от MAX_VAL устройств, то хана :)
        DeviceConnectionInfo dev = new DeviceConnectionInfo(item, conn, port);
        openedFileDescriptorSet.add(item.getName());
        fileDescriptorMap.put(ukey,dev);
        Log.d(TAG, "device ID " + ukey + " by name: " + item.getName());
        return ukey;
    }

    // Java override JNI - method
    public int deviceOpen(String deviceName) {

        // Сначала вообще не может такого быть, чтобы одно устройство было открыто дважды
        synchronized (this.openedFileDescriptorSet) {
            if (this.openedFileDescriptorSet.contains(deviceName)) {
                Log.d(TAG, "device already opened: " + deviceName);
                return -1;
            }

            // Потом обновим список устройств, возможно что там все изменилось
            synchronized (this.listItems) {
                // The check comes before the refresh, so an earlier getDeviceList call must have
                // found at least one port, or this returns -1.
                if (this.listItems.isEmpty()) {
                    Log.d(TAG, "no devices");
                    return -1; // Не найдено ни одного USB устройства
                }
                // Перечитаем список (так, на всякий случай)
                this.getDeviceList();
                for (ListItem itm : listItems) {
                    // Names must match exactly, port suffix included; the first match wins.
                    if (itm.getName().equals(deviceName)) {
                        int newUkey;
                        synchronized (this.fileDescriptorMap) {
                            newUkey = this.doOpenDevice(itm);
                            if (newUkey == -1) {
                                Log.d(TAG, "failed to open device: " + deviceName);
                            }
                        }
                        // Returned whether or not the open succeeded; on failure it is -1 and
                        // nothing was recorded.
                        return newUkey;
                    }
                }
            }
        }
        Log.d(TAG, "no device found by name: " + deviceName);
        return -1; // По каким-то причинам такое устройство не открылось
    }

    // Java override JNI - method
    public int deviceClose(int uKey) {
        synchronized (this.openedFileDescriptorSet) {
            DeviceConnectionInfo dev = this.fileDescriptorMap.get(uKey);
            if (dev == null) {
                Log.d(TAG, "no device found by ID: " + uKey);
                return -1; // Устройство с таким id вообще не открывалось
            }
            synchronized (this.fileDescriptorMap) {
                // Both entries are removed before closing, so a close that throws still frees the
                // name for another deviceOpen and leaves the key invalid.
                this.openedFileDescriptorSet.remove(dev.item.getName());
                this.fileDescriptorMap.remove(uKey);
                try {
                    dev.port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    // Java override JNI - method
    public boolean deviceSetParams(int uKey, int baudRate) {
        synchronized (this.fileDescriptorMap) {
            DeviceConnectionInfo dev = this.fileDescriptorMap.get(uKey);
            if (dev == null) return false;
            try {
                // 8 data bits, 1 stop bit, and parity value 0, which usb-serial-for-android treats
                // as no parity.
                dev.port.setParameters(baudRate, 8, 1, 0);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    // Получить порт по заданному дескриптору файла
    private UsbSerialPort getPort(int uKey) {
        synchronized (this.fileDescriptorMap) {
            DeviceConnectionInfo dev = this.fileDescriptorMap.get(uKey);
            return (dev==null) ? null : dev.port;
        }
    }

    // Java override JNI - method
    public int deviceWrite(int uKey, byte[] bytes) {
        UsbSerialPort port = getPort(uKey);
        if(port == null) {
            return -1; // Связанное с uKey устройство исчезло
        } else {
            try {
                // Timeout 0 is passed, and success is reported as the full bytes.length.
                port.write(bytes, 0);
                return bytes.length;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    // Java override JNI - method
    public int deviceRead(int uKey, byte[] buff) {
        UsbSerialPort port = getPort(uKey);
        if(port == null) {
            return -1; // Связанное с uKey устройство исчезло
        } else {
            try {
                return port.read(buff, 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Implemented in native code; each bind, rebind and unbind below calls one of them.
     */
    public static native void onBindClient();
    public static native void onUnbindClient();

    /**
     * Called from the volume-key logic: start from VolumeButtonTask on the timer thread, stop from
     * stopVolumeTimer.
     */
    public static native void onStartRecording();
    public static native void onStopRecording();

    public void bindClient() {
        onBindClient();
    }

    public void unbindClient() {
        onUnbindClient();
    }

    /**
     * Created once; every onBind returns this same binder.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: " + (intent==null ? "null" : intent.toString()));
        bindClient();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: " + (intent==null?"null":intent.toString()));
        unbindClient();
        // Returning true makes the system call onRebind on a later bind, which calls bindClient
        // again, so the native side hears of every bind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind: " + (intent==null?"null":intent.toString()));
        bindClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }


    /**
     * The Vibrator is fetched once and cached; durationMs is widened to the long that the call
     * takes.
     */
    public void vibrate(int durationMs) {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null) return;
        vibrator.vibrate(durationMs);
    }

    public void acquireWifi() {
        Log.d(TAG, "acquireWifi");
        // The lock is created once and reused by later calls.
        if (wifiLock == null) {
            if (wifiManager == null) {
                wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager == null) {
                Log.d(TAG, "failed to get WifiManager");
                return;
            }
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PerseusWifiLock");
            if (wifiLock == null) {
                Log.d(TAG, "failed to create new WifiLock");
                return;
            }
        }
        // WifiLocks count acquires by default, so each acquireWifi needs a matching releaseWifi
        // before the lock is let go.
        wifiLock.acquire();
    }

    public void releaseWifi() {
        Log.d(TAG, "releaseWifi " + (wifiLock == null ? "false" : "true"));
        // Only one hold is released per call; the lock object is kept for the next acquireWifi.
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    private void registerNetworkCallback() {
        // Once cm is set, the callback counts as registered, so it is added at most once per
        // service instance.
        if (cm != null) return;
        cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.d(TAG, "Cannot get ConnectivityManager");
            return;
        }
        // Only logs; no state of the service depends on it.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            // Logs the addresses of every network that becomes available
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network " + network.toString());
                // Either lookup can return null, for instance when the network is already gone,
                // and the network is then skipped.
                if (cm.getNetworkCapabilities(network) == null) {
                    return;
                }
                LinkProperties linkProperties = cm.getLinkProperties(network);
                if (linkProperties == null) {
                    return;
                }
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    Log.d(TAG, "NETWORK ADDRESS " + linkAddress.getAddress().toString());
                }
            }
        };
        // The callback is never unregistered in this class, so it keeps logging for as long as the
        // process lives.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }
}
