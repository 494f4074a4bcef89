/*
 * Supplies fixed OpenVPN route lines, one per newline, that send three /24 networks through the
 * normal gateway rather than the tunnel.
 */
package com.yy.pm.utils;

/**
 * 内置的默认排除路由，服务端未返回数据时使用
 */
public class RouteConfig {
    public static String GetDefaultMotouchExcludeIpArray() {
        return "route 192.0.2.0 255.255.255.0 net_gateway\n"
                + "route 198.51.100.0 255.255.255.0 net_gateway\n"
                + "route 203.0.113.0 255.255.255.0 net_gateway\n";
    }
}
