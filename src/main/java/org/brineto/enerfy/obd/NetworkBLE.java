/*
 * Connects to OBD peripherals over Bluetooth LE. Scan results whose names match the first device's
 * network-name regex are reported to a scan listener as JSON, and a list of bound devices is kept
 * in shared preferences under "BoundDevices". A GATT connection is opened to every bound device,
 * and the RSSI of each connected device is polled. The first device whose RSSI reaches the
 * device's threshold becomes mActiveGatt; its services are then discovered to find one read and
 * one write characteristic before onConnect is reported. Outgoing data is written in 20-byte
 * chunks, each one queued from the previous write's callback. Rescans, RSSI polls, reconnect tries
 * and the pairing timeout all run as messages on mMsgHandler, and mSync guards the device map and
 * the JSON lists that scan and GATT callbacks share.
 */
package org.brineto.enerfy.obd;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(21)
public class NetworkBLE extends NetworkManager {
	/**
	 * Receives the outcome of pairDevice: true when foundDevice bound a matching device, false
	 * when MSG_STOP_PAIRING_ID fired after MAX_PAIRING_MS with no match.
	 */
	public interface PairDeviceListener {
		 void onDone(boolean success);
	}

	/**
	 * Receives getDiscoveryInfo output after each rescan, each new discovery and each adapter on
	 * or off change; handleRescan and foundDevice call it directly, so startScan must have set it
	 * first.
	 */
	public interface ScanDeviceListener {
		 void scanInfo(JSONObject info) throws JSONException;
	}
	
	/**
	 * Message codes handled by MsgHandler; each is removed before being re-sent, or sent only when
	 * none is pending, so at most one of each kind is queued.
	 */
	private final static int MSG_STOP_PAIRING_ID = 1;
	private final static int MSG_RESCAN_ID = 2;
	private final static int MSG_RSSI_ID = 3;
	private final static int MSG_RECONNECT_ID = 4;
	private final static int MSG_LONG_RECONNECT_ID = 5;

	/**
	 * Reported as "bluetoothOn" in the discovery info; set by startScan from the adapter state and
	 * by BluetoothReceiver on ON and OFF.
	 */
	private boolean mBluetoothOn;
	/**
	 * Interval between rescans, and the delay the ignore methods put before the next rescan.
	 */
	private static final long SCAN_PERIOD_MS = 5000;
	/**
	 * Delay before the next RSSI poll once checkRssiTimer finds a connected device.
	 */
	private static final long RSSI_PERIOD_MS = 3000;
	private static final String TAG = "OBDService";
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Legacy scan callback, used only below API 21.
	 */
	private BluetoothAdapter.LeScanCallback mScanCallback = null;
	private BluetoothLeScanner mLeScanner;
	/**
	 * Scan callback for BluetoothLeScanner, created only on API 21 and later.
	 */
	@SuppressLint("NewApi")
	private ScanCallback mScanCallback2 = null;
	
	private MyGattCallback mGattCallback = null;
	/**
	 * Read by stop to decide whether a live connection is kept.
	 */
	private volatile NetworkStateStatus mNetworkState;
	private BluetoothReceiver mBluetoothReceiver;
	/**
	 * True only while sendData queues the first chunk; onCharacteristicWrite returns early while
	 * it is set.
	 */
	private volatile boolean mInSendData;
	//per-device state
	private HashMap<String, MiniDevice> mDeviceMap;

	/**
	 * Persisted bound devices, each an object with name, uuid (the Bluetooth address passed to
	 * getRemoteDevice) and isElectric; index 0 is tried first, and prioritizeDevice and addDevice
	 * move entries there.
	 */
	private JSONArray mBoundedPeripheralDics;
	/**
	 * Unbound, non-ignored discoveries with unique uuids, shown to the listener; cleared on every
	 * rescan and by ignoreDiscoveredDevices.
	 */
	private ArrayList<JSONObject> mDiscoveredPeripheralDics;
	/**
	 * Every unbound matching advertisement since the last rescan, ignored or repeated ones
	 * included; it feeds the snapshot.
	 */
	private ArrayList<JSONObject> mUnfilteredDiscoveredPeripheralDics;
	/**
	 * Uuids seen up to the last rescan, so ignoreDiscoveredDevices can hide exactly what the
	 * listener was last shown.
	 */
	private ArrayList<String> mSnapshotDiscoveredPeripheralUuids;
	private ArrayList<String> mIgnoreDiscoveredUuids;
	/**
	 * Counts rescans; its parity decides whether handleRescan restarts the platform scan.
	 */
	private int mRescanCount;

	private DeviceItem mOurDevice;
	private ScanDeviceListener mScanListener;

	/**
	 * Built only on API 21 and later; restartScan scans with the balanced mode.
	 */
	private ScanSettings mBalancedScanSettings;
	private ScanSettings mAggressiveScanSettings;

	/**
	 * Both characteristics are set by processServices; doConnect runs once both are non-null, and
	 * both are reset when a new gatt is accepted.
	 */
	private volatile BluetoothGattCharacteristic mReadCharact;
	private volatile BluetoothGattCharacteristic mWriteCharact;
	/**
	 * Buffer being sent and the index of its first unsent byte; sendNextChunk advances the index
	 * by one chunk per write.
	 */
	private byte[] mSendData;
	private int mSendIx;
	/**
	 * Lock for mDeviceMap and the JSON lists; code copies what it needs under the lock and calls
	 * into GATT outside it.
	 */
	private Object mSync;
	/**
	 * The gatt accepted by onReadRemoteRssi. While it is set, scan results, scan restarts, RSSI
	 * polls and new connects are all skipped.
	 */
	private volatile BluetoothGatt mActiveGatt;
	private PairDeviceListener mPairListener;

	/**
	 * Built with the constructing thread's looper and also passed to registerReceiver, so
	 * broadcasts and timer messages run on the same thread.
	 */
	private Handler mMsgHandler;
	/**
	 * Quick reconnect tries still left; handleReconnect retries every 3000 ms until it reaches
	 * zero.
	 */
	private int mFrequentTryCount;
	/**
	 * While set, foundDevice binds the first matching device instead of listing it.
	 */
	private boolean mPairMode;
	private final static long MAX_PAIRING_MS = 12000;

	private static final int MSG_LONG_RECONNECT_INTERVAL_MS = 60000;

