package com.draneren.iptv;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;

/**
 * Starts the stand-in server of stubs/ once for the tests and the start, in a process of its own
 * (Robolectric puts Conscrypt first among this JVM's security providers, which the JDK's TLS
 * server can't run on), and stops it when this JVM ends.
 */
public class StandIn extends RunListener {
    private static Process server;

    @Override public synchronized void testRunStarted(Description d) throws Exception {
        if (server != null) return;
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "standin.Server", "stubs", "target/standin.jks", "standin")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // 300 tries with 50 ms sleeps allow about 15 seconds, and a child that has already exited
        // fails at once instead of waiting them out.
        for (int i = 0; i < 300; i++) {
            if (!server.isAlive()) throw new IllegalStateException("the stand-in server did not start");
            try (Socket s = new Socket("127.0.0.1", 443)) { return; } catch (Exception notYet) { Thread.sleep(50); }
        }
        throw new IllegalStateException("the stand-in server does not answer");
    }
}
