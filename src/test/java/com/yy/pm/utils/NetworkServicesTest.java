/*
 * Exercises the client's network utilities end to end against the local HTTP services in ApiStub:
 * the ISP location that feeds the dialog decision, the location white list, excluded routes,
 * server options, ISP diagnostics, reachability, DNS refresh and ping reporting. Asynchronous
 * calls are awaited in two ways: TestWait.until polls shared static state or files, and listener
 * callbacks complete a CompletableFuture that is read with a five-second limit. Tests change
 * global state such as Util properties, ROOT_PATH and os.name, and put it back afterwards, so
 * later tests rely on those restores.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.TestWait;
import com.yy.pm.openvpn3.util_pc_android.Util;
import com.yy.pm.utils.OverseaSvrConfig.ServerOption;
import com.yy.pm.utils.OverseaSvrConfig.ServerOptionsPresenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the stand-ins of stubs/start.sh. */
class NetworkServicesTest {

    @Test
    void locationLookupDrivesTheDialogDecision() throws Exception {
        Util.USERNAME = "sample_user1";
        Util.setInLocationWhiteList("sample_user1", true);
        Util.setPropertie("office", Constant.MAINLAND);
        // The lookup answers on another thread, so HAS_RESPONED is polled for up to five seconds
        // before COUNTRY_CODE is read.
        ISPLocationUtil.getISPLocation();
        TestWait.until(() -> ISPLocationUtil.HAS_RESPONED, 5000, "the location answer");
        // CN is the country that ApiStub's ip_country.properties gives the caller's address. Under
        // the MAINLAND office it calls for no dialog.
        assertEquals("CN", ISPLocationUtil.COUNTRY_CODE);
        assertFalse(ISPLocationUtil.needShowLocationDialog());

        Util.setPropertie("office", Constant.OTHER);
        // This lookup is not awaited. The test expects the dialog at once, from the CN code of the
        // first answer now weighed against the OTHER office.
        ISPLocationUtil.getISPLocation();
        assertTrue(ISPLocationUtil.needShowLocationDialog());
        // Restored so that later tests see the MAINLAND office they assume.
        Util.setPropertie("office", Constant.MAINLAND);
    }

    @Test
    void whiteListAnswerIsCachedPerUser() {
        // ApiStub answers from white_list.txt. The IN answer is also expected to be stored, so
        // Util reports it afterwards.
        assertEquals(LocationWhiteListUtil.LocationWhiteListEnum.IN, LocationWhiteListUtil.getLocationWhiteList("sample_user1"));
        assertTrue(Util.isInLocationWhiteList("sample_user1"));
        Util.setInLocationWhiteList("ext_sample_user1", true);
        // The local true set just before is expected to be overwritten by the NOT_IN answer.
        assertEquals(LocationWhiteListUtil.LocationWhiteListEnum.NOT_IN, LocationWhiteListUtil.getLocationWhiteList("ext_sample_user1"));
        assertFalse(Util.isInLocationWhiteList("ext_sample_user1"));
        // An empty name gives ERROR; ApiStub refuses a missing or empty username with code 1.
        assertEquals(LocationWhiteListUtil.LocationWhiteListEnum.ERROR, LocationWhiteListUtil.getLocationWhiteList(""));
    }

    @Test
    void excludedRoutesAreFetchedAndSavedOnMac(@TempDir Path dir) throws Exception {
        String osName = System.getProperty("os.name");
        String rootPath = Util.ROOT_PATH;
        Util.ROOT_PATH = dir.toString();
        // The saved file is expected only on Mac, so os.name is switched. Both it and ROOT_PATH
        // are restored in finally, even if the wait times out.
        System.setProperty("os.name", "Mac OS X");
        try {
            MotouchRouterConfig.queryExcludeData();
            // queryExcludeData returns before the file is written, so the test polls for the file
            // to appear.
            TestWait.until(() -> Files.exists(dir.resolve("exclude.conf")), 5000, "exclude.conf");
        } finally {
            System.setProperty("os.name", osName);
            Util.ROOT_PATH = rootPath;
        }
        assertTrue(MotouchRouterConfig.getExcludeIpConfig("Motouch").contains("route 198.51.100.128 255.255.255.128 net_gateway\n"));
        // Domains come back joined, each followed by a space.
        assertEquals("gateway.corp.example intranet.example ", MotouchRouterConfig.getExcludeDomainConfig("Motouch"));
    }

    /**
     * Bridges the listener to a future. onSuccess completes it with the list, even a null one, and
     * onFail completes it exceptionally with an AssertionError whose message the test below
     * checks.
     */
    private static CompletableFuture<List<ServerOption>> queryServerOptions(String user) {
        CompletableFuture<List<ServerOption>> result = new CompletableFuture<>();
        ServerOptionsPresenter.queryUserServerOptionFromNet(user, new ServerOptionsPresenter.OnQuerySrvOptionListener() {
            @Override
            public void onSuccess(List<ServerOption> serverOptions) {
                result.complete(serverOptions);
            }

            @Override
            public void onFail() {
                result.completeExceptionally(new AssertionError("onFail"));
            }
        });
        return result;
    }