	/**
	 * The ordinal is passed to onStateChange as the state code, with ConnectDone's ordinal as the
	 * final state.
	 */
	private enum NetworkStateStatus {
		Connecting, 
		ConnectDone;
		/**
		 * Out-of-range codes fall back to Connecting; for example valueOf(5) and valueOf(-1) both
		 * return Connecting.
		 */
		public static NetworkStateStatus valueOf (int i){
			if (i < 0 || i >= values ().length)
				return Connecting;
			return values () [i];
		}
		/**
		 * Human-readable names sent with each state change by setNetworkState.
		 */
		public String toString ()
		{
			String ret = "Unknown";
			switch (this) {
				case Connecting:
					ret = "Connecting";
					break;
				case ConnectDone:
					ret = "Connect done";
					break;
			}
			return ret;
		}
	}

	/**
	 * Per-address record in mDeviceMap: gatt stays null until connectGatt, connected is set on
	 * STATE_CONNECTED and cleared on disconnect, and lastConnectionTime limits how often
	 * connectToDevice retries.
	 */
	public class MiniDevice {
		public Date lastConnectionTime;
		public BluetoothDevice device;
		public boolean connected;
		public BluetoothGatt gatt;
	}

	/**
	 * The handler must exist before initReceiver registers with it. The callbacks are created
	 * before any connect or scan can use them, and the bound list is loaded last.
	 */
	public NetworkBLE (Context context, OBDLogService logService)
	{
		super (context, logService);
		mNetworkType = DeviceItem.NetworkType.CoreBluetooth;
		mNetworkState = NetworkStateStatus.Connecting;
		mInSendData = false;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mDeviceMap = new HashMap <String, MiniDevice> ();
		mSync = new Object ();
		mActiveGatt = null;
		mPairMode = false;
		if (Build.VERSION.SDK_INT >= 21) {
			mBalancedScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			mAggressiveScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY ).build();
		}

		mMsgHandler = new Handler (new MsgHandler ());
		
