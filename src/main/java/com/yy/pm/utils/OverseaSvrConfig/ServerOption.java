/*
 * Holds one VPN server choice: English and Chinese display names, a port, an office and an
 * optional host list, built by ServerOptionsPresenter or taken from the shared default. When no
 * host list is given, getHost falls back to built-in host names chosen by the English name, the
 * requested office and the release flag. getName picks the display language from i18nUtil.isZh.
 */
package com.yy.pm.utils.OverseaSvrConfig;

import com.yy.pm.gen.BuildConfig;
import com.yy.pm.utils.i18nUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ServerOption {
    String nameEn;
    String port;
    String nameZh;
    String office;
    List<String> host;

    public ServerOption(String nameEn, String port,String nameZh,String office,List<String> host) {
        this.nameEn = nameEn;
        this.port = port;
        this.nameZh = nameZh;
        this.office = office;
        this.host = host;
    }

    /**
     * A non-empty host list always wins; otherwise, if nameEn is set, a new one-element list is
     * built on each call. Example: nameEn "Company" with office "Mainland" on a release build
     * gives the first release host, and any other office gives the second. Any other nameEn gives
     * a third host, and non-release builds use test hosts. With nameEn null and no hosts, the null
     * or empty field is returned. selectOffice must not be null, since it is lowercased.
     */
    public List<String> getHost(String selectOffice) {
        String officeLower = selectOffice.toLowerCase();
        if(nameEn != null && (host == null || host.size() == 0)){
            List<String> list = new ArrayList<>();
            if("Company".equals(nameEn)) {
                if("mainland".equals(officeLower)) {
                    if(BuildConfig.isReleaseBuild()){
                        list.add("easyvp.vendor.example");
                    }else{
                        list.add("openvpn-test.vendor.example");
                    }
                }else{
                    if(BuildConfig.isReleaseBuild()){
                        list.add("hkeasyvp.vendor.example");
                    }else{
                        list.add("openvpn-test.vendor.example");
                    }
                }
            }else {
                if(BuildConfig.isReleaseBuild()){
                    list.add("ieasyvp.vendor.example");
                }else{
                    list.add("iopenvpn-test.vendor.example");
                }
            }
            return list;
        }
        return host;
    }

    public String getName() {
        return i18nUtil.isZh? nameZh:nameEn;
    }
    /**
     * Throws NullPointerException when nameEn is null.
     */
    public String getNameEnLower() {
        return nameEn.toLowerCase();
    }
    public String getPort() {
        return port;
    }

    /**
     * Port takes part in equals and hashCode, so change it only on options that are not held in
     * hash-based collections.
     */
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "ServerOption{" +
                "service='" + nameEn + '\'' +
                ", port='" + port + '\'' +
                ", name='" + nameZh + '\'' +
                ", host='" + (host == null?"null":host.toString()) + '\'' +
                ", office='" + office + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerOption that = (ServerOption) o;
        // Equality compares nameZh, port and office, the fields of hashCode; hosts and nameEn are
        // ignored.
        return Objects.equals(nameZh, that.nameZh) && Objects.equals(port, that.port) && Objects.equals(office, that.office);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameZh, port, office);
    }

    /**
     * Has no office and no hosts, so getHost always uses the built-in hosts for nameEn "Company".
     */
    private static final ServerOption DEFAULT_SERVER_OPTION = new ServerOption("Company", "1194", "公司",null,null);

    /**
     * Returns one shared instance on every call, so setPort on it changes the default for all
     * callers.
     */
    public static ServerOption createDefaultOption(){
        return DEFAULT_SERVER_OPTION;
    }

    public String getOffice() {
        return office;
    }
}
