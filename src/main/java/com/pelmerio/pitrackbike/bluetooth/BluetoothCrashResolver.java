/*
 * Counts the distinct device addresses that scans report through notifyScannedDevice. When the
 * count reaches the limit it stops the scan, sets recovering and turns the adapter off. The
 * broadcast receiver then turns the adapter back on when the off state arrives. That second step
 * needs the receiver, so it works only between start and stop.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Works around the Bluetooth stack of Android 4.x, which crashes once a scan has seen more distinct
 * devices than it can keep. It counts the devices seen while started and, near that limit, turns
 * Bluetooth off and on again, which empties the stack's list.
 */
public class BluetoothCrashResolver
{
    private static final String TAG = BluetoothCrashResolver.class.getSimpleName();

    /**
     * The restart fires when the set reaches this size, that is on the 1990th distinct address,
     * since the check returns only while the size is below it.
     */
    private static final int MAX_DISTINCT_DEVICES = 1990;

    private final Context context;
    private final Set<String> distinctAddresses = new HashSet<>();
    private boolean recovering = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Only an off state during a recovery re-enables the adapter, so Bluetooth turned off
            // at other times stays off.
            if(recovering && state == BluetoothAdapter.STATE_OFF)
            {
                recovering = false;
                getAdapter().enable();
            }
        }
    };

    public BluetoothCrashResolver(Context context)
    {
        this.context = context;
    }

    public void start()
    {
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void stop()
    {
        context.unregisterReceiver(stateReceiver);
    }

    public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback)
    {
        distinctAddresses.add(device.getAddress());
        // Repeated addresses do not grow the set. While recovering, no second restart begins,
        // however many devices arrive.
        if(distinctAddresses.size() < MAX_DISTINCT_DEVICES || recovering)
            return;

        Log.w(TAG, "Bluetooth has seen " + distinctAddresses.size() + " devices, restarting it");
        // Counting starts from zero for the adapter's next session.
        distinctAddresses.clear();
        recovering = true;
        BluetoothAdapter adapter = getAdapter();
        adapter.stopLeScan(callback);
        adapter.disable();
    }

    private BluetoothAdapter getAdapter()
    {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
