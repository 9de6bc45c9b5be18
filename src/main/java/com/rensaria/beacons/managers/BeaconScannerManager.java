/*
 * Tracks BLE beacons found by the legacy LE scan in a concurrent map and reports enter, update and
 * exit events to an optional listener. initScannerDetection must run first; until then the adapter
 * is null and start and stop do nothing. setArrayUUIDs, called before start, limits the scan to
 * the given service UUIDs. Each scan result is parsed into an iBeacon or Eddystone model, which
 * then either refreshes a known entry or adds a new one. Exits are found only when a caller runs
 * checkDisapearedBeacons.
 */
package com.rensaria.beacons.managers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.models.BeaconHW;
import com.rensaria.beacons.models.EddystoneBeacon;
import com.rensaria.beacons.models.EddystoneTLM;
import com.rensaria.beacons.models.EddystoneUIDBeacon;
import com.rensaria.beacons.models.EddystoneURLBeacon;
import com.rensaria.beacons.models.IBeacon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconScannerManager {

	private final String TAG = "BLEManager.class";
	
	DataManager dbManager;
	private BluetoothAdapter bluetoothAdapter;	
	/**
	 * Lookups use device.getAddress(), while inserts use the model's getMac() after
	 * setMac(device). The two must give the same string, or every result is treated as a new
	 * beacon.
	 */
	private ConcurrentHashMap<String, BeaconHW> beaconsInRange;
	private UUID[] uuids;
	
	public BeaconScannerManager(Activity activity) {
		beaconsInRange = new ConcurrentHashMap<String, BeaconHW>();
		
		//DB Manager
		dbManager = Factory.getDataManager(activity);
	}

	public void setArrayUUIDs(ArrayList<String> array) {
		uuids = null;
		// An empty list still gives a non-null, zero-length array, so start then picks the
		// UUID-filtered overload.
		uuids = new UUID[array.size()];
		for(int i = 0 ; i < array.size() ; i++) 
			uuids[i] = UUID.fromString(array.get(i));
	}
	
	public void initScannerDetection(Context context) {	
    	//Inicia el bluetooth
    	BluetoothManager bManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
    	bluetoothAdapter = bManager.getAdapter();
    }

	public void startScannerDetection() {
		if(bluetoothAdapter != null) {
			if(uuids!=null) {
				bluetoothAdapter.startLeScan(uuids,scanCallback);
			}
			else{
				bluetoothAdapter.startLeScan(scanCallback);
			}
		}
	}
	
	public void stopScannerDetection() {
		if(bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(scanCallback);
		}
	}
	
	/**
	 * Returns the live map, not a copy, so caller edits change what this manager tracks.
	 */
	public ConcurrentHashMap<String, BeaconHW> getDetectedBeacons() {
		return beaconsInRange;
	}

	/**
	 * Stays null until set; every event site checks for null, so events are dropped while no
	 * listener is registered.
	 */
	OnBeaconsCallback onBeaconsCallback;
	
	public void setOnBeaconsCallback(OnBeaconsCallback callback) {
		onBeaconsCallback = callback;
	}
	
	// Interface for receive callbacks of BLE detection
	public interface OnBeaconsCallback {
		abstract void onBeaconEnterInRange(BeaconHW beacon);
		abstract void onBeaconInRangeUpdated(BeaconHW beacon);
		abstract void onBeaconExitOfRange(BeaconHW beacon);
	}	
			
	/**
     * Callback activado con la funcion bluetoothAdapter.startLeScan(BluetoothAdapter.LeScanCallback)
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {	    	
    		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// A null result means the advertisement matched neither format, and the scan result is
			// ignored.
			BeaconHW beacon = isBeacon(scanRecord);
			if(beacon != null) {
				BeaconHW aux = beaconsInRange.get(device.getAddress());
				if(aux != null) {
					aux.setMac(device);
					aux.setRSSI(rssi);
					aux.updateDetectionTime();
					// Identity fields are copied only when the stored and new models have the same
					// type. A telemetry-only Eddystone result has a null Eddystone type, so it
					// merges its telemetry into the known entry. A full UID or URL frame updates
					// only address, RSSI and time.
					if(aux.getType() == BeaconHW.BeaconType.IBEACON && beacon.getType() == BeaconHW.BeaconType.IBEACON) {
						((IBeacon) aux).setUUID(((IBeacon) beacon).getUUID());
						((IBeacon) aux).setMajor(((IBeacon) beacon).getMajor());
						((IBeacon) aux).setMinor(((IBeacon) beacon).getMinor());
					} 
					else if(aux.getType() == BeaconHW.BeaconType.EDDYSTONE && beacon.getType() == BeaconHW.BeaconType.EDDYSTONE && ((EddystoneBeacon) beacon).getEddystoneType() == null) {
						((EddystoneBeacon) aux).setTelemetry(((EddystoneBeacon) beacon).getTelemetry());
					}
					beaconsInRange.put(aux.getMac(), aux);
					
					if(onBeaconsCallback != null)
						onBeaconsCallback.onBeaconInRangeUpdated(aux);
				}
				
				// For an unknown address, a telemetry-only Eddystone result is not stored, because
				// there is no UID or URL entry to attach it to.
				if(aux == null) {
					beacon.setMac(device);
					beacon.setRSSI(rssi);
					beacon.updateDetectionTime();
					
					if(beacon.getType() != BeaconHW.BeaconType.EDDYSTONE || ((EddystoneBeacon) beacon).getEddystoneType() != null) {
						beaconsInRange.put(beacon.getMac(), beacon);
						if(onBeaconsCallback != null) {
							onBeaconsCallback.onBeaconEnterInRange(beacon);
						}
					}
				}	
			}		
		}
    };
    
    private BeaconHW isBeacon(byte[] scanRecord) {
		
		// The iBeacon check runs first; Eddystone parsing runs only when it returns null.
		BeaconHW beacon = isiBeacon(scanRecord);
		if(beacon == null) {
			beacon = isEddystone(scanRecord);
		}
		
		return beacon;
	}
	
	// check if is iBeacon
	private IBeacon isiBeacon(byte[] scanRecord) {
	
		IBeacon iBeacon = null;
		// The length test guarantees that index 8 exists before the two fixed bytes at offsets 7
		// and 8 are compared.
		if(scanRecord != null && scanRecord.length > 8 &&
				(scanRecord[7] & 0xFF) == 0x02 && (scanRecord[8] & 0xFF) == 0x15) {

			iBeacon = new IBeacon(scanRecord);		
		}
		
		return iBeacon;
	}

	// Check if is Eddystone
	private EddystoneBeacon isEddystone(byte[] scanRecord) {
	
		EddystoneBeacon eddystone = null;
		// A length above 11 makes index 11 valid; both byte pairs, at 5 and 6 and at 9 and 10,
		// must match.
		if(scanRecord != null && scanRecord.length > 11 &&
				(scanRecord[5] & 0xFF) == 0xAA && (scanRecord[6] & 0xFF) == 0xFE && 
				(scanRecord[9] & 0xFF) == 0xAA && (scanRecord[10] & 0xFF) == 0xFE) {
			// Switches on the signed byte, which works because every case value is below 0x80. Any
			// other frame type leaves the result null.
			switch(scanRecord[11]) {
			case 0x00:
				eddystone = new EddystoneUIDBeacon(scanRecord);
				break;
			case 0x10:
				eddystone = new EddystoneURLBeacon(scanRecord);
				break;
			case 0x20:
				//TLM beacon are only telemetry from other beacons type.
				eddystone = new EddystoneBeacon();
				eddystone.setTelemetry(new EddystoneTLM(scanRecord));
				break;
			}
		}
		
		return eddystone;
	}

	// Check if is AltBeacon
	private boolean isAltBeacon(byte[] scanRecord) {
		
		return false;
	}
	
	/**
	 * Entries are collected first and removed after the pass. The listener gets getCopy() of each
	 * expired beacon rather than the tracked instance.
	 */
	public void checkDisapearedBeacons() {
		ArrayList<String> toRemove = new ArrayList<String>();
		
		Set<Map.Entry<String, BeaconHW>> list = beaconsInRange.entrySet();
		Iterator<Map.Entry<String, BeaconHW>> i = list.iterator();
		
		while(i.hasNext()) {
			Map.Entry<String, BeaconHW> device = i.next();
			
			String mac = device.getKey();
			BeaconHW beacon = device.getValue();
			
			if(beacon.isOutOfRange()) {
				if(onBeaconsCallback != null) {
					onBeaconsCallback.onBeaconExitOfRange(beacon.getCopy());
				}
				toRemove.add(mac);
			}
		}
		
		// Remove disappeared devices from list
		for(int j = 0 ; j < toRemove.size() ; j++) {
			beaconsInRange.remove(toRemove.get(j));
		}

		toRemove.clear();
	}
	

}
