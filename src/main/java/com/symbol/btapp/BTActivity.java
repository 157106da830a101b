/*
 * Shows this device's Bluetooth address as text and as a Code 128 barcode image that a scanner can
 * read to pair, and keeps both in step with the adapter's on/off state. updateBarcode calls
 * createBarcode, which reads the address into BTRawMAC, turns it into symbol values through
 * convertBTMacAddr, paints the bars from the pattern table into the shared static barcodeBmap, and
 * then shows that bitmap in the ImageView. A receiver registered in onCreate and removed in
 * onDestroy redraws when Bluetooth turns on and closes the activity on the close action. The
 * options menu turns Bluetooth on or off and opens an About dialog built by AboutDialogBuilder.
 */
package com.symbol.btapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

@SuppressLint("NewApi")
public class BTActivity extends Activity {

	/**
	 * Message type: state change
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;

	/**
	 * Message type: read
	 */
	public static final int MESSAGE_READ = 2;

	/**
	 * Message type: write
	 */
	public static final int MESSAGE_WRITE = 3;

	/**
	 * Message type: device name
	 */
	public static final int MESSAGE_DEVICE_NAME = 4;

	/**
	 * Message type: toast
	 */
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Key representing device name
	 */
	public static final String DEVICE_NAME = "device_name";

	/**
	 * Key representing toast
	 */
	public static final String TOAST = "toast";
	public static final String KEY_ENUMERATEDSCANNERLIST = "DWAPI_KEY_ENUMERATEDSCANNERLIST";
	public static final String PRIVATE_MESSAGE = "pvt";

	/**
	 * Null when the device has no Bluetooth, in which case onCreate shows the unavailable text and
	 * draws no barcode.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private TextView userTextView;
	/**
	 * Set in onStop and cleared in onActivityResult; onResume re-requests Bluetooth and redraws
	 * only while it is true, so coming back from the enable request does not prompt again.
	 */
	private boolean mWasStopped  = false;
	/**
	 * onOptionsItemSelected matches menu items by these titles, so changing either text changes
	 * which action a tap runs.
	 */
	private final String TURN_ON_BT = "Turn on Bluetooth";
	private final String TURN_OFF_BT = "Turn off Bluetooth";
	private final String ABOUT = "About";
	private final String BLUETOOTH_IS_NOT_AVAILABLE = "Bluetooth is not available. Please Turn On Bluetooth";
	private final String SCAN_THE_BARCODE = "Please scan the Barcode to pair with this device \r\n";
	// Intent request codes
	private static final int BT_REQUEST_CODE = 1001;
	private static final boolean DEBUG_ALL = false;

	/**
	 * Static, so it is shared by every instance; createBarcode replaces it and updateBarcode shows
	 * it.
	 */
	public static Bitmap barcodeBmap;
	/**
	 * Drawing sizes in pixels: quietZone is the blank margin on each side, barWeight the width of
	 * one module, and barcodeBorder the blank rows at top and bottom.
	 */
	public static int quietZone = 25;
	public static int barWeight = 2;
	public static int barcodeHeight = 150;
	public static int barcodeBorder = 10;
	public static byte startCodeA = 103;
	public static byte fnc3 = 96;
	public static byte stopCode128 = 106;
	private static final String TAG = "BTActivityTag";
	/**
	 * Address text as last read by createBarcode; null until createBarcode has run, and appended
	 * to the scan prompt.
	 */
	public String BTRawMAC ;

