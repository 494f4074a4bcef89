/*
 * Pairs each VPN host name with the settings key under which GSLBUtil stores that host's resolved
 * addresses.
 */
package com.yy.pm.http;

/**
 * VPN 服务域名及其解析结果在 app.properties 中的保存键
 */
public enum VPN_DNS {
    OVPN_YY_COM("ovpn.corp.example", "ovpn_ip"),
    OVPN_MGR_YY_COM("ovpn-mgr.corp.example", "ovpn_mgr_ip");

    public final String host;
    public final String propertyKey;

    VPN_DNS(String host, String propertyKey) {
        this.host = host;
        this.propertyKey = propertyKey;
    }
}
