package com.weldenor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts stubs/web/StandInServer.java once per JVM on a free port and points the app at it
 * through the proxy setting. Every line it prints is kept in LOG.
 */
public final class WebStandIn {

    public static final List<String> LOG = new CopyOnWriteArrayList<String>();
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/web/StandInServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String first = out.readLine();
            if (first == null || !first.contains("listening"))
                throw new IllegalStateException("stand-in did not start: " + first);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null;)
                        LOG.add(line);
                } catch (Exception e) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }
}
