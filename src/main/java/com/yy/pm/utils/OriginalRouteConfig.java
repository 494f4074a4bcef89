/*
 * Reads the node list from ServerRouterConfig.getConfig() to group VPN servers into localized line
 * categories and to give nodes display names. The two classify methods pick a host prefix from
 * region and build type, and keep only nodes whose host starts with it. One collects the distinct
 * categories; the other collects the IPs in one category. A locale flag read once at class load
 * picks English or Chinese labels for every method.
 */
package com.yy.pm.utils;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.openvpn3.util_pc_android.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class OriginalRouteConfig {
    /**
     * Evaluated once at class load, so a later change of the default locale is not seen; any
     * language other than zh counts as English.
     */
    static boolean isEnglish = !"zh".equals(Locale.getDefault().getLanguage());

    public static String[] getIPClassify() {
        Set<String> hs = new HashSet<String>();
        String hostKey = "easyvp.";
        // Mainland release builds use easyvp., mainland non-release builds use openvpn-test., and
        // every other region uses hkeasyvp.; every branch assigns, so the initial value is always
        // overwritten.
        if(Util.isChinaMainLand()) {
            if(BuildConfig.isReleaseBuild()) {
                hostKey = "easyvp.";
            }else {
                hostKey = "openvpn-test.";
            }
        }else {
            hostKey = "hkeasyvp.";
        }

        String langKey = isEnglish ? "net_line" : "ch_net_line";
        ArrayList<NetworkNode> arrayList = ServerRouterConfig.getConfig();
        for(NetworkNode v : arrayList) {
            // indexOf(...) == 0 is a prefix test, so a host that contains the key only further in
            // is skipped.
            if(v.host.indexOf(hostKey) == 0) {
                hs.add(v.getClassify(langKey));
            }
        }

        // The HashSet removes duplicate labels but has no defined order, so the order of the
        // returned categories can vary.
        String[] myArray = new String[hs.size()];
        hs.toArray(myArray);
        return myArray;
    }

    public static ArrayList<String> getIPListByClassify(String Classify) {
        ArrayList<String> strings = new ArrayList<>();
        String hostKey = "easyvp.";
        if(Util.isChinaMainLand()) {
            if(BuildConfig.isReleaseBuild()) {
                hostKey = "easyvp.";
            }else {
                hostKey = "openvpn-test.";
            }
        }else {
            hostKey = "hkeasyvp.";
        }

        String langKey = isEnglish ? "net_line" : "ch_net_line";
        ArrayList<NetworkNode> arrayList = ServerRouterConfig.getConfig();
        for(NetworkNode v : arrayList) {
            if(v.host.indexOf(hostKey) == 0) {
                // A null Classify throws here. It only matches labels built with the same langKey,
                // so it must come from getIPClassify under the same locale.
                if(Classify.equals(v.getClassify(langKey))) {
                    strings.add(v.ip);
                }
            }
        }

        return strings;
    }

    public static List<NetworkNode> getIPList(String dns) {
        ArrayList<NetworkNode> arrayList = ServerRouterConfig.getConfig();
        // Host must match exactly, unlike the prefix test above; no match gives an empty list.
        return arrayList.stream().filter(e->e.host.equals(dns)).collect(Collectors.toList());
    }

    /**
     * The name is the line label plus a 1-based count of earlier nodes with node's host. For
     * example, with [hostA/ip1, hostA/ip2] and node hostA/ip2, the count becomes 2 before ip2
     * matches, giving label+"2". If no IP matches, the host is returned.
     */
    public static String getNameByIP(NetworkNode node) {
        int index = 1;
        ArrayList<NetworkNode> arrayList = ServerRouterConfig.getConfig();
        for(NetworkNode v : arrayList) {
            if(v.ip.equals(node.ip)) {
                return String.format("%s%d", isEnglish ? v.net_line : v.ch_net_line, index);
            }

            if(v.host.equals(node.host)) {
                index++;
            }
        }

        return node.host;
    }
}
