/*
 * Represents one scanned Wi-Fi access point: a lowercased MAC, SSID, optional RSSI, timestamps and
 * an ad-hoc flag, built directly or from a platform ScanResult. Static helpers parse
 * "xx:xx:xx:xx:xx:xx" into a 48-bit long or six bytes. isUsable combines the MAC checks with
 * NetworkNameFilter to decide whether an access point should be kept. Ordering is by MAC string
 * when both sides have one.
 */
package com.nokia.odnp.util;

import android.net.wifi.ScanResult;
import android.util.SparseArray;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * WifiAccessPoint class.
 */
public class WifiAccessPoint extends ComparableItem {

    /**
     * Accepts lowercase hex only, matching the form setMacAddress stores; "AA:BB:..." fails here
     * even though macToLong would parse it.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("([0-9a-f]){2}(\\:([0-9a-f]){2}){5}");

    private String macAddress;
    private String ssid;
    /**
     * Null until a valid value is set; invalid values leave it untouched.
     */
    private Integer rssi;

    private long timestampMillis;
    private long lastSeenMillis;
    private Boolean adHoc;

    private final SparseArray extras;

    @Override
    public int compareTo(final Object o) {
        return this.compareToItem((ComparableItem) o);
    }

    public WifiAccessPoint() {
        super();
        this.extras = new SparseArray();
    }

    public WifiAccessPoint(final ScanResult result) {
        this(result.BSSID, result.SSID, result.level);
        // Capability strings containing "[IBSS]" mark independent (ad-hoc) networks; otherwise
        // adHoc stays null.
        if (result.capabilities.contains("[IBSS]")) {
            this.setAdHoc(true);
        }
    }

    public WifiAccessPoint(final String macAddress, final String ssid, final int rssi) {
        this(macAddress, ssid);
        this.setRssi(rssi);
    }

