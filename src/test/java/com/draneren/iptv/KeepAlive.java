/*
 * Installs, when the test run starts, a security manager that grants every permission and vetoes
 * only an exit asked for while a frame of I18n is on the calling thread's stack. The
 * SecurityException is thrown out of the exit call to the test, so the JVM survives the app's
 * restart.
 */
package com.draneren.iptv;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.security.Permission;

/**
 * The host's part when the app ends its process (I18n.restart calls Runtime.exit, and on a phone
 * the system then relaunches the app): here the exit is turned into a SecurityException, so the
 * JVM that runs the tests and the start lives on. Every other exit and permission is allowed.
 */
public class KeepAlive extends RunListener {
    @Override public void testRunStarted(Description d) {
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overrides are empty, so no permission check ever fails under
            // this manager.
            @Override public void checkPermission(Permission p) {}
            @Override public void checkPermission(Permission p, Object context) {}
            @Override public void checkExit(int status) {
                // Any I18n frame anywhere on the stack counts, so exits that start from the test
                // runner itself still go through.
                for (StackTraceElement e : Thread.currentThread().getStackTrace())
                    if (e.getClassName().equals("com.draneren.iptv.I18n"))
                        throw new SecurityException("the app ended its process (I18n.restart)");
            }
        });
    }
}
