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
        Thread.sleep(500);
        assertTrue(NetworkUtils.getMac().matches("Fake_Mac|[0-9A-F]{12}"));
    }

    @Test
    void cleanRouteMakesTheShippedScriptExecutableAndRunsIt() {
        File script = new File(Util.getResourcesFolder() + "flush_route.sh");
        assertTrue(script.setExecutable(false, false));
        NetworkUtils.cleanRoute();
        assertTrue(script.canExecute());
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
        waiter.join(200);
        assertTrue(waiter.isAlive());
        helper.wakeup();
        waiter.join(2000);
        assertTrue(done.get());

        long start = System.nanoTime();
        helper.waitTillNotify(100);
        assertTrue(System.nanoTime() - start >= 90_000_000L);
    }
}