    public WifiAccessPoint(final String macAddress, final String ssid) {
        this();
        // A null MAC is skipped because setMacAddress would throw on toLowerCase, so the address
        // stays null.
        if (macAddress != null) {
            this.setMacAddress(macAddress);
        }
        this.setSsid(ssid);
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress.toLowerCase(Locale.US);
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public byte[] getMacBytes() {
        return macToBytes(this.getMacAddress());
    }

    public long getMacLong() {
        return macToLong(this.getMacAddress());
    }

    public static byte[] macToBytes(final String macString) {
        final byte[] bytes = new byte[6];
        long macLong = macToLong(macString);
        for (int i = 0; i < 6; i++) {
            // Big-endian: bytes[0] takes bits 40..47, so "01:02:03:04:05:06" becomes
            // {1,2,3,4,5,6}.
            final int shift = 5 - i;
            bytes[i] = (byte) (macLong >> (8 * shift));
        }
        return bytes;
    }

    public static long macToLong(final String macString) {
        if (macString == null) {
            throw new NullPointerException("MAC parameter not found");
        }
        if (macString.length() != 17) {
            throw new NumberFormatException("Invalid MAC parameter length");
        }
        long macLong = 0;
        // Each octet shifts in two hex digits, and the characters after the first five octets must
        // be ':'; e.g. "00:11:22:33:44:55" gives 0x001122334455.
        for (int i = 0; i < 6; i++) {
            macLong = macLong << 4 | hexDigitValue(macString.charAt(3 * i));
            macLong = macLong << 4 | hexDigitValue(macString.charAt(3 * i + 1));
            if (i < 5 && macString.charAt(3 * i + 2) != ':') {
                throw new NumberFormatException("Invalid MAC format detected");
            }
        }
        return macLong;
    }

    /**
     * Accepts both letter cases, unlike MAC_PATTERN; any other character throws
     * NumberFormatException.
     */
    private static int hexDigitValue(final int hexDigit) {
        if (hexDigit >= '0' && hexDigit <= '9') {
            return hexDigit - '0';
        } else if (hexDigit >= 'a' && hexDigit <= 'f') {
            return hexDigit - 'a' + 10;
        } else if (hexDigit >= 'A' && hexDigit <= 'F') {
            return hexDigit - 'A' + 10;
        }
        throw new NumberFormatException();
    }

    public void setTimestampMillis(final long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public long getTimestampMillis() {
        return this.timestampMillis;
    }

    public void setLastSeenMillis(final long lastSeenMillis) {
        this.lastSeenMillis = lastSeenMillis;
    }

    public long getLastSeenMillis() {
        return this.lastSeenMillis;
    }

    public void setSsid(final String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return this.ssid;
    }

    private static boolean isValidRssi(final int rssi) {
        // The range is inclusive, -128..0 dBm, so -60 passes and 5 is rejected.
        return rssi <= 0 && rssi >= -128;
    }

    public void setRssi(final int rssi) {
        // An out-of-range value is ignored, and the previous RSSI, or null, is kept.
        if (isValidRssi(rssi)) {
            this.rssi = rssi;
        }
    }

    public Integer getRssi() {
        return this.rssi;
    }

    public void setAdHoc(final boolean isAdHoc) {
        this.adHoc = isAdHoc;
    }

    public boolean isAdHoc() {
        return this.adHoc != null && this.adHoc;
    }

    @Override
    public int compareToItem(final ComparableItem o) {

        if (o instanceof WifiAccessPoint) {

            final WifiAccessPoint other = (WifiAccessPoint) o;

            final String mac = this.getMacAddress();
            final String otherMac = other.getMacAddress();

            // With both MACs present the order is lexicographic, which for equal-length lowercase
            // addresses matches numeric order; otherwise ComparableItem's hash-code ordering
            // applies.
            if (mac != null && otherMac != null) {
                return mac.compareTo(otherMac);
            }
        }

        return super.compareToItem(o);
    }

    public boolean isUsable() {
        // Short-circuit order matters: isValidMac runs before hasExcludedName, so a null or
        // malformed MAC never reaches the prefix lookup.
        return !this.isAdHoc() && isValidMac(this.getMacAddress()) && !this.hasExcludedName() && !this.isLocallyAdministered();
    }

    @Override
    public String toString() {
        // Produces e.g. "[00:11:22:33:44:55] -60dBm 'home' adHoc", with "-" for a missing RSSI and
        // empty text for a missing MAC or SSID.
        final StringBuilder result = new StringBuilder();
        result.append("[");
        final String mac = this.getMacAddress();
        if (mac != null) {
            result.append(mac);
        }
        result.append("] ");
        final Integer rssi = this.getRssi();
        if (rssi != null) {
            result.append(rssi);
        } else {
            result.append('-');
        }
        result.append("dBm '");
        final String ssid = this.getSsid();
        if (ssid != null) {
            result.append(ssid);
        }
        result.append("'");
        if (this.isAdHoc()) {
            result.append(" adHoc");
        }
        return result.toString();
    }

    public static boolean isValidMac(final String mac) {
        return mac != null && MAC_PATTERN.matcher(mac).matches();
    }

    /**
     * Class internal method. Find out if the {@link WifiAccessPoint} has an excluded name based on MAC prefix and SSID suffix.
     *
     * @return true if known name false if not
     */
    private boolean hasExcludedName() {
        return NetworkNameFilter.startsWithKnownPrefix(this.getMacAddress()) || NetworkNameFilter.endsWithKnownSuffix(this.getSsid());
    }

    private boolean isLocallyAdministered() {

        boolean result = false;

        // 0x20000000000 is bit 41, the 0x02 bit of the first octet, so "02:..." counts as locally
        // administered; a MAC that getMacLong cannot parse is reported as not locally
        // administered.
        try {
            // Locally administered bit of the first octet
            result = (this.getMacLong() & 0x20000000000L) != 0;
        } catch (final Exception e) {
        }

        return result;
    }

}
