/*
 * Walks the device's network interfaces and answers true at the first one that is up and is not
 * loopback; it does not test whether anything can be reached over it.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * Checks for a network interface that is up and is not the loopback.
     *
     * @return {@code true} if such an interface exists now
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when none are found, which counts as no network.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed
        }
        return false;
    }
}