    @Test
    void serverOptionsAreFetchedAndCachedPerUser() throws Exception {
        List<ServerOption> options = queryServerOptions("sample_user1").get(5, TimeUnit.SECONDS);
        assertEquals(2, options.size());
        // The port is compared as a string.
        assertEquals("1295", options.get(1).getPort());
        assertEquals(options, ServerOptionsPresenter.queryUserServerOptionsInDb("sample_user1"));

        Util.setUserServerOptions("unknown_user", "[{\"service\":\"Company\",\"port\":1194,\"name\":\"x\"}]");
        // A user unknown to server_options.properties gets an empty array. The test expects
        // onSuccess with null, and expects the value stored just before to be cleared.
        assertNull(queryServerOptions("unknown_user").get(5, TimeUnit.SECONDS));
        assertNull(ServerOptionsPresenter.queryUserServerOptionsInDb("unknown_user"));

        // an answer without a data array reaches onFail
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> queryServerOptions("no_array_user").get(5, TimeUnit.SECONDS));
        // The future wraps the AssertionError created in onFail.
        assertEquals("onFail", failed.getCause().getMessage());
    }

    @Test
    void diagnosticsReportTheIspFromBothServices() {
        // Raw ip-api.com JSON is expected, carrying the country that ApiStub gives the caller.
        assertTrue(PCUtil.getISPInfo().contains("\"countryCode\":\"CN\""));
        // Only the paragraph text of the ic.asp page is expected, without tags or newlines.
        // ApiStub sends that page as GB2312, so it must be decoded that way for the Chinese to
        // match.
        assertEquals("您的IP地址是：[127.0.0.1] 来自：CN", PCUtil.getISPFromIP138());
        // With the second argument false, the report carries ISP info and a ping of the given
        // address; PCUtilTest covers the true case.
        String info = PCUtil.getNetDetectInfo("127.0.0.1", false);
        assertTrue(info.contains("ISP info: \n{\"status\":\"success\""), info);
        assertTrue(info.contains("ping 127.0.0.1 result:(code=0 "), info);
        assertTrue(PCUtil.getInnerIPInfo().startsWith("ping intranet.example result:("));
    }

    @Test
    void networkAndNodeReachability() throws Exception {
        assertTrue(PCUtil.isNetAvailable());
        // ApiStub answers baidu with 200 and unknown paths with 404. Port 1 refuses the
        // connection, which arrives as onFailure and so maps to -1.
        assertEquals(Integer.valueOf(200), reach("https://www.baidu.com/").get(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(404), reach("https://vpn-api.example/nothing").get(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(-1), reach("https://127.0.0.1:1/").get(5, TimeUnit.SECONDS));
    }

    /**
     * Maps a response to its status and a failure to -1. The response is closed to release its
     * connection.
     */
    private static CompletableFuture<Integer> reach(String url) {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        PCUtil.isNodeReachable(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.complete(-1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                result.complete(response.code());
                response.close();
            }
        });
        return result;
    }

    @Test
    void refreshDnsIpStoresTheResolvedAddresses() throws Exception {
        // Both values are emptied first so that stale addresses cannot satisfy the wait.
        Util.setPropertie("ovpn_ip", "");
        Util.setPropertie("ovpn_mgr_ip", "");
        PCUtil.refreshDNSIP();
        TestWait.until(() -> "127.0.0.1".equals(Util.getPropertie("ovpn_mgr_ip", "")), 5000, "ovpn_mgr_ip");
        // Only ovpn_mgr_ip is polled, so ovpn_ip is expected to be stored no later than it.
        assertEquals("127.0.0.1", Util.getPropertie("ovpn_ip", ""));
    }

    @Test
    void pingReportReachesTheMonitor() throws Exception {
        // The nanoTime suffix keeps lines from earlier runs in the append-only log from satisfying
        // the wait.
        String user = "report_user_" + System.nanoTime();
        PingReport.Report(false, user, "192.0.2.1", "1194", "10.8.0.2", "10.8.0.1");
        // This path is relative to the working directory. It is the file to which ApiStub appends
        // each POSTed body as one line.
        Path log = Paths.get("stubs/work/ping_data.log");
        // The report gets twenty seconds to arrive, longer than the other waits.
        TestWait.until(() -> read(log).contains("\"username\":\"" + user + "\""), 20000, "the ping report");
    }

    /**
     * A missing or unreadable file reads as empty, so polling continues until the log exists.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
