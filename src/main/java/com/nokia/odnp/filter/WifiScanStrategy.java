/*
 * Scans through the Android WifiManager and turns each broadcast of new scan results into a
 * published ScanBatch followed by listener callbacks. A broadcast receiver is registered when the
 * first listener is added and unregistered when the count drops to zero, so results are gathered
 * only while a listener is attached. On each broadcast the raw ScanResult list is wrapped as
 * WifiAccessPoint objects and passed through the inherited publish step, and only then are
 * listeners notified, so getResult already holds the new batch inside their callbacks.
 */
package com.nokia.odnp.filter;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.nokia.odnp.filter.ScanManager.ScanListener;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.WifiAccessPoint;

import java.util.LinkedList;
import java.util.List;

public class WifiScanStrategy extends ScanStrategy
{

    private final WifiManager wifiManager;
    private BroadcastReceiver scanReceiver;

    protected WifiScanStrategy(LocationServiceComponents components)
    {
        super(components);
        wifiManager = (WifiManager)locationService.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    // -------------------- IMPLEMENTATION MATTERS --------------------

    @Override
    @TargetApi(18)
    public boolean isWifiEnabled()
    {
        boolean result = wifiManager.isWifiEnabled();
        // With Wi-Fi switched off, API 18 and later still count as enabled when scan-always mode
        // is available.
        if (!result && Build.VERSION.SDK_INT >= 18)
        {
            result = wifiManager.isScanAlwaysAvailable();
        }
        
        return result;
    }

    @Override
    public boolean startScan()
    {
        return wifiManager.startScan();
    }

    @Override
    public synchronized void addListener(ScanListener l)
    {
        // The count is checked before the listener is stored, so the receiver is created only for
        // the first listener.
        if (listenerCount() == 0)
        {
            scanReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    onScanResults();
                    notifyListeners();
                }
            };
            locationService.getContext().registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        super.addListener(l);
    }

    @Override
    public synchronized void removeListener(ScanListener l)
    {
        super.removeListener(l);

        if (listenerCount() == 0)
        {
            locationService.getContext().unregisterReceiver(scanReceiver);
        }
    }

    @TargetApi(17)
    private synchronized void onScanResults()
    {
        List<ScanResult> wifiScanResults =  wifiManager.getScanResults();
        List<WifiAccessPoint> accessPoints = new LinkedList<WifiAccessPoint>();
        // A null result list publishes an empty list, which the filter chain returns untouched.
        if (wifiScanResults != null)
        {
            for (ScanResult scanResult : wifiScanResults)
            {
                WifiAccessPoint wifiAP = new WifiAccessPoint(scanResult);
                if (Build.VERSION.SDK_INT >= 17)
                {
                    // Timestamp since boot, in microseconds.
                    wifiAP.setLastSeenMillis(scanResult.timestamp);
                }
                accessPoints.add(wifiAP);
            }
        }
        publishResults(accessPoints);
    }

}
