/*
 * Covers small helpers: the LDAP timeout retry counter, the office constants and release flag, the
 * embedded OpenVPN profile text, the console output of test001, and the Windows-only checks run on
 * another system.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.gen.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SmallJobsTest {

    @Test
    void ldapTimeoutAllowsTwoTriesPerReset() {
        LdapTimeoutState state = new LdapTimeoutState();
        // After a timeout, two tries are allowed and the third is refused.
        state.setOccurTimeout(true);
        assertTrue(state.tryAgain());
        state.increaseTryCount();
        assertTrue(state.tryAgain());
        state.increaseTryCount();
        assertFalse(state.tryAgain());
        // reset clears both the try count and the timeout flag.
        state.reset();
        assertTrue(state.tryAgain());
        assertFalse(state.hasOccurTimeout());
    }

    @Test
    void constantsAndProfile() {
        assertEquals(Constant.MAINLAND, Constant.getOffice(true));
        assertEquals(Constant.OTHER, Constant.getOffice(false));
        assertTrue(BuildConfig.isReleaseBuild());
        assertTrue(OpenVPNConfig.CONFIG_STRING.startsWith("client\ndev tun\n"));
        assertTrue(OpenVPNConfig.CONFIG_STRING.endsWith("</tls-auth>"));
    }

    @Test
    void stringCleanUpTryOut() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is captured to compare test001's output, and the original stream is restored
        // in finally.
        System.setOut(new PrintStream(buffer));
        try {
            test001.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("[MI89N079011409U58   _00000001.]", buffer.toString().trim());
    }

    @Test
    void windowsChecksDoNothingElsewhere() {
        WinForbid.checkSecurityMax();
        // On a system other than Windows, no check fails and build 1909 is not reported as
        // forbidden.
        assertFalse(WinForbid.isForbid("1909"));
    }
}
