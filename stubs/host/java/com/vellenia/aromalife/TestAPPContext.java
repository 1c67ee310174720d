/*
 * Phone stand-in: the host's part, nothing of the app's. Robolectric (the phone) takes this class
 * from the test classpath as the application in place of APPContext. Before APPContext starts, it
 * sets the phone up as a user's would be: Bluetooth on (GPS is on already), the app's permissions
 * granted, songs and one short ringtone in the media store with their files known to the media
 * player, and MusicServer bound the way Android binds it (its binder registered before
 * APPContext.onCreate binds it, the service created after the application). Each start is a new
 * process, so the app's singletons start empty.
 */
package com.vellenia.aromalife;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.vellenia.aromalife.server.MusicServer;
import com.vellenia.aromalife.utils.SharedPreferencesHelper;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public class TestAPPContext extends APPContext {

    /**
     * The phone's audio files: display name, artist, path, duration (ms), size (bytes).
     */
    public static final Object[][] AUDIO = {
            {"Sea Breeze-Morning Tide.mp3", "<unknown>", "/sdcard/Music/Sea Breeze-Morning Tide.mp3", 185000, 4400000L},
            {"Forest Rain.mp3", "Nature Sounds", "/sdcard/Music/Forest Rain.mp3", 242000, 5800000L},
            {"Ding.ogg", "<unknown>", "/sdcard/Notifications/Ding.ogg", 1200, 24000L},
    };

    @Override
    public void onCreate() {
        clearStatic(BleManager.class, "bleManager");
        clearStatic(DeviceConnectedBus.class, "deviceConnectedBus");
        clearStatic(SharedPreferencesHelper.class, "spm");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (Object[] audio : AUDIO) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) audio[2]),
                    new ShadowMediaPlayer.MediaInfo((Integer) audio[3], 0));
        }
        ServiceController<MusicServer> service = Robolectric.buildService(MusicServer.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MusicServer.class),
                service.get().onBind(null));
        super.onCreate();
        service.create();
    }

    private static void clearStatic(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The media store's audio table.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Unlike the real media store, query ignores projection, selection and sort order, giving
         * every AUDIO row in six fixed columns for the audio URI and no rows otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < AUDIO.length; i++) {
                    cursor.addRow(new Object[]{i + 1, AUDIO[i][0], AUDIO[i][1], AUDIO[i][2], AUDIO[i][3], AUDIO[i][4]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes do nothing here, unlike the real media store.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
