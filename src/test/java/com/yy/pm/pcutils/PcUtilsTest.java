/*
 * Checks NetworkUtils and SyncHelper. getMac gives the placeholder first and either it or a
 * 12-digit hex address half a second later. cleanRoute makes the shipped flush script executable
 * and, where a tunnel could be set up, removes the routes of that down tunnel. SyncHelper's wait
 * returns on wakeup, or after its timeout.
 */
package com.yy.pm.pcutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class PcUtilsTest {

    @Test
    void macIsFakeUntilTheLookupFinishes() throws Exception {
        assertEquals("Fake_Mac", NetworkUtils.getMac());
        // Half a second is allowed for the lookup; the value may still be the placeholder, so
        // either form passes.
        Thread.sleep(500);
        assertTrue(NetworkUtils.getMac().matches("Fake_Mac|[0-9A-F]{12}"));
    }

    @Test
    void cleanRouteMakesTheShippedScriptExecutableAndRemovesTheRoutesOfADownTunnel() throws Exception {
        File script = new File(Util.getResourcesFolder() + "flush_route.sh");
        // Clears the executable bit for everyone first, so the later check proves that cleanRoute
        // set it again.
        assertTrue(script.setExecutable(false, false));
        // a tun device that no process holds lists its routes as "linkdown"; made only where root may
        boolean tun = sh("ip tuntap add dev tun9 mode tun && ip link set tun9 up"
                + " && ip route add 198.18.0.0/24 dev tun9 && ip route add 198.18.1.0/24 via 198.18.0.1 dev tun9");
        try {
            NetworkUtils.cleanRoute();
            assertTrue(script.canExecute());
            // Without the device, only the executable bit is checked.
            if (tun) {
                assertTrue(sh("[ -z \"$(ip route show dev tun9)\" ]"));
            }
        } finally {
            // Runs even when setup failed; deleting a missing device only makes sh return false.
            sh("ip tuntap del dev tun9 mode tun");
        }
    }

    private static boolean sh(String command) throws Exception {
        return new ProcessBuilder("/bin/sh", "-c", command).inheritIO().start().waitFor() == 0;
    }

    @Test
    void waitTillNotifyReturnsOnWakeup() throws Exception {
        SyncHelper helper = new SyncHelper();
        helper.setLock();
        AtomicBoolean done = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            helper.waitTillNotify();
            done.set(true);
        });
        waiter.start();
        // After 200 ms the waiter must still be blocked, which shows that setLock makes
        // waitTillNotify wait.
        waiter.join(200);
        assertTrue(waiter.isAlive());
        helper.wakeup();
        waiter.join(2000);
        assertTrue(done.get());

        long start = System.nanoTime();
        helper.waitTillNotify(100);
        // The test accepts 90 ms rather than 100 to leave slack for timer granularity.
        assertTrue(System.nanoTime() - start >= 90_000_000L);
    }
}