		mScanCallback = new MyScanCallback ();
		if (Build.VERSION.SDK_INT >= 21) {
			mScanCallback2 = new MyScanCallback2 ();
		}
		mGattCallback = new MyGattCallback ();
		initPeripheralInfo ();
		initReceiver ();
	}
	
	/**
	 * Loads the bound list from its JSON string. When that string is empty, it instead builds the
	 * list from the older address keys; a JSONException leaves whatever was parsed so far.
	 */
	private void initPeripheralInfo ()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (mContext);
		mDiscoveredPeripheralDics = new ArrayList<JSONObject> ();
		mUnfilteredDiscoveredPeripheralDics = new ArrayList<JSONObject> ();
		mIgnoreDiscoveredUuids = new ArrayList<String> ();
		mBoundedPeripheralDics = new JSONArray ();
		try {
			String boundDevsJson = sharedPref.getString ("BoundDevices", "");
			if (boundDevsJson.length () > 0) {
				mBoundedPeripheralDics = new JSONArray (boundDevsJson);
			} else {
				//One-shot migrate from the older preference keys
				//formats: "name=address|name=address" and "address"
				String deviceAddrs = sharedPref.getString ("DeviceAllowedAddresses", "");
				String usedAddress = sharedPref.getString ("DeviceUsedAddress", "");
				if (deviceAddrs.length () > 0) {
					// Each entry is read as name=address; for example "Car=X|Bike=Y" becomes two
					// entries with names Car and Bike and uuids X and Y.
					String[] nameOrUuids = deviceAddrs.split ("\\|");
					for (String nameOrUuid: nameOrUuids) {
						String[] parts = nameOrUuid.split ("=");
						JSONObject dic = new JSONObject ();
						dic.put ("name", parts [0]);
						dic.put ("uuid", parts [1]);
						dic.put ("isElectric", false);
						mBoundedPeripheralDics.put (dic);
					}
				}
				// The last used address joins the list with a default name only if no entry has
				// that uuid; the list is written back under BoundDevices only in this branch.
				if (usedAddress.length () > 0) {
					boolean matchFound = false;
					for (int i = 0; i < mBoundedPeripheralDics.length (); i ++) {
						JSONObject dic = mBoundedPeripheralDics.getJSONObject (i);
						String uuid = dic.getString ("uuid");
						if (uuid.equals (usedAddress)) {
							matchFound = true;
						}
					}
					if (!matchFound) {
						JSONObject dic = new JSONObject ();
						dic.put ("name", "Enerfy mini");
						dic.put ("uuid", usedAddress);
						dic.put ("isElectric", false);
						mBoundedPeripheralDics.put (dic);
					}
					SharedPreferences.Editor edit = sharedPref.edit ();
					edit.putString ("BoundDevices", mBoundedPeripheralDics.toString ());
					// commit writes synchronously, so the migrated list is on disk before the
					// constructor returns.
					edit.commit ();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace ();
		}
	}
	
	/**
	 * Registered with mMsgHandler as the scheduler, so onReceive runs on the handler's thread and
	 * does not race the timer messages.
	 */
	private void initReceiver ()
	{
		IntentFilter filter = new IntentFilter ();
		filter.addAction (BluetoothAdapter.ACTION_STATE_CHANGED);
		mBluetoothReceiver = new BluetoothReceiver ();
		mContext.registerReceiver (mBluetoothReceiver, filter, null, mMsgHandler);
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
	 * calling this twice is harmless.
	 */
	public void closeReceiver ()
	{
		try {
			mContext.unregisterReceiver (mBluetoothReceiver);
		} catch (IllegalArgumentException e) {
			//ignore
		}
	}

	public boolean hasBoundedDevices ()
	{
		return mBoundedPeripheralDics.length () > 0;
	}

	/**
	 * A second call is a no-op. Otherwise it arms the 60-second long reconnect loop and two quick
	 * tries: one after 500 ms and one 3000 ms later.
	 */
	@Override
	public void start ()
	{
		if (mIsStarted)
			return;
		mIsStarted = true;
		mLogService.logFile ("NetworkBLE start", true);
		super.start ();
		mMsgHandler.removeMessages (MSG_LONG_RECONNECT_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_LONG_RECONNECT_ID, MSG_LONG_RECONNECT_INTERVAL_MS);
		soonReconnect (2, 500);
	}

	@Override
	public void stop (boolean willReconnect)
	{
		// Without willReconnect, a finished connection is kept as is. In every other case the
		// gatts and the reconnect and RSSI messages are cleared, while pending rescan and pairing
		// messages stay queued.
		super.stop (willReconnect);
		if (!willReconnect && mNetworkState == NetworkStateStatus.ConnectDone)
			return;
		mIsStarted = false;
		mLogService.logFile ("NetworkBLE stop", true);
		clearDevices ();
		mActiveGatt = null;
		mMsgHandler.removeMessages (MSG_RECONNECT_ID);
		mMsgHandler.removeMessages (MSG_LONG_RECONNECT_ID);
		mMsgHandler.removeMessages (MSG_RSSI_ID);
	}

	@Override
	public void setDeviceList (ArrayList <DeviceItem> deviceNames) {
		// An empty list leaves mOurDevice as it was.
		super.setDeviceList (deviceNames);
		if (deviceNames.size () > 0)
			mOurDevice = mDevices.get (0);
	}

	/**
	 * The first rescan runs 500 ms later. Because mRescanCount is 0, that rescan also starts the
	 * platform scan.
	 */
	public void startScan (ScanDeviceListener scanListener) {
		mScanListener = scanListener;
		mRescanCount = 0;
		mBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.getState () == BluetoothAdapter.STATE_ON;
		mMsgHandler.removeMessages (MSG_RESCAN_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_RESCAN_ID, 500);
		mLogService.logFile ("networkBLE - startScan", true);
	}

	/**
	 * Cancels the rescan loop first, so no later rescan starts the scan again;
	 * getBluetoothLeScanner can return null while the adapter is off.
	 */
	public void stopScan () {
		mMsgHandler.removeMessages (MSG_RESCAN_ID);
		mLogService.logFile ("networkBLE - stopScan", true);
		if (mBluetoothAdapter == null)
			return;
		if (Build.VERSION.SDK_INT < 21) {
			mBluetoothAdapter.stopLeScan (mScanCallback);
		} else {
			mLeScanner = mBluetoothAdapter.getBluetoothLeScanner ();
			if (mLeScanner != null) {
				try {
					mLeScanner.stopScan (mScanCallback2);
				} catch (IllegalStateException e) {
					//closed
					e.printStackTrace ();
				}
			}
		}
	}

	/**
	 * Stops and then starts the scan so each call begins a fresh scan. The filter list is empty,
	 * so the callbacks see every advertisement and do the name matching themselves.
	 */
	private void restartScan ()
	{
		if (mActiveGatt != null)
			return;
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled ())
			return;
		if (Build.VERSION.SDK_INT < 21) {
			mBluetoothAdapter.stopLeScan (mScanCallback);
			mBluetoothAdapter.startLeScan (mScanCallback);
		} else {
			mLeScanner = mBluetoothAdapter.getBluetoothLeScanner ();
			if (mLeScanner != null) {
				try {
					mLeScanner.stopScan (mScanCallback2);

					mLeScanner.startScan (new ArrayList <ScanFilter> (), mBalancedScanSettings, mScanCallback2);
				} catch (IllegalStateException e) {
					//closed
					e.printStackTrace ();
				}
			}
		}
	}

	@Override
	public synchronized void reconnect ()
	{
	}
	/**
	 * Builds {discoveredDevices, boundedDevices, bluetoothOn}. It sorts mDiscoveredPeripheralDics
	 * in place under mSync. Bound entries are listed only when mDevices is non-empty, and each
	 * takes deviceId from its first item.
	 */
	public JSONObject getDiscoveryInfo ()
	{
		JSONObject obj;
		DeviceItem device = null;
		if (mDevices.size () > 0)
			device = mDevices.get (0);
		obj = new JSONObject ();

		synchronized (mSync) {
			//sort by rssi, missing rssi first
			Collections.sort (mDiscoveredPeripheralDics, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					int ret;
					// optDouble gives NaN for a missing value and for the JSON null that
					// foundDevice stores for RSSI 0, so those entries sort first.
					double aRssi = a.optDouble ("rssi");
					double bRssi = b.optDouble ("rssi");
					if (Double.isNaN (aRssi) || Double.isNaN (bRssi)) {
						if (Double.isNaN (aRssi) && Double.isNaN (bRssi))
							ret = 0;
						else if (Double.isNaN (aRssi))
							ret = -1;
						else
							ret = 1;
					} else {
						// Ascending by value; for example -80 sorts before -60.
						double diff = aRssi - bRssi;
						if (diff < 0)
							ret = -1;
						else if (diff > 0)
							ret = 1;
						else
							ret = 0;
					}
					return ret;
				}
			});

			try {
				JSONArray discoveredPeripheralsJson = new JSONArray ();
				int ix = 0;
				for (JSONObject dobj: mDiscoveredPeripheralDics) {
					// Putting at consecutive indexes from 0 is the same as appending.
					discoveredPeripheralsJson.put (ix++, dobj);
				}
				obj.put ("discoveredDevices", discoveredPeripheralsJson);
			} catch (JSONException e) {
				e.printStackTrace ();
			}

			JSONArray boundedPeripheralsJson = new JSONArray ();
			try {
				if (device != null) {
					int dix = 0;
					// dix advances together with ix, so output indexes match the bound list's
					// order.
					for (int ix = 0; ix < mBoundedPeripheralDics.length (); ix ++, dix ++) {
						JSONObject dobj = mBoundedPeripheralDics.getJSONObject (ix);
						String nameOrUuid = dobj.getString ("uuid");
						String name = dobj.getString ("name");
						// A fresh object, so the stored entry is not changed and isElectric is
						// left out of the output.
						dobj = new JSONObject ();
						dobj.put ("deviceId", device.getComputerId ());
						dobj.put ("name", name);
						dobj.put ("uuid", nameOrUuid);
						dobj.put ("rssi", JSONObject.NULL);
						boundedPeripheralsJson.put (dix, dobj);
					}
				}
				obj.put ("boundedDevices", boundedPeripheralsJson);
				
				obj.put ("bluetoothOn", mBluetoothOn);
			} catch (JSONException e) {
				e.printStackTrace ();
			}
			return obj;
		}
	}

	/**
	 * Pushes the next rescan out to 5 s from now, empties the visible list and adds every uuid
	 * from the last snapshot to the ignore list, skipping ones already there.
	 */
	public void ignoreDiscoveredDevices () {
		mMsgHandler.removeMessages (MSG_RESCAN_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_RESCAN_ID, SCAN_PERIOD_MS);
		synchronized (mSync) {
			mDiscoveredPeripheralDics.clear ();
			if (mSnapshotDiscoveredPeripheralUuids != null) {
				for (String id: mSnapshotDiscoveredPeripheralUuids) {
					//ignore everything seen in the last scan snapshot
					if (mIgnoreDiscoveredUuids.indexOf (id) == -1)
						mIgnoreDiscoveredUuids.add (id);
				}
			}
		}
	}
	
	/**
	 * Same delay on the rescan as above, but it adds a single uuid; the visible list is left as
	 * is.
	 */
	public void ignoreDiscoveredDevice (String uuid) {
		mMsgHandler.removeMessages (MSG_RESCAN_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_RESCAN_ID, SCAN_PERIOD_MS);
		synchronized (mSync) {
			if (mIgnoreDiscoveredUuids.indexOf (uuid) == -1)
				mIgnoreDiscoveredUuids.add (uuid);
		}
		
	}

	public void clearIgnoreDiscoveredDevices () {
		synchronized (mSync) {
			mIgnoreDiscoveredUuids.clear ();
		}
	}

	/**
	 * Returns a new array and leaves the input unchanged; position must be between 0 and the
	 * input's length. For example, inserting X at 0 into [A,B] gives [X,A,B]. getJSONObject throws
	 * if an element is not an object.
	 */
	public JSONArray insertJSONObject(int position, JSONObject enterObject, JSONArray array) throws JSONException {
		JSONArray outArray = new JSONArray();
		for(int i=0;i<position;i++){//Before add values
			outArray.put(array.getJSONObject(i));
		}
		outArray.put(enterObject); //Add object
		for(int i=position;i<array.length();i++){//After add values
			outArray.put(array.getJSONObject(i));
		}
		return outArray;
	}

	/**
	 * Makes sure each bound uuid has a MiniDevice and then opens GATT on each one that needs it.
	 * The list is copied under mSync and the connects run outside it.
	 */
	private void connectToDevice (boolean long_reconnecting)
	{
		if (mActiveGatt != null)
			return;

		mLogService.logFile (String.format ("connectToDevice, isStarted: %b", mIsStarted), true);
		if (!mIsStarted || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled ())
			return;
		Date now = new Date ();
		try {
			ArrayList <MiniDevice> tryList = new ArrayList <MiniDevice> ();
			synchronized (mSync) {
				mLogService.logFile (String.format ("Connect, number of bounded devices %d", mBoundedPeripheralDics.length () ), true);
				for (int ix = 0; ix < mBoundedPeripheralDics.length (); ix ++) {
					JSONObject dobj = mBoundedPeripheralDics.getJSONObject (ix);
					String nameOrUuid = dobj.getString ("uuid");
					MiniDevice mini = mDeviceMap.get (nameOrUuid);
					if (mini == null) {
						mini = new MiniDevice ();
						mini.device = mBluetoothAdapter.getRemoteDevice (nameOrUuid);
						mini.gatt = null;
						mini.connected = false;
						mDeviceMap.put (nameOrUuid, mini);
						mLogService.logFile (String.format ("Connect prepare device %s", nameOrUuid), true);
					}
					tryList.add (mini);
				}
			}
			//now with mSync released
			for (MiniDevice md: tryList) {
				// Skips a device whose gatt exists and that is connected, or that was tried less
				// than 2.5 s ago. For example, an unconnected gatt tried 3 s ago is closed and
				// reconnected.
				if (md.gatt != null && (md.connected || md.lastConnectionTime == null || now.getTime () < md.lastConnectionTime.getTime () + 2500))
					continue;
				String addr = md.device.getAddress ();
				
				// The old gatt is closed before reconnecting, so one device never has two gatt
				// clients open.
				if (md.gatt != null) {
					try {
						md.gatt.disconnect ();
					} catch (Exception e) {
						e.printStackTrace ();
					}
					try {
						md.gatt.close ();
					} catch (Exception e) {
						e.printStackTrace ();
					}
					mLogService.logFile (String.format ("Disconnect GATT %s before connect", addr), true);
				}
				// On API 23 and later TRANSPORT_LE forces an LE link. autoConnect false makes a
				// direct connect attempt.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					md.gatt = md.device.connectGatt (mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					md.gatt = md.device.connectGatt (mContext, false, mGattCallback);
				}
				md.lastConnectionTime = new Date ();
				if (md.gatt == null) {
					mLogService.logFile (String.format ("connectGatt to %s returns null", addr), true);
				} else {
					mLogService.logFile (String.format ("connectGatt to %s returns non-null", addr), true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace ();
		}
	}

	/**
	 * Calls the hidden removeBond method through reflection; any reflection failure is ignored.
	 */
	private boolean unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass ().getMethod ("removeBond", (Class[]) null);
			m.invoke (device, (Object[]) null);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}

	/**
	 * Each rescan removes system bonds whose names match the network-name regex, reports the
	 * current lists, snapshots the seen uuids, clears both lists so devices are reported again,
	 * and schedules the next rescan.
	 */
	private void handleRescan ()
	{
		if (mBluetoothAdapter == null)
			return;

		DeviceItem device = null;
		if (mDevices.size () > 0)
			device = mDevices.get (0);
		if (device != null) {
			String regex = device.getNetworkName ();
			// The network name is used as a whole-name, case-insensitive regex; matches() needs
			// the full name to match, not a substring.
			Pattern pattern = Pattern.compile (regex, Pattern.CASE_INSENSITIVE);
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices ();
			Iterator<BluetoothDevice> iterator = pairedDevices.iterator ();
			while (iterator.hasNext ()) {
				BluetoothDevice bdevice = iterator.next ();
				if (bdevice.getName () != null) {
					if (pattern.matcher (bdevice.getName ()).matches ()) {
						unpairDevice (bdevice);
					}
				}
			}
		}
		JSONObject obj = getDiscoveryInfo ();
		try {
			mScanListener.scanInfo (obj);
		} catch (JSONException e) {
			e.printStackTrace ();
		}

		synchronized (mSync) {
			mSnapshotDiscoveredPeripheralUuids = new ArrayList<String> ();
			//save our snapshot uuids for later in ignoreDiscoveredDevices
			for (JSONObject dobj: mUnfilteredDiscoveredPeripheralDics) {
				try {
					String uuid = dobj.getString ("uuid");
					mSnapshotDiscoveredPeripheralUuids.add (uuid);
				} catch (JSONException e) {
					e.printStackTrace ();
				}
			}
			//clear in order for the devices to send us their info again
			mDiscoveredPeripheralDics.clear ();
			mUnfilteredDiscoveredPeripheralDics.clear ();
		}
		// Android blocks the scans of an app that starts more than five within 30 s, so the scan
		// is restarted on every other rescan only.
		if (mRescanCount++ % 2 == 0)
			restartScan ();

		mMsgHandler.removeMessages (MSG_RESCAN_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_RESCAN_ID, SCAN_PERIOD_MS);
	}

	/**
	 * Skipped once a gatt is accepted. It does not reschedule itself: the next poll is armed by
	 * checkRssiTimer when onReadRemoteRssi rejects a device.
	 */
	private void handleRssi ()
	{
		if (mActiveGatt != null)
			return;

		//we could do a getConnectedDevices (), but we have our own tracking for connected
		ArrayList <MiniDevice> rlist = new ArrayList <MiniDevice> ();
		synchronized (mSync) {
			for (MiniDevice md: mDeviceMap.values ()) {
				rlist.add (md);
			}
		}
		// Results arrive in onReadRemoteRssi, which decides whether a device is accepted.
		for (MiniDevice md: rlist) {
			if (md.connected) {
				md.gatt.readRemoteRssi ();
			}
		}
	}
	
	/**
	 * Each write carries 23 − 3 = 20 bytes. For example, 45 bytes go as 20, 20 and 5; the next
	 * callback then finds mSendIx equal to 45 and calls onSent(true). Empty data calls onSent at
	 * once.
	 */
	private void sendNextChunk ()
	{
		final int DEFAULT_MTU = 23;
		BluetoothGatt gatt = mActiveGatt;
		BluetoothGattCharacteristic charact = mWriteCharact;
		// With no active link, no write characteristic or no buffer, it returns without calling
		// onSent.
		if (gatt == null || charact == null || mSendData == null)
			return;
		if (mSendIx >= mSendData.length) {
			onSent (true);
			return;
		}
			
		int chunk_size = DEFAULT_MTU - 3;
		chunk_size = Math.min (chunk_size, mSendData.length - mSendIx);
		byte[] data = new byte [chunk_size];
		for (int i = 0; i < chunk_size; i ++) {
			data [i] = mSendData [mSendIx + i];
		}

		mLogService.logFile (true, data, data.length);
		charact.setValue (data);
		gatt.writeCharacteristic (charact);

		// Advanced after queuing, so the write callback's next call starts at the following chunk.
		mSendIx += chunk_size;
	}

	/**
	 * Stamps mLastStateTime and reports the new state's ordinal and name for mConnectedDevice.
	 */
	private void setNetworkState (NetworkStateStatus newState)
	{
		mNetworkState = newState;
		mLastStateTime = new Date ();
		String state = mNetworkState.toString ();

		onStateChange (mConnectedDevice, state, (short)newState.ordinal (), (short)NetworkStateStatus.ConnectDone.ordinal ());
	}

	/**
	 * ON reports the lists and starts two quick reconnects. TURNING_OFF closes every gatt and
	 * reports lost contact if a link was active. OFF marks Bluetooth off, clears again and
	 * reports.
	 */
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if (action.equals (BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The default -1 matches none of the states below.
				int state = intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON) {
					mLogService.logFile ("Bluetooth ON", true);
					mBluetoothOn = true;
					JSONObject discInfo = getDiscoveryInfo ();
					try {
						if (mScanListener != null)
							mScanListener.scanInfo (discInfo);
					} catch (JSONException e) {
						e.printStackTrace ();
					}
					soonReconnect (2, 500);
				} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
					mLogService.logFile ("Bluetooth turning OFF", true);
					clearDevices ();

					// Cleared before onLostContact, so callers of that method see no active link.
					if (mActiveGatt != null) {
						mActiveGatt = null;
						onLostContact (new IOException ("Bluetooth turning OFF"));
						setNetworkState (NetworkStateStatus.Connecting);
					}
				} else if (state == BluetoothAdapter.STATE_OFF) {
					mLogService.logFile ("Bluetooth OFF", true);
					mBluetoothOn = false;
					clearDevices ();
					mActiveGatt = null;
					JSONObject discInfo = getDiscoveryInfo ();
					try {
						if (mScanListener != null)
							mScanListener.scanInfo (discInfo);
					} catch (JSONException e) {
						e.printStackTrace ();
					}
				}
			}
		}
	}
	/**
	 * These callbacks can arrive on a thread other than the handler's, so the shared map is copied
	 * under mSync before each device is handled.
	 */
	private class MyGattCallback extends BluetoothGattCallback {
		/**
		 * Arms one RSSI poll when any device is connected and none is pending; when none is
		 * connected it cancels polling.
		 */
		private void checkRssiTimer ()
		{
			boolean hasConnections = false;
			synchronized (mSync) {
				for (MiniDevice md: mDeviceMap.values ()) {
					if (md.connected) {
						hasConnections = true;
						break;
					}
				}
			}
			if (hasConnections) {
				if (!mMsgHandler.hasMessages (MSG_RSSI_ID)) {
					mLogService.logFile ("starting RSSI timer", true);
					mMsgHandler.sendEmptyMessageDelayed (MSG_RSSI_ID, RSSI_PERIOD_MS);
				}
			} else {
				mLogService.logFile ("stopping RSSI timer", true);
				mMsgHandler.removeMessages (MSG_RSSI_ID);
			}
		}
		@Override
		public void onConnectionStateChange (final BluetoothGatt gatt, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTING) {
				mLogService.logFile ("Connecting to GATT server.", true);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				mLogService.logFile ("Connected to GATT server.", true);
				
				ArrayList <Pair <String, MiniDevice>> connList = new ArrayList <Pair <String, MiniDevice>> ();
				synchronized (mSync) {
					for (Map.Entry <String, MiniDevice> entry: mDeviceMap.entrySet ()) {
						connList.add (new Pair <String, MiniDevice> (entry.getKey (), entry.getValue ()));
					}
				}
				for (Pair <String, MiniDevice> somePair: connList) {
					String someAddr = somePair.first;
					MiniDevice somemd = somePair.second;
					// The gatt is matched by identity. Its address moves to the front of the bound
					// list, so connectToDevice tries it first next time.
					if (somemd.gatt == gatt) {
						somemd.connected = true;
						//make sure to give it highest priority for future connects
						prioritizeDevice (someAddr);
					}
				}
				// An immediate RSSI read, so acceptance does not wait for the poll timer.
				gatt.readRemoteRssi ();
				checkRssiTimer ();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mLogService.logFile (String.format ("Disconnected from GATT server, status %d", status), true);
				checkRssiTimer ();
				boolean wasActive = false;
				// Only losing the accepted link reports lost contact; other bound devices just
				// drop their gatt.
				if (mActiveGatt == gatt) {
					wasActive = true;
					mActiveGatt = null;
				}
				ArrayList <MiniDevice> mlist = new ArrayList <MiniDevice> ();
				synchronized (mSync) {
					for (MiniDevice md: mDeviceMap.values ()) {
						mlist.add (md);
					}
				}
				for (MiniDevice md: mlist) {
					if (md.gatt == gatt) {
						String gattAddr = md.gatt.getDevice ().getAddress ();
						try {
							md.gatt.disconnect ();
						} catch (Exception e) {
							e.printStackTrace ();
						}
						try {
							md.gatt.close ();
						} catch (Exception e) {
							e.printStackTrace ();
						}
						mLogService.logFile (String.format ("Disconnected GATT %s, status %d", gattAddr, status), true);

						md.gatt = null;
						md.connected = false;
					}
				}
				if (wasActive)
					onLostContact (new IOException ("BluetoothProfile.STATE_DISCONNECTED"));
				//try to reconnect
				soonReconnect (1, 2000);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				mLogService.logFile (String.format ("Disconnecting from GATT server, status %d", status), true);
			}
		}

		@Override
		public void onServicesDiscovered (BluetoothGatt gatt, int status)
		{
			// A failed discovery is only logged, so the accepted gatt stays set without reaching
			// doConnect.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List <BluetoothGattService> serviceList = gatt.getServices ();
				processServices (gatt, serviceList);
			} else {
				Log.w (TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
		{
		}

		@Override
		public void onCharacteristicRead (
			BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			int status) {
			// Enables local notification for any characteristic that has been read.
			gatt.setCharacteristicNotification (characteristic, true);
		}

		@Override
		public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// A null value throws here and is logged like any other error from onReceive.
			try {
				byte[] charactValues = characteristic.getValue ();
				onReceive (charactValues, charactValues.length);
			} catch (Exception e) {
				String stackTrace = Log.getStackTraceString (e);
				mLogService.logFile (stackTrace, true);
			}
		}

		@Override
		public void onCharacteristicWrite (BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status)
		{
			// sendData is synchronized on this object, so this empty block waits until sendData
			// has queued the first chunk.
			synchronized (NetworkBLE.this) {
				//wait for a sendData queuing the first chunk on another thread
			}
			if (mInSendData) {
				//in the small possibility of recursive case, don't call sendNextChunk directly
				return;
			}
			// Only a successful write queues the next chunk; after a failed status no further
			// chunk is sent from here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					sendNextChunk ();
				} catch (Exception e) {
					String stackTrace = Log.getStackTraceString (e);
					mLogService.logFile (stackTrace, true);
				}
			}
		}

		@Override
		public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
		{
			// Once a link is accepted, RSSI results from other devices are ignored.
			if (mActiveGatt != null) {
				return;
			}
			DeviceItem ourDevice = null;
			if (mDevices.size () > 0)
				ourDevice = mDevices.get (0);
			if (ourDevice == null)
				return;
			// The threshold comes from getBtStrength. With -70, a reading of -65 is accepted and
			// -80 is rejected.
			if (rssi >= ourDevice.getBtStrength ()) {
				mLogService.logFile (String.format ("Accepting %s since RSSI is %d", ourDevice.getDeviceName (), rssi), true);
				mActiveGatt = gatt;
				mReadCharact = null;
				mWriteCharact = null;
				mLogService.logFile ("discoverServices", true);
				gatt.discoverServices ();
			} else {
				mLogService.logFile (String.format ("Not accepting %s since RSSI is only %d", ourDevice.getDeviceName (), rssi), true);
				// The device is read again after the next RSSI period.
				checkRssiTimer ();
			}
		}
	}
	/**
	 * Runs every timed message on the handler's thread. True marks a message as handled; the long
	 * reconnect returns false after running.
	 */
	private class MsgHandler implements Handler.Callback
	{
		@Override
		public boolean handleMessage (Message msg) {
			if (msg.what == MSG_STOP_PAIRING_ID) {
				Log.e (TAG, "MSG_STOP_PAIRING_ID");
				handleStopPairing ();
				return true;
			} else if (msg.what == MSG_RESCAN_ID) {
				Log.e (TAG, "MSG_RESCAN_ID");
				handleRescan ();
				return true;
			} else if (msg.what == MSG_RSSI_ID) {
				Log.e (TAG, "MSG_RSSI_ID");
				handleRssi ();
				return true;
			} else if (msg.what == MSG_RECONNECT_ID) {
				handleReconnect ();
				return true;
			} else if (msg.what == MSG_LONG_RECONNECT_ID) {
				handleLongReconnect ();
			}
			return false;
		}
	}
	@SuppressLint ("NewApi")
	private class MyScanCallback2 extends ScanCallback {
		// Drops nameless devices and names that fail the whole-name regex, and passes matches to
		// foundDevice with the scan RSSI.
		private void handleScanResult (ScanResult result)
		{
			String address = result.getDevice ().getAddress ();
			String name = result.getDevice ().getName ();
			if (name == null)
			  return;
			DeviceItem ourDevice = null;
			if (mDevices.size () > 0)
				ourDevice = mDevices.get (0);
			if (ourDevice == null)
				return;
			String regex = ourDevice.getNetworkName ();
			Pattern pattern = Pattern.compile (regex, Pattern.CASE_INSENSITIVE);
		  		if (!pattern.matcher (name).matches ())
		  			return;
		  		foundDevice (address, name, result.getRssi ());
		}
		@Override
		public void onScanResult (int callbackType, ScanResult result) {
			// Only CALLBACK_TYPE_ALL_MATCHES results are used; first-match and match-lost
			// callbacks are ignored.
			if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
				return;
			handleScanResult (result);
		}
		@Override
		public void onBatchScanResults (List <ScanResult> results) {
			for (ScanResult result: results) {
				handleScanResult (result);
			}
		}
		@Override
		public void onScanFailed (int errorCode) {
		}
	}
	/**
	 * Callback for API levels below 21, using the same name filter as MyScanCallback2.
	 */
	private class MyScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan (BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName ();
			if (name == null)
			  return;
			DeviceItem ourDevice = null;
			if (mDevices.size () > 0)
				ourDevice = mDevices.get (0);
			if (ourDevice == null)
				return;
			String regex = ourDevice.getNetworkName ();
			Pattern pattern = Pattern.compile (regex, Pattern.CASE_INSENSITIVE);
			String address = device.getAddress ();
		  if (pattern.matcher (name).matches ()) {
		  	foundDevice (address, name, rssi);
		  }
		}
	}

	/**
	 * Reparses the string form, so the caller gets a copy that cannot change the internal list; on
	 * a parse error it returns an empty array.
	 */
	public JSONArray getBoundDevices ()
	{
		JSONArray boundDevices = new JSONArray ();
		synchronized (mSync) {
			try {
				boundDevices = new JSONArray (mBoundedPeripheralDics.toString ());
			} catch (JSONException e) {
				e.printStackTrace ();
			}
		}
		return boundDevices;
	}
	/**
	 * The caller's array becomes the internal list itself, so later changes to it show up here.
	 * Only the saved string is written to preferences.
	 */
	public void setBoundDevices (JSONArray boundedDevicesArray)
	{
		String boundedPeripheralsJsonStr = "";
		synchronized (mSync) {
			mBoundedPeripheralDics = boundedDevicesArray;
			boundedPeripheralsJsonStr = mBoundedPeripheralDics.toString ();
			mLogService.logFile (String.format ("setBoundDevices - boundedPeripheralDics %d", mBoundedPeripheralDics.length ()), true);
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (mContext);
		SharedPreferences.Editor edit = sharedPref.edit ();
		edit.putString ("BoundDevices", boundedPeripheralsJsonStr);
		edit.commit ();
	}
	
	/**
	 * Removes the uuid from the visible list. A new uuid goes to the front of the bound list, is
	 * saved, and starts two quick reconnects; a uuid already bound returns without saving or
	 * reconnecting.
	 */
	public void addDevice (String uuid, String name)
	{
		try {
			boolean matchFound = false;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (mContext);
			SharedPreferences.Editor edit = sharedPref.edit ();
			String boundedPeripheralsJsonStr = "";
			synchronized (mSync) {
				for (int i = 0; i < mDiscoveredPeripheralDics.size (); i ++) {
					JSONObject dobj = mDiscoveredPeripheralDics.get (i);
					String duuid = dobj.getString ("uuid");
					if (duuid.equals (uuid)) {
						mDiscoveredPeripheralDics.remove (i);
						break;
					}
				}
				for (int ix = 0; ix < mBoundedPeripheralDics.length (); ix ++) {
					JSONObject dobj = mBoundedPeripheralDics.getJSONObject (ix);
					String boundUuid = dobj.getString ("uuid");
					if (boundUuid.equals (uuid)) {
						matchFound = true;
					}
				}
				if (!matchFound) {
					JSONObject dic = new JSONObject ();
					dic.put ("name", name);
					dic.put ("uuid", uuid);
					dic.put ("isElectric", false);
					
					mBoundedPeripheralDics = insertJSONObject (0, dic, mBoundedPeripheralDics);
					boundedPeripheralsJsonStr = mBoundedPeripheralDics.toString ();
				}
			}
			if (matchFound)
				return;
			
			edit.putString ("BoundDevices", boundedPeripheralsJsonStr);
			edit.commit ();
			
			mLogService.logFile (String.format ("addDevice, number of bounded devices %d", mBoundedPeripheralDics.length () ), true);
			soonReconnect (2, 500);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
	}

	/**
	 * Moves the entry to index 0 and saves; for example [A,B,C] with C becomes [C,A,B]. When the
	 * entry is already first (0) or absent (-1), nothing changes.
	 */
	private void prioritizeDevice (String nameOrUuid)
	{
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (mContext);
			SharedPreferences.Editor edit = sharedPref.edit ();
			String boundedPeripheralsJsonStr = "";
			synchronized (mSync) {
				int found_ix = -1;
				for (int ix = 0; ix < mBoundedPeripheralDics.length (); ix ++) {
					JSONObject dobj = mBoundedPeripheralDics.getJSONObject (ix);
					String boundUuid = dobj.getString ("uuid");
					if (boundUuid.equals (nameOrUuid)) {
						found_ix = ix;
						break;
					}
				}
				if (found_ix <= 0)
					return;
				JSONObject dic = (JSONObject) mBoundedPeripheralDics.remove (found_ix);
				mBoundedPeripheralDics = insertJSONObject (0, dic, mBoundedPeripheralDics);
				boundedPeripheralsJsonStr = mBoundedPeripheralDics.toString ();
			}
			edit.putString ("BoundDevices", boundedPeripheralsJsonStr);
			edit.commit ();
		} catch (JSONException e) {
			e.printStackTrace ();
		}
	}
	
	/**
	 * In pair mode the first matching device is bound at once. Otherwise bound uuids are skipped;
	 * the rest go to the unfiltered list, and only new, non-ignored uuids are shown, with the
	 * listener called outside mSync.
	 */
	private void foundDevice (String uuid, String name, int rssi)
	{
		if (mActiveGatt != null)
			return;
		DeviceItem ourDevice = null;
		if (mDevices.size () > 0)
			ourDevice = mDevices.get (0);
		if (ourDevice == null)
			return;
		// Any match ends pairing, whether or not it was bound before, and its uuid is ignored in
		// later scan lists.
		if (mPairMode) {
			mPairMode = false;
			stopPairing ();
			addDevice (uuid, name);
			ignoreDiscoveredDevice (uuid);
			mPairListener.onDone (true);
		}
		else {
			synchronized (mSync) {
				try {
					for (int i = 0; i < mBoundedPeripheralDics.length (); i ++) {
						JSONObject dobj = mBoundedPeripheralDics.getJSONObject (i);
						String nameOrUuid = dobj.getString ("uuid");
						if (nameOrUuid.equals (uuid)) {
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace ();
				}
				JSONObject discObj = new JSONObject ();
				try {
					discObj.put ("deviceId", ourDevice.getComputerId ());
					discObj.put ("name", name);
					discObj.put ("uuid", uuid);
					// An RSSI of 0 is stored as JSON null, so getDiscoveryInfo sorts it first.
					discObj.put ("rssi", rssi == 0 ? JSONObject.NULL : rssi);
					mUnfilteredDiscoveredPeripheralDics.add (discObj);
				} catch (JSONException e) {
					e.printStackTrace ();
					return;
				}
				if (mIgnoreDiscoveredUuids.indexOf (uuid) != -1)
					return;
				try {
					for (int i = 0; i < mDiscoveredPeripheralDics.size (); i ++) {
						JSONObject dobj = mDiscoveredPeripheralDics.get (i);
						String nameOrUuid = dobj.getString ("uuid");
						if (nameOrUuid.equals (uuid)) {
							//already present
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace ();
				}
				mDiscoveredPeripheralDics.add (discObj);
			}
			JSONObject discInfo = getDiscoveryInfo ();
			try {
				mScanListener.scanInfo (discInfo);
			} catch (JSONException e) {
				e.printStackTrace ();
			}
		}
	}

	/**
	 * Also cancels the pending timeout, so a successful pairing does not report failure later.
	 */
	private void stopPairing ()
	{
		mPairMode = false;
		mMsgHandler.removeMessages (MSG_STOP_PAIRING_ID);
	}

	/**
	 * Runs when MAX_PAIRING_MS passes with no match found.
	 */
	private void handleStopPairing ()
	{
		stopPairing ();
		mPairListener.onDone (false);
	}

	/**
	 * Pairing ends at the first matching scan result or 12 s later, whichever comes first.
	 */
	public void pairDevice (final DeviceItem device, final PairDeviceListener pairListener) {
		mPairMode = true;
		mPairListener = pairListener;
		mMsgHandler.removeMessages (MSG_STOP_PAIRING_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_STOP_PAIRING_ID, MAX_PAIRING_MS);
	}
	
	/**
	 * When no device is connected the state goes to Connecting first. For example, (2, 500) tries
	 * after 500 ms, leaving 1, and again 3000 ms later, leaving 0, then stops.
	 */
	public void soonReconnect (int frequent_try_count, int millisec)
	{
		boolean hasConnected;
		synchronized (mSync) {
			hasConnected = false;
			for (MiniDevice md: mDeviceMap.values ()) {
				if (md.connected) {
					hasConnected = true;
					break;
				}
			}
		}
		if (!hasConnected)
			setNetworkState (NetworkStateStatus.Connecting);
		mFrequentTryCount = frequent_try_count;
		mMsgHandler.removeMessages (MSG_RECONNECT_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_RECONNECT_ID, millisec);
	}

	@Override
	public void soonReconnect () {
	}

	/**
	 * Retries every 3000 ms while the count stays above zero; a new soonReconnect call resets both
	 * the count and the timer.
	 */
	private void handleReconnect ()
	{
		boolean long_reconnecting = false;
		connectToDevice (long_reconnecting);
		mFrequentTryCount --;
		if (mFrequentTryCount > 0) {
			mMsgHandler.removeMessages (MSG_RECONNECT_ID);
			mMsgHandler.sendEmptyMessageDelayed (MSG_RECONNECT_ID, 3000);
		}
	}
	
	/**
	 * Repeats every 60 s until stop removes the message.
	 */
	private void handleLongReconnect ()
	{
		boolean long_reconnecting = true;
		connectToDevice (long_reconnecting);
		mMsgHandler.removeMessages (MSG_LONG_RECONNECT_ID);
		mMsgHandler.sendEmptyMessageDelayed (MSG_LONG_RECONNECT_ID, MSG_LONG_RECONNECT_INTERVAL_MS);
	}
	
	@Override
	public synchronized void sendData (byte[] data)
	{
		// A write callback on another thread waits until the first chunk is queued, so that chunk
		// is never sent twice.
		mInSendData = true;
		try {
			// A new buffer replaces any transfer in progress and starts again at byte 0.
			mSendData = data;
			mSendIx = 0;
			sendNextChunk ();
		} finally {
			mInSendData = false;
		}
	}

	/**
	 * Empties the map under mSync and closes each gatt outside the lock. The records are dropped,
	 * so connectToDevice builds new ones.
	 */
	private void clearDevices ()
	{
		mLogService.logFile ("clearDevices including disconnecting", true);
		ArrayList <MiniDevice> mlist = new ArrayList <MiniDevice> ();
		synchronized (mSync) {
			for (MiniDevice md: mDeviceMap.values ()) {
				mlist.add (md);
			}
			mDeviceMap.clear ();
		}
		for (MiniDevice md: mlist) {
			if (md.gatt != null) {
				try {
					md.gatt.disconnect ();
				} catch (Exception e) {
					e.printStackTrace ();
				}
				try {
					md.gatt.close ();
				} catch (Exception e) {
					e.printStackTrace ();
				}
				md.gatt = null;
			}
		}
	}
	
	/**
	 * Stores the accepted address as the first device's uuid, sets ConnectDone and then calls
	 * onConnect.
	 */
	private void doConnect (BluetoothGatt gatt)
	{
		mLogService.logFile ("Bluetooth device is fully connected", true);
		mConnectedDevice = mDevices.size () > 0 ? mDevices.get (0) : null;
		if (mConnectedDevice == null) {
			mLogService.logFile ("!!mConnectedDevice == null during onConnect", true);
			return;
		}
		String deviceAddr = gatt.getDevice ().getAddress ();
		mConnectedDevice.setUuidString (deviceAddr);
		setNetworkState (NetworkStateStatus.ConnectDone);
		onConnect (mConnectedDevice);
	}
	
	/**
	 * Needs both characteristics, found in either order; doConnect runs when the second one is
	 * seen. Notification is enabled locally on both.
	 */
	private void processServices (final BluetoothGatt gatt, List<BluetoothGattService> serviceList)
	{
		for (BluetoothGattService service: serviceList) {
			List <BluetoothGattCharacteristic> charactList = service.getCharacteristics ();
			for (BluetoothGattCharacteristic charact: charactList) {
				String charactUuid16 = charact.getUuid ().toString ();
				mLogService.logFile (String.format ("Gatt Charact %s received", charactUuid16), true);
				//reduce to the 16-bit short form
				if (charactUuid16.length () >= 9)
					charactUuid16 = charactUuid16.substring (4, 8).toUpperCase ();
				// For example, 00002a09-0000-1000-8000-00805f9b34fb reduces to 2A09 above and is
				// taken as the write characteristic.
				if (charactUuid16.equals ("2A09")) {
					mWriteCharact = charact;
					gatt.setCharacteristicNotification (charact, true);
					if (mReadCharact != null && mWriteCharact != null) {
						doConnect (gatt);
					}
				} else if (charactUuid16.equals ("2A05")) {
					mReadCharact = charact;
					gatt.setCharacteristicNotification (charact, true);
					// The device sends notifications only once its client configuration
					// descriptor asks for them.
					BluetoothGattDescriptor config = charact.getDescriptor (UUID.fromString ("00002902-0000-1000-8000-00805f9b34fb"));
					if (config != null) {
						config.setValue (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor (config);
					}
					if (mReadCharact != null && mWriteCharact != null) {
						doConnect (gatt);
					}
				}
			}
		}
	}
}
