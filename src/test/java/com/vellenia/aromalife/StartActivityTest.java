/*
 * Robolectric tests of the start screen, which lists diffuser types from stored ScanDevice records
 * and from live BLE advertisements. A tap on a type leads to the search screen or, for a type
 * already connected, to the main screen. Diffuser plays the simulated device, and the Drive
 * helpers connect, tap and follow started activities. Further tests check that scanning waits for
 * Bluetooth, location and runtime permissions, and that the two agreement links open their
 * documents. The last test checks that back drops every connection, unbinds the music service and
 * ends the process with exit status 0.
 */
package com.vellenia.aromalife;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.vellenia.aromalife.activity.AgreementActivity;
import com.vellenia.aromalife.activity.BleSearchActivity;
import com.vellenia.aromalife.activity.MainActivity;
import com.vellenia.aromalife.activity.StartActivity;
import com.vellenia.aromalife.bean.ScanDevice;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.blelibrary.DeviceConnectedBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

import static com.vellenia.aromalife.Drive.connect;
import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.idleFor;
import static com.vellenia.aromalife.Drive.next;
import static com.vellenia.aromalife.Drive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Joins the deviceName of every list item with single spaces, so a test asserts both the names
     * and their order.
     */
    private static String names(StartActivity start) {
        ListView list = start.findViewById(R.id.productTypeListView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((ScanDevice) list.getItemAtPosition(i)).deviceName).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * A scan counts as running while the shadow LE scanner holds at least one scan callback.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void listsRememberedAndScannedTypesAndATapSavesItAndOpensTheSearch() {
        ScanDevice remembered = new ScanDevice();
        remembered.deviceName = "Aroma33";
        // This record is saved before the screen is built, so Aroma33 comes from storage and is
        // listed ahead of Aroma31, which appears only through its advertisement after setup.
        remembered.save();
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        aroma31.advertise();
        idle();
        assertEquals("Aroma33 Aroma31", names(start));

        // Tapping a scanned type opens the search screen with that name as searchName and stores
        // the type with the MAC it advertised.
        tap(start, "Aroma31");
        Intent search = shadowOf(start).getNextStartedActivity();
        assertEquals(BleSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Aroma31", search.getStringExtra("searchName"));
        List<ScanDevice> saved = ScanDevice.where("deviceName = ?", "Aroma31").find(ScanDevice.class);
        assertEquals("C4:7C:8D:60:31:02", saved.get(0).mac);

        // Each click flips the selected state of the privacy checkmark.
        ImageView privacy = start.findViewById(R.id.selectedIv);
        privacy.performClick();
        assertTrue(privacy.isSelected());
        privacy.performClick();
        assertFalse(privacy.isSelected());
    }

    @Test
    public void aScannedTypeReusesItsRecordFoundByNameAndIsUpdatedInPlace() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // An older record with the same name but another MAC is stored after setup. The tap must
        // update that record rather than add a second one, so a single row remains, with the old
        // id and the advertised MAC.
        ScanDevice old = new ScanDevice();
        old.deviceName = "Aroma31";
        old.mac = "00:00:00:00:00:01";
        old.save();
        new Diffuser("Aroma31", "C4:7C:8D:60:31:02").advertise();
        idle();
        tap(start, "Aroma31");
        List<ScanDevice> all = ScanDevice.findAll(ScanDevice.class);
        assertEquals(1, all.size());
        assertEquals(old.id, all.get(0).id);
        assertEquals("C4:7C:8D:60:31:02", all.get(0).mac);
    }

    @Test
    public void aTapOnTheConnectedTypeOpensTheMainScreenAndAnotherTypeDropsIt() {
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        // Connecting first makes Aroma31 the connected type, so a tap on it skips the search and
        // passes the MAC to the main screen as "address".
        connect(aroma31);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        tap(start, "Aroma31");
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("C4:7C:8D:60:31:02", main.getStringExtra("address"));

        // Choosing a different type while one is connected opens the search, empties the
        // connected-device registry and closes the old GATT.
        ScanDevice other = new ScanDevice();
        other.deviceName = "Aroma33";
        other.save();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        tap(start, "Aroma33");
        assertEquals(BleSearchActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DeviceConnectedBus.getInstance(start).getAllConnectDevice().isEmpty());
        assertTrue(shadowOf(aroma31.getGatt()).isClosed());
    }

    @Test
    public void withoutBluetoothTheScreenSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() is run, because the screen shows its no-Bluetooth toast and finishes while
        // it is being created.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertEquals("不支持蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }

    @Test
    public void asksToSwitchBluetoothOnThenScans() {
        // With the adapter off, the screen asks for Bluetooth to be enabled and does not scan.
        // Once the adapter is on and RESULT_OK comes back, scanning starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertFalse(scanning());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(start).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(scanning());
    }

    @Test
    public void asksToSwitchLocationOnThenScans() {
        // With GPS off, the screen opens the location settings. The result that comes back is
        // RESULT_CANCELED, yet scanning starts, so a canceled result still leads to a scan once
        // the provider is on.
        LocationManager location = APPContext.getInstance().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.intent.getAction());
        assertFalse(scanning());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(start).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scanning());
    }

    @Test
    public void asksForPermissionsAndScansOnlyWhenAllAreGranted() {
        // Denying a single permission makes the screen request five at once.
        shadowOf(APPContext.getInstance()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(5, request.requestedPermissions.length);
        assertFalse(scanning());
        // Index 3 is marked denied and the other entries stay 0, which is PERMISSION_GRANTED, so
        // one refusal blocks the scan. A fresh all-zero array then grants all five and scanning
        // begins.
        int[] results = new int[5];
        results[3] = PackageManager.PERMISSION_DENIED;
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertFalse(scanning());
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[5]);
        assertTrue(scanning());
    }

    @Test
    public void theTwoLinksOpenThePrivacyPolicyAndTheUserAgreement() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView links = start.findViewById(R.id.userAgreement);
        Spanned text = (Spanned) links.getText();
        // The first clickable span covers the privacy-policy words. The loop clicks both spans in
        // order and checks that each opens AgreementActivity with the matching title and PDF file
        // name, and that its back button finishes it.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("隐私政策", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        String[][] expected = {{"隐私政策", "Aromalife_yinsi.pdf"}, {"用户协议", "Aromalife_xieyi.pdf"}};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            AgreementActivity agreement = next(start, AgreementActivity.class).get();
            assertEquals(expected[i][0], ((TextView) agreement.findViewById(R.id.centerTv)).getText().toString());
            assertEquals(expected[i][1], ((PDFView) agreement.findViewById(R.id.pdfView)).getText().toString());
            agreement.findViewById(R.id.backTv).performClick();
            assertTrue(agreement.isFinishing());
        }
    }

    @Test
    public void backDropsEveryConnectionUnbindsTheMusicServiceAndExits() {
        Diffuser aroma31 = new Diffuser("Aroma31", "C4:7C:8D:60:31:02");
        MainActivity main = connect(aroma31).get();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Right after back, every connection is gone and its GATT is closed, but no service
        // connection has been unbound yet; the unbinding comes with the delayed work checked
        // below.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(DeviceConnectedBus.getInstance(start).getAllConnectDevice().isEmpty());
        assertTrue(shadowOf(aroma31.getGatt()).isClosed());
        assertTrue(shadowOf(APPContext.getInstance()).getUnboundServiceConnections().isEmpty());

        // System.exit would stop the test JVM, so this security manager turns checkExit into a
        // SecurityException carrying the status and allows every other permission check.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit must come within 500 ms of looper time and with status 0. The previous
            // manager is restored whatever the outcome.
            idleFor(500);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // By then exactly one service connection has been unbound, and both screens are finishing.
        assertEquals(1, shadowOf(APPContext.getInstance()).getUnboundServiceConnections().size());
        assertTrue(main.isFinishing());
        assertTrue(start.isFinishing());
    }
}
