/*
 * Treats the VPN as connected when any network interface is both up and point-to-point. Each call
 * checks this fresh through the one shared instance. If the interfaces cannot be listed, the error
 * is logged and the result is not connected.
 */
package com.yy.pm.ui;

import com.yy.pm.utils.AppLogger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * VPN 连接状态：本机有已启用的点对点网卡（OpenVPN 的 tun/utun 设备）即视为已连接
 */
public class ConnectProcess {
    private static final ConnectProcess INSTANCE = new ConnectProcess();

    public static ConnectProcess getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && ni.isPointToPoint()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            AppLogger.e("ConnectProcess", "Failed to list network interfaces: " + e.getMessage());
        }
        return false;
    }
}
