/*
 * Checks route and server-option handling that needs no network. It covers line classes read from
 * the shipped server router configuration, NetworkNode JSON round trips, ServerOption parsing and
 * its host defaults, and excluded routes taken either from built-in defaults or from a serialized
 * exclude.conf. Labels depend on OriginalRouteConfig.isEnglish, so the helper line picks the
 * matching form. The office property is changed only inside try/finally, and ROOT_PATH is pointed
 * at a temporary directory.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.utils.OverseaSvrConfig.ServerOption;
import com.yy.pm.utils.OverseaSvrConfig.ServerOptionsPresenter;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RouteConfigTest {

    /**
     * Returns the English label when the config runs in English, otherwise the Chinese one.
     */
    private static String line(String en, String zh) {
        return OriginalRouteConfig.isEnglish ? en : zh;
    }

    @Test
    void lineChoiceFollowsShippedServerRouterConfig() {
        // mainland office and a release build pick the easyvp. hosts
        assertEquals(new HashSet<>(Arrays.asList(line("Telecom", "电信"), line("Unicom", "联通"))),
                new HashSet<>(Arrays.asList(OriginalRouteConfig.getIPClassify())));
        // The Unicom class holds exactly one address in the shipped configuration.
        assertEquals(Collections.singletonList("192.0.2.12"),
                OriginalRouteConfig.getIPListByClassify(line("Unicom", "联通")));

        List<NetworkNode> nodes = OriginalRouteConfig.getIPList("hkeasyvp.vendor.example");
        assertEquals(2, nodes.size());
        // A node's name is its class label plus a number, so the second HK node is expected as
        // HK-CN2 followed by 2.
        assertEquals(line("HK-CN2", "香港CN2") + "2", OriginalRouteConfig.getNameByIP(nodes.get(1)));
        NetworkNode unknown = new NetworkNode("x", "x", "192.0.2.99", "other.example");
        // A node matching no configured address falls back to its host, the fourth constructor
        // argument.
        assertEquals("other.example", OriginalRouteConfig.getNameByIP(unknown));
    }

    @Test
    void officeOutsideMainlandPicksHongKongHosts() {
        // With the OTHER office, the two Hong Kong classes replace Telecom and Unicom.
        Util.setPropertie("office", Constant.OTHER);
        try {
            assertEquals(new HashSet<>(Arrays.asList(line("HK-BGP", "香港BGP"), line("HK-CN2", "香港CN2"))),
                    new HashSet<>(Arrays.asList(OriginalRouteConfig.getIPClassify())));
        } finally {
            Util.setPropertie("office", Constant.MAINLAND);
        }
    }

    @Test
    void networkNodeRoundTripsThroughJson() {
        NetworkNode node = new NetworkNode("Telecom", "电信", "192.0.2.1", "easyvp.vendor.example");
        // The string constructor parses the JSON that toString writes, so the round trip gives
        // identical text.
        NetworkNode copy = new NetworkNode(node.toString());
        assertEquals(node.toString(), copy.toString());
        assertEquals("电信", copy.getClassify("ch_net_line"));
        // The key ch_net_line selects the Chinese label, and null falls back to the English one.
        assertEquals("Telecom", copy.getClassify(null));
    }

    @Test
    void serverOptionsParseAndHostRules() {
        // Ports appear both as a number and as a string, and only Jakarta names its office and
        // hosts.
        String json = "[{\"service\":\"Company\",\"port\":1194,\"name\":\"公司\"},"
                + "{\"service\":\"Jakarta\",\"port\":\"1295\",\"name\":\"雅加达\",\"office\":\"other\","
                + "\"host\":[\"jk.vendor.example\"]},"
                + "{\"service\":\"Mumbai\",\"port\":\"1299\",\"name\":\"孟买\"}]";
        List<ServerOption> options = ServerOptionsPresenter.jsonArrayToSrvOptionList(json);
        assertEquals(3, options.size());
        // An entry without an office is expected to default to mainland.
        assertEquals("mainland", options.get(0).getOffice());
        // A numeric port is kept as its string form.
        assertEquals("1194", options.get(0).getPort());
        assertEquals(Collections.singletonList("easyvp.vendor.example"), options.get(0).getHost("MainLand"));
        // Without a host list, Company maps to easyvp for mainland and hkeasyvp for other;
        // MainLand matches regardless of case.
        assertEquals(Collections.singletonList("hkeasyvp.vendor.example"), options.get(0).getHost("other"));
        // An explicit host list is used whatever office is asked for.
        assertEquals(Collections.singletonList("jk.vendor.example"), options.get(1).getHost("mainland"));
        assertEquals(Collections.singletonList("ieasyvp.vendor.example"), options.get(2).getHost("mainland"));
        // equality ignores the service name and hosts
        assertEquals(new ServerOption("Other", "1194", "公司", "mainland", null), options.get(0));
        // The shown name is the Chinese name under a Chinese locale, otherwise the service.
        assertEquals(i18nUtil.isZh ? "雅加达" : "Jakarta", options.get(1).getName());
        // Empty input gives null rather than an empty list.
        assertNull(ServerOptionsPresenter.jsonArrayToSrvOptionList(""));
        assertNull(ServerOptionsPresenter.queryUserServerOptionsInDb("user_never_cached"));
    }

    @Test
    void excludeRoutesFallBackToDefaultsThenReadSavedFile(@TempDir Path dir) throws Exception {
        String rootPath = Util.ROOT_PATH;
        Util.ROOT_PATH = dir.toString();
        try {
            assertEquals(RouteConfig.GetDefaultMotouchExcludeIpArray(), MotouchRouterConfig.getExcludeIpConfig("Motouch"));
            assertEquals("gateway.corp.example", MotouchRouterConfig.getExcludeDomainConfig("Motouch"));
            // Without exclude.conf, Motouch gets the defaults and any other key gets an empty
            // string.
            assertEquals("", MotouchRouterConfig.getExcludeIpConfig("Other"));

            // The file holds one writeUTF string inside an ObjectOutputStream, the form the reader
            // is expected to accept.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir.resolve("exclude.conf").toFile()))) {
                out.writeUTF("{\"Motouch\":{\"ip\":[\"192.0.2.0/24\",\"203.0.113.64/26\",\"bad\",\"198.51.96.0/20\"],"
                        + "\"domain\":[\"a.example\",\"b.example\"]}}");
            }
            assertEquals("route 192.0.2.0 255.255.255.0 net_gateway\n"
                            + "route 203.0.113.64 255.255.255.192 net_gateway\n"
                            + "route 198.51.96.0 255.255.240.0 net_gateway\n",
                    MotouchRouterConfig.getExcludeIpConfig("Motouch"));
            // Saved domains each carry a trailing space, unlike the single default domain.
            assertEquals("a.example b.example ", MotouchRouterConfig.getExcludeDomainConfig("Motouch"));
            assertTrue(MotouchRouterConfig.getExcludeDomainConfig("Other").isEmpty());
        } finally {
            Util.ROOT_PATH = rootPath;
        }
    }
}
