package com.pelmerio.pitrackbike;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

import stubs.backend.BackendServer;

/**
 * The start: the backend stand-in on a free local port, then the app under Robolectric
 * (AppLauncher), driven by commands on standard input. mvn -q test-compile exec:exec
 */
public class RunApp {

    public static void main(String[] args) throws Exception {
        // options not given to mvn reach us as the unresolved "${...}"
        for (String key : System.getProperties().stringPropertyNames()) {
            if (System.getProperty(key).startsWith("${")) System.clearProperty(key);
        }
        if (System.getenv("APPLOG") != null) System.setProperty("robolectric.logging", "stdout");
        BackendServer backend = BackendServer.start(0, new File(System.getProperty("backend.positions", "stubs/backend/positions.csv")));
        System.setProperty("pitrack.backend.url", backend.getUrl());
        System.out.println("Backend stand-in at " + backend.getUrl());
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
