/*
 * Drives the service through a ServiceHost and counts the receivers registered for the Wi-Fi state
 * broadcast. Enabling the provider must register exactly one, and disabling must remove it again.
 */
package com.nokia.odnp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.nokia.odnp.example.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdnpServiceTest {
    private static int wifiStateReceivers() {
        // Robolectric's shadow application holds the receivers registered on the application
        // context, and matching them against a new intent of this action counts the live
        // registrations.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).size();
    }

    @Test
    public void bindsAndEnablesThroughTheBinder() {
        ServiceHost host = new ServiceHost();
        host.bind();
        assertEquals(0, wifiStateReceivers());
        host.command("enable");
        // The enabled provider has started its components, the system event receiver among them.
        assertEquals(1, wifiStateReceivers());
        host.command("disable");
        assertEquals(0, wifiStateReceivers());
    }
}
