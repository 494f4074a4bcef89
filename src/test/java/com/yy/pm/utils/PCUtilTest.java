/*
 * Tests the local parts of PCUtil and PingResult: running shell commands, parsing ping output,
 * connected diagnostics, the encrypted cached device id that .ovpn file names are checked against,
 * and the Mac serial lookup. Commands go through /bin/sh and ping, so the tests expect a Unix-like
 * host without system_profiler. ROOT_PATH is pointed at a temporary directory and restored in
 * finally.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PCUtilTest {

    @Test
    void execCmdCollectsOutputOfBothForms() {
        assertEquals(Collections.singletonList("hello world"), PCUtil.execCmd("echo hello world", 5));
        // b is written to both streams but appears once, so the stderr copy is not expected in the
        // list.
        assertEquals(Arrays.asList("a", "b"), PCUtil.execCmd(new String[]{"/bin/sh", "-c", "echo a; echo b >&2; echo b"}, 5));
        // An unknown command gives null, not an empty list.
        assertNull(PCUtil.execCmd("no-such-command-here", 5));
    }

    @Test
    void execCmdListStaysAsReturnedWhileAChildStillWrites() throws Exception {
        // The background child outlives the one-second limit and prints "late" after two seconds.
        List<String> lines = PCUtil.execCmd(new String[]{"/bin/sh", "-c", "(sleep 2; echo late) & echo early"}, 1);
        Thread.sleep(2500);
        // The returned list must not pick up that later line.
        assertEquals(Collections.singletonList("early"), lines);
    }

    @Test
    void pingReadsTheSummaryOrReportsFailure() {
        PingResult local = PingResult.getRTT("ping", 2, "127.0.0.1");
        assertEquals(0, local.code, local.toString());
        assertEquals("127.0.0.1", local.ip);
        assertEquals(0f, local.loss);
        assertTrue(local.min <= local.avg && local.avg <= local.max && local.max > 0, local.toString());

        // An unresolvable host gives a nonzero code, and a missing ping program gives
        // CODE_CMD_FAILED specifically.
        assertNotEquals(0, PingResult.getRTT("ping", 1, "no-such-host.invalid").code);
        assertEquals(PingResult.CODE_CMD_FAILED, PingResult.getRTT("no-such-ping", 1, "127.0.0.1").code);
    }

    @Test
    void connectedDiagnosticsPingTheConfiguredInnerDns() {
        // With the connected flag true, the configured inner DNS address is pinged and ISP info is
        // left out.
        Util.setPropertie("inner_dns_ip", "127.0.0.1");
        String info = PCUtil.getNetDetectInfo(null, true);
        assertTrue(info.contains("\nping 127.0.0.1 result:(code=0 host=127.0.0.1 ip=127.0.0.1 loss=0.0%"), info);
        assertFalse(info.contains("ISP info"));
    }

    @Test
    void configFileIsCheckedAgainstCachedDeviceId(@TempDir Path dir) throws Exception {
        String rootPath = Util.ROOT_PATH;
        Util.ROOT_PATH = dir.toString() + File.separator;
        try {
            assertNull(PCUtil.getCacheDeviceId());
            PCUtil.updateCacheDeviceId("  ");
            // A blank id is not stored.
            assertNull(PCUtil.getCacheDeviceId());
            PCUtil.updateCacheDeviceId("DEV-1234");
            assertEquals("DEV-1234", PCUtil.getCacheDeviceId());
            // stored encrypted
            assertNotEquals("DEV-1234", Util.getPropertie("device_id", ""));

            File match = Files.createFile(dir.resolve("DEV-1234.ovpn")).toFile();
            // The file is valid because its name without .ovpn, DEV-1234, equals the cached id.
            assertTrue(PCUtil.isVPNConfigFileValid(match.getPath()));
            assertFalse(PCUtil.isVPNConfigFileValid(dir.resolve("missing.ovpn").toString()));
            assertFalse(PCUtil.isVPNConfigFileValid(""));

            // no cached hit: the hardware identity is needed, which this OS cannot give
            File other = Files.createFile(dir.resolve("OTHER.ovpn")).toFile();
            assertNull(PCUtil.getMachineIdentifyId());
            // Expected to throw rather than return false.
            assertThrows(RuntimeException.class, () -> PCUtil.isVPNConfigFileValid(other.getPath()));

            // a run from the build tree accepts any existing name
            Util.ROOT_PATH = rootPath;
            // Precondition for the next check: the saved ROOT_PATH must point into target/classes,
            // as it does when the tests run from the build.
            assertTrue(rootPath.contains("target") && rootPath.contains("classes"));
            assertTrue(PCUtil.isVPNConfigFileValid(other.getPath()));
        } finally {
            Util.ROOT_PATH = rootPath;
        }
    }

    @Test
    void macSerialIsEmptyWhereSystemProfilerIsMissing() {
        assertEquals("", PCUtil.getMacSerialNumber());
        // DES turns the empty string into a non-null value, but gives null for text it did not
        // produce.
        assertNotNull(DESUtils.encrypt(""));
        assertNull(DESUtils.decrypt("not des text"));
    }
}