	// Code 128 bar/space widths, indexed by symbol value (unused trailing slots are 0)
	public static int[][] pattern = {
		{2,1,2,2,2,2,0,0},{2,2,2,1,2,2,0,0},{2,2,2,2,2,1,0,0},{1,2,1,2,2,3,0,0},
		{1,2,1,3,2,2,0,0},{1,3,1,2,2,2,0,0},{1,2,2,2,1,3,0,0},{1,2,2,3,1,2,0,0},
		{1,3,2,2,1,2,0,0},{2,2,1,2,1,3,0,0},{2,2,1,3,1,2,0,0},{2,3,1,2,1,2,0,0},
		{1,1,2,2,3,2,0,0},{1,2,2,1,3,2,0,0},{1,2,2,2,3,1,0,0},{1,1,3,2,2,2,0,0},
		{1,2,3,1,2,2,0,0},{1,2,3,2,2,1,0,0},{2,2,3,2,1,1,0,0},{2,2,1,1,3,2,0,0},
		{2,2,1,2,3,1,0,0},{2,1,3,2,1,2,0,0},{2,2,3,1,1,2,0,0},{3,1,2,1,3,1,0,0},
		{3,1,1,2,2,2,0,0},{3,2,1,1,2,2,0,0},{3,2,1,2,2,1,0,0},{3,1,2,2,1,2,0,0},
		{3,2,2,1,1,2,0,0},{3,2,2,2,1,1,0,0},{2,1,2,1,2,3,0,0},{2,1,2,3,2,1,0,0},
		{2,3,2,1,2,1,0,0},{1,1,1,3,2,3,0,0},{1,3,1,1,2,3,0,0},{1,3,1,3,2,1,0,0},
		{1,1,2,3,1,3,0,0},{1,3,2,1,1,3,0,0},{1,3,2,3,1,1,0,0},{2,1,1,3,1,3,0,0},
		{2,3,1,1,1,3,0,0},{2,3,1,3,1,1,0,0},{1,1,2,1,3,3,0,0},{1,1,2,3,3,1,0,0},
		{1,3,2,1,3,1,0,0},{1,1,3,1,2,3,0,0},{1,1,3,3,2,1,0,0},{1,3,3,1,2,1,0,0},
		{3,1,3,1,2,1,0,0},{2,1,1,3,3,1,0,0},{2,3,1,1,3,1,0,0},{2,1,3,1,1,3,0,0},
		{2,1,3,3,1,1,0,0},{2,1,3,1,3,1,0,0},{3,1,1,1,2,3,0,0},{3,1,1,3,2,1,0,0},
		{3,3,1,1,2,1,0,0},{3,1,2,1,1,3,0,0},{3,1,2,3,1,1,0,0},{3,3,2,1,1,1,0,0},
		{3,1,4,1,1,1,0,0},{2,2,1,4,1,1,0,0},{4,3,1,1,1,1,0,0},{1,1,1,2,2,4,0,0},
		{1,1,1,4,2,2,0,0},{1,2,1,1,2,4,0,0},{1,2,1,4,2,1,0,0},{1,4,1,1,2,2,0,0},
		{1,4,1,2,2,1,0,0},{1,1,2,2,1,4,0,0},{1,1,2,4,1,2,0,0},{1,2,2,1,1,4,0,0},
		{1,2,2,4,1,1,0,0},{1,4,2,1,1,2,0,0},{1,4,2,2,1,1,0,0},{2,4,1,2,1,1,0,0},
		{2,2,1,1,1,4,0,0},{4,1,3,1,1,1,0,0},{2,4,1,1,1,2,0,0},{1,3,4,1,1,1,0,0},
		{1,1,1,2,4,2,0,0},{1,2,1,1,4,2,0,0},{1,2,1,2,4,1,0,0},{1,1,4,2,1,2,0,0},
		{1,2,4,1,1,2,0,0},{1,2,4,2,1,1,0,0},{4,1,1,2,1,2,0,0},{4,2,1,1,1,2,0,0},
		{4,2,1,2,1,1,0,0},{2,1,2,1,4,1,0,0},{2,1,4,1,2,1,0,0},{4,1,2,1,2,1,0,0},
		{1,1,1,1,4,3,0,0},{1,1,1,3,4,1,0,0},{1,3,1,1,4,1,0,0},{1,1,4,1,1,3,0,0},
		{1,1,4,3,1,1,0,0},{4,1,1,1,1,3,0,0},{4,1,1,3,1,1,0,0},{1,1,3,1,4,1,0,0},
		{1,1,4,1,3,1,0,0},{3,1,1,1,4,1,0,0},{4,1,1,1,3,1,0,0},{2,1,1,4,1,2,0,0},
		{2,1,1,2,1,4,0,0},{2,1,1,2,3,2,0,0},{2,3,3,1,1,1,2,0}
	};

