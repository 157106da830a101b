/*
 * Robolectric tests for BTActivity, which shows this device's Bluetooth address as text and as a
 * Code 128 barcode bitmap. Each test first fakes the address (the "bluetooth_address" secure
 * setting, or the adapter's own address on older releases) and the default adapter's on/off state,
 * then launches the activity. It then checks the text view, the static BTActivity.barcodeBmap, the
 * enable request, the reactions to broadcasts and lifecycle restarts, and the options menu and
 * About dialog. setDevice must run before the launch, broadcast or resume that should pick up its
 * values.
 */
package com.symbol.btapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BTActivityTest {

    /**
     * SCAN ends in CRLF and the address follows it directly, so the whole expected text is SCAN +
     * MAC.
     */
    private static final String SCAN = "Please scan the Barcode to pair with this device \r\n";
    /**
     * The tests expect this text instead of the address whenever Bluetooth is off or there is no
     * adapter.
     */
    private static final String NOT_AVAILABLE = "Bluetooth is not available. Please Turn On Bluetooth";
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * This address differs from MAC, so a redraw shows up both in the text and in the barcode
     * pixels.
     */
    private static final String NEW_MAC = "66:77:88:99:AA:BB";

    /** Sets the device's address and Bluetooth state, then launches the manifest's launcher activity. */
    private static ActivityController<BTActivity> launch(boolean bluetoothOn) {
        setDevice(bluetoothOn, MAC);
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.symbol.btapp");
        // setup() runs create, start, resume and makes the view visible, so the text and barcode
        // are ready when this returns.
        return Robolectric.buildActivity(BTActivity.class, start).setup();
    }

    private static void setDevice(boolean bluetoothOn, String mac) {
        // A later call with another address, followed by a state broadcast or a resume, lets a
        // test check that the activity reads the address again.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "bluetooth_address", mac);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null once the test marks Bluetooth as unsupported, as in
        // withoutAnAdapterShowsNotAvailable; then only the address is set.
        if (adapter != null) {
            shadowOf(adapter).setEnabled(bluetoothOn);
        }
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.userTextView)).getText().toString();
    }

    private static Bitmap shownBarcode(Activity activity) {
        ImageView image = activity.findViewById(R.id.btMacBarcode);
        // The cast requires the ImageView to hold a BitmapDrawable; any other drawable makes the
        // test fail with an exception.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void assertAsksToEnable(Activity activity) {
        // This takes the request off the shadow's queue, so each call sees the next request; that
        // is why one test discards the request from the launch first.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1001, request.requestCode);
    }

    private static void assertShowsNewAddress(Activity activity, Bitmap before) {
        assertEquals(SCAN + NEW_MAC, text(activity));
        // assertSame shows the view holds the static bitmap itself, and sameAs being false shows
        // its pixels changed, so the barcode was rebuilt and not only the text.
        assertSame(BTActivity.barcodeBmap, shownBarcode(activity));
        assertFalse(before.sameAs(BTActivity.barcodeBmap));
    }

    private static Menu menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The first item's title depends on the adapter state, so the menu is prepared again each
        // time instead of reusing stale titles.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAddressAndItsCode128Barcode() {
        BTActivity activity = launch(true).get();

        assertEquals(SCAN + MAC, text(activity));
        Bitmap barcode = shownBarcode(activity);
        assertSame(BTActivity.barcodeBmap, barcode);
        assertEquals(428, barcode.getWidth());
        assertEquals(150, barcode.getHeight());
        // start A (211412) opens with a 4 px bar after the 25 px quiet zone; stop ends at 403
        assertEquals(0, barcode.getPixel(24, 75));
        // In this bitmap, bars read as opaque black and spaces as 0 (fully transparent).
        assertEquals(0xFF000000, barcode.getPixel(25, 75));
        assertEquals(0xFF000000, barcode.getPixel(28, 75));
        assertEquals(0, barcode.getPixel(29, 75));
        // At row 9 the first bar's column is still transparent, so the bars do not reach the top
        // edge.
        assertEquals(0, barcode.getPixel(25, 9));
        assertEquals(0xFF000000, barcode.getPixel(402, 75));
        assertEquals(0, barcode.getPixel(403, 75));
        // start A, FNC3, 'B' 66-32, '0' 48-32, (103 + 96*1 + 34*2 + 16*3) % 103, stop
        assertArrayEquals(new byte[] {103, 96, 34, 16, 6, 106}, activity.convertBTMacAddr("B0"));

        // a release of one character, such as "9", is still Android 6 or later
        ShadowBuild.setVersionRelease("9");
        assertEquals(SCAN + MAC, text(launch(true).get()));
    }

    @Test
    public void beforeAndroid6ReadsTheAdaptersOwnAddress() {
        ShadowBuild.setVersionRelease("5.1");
        // The lowercase adapter address is expected in upper case on screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("aa:bb:cc:dd:ee:ff");

        assertEquals(SCAN + "AA:BB:CC:DD:EE:FF", text(launch(true).get()));
    }

    @Test
    public void asksToTurnBluetoothOnAndStillDrawsTheBarcode() {
        BTActivity activity = launch(false).get();

        assertAsksToEnable(activity);
        assertSame(BTActivity.barcodeBmap, shownBarcode(activity));
    }

    @Test
    public void showsTheAddressWhenTheRequestTurnedBluetoothOn() {
        BTActivity activity = launch(false).get();
        // This discards the enable request made at launch, so the request read below is the one
        // from the menu.
        shadowOf(activity).getNextStartedActivityForResult();
        // With Bluetooth off, item 0 acts as "Turn on Bluetooth": it keeps the not-available text
        // and starts a new enable request.
        activity.onOptionsItemSelected(menu(activity).getItem(0));
        assertEquals(NOT_AVAILABLE, text(activity));
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The adapter is turned on before the result arrives, because the text is expected to
        // depend on the adapter state at that moment.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Sending the request's own intent back makes the result carry that request's code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(SCAN + MAC, text(activity));
    }

    @Test
    public void followsBluetoothStateChanges() {
        BTActivity activity = launch(true).get();
        Bitmap before = BTActivity.barcodeBmap;

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(NOT_AVAILABLE, text(activity));

        // The new address and the on state are set before STATE_ON is sent, so the handler finds
        // both.
        setDevice(true, NEW_MAC);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertShowsNewAddress(activity, before);
    }

    @Test
    public void closesOnRequest() {
        BTActivity activity = launch(true).get();

        broadcast(new Intent("com.symbol.btapp.CloseBTPairingUtility"));

        // The close broadcast only needs to start finishing the activity, not destroy it yet.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothMenuItemTurnsBluetoothOffAndAsksToTurnItOn() {
        BTActivity activity = launch(true).get();
        assertEquals("Turn off Bluetooth", menu(activity).getItem(0).getTitle().toString());

        activity.onOptionsItemSelected(menu(activity).getItem(0));
        // Item 0 really disables the adapter, not just the text.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(NOT_AVAILABLE, text(activity));

        Menu menu = menu(activity);
        assertEquals("Turn on Bluetooth", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertAsksToEnable(activity);
    }

    @Test
    public void aboutShowsVersionTextCopyrightIconAndOk() {
        BTActivity activity = launch(true).get();

        // Item 1 opens the About dialog.
        activity.onOptionsItemSelected(menu(activity).getItem(1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.btpairingutility_about_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Version " + activity.getString(R.string.btpairingutility_version) + "\n\n"
                + activity.getString(R.string.btpairingutility_about_text) + "\n\n"
                + activity.getString(R.string.btpairingutility_about_copyright),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void resumingAfterStopAsksForBluetoothAndRedrawsTheNewAddress() {
        ActivityController<BTActivity> controller = launch(true);
        Bitmap before = BTActivity.barcodeBmap;
        controller.pause().stop();
        // The change is made while stopped, so only restart and resume can make the activity
        // notice it.
        setDevice(false, NEW_MAC);

        controller.restart().resume();

        // Resuming with Bluetooth off asks to enable it again and still draws the new address.
        assertAsksToEnable(controller.get());
        assertShowsNewAddress(controller.get(), before);
    }

    @Test
    public void withoutAnAdapterShowsNotAvailable() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTActivity activity = launch(false).get();

        assertEquals(NOT_AVAILABLE, text(activity));
        // Without an adapter the first item keeps its "Turn off" title, and selecting it leaves
        // the not-available text in place without throwing.
        assertEquals("Turn off Bluetooth", menu(activity).getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu(activity).getItem(0));
        assertEquals(NOT_AVAILABLE, text(activity));
    }
}
