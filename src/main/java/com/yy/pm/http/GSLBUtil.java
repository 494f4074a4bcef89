/*
 * Resolves a VPN_DNS host to all of its addresses and saves them, joined by commas, under that
 * entry's property key through Util.setPropertie. A failed lookup is only logged and leaves the
 * saved value as it was.
 */
package com.yy.pm.http;

import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.utils.AppLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 解析VPN域名，把地址（逗号分隔）保存到设置文件，供升级检查的DNS使用
 */
public class GSLBUtil {
    private static final String TAG = "GSLBUtil";

    public static void refreshIPForVPNDNS(VPN_DNS dns) {
        try {
            StringBuilder ips = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(dns.host)) {
                // The comma goes only between addresses, so two results give "a,b" with no
                // trailing comma.
                if (ips.length() > 0) {
                    ips.append(",");
                }
                ips.append(address.getHostAddress());
            }
            Util.setPropertie(dns.propertyKey, ips.toString());
            AppLogger.i(TAG, dns.host + " -> " + ips);
        } catch (UnknownHostException e) {
            AppLogger.e(TAG, "Failed to resolve " + dns.host + ": " + e.getMessage());
        }
    }
}