	public BTActivity() {

	}

	/**
	 * Reacts only to the two actions added to the filter in onCreate.
	 */
	private BroadcastReceiver m_BTPairingUtilityController = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String s = intent.getAction();
			Log.d("ABC", "intent action " + s);
			// Any action other than the state change can only be the close action, given the
			// filter.
			if(s.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Bundle b = intent.getExtras();
				// Intermediate states such as turning on or off match neither branch and change
				// nothing; on STATE_ON the address is read again and the barcode redrawn.
				if (BluetoothAdapter.STATE_ON == b.getInt(BluetoothAdapter.EXTRA_STATE)) {

						updateBarcode();
					    userTextView.setText(SCAN_THE_BARCODE + BTRawMAC);


				} else if (BluetoothAdapter.STATE_OFF ==  b.getInt(BluetoothAdapter.EXTRA_STATE)) {
				    userTextView.setText(BLUETOOTH_IS_NOT_AVAILABLE);

				}
			} else {
				// Close the Activity on the close request broadcast
				finish();
			}

		}

	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		userTextView = findViewById(R.id.userTextView);

		// let the system choose the screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Registered before the adapter null check, so the unregister in onDestroy has a matching
		// registration even on a device without Bluetooth.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction("com.symbol.btapp.CloseBTPairingUtility");
		mIntentFilter.addCategory (Intent.CATEGORY_DEFAULT);
		registerReceiver(m_BTPairingUtilityController, mIntentFilter);

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			userTextView.setText(BLUETOOTH_IS_NOT_AVAILABLE);
		} else {
            // Sent only on first creation; a recreated activity with saved state does not request
            // enabling again.
            if (savedInstanceState == null) {
                enableBluetooth();
            }

			// Drawn right away whether or not the request was sent; the receiver redraws when the
			// adapter reports STATE_ON.
			updateBarcode();


		}

	}

    /**
     * Asks the system to turn Bluetooth on when it is off, showing the unavailable text meanwhile;
     * the answer comes back to onActivityResult under BT_REQUEST_CODE. Any exception leaves the
     * unavailable text in place.
     */
    private void enableBluetooth() {
        try{
            if (mBluetoothAdapter != null) {
                // If BT is not on, request that it be enabled.
                if (!mBluetoothAdapter.isEnabled()) {
                    userTextView.setText(BLUETOOTH_IS_NOT_AVAILABLE);
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The request screen is not kept in the back stack once the user leaves it.
                    enableIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(enableIntent, BT_REQUEST_CODE);
                }
            }
        }
        catch(Exception e)
        {
            userTextView.setText(BLUETOOTH_IS_NOT_AVAILABLE);
        }
    }

    /**
     * Reads the address, shows it under the prompt, and rebuilds barcodeBmap from it; the bitmap
     * is painted wide, then cropped to the bars actually drawn.
     */
    public void createBarcode() {
    	 // get current Bluetooth Address
    	int maxWidth = 1500;
    	String btMac;
    	float releaseVersion = 1.0f;
    	  try{
    		  // Only the first two characters are parsed: "5.1" becomes 5.0, "9" 9.0 and "10" 10.0.
    		  // If parsing fails, the version stays 1.0 and the adapter address is read.
    		 releaseVersion = Float.valueOf(Build.VERSION.RELEASE.substring(0, Math.min(2, Build.VERSION.RELEASE.length())));
    	  }
    	  catch(NumberFormatException nfe){
    		  Log.e(TAG, "error retriving api version" + nfe.getMessage() );
    	  }
    	  // Below 6 the address comes from the adapter; from 6 on it is read from the secure
    	  // setting.
    	  if(releaseVersion < 6.0f){
    		  Log.d(TAG, "api version is KitKat/Lollipop " + releaseVersion);
    		  BTRawMAC = mBluetoothAdapter.getAddress().toUpperCase(Locale.ENGLISH);
    	  }
    	  else if(releaseVersion >= 6.0f){
    		  Log.d(TAG, "api version is Marshmellow " + releaseVersion);
    		  BTRawMAC  = Settings.Secure.getString(getContentResolver(),"bluetooth_address");
    	  }
    	  btMac = BTRawMAC;
    	  userTextView.setText(SCAN_THE_BARCODE + BTRawMAC);

          // remove ":", and add prefix "B" to the BT mac address
          //  00:11:22:33:44:55 => B001122334455
          btMac = "B" + btMac.replaceAll(":", "");

          // convert the raw Bluetooth Mac address to  MacC128 string
          byte[] btMacCode128 = convertBTMacAddr(btMac);

          // temporary barcode bitmap
          Bitmap tempBmap = Bitmap.createBitmap(maxWidth, barcodeHeight, Bitmap.Config.ARGB_8888);

          // Starting the cursor at quietZone leaves the leading blank margin.
          int cursor = quietZone, codeidx, bar, x, y;
          int barwidth, spcwidth;

          // draw the black bars of each code 128 symbol, skipping over the spaces between them
          for (codeidx = 0; codeidx < btMacCode128.length; codeidx++) {
              int code = btMacCode128[codeidx];

              // Each pattern row is read as four bar/space pairs; zero widths add nothing, so
              // ordinary symbols use three pairs and the seven-width stop row uses its fourth pair
              // for the last bar.
              for (bar = 0; bar < 8; bar += 2) {
                  barwidth = pattern[code][bar] * barWeight;
                  spcwidth = pattern[code][bar + 1] * barWeight;

                  // create black bar color
                  if (barwidth > 0) {
                      for (x = cursor; x < cursor + barwidth; x++) {
                          // With a height of 150 and border of 10, rows 10 to 139 are blackened.
                          for (y = barcodeBorder; y < barcodeHeight - barcodeBorder; y++) {
                        	  tempBmap.setPixel(x, y, Color.BLACK);
                          }
                      }
                  }

                  // Spaces are never painted; they stay the bitmap's initial transparent pixels
                  // and show the white background set in updateBarcode.
                  cursor += barwidth + spcwidth;
              }
          }

          // Adding quietZone again gives the trailing margin. For a 13-character address, 17
          // symbols: 16 of 11 modules and the stop of 13, at 2 px each, give 378 px, so cursor
          // ends at 403 and the width is 428.
          barcodeBmap = Bitmap.createBitmap(tempBmap, 0, 0, quietZone + cursor, barcodeHeight );

    }

    /**
     * Lays out start code A, FNC3, one value per character, the checksum and the stop code, so the
     * array is four longer than the text.
     */
    public byte[] convertBTMacAddr(String btMac) {

        int idx, checksum;
        byte[]  btMacCode128 = new byte[btMac.length() + 4];


    	btMacCode128[0] = startCodeA;
    	btMacCode128[1] = fnc3;

 		for (idx = 0; idx < btMac.length(); idx++) {
 		    // In code set A a character's value is its ASCII code minus 32, so 'B' (66) becomes 34
 		    // and '0' (48) becomes 16.
 		    btMacCode128[idx + 2] = (byte)(btMac.charAt(idx) - 32);
 		}

 		// Calculate checksome
 		checksum = btMacCode128[0];
 		// The start value counts once and each later value is weighted by its position, up to the
 		// last data value. For "B0": 103 + 96×1 + 34×2 + 16×3 = 315, and 315 % 103 = 6.
 		for (idx = 1; idx < btMacCode128.length - 2; idx++) {
 			checksum += btMacCode128[idx] * idx;
 		}
 		// Store checksome in code string
 		btMacCode128[btMacCode128.length - 2] = (byte)(checksum % 103);
 		// Stop code
 		btMacCode128[btMacCode128.length - 1] = stopCode128;
    	return btMacCode128;
    }


    /**
     * Requires the adapter to be non-null, since createBarcode may read the address from it.
     */
    private void updateBarcode() {

		// update the BT mac address and display the corresponding barcode image
    	createBarcode();
    	ImageView image = findViewById(R.id.btMacBarcode);
    	image.setBackgroundColor(Color.WHITE);
		image.setImageBitmap(barcodeBmap);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // mWasStopped is cleared here because this callback runs before onResume, so the return
        // from the request does not trigger another one.
        case BT_REQUEST_CODE:
            mWasStopped = false;
            if(mBluetoothAdapter.isEnabled()){
            	userTextView.setText(SCAN_THE_BARCODE + BTRawMAC);
            	// Makes onPrepareOptionsMenu run again so the toggle title follows the new state.
            	invalidateOptionsMenu();
            }
            break;
        }
    }


    @Override
    protected void onResume() {
    	super.onResume();
        if(mWasStopped && mBluetoothAdapter != null){
    		enableBluetooth();
    		updateBarcode();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both items share id 1, so selection is told apart by title; the toggle is added first
        // and is therefore getItem(0) below.
        menu.add(0, 1, 1, TURN_OFF_BT);
        menu.add(1, 1, 1, ABOUT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if(mBluetoothAdapter != null){
            if ( mBluetoothAdapter.isEnabled() ) {

                menu.getItem(0).setTitle(TURN_OFF_BT);
            } else {

                menu.getItem(0).setTitle(TURN_ON_BT);
            }
        }else {
		     // Without an adapter the toggle keeps the off title; choosing it only updates the
		     // text, since disable is guarded.
		     menu.getItem(0).setTitle(TURN_OFF_BT);
	    }
		return super.onPrepareOptionsMenu(menu);
	}

       @Override
    public boolean onOptionsItemSelected(MenuItem item) {


	   if(item.getTitle().toString().equalsIgnoreCase(TURN_ON_BT)){
		   enableBluetooth();
	   } else if(item.getTitle().toString().equalsIgnoreCase(TURN_OFF_BT)){

		   if (mBluetoothAdapter != null) {
			   // The menu title is not refreshed here; the receiver reports the change once the
			   // adapter turns off.
			   mBluetoothAdapter.disable();
		   }
		   userTextView.setText(BLUETOOTH_IS_NOT_AVAILABLE);

	   } else if (item.getTitle().toString().equalsIgnoreCase(ABOUT)) {
		   AboutDialogBuilder.create(this).show();
	   }

	   return true;


    }





    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the next onResume should re-request Bluetooth and redraw.
        mWasStopped = true;
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super so the receiver cannot run during teardown.
        unregisterReceiver(m_BTPairingUtilityController);
    	super.onDestroy();
    }

    public static class AboutDialogBuilder
    {
        public static AlertDialog create(Context context)
        {
            String aboutTitle = context.getString(R.string.btpairingutility_about_title);
            // The version resource is inserted into the version format string.
            String versionString = String.format(context.getString(R.string.btpairingutility_about_version), context.getString(R.string.btpairingutility_version));
            String aboutText = context.getString(R.string.btpairingutility_about_text);
            String copyright = context.getString(R.string.btpairingutility_about_copyright);

            TextView message = new TextView(context);
            message.setPadding(5, 5, 5, 5);
            message.setText(versionString + "\n\n" + aboutText + "\n\n" + copyright);

            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle(aboutTitle);
            adb.setCancelable(true);
            adb.setIcon(R.drawable.ic_launcher);
            // A null listener means the button just closes the dialog.
            adb.setPositiveButton(context.getString(android.R.string.ok),null);
            adb.setView(message);
            return adb.create();
        }
    }


}
