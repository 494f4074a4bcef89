/*
 * until re-checks its condition every 50 ms and fails through assertTrue once the deadline passes.
 * button searches the component tree depth first and returns the first match or null. click runs
 * doClick through invokeAndWait, so the click's listeners finish before it returns.
 */
package com.yy.pm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** Test helpers: waiting for asynchronous work, and clicking a Swing button by its text. */
public class TestWait {

    public static void until(BooleanSupplier condition, long timeoutMillis, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Only reached while the condition is false, so a condition that already holds passes
            // even with a zero timeout.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            if (c instanceof Container) {
                // Depth first: a match inside an earlier child wins over a later sibling.
                JButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Container container, String text) throws Exception {
        JButton button = button(container, text);
        SwingUtilities.invokeAndWait(button::doClick);
    }
}
