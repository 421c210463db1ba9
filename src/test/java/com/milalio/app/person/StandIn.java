/*
 * Launches stubs/server/HealthServer.java in a separate JVM using the current java binary. It
 * passes on the server.keystore and server.storepass properties and any version arguments. A
 * daemon thread copies the child's merged output into printed line by line, and the constructor
 * blocks until a line starting with "listening" appears, giving up after 60 seconds. close kills
 * the process; the tests use try-with-resources so each server ends with its test.
 */
package com.milalio.app.person;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: the server stand-in (stubs/server) in its own JVM, with what it printed. */
public final class StandIn implements AutoCloseable {
    /**
     * Synchronized because the reader thread appends while test code may read it.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    private final Process process;

    private StandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Dserver.keystore=" + System.getProperty("server.keystore"));
        command.add("-Dserver.storepass=" + System.getProperty("server.storepass"));
        // Runs the source file directly with the java launcher's single-file mode; the path is
        // relative to the working directory.
        command.add("stubs/server/HealthServer.java");
        Collections.addAll(command, args);
        // Merging stderr into stdout lets one reader drain both, so the child never stalls on a
        // full error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    printed.add(line);
                    if (line.startsWith("listening")) {
                        listening.countDown();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a child that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!listening.await(60, TimeUnit.SECONDS)) {
            // Kills the child before failing so a half-started server does not linger; printed
            // shows what it wrote.
            close();
            throw new IllegalStateException("stand-in did not start: " + printed);
        }
    }

    /** Starts it with the given newest version (versionCode versionName downloadUrl), or version 1. */
    public static StandIn start(String... args) throws Exception {
        return new StandIn(args);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // destroy only asks the process to end; the bounded wait lets it exit before the next test
        // starts another.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
