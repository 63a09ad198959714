/*
 * Starts the server in stubs/web/StandInServer.java as a child Java process once per JVM, and
 * routes this JVM's HTTP and HTTPS through it. start picks two free ports, launches the child and
 * waits for its first output line. It then reads the remaining lines into LOG on a daemon thread,
 * sets the proxy properties, and makes the child's keystore the default trust for
 * HttpsURLConnection.
 */
package com.weldenor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts stubs/web/StandInServer.java once per JVM on free ports and points the app at it
 * through the proxy settings, trusting the certificate it makes. Every line it prints is kept in LOG.
 */
public final class WebStandIn {

    /**
     * The reader thread appends here while tests stream the list; a copy-on-write list lets both
     * happen at once without a ConcurrentModificationException.
     */
    public static final List<String> LOG = new CopyOnWriteArrayList<String>();
    /**
     * Stays set after the first start, so later calls return at once; the child is never
     * restarted.
     */
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            int port, tlsPort;
            // Port 0 lets the OS choose a free port; both sockets close when the block ends so the
            // child can bind those ports.
            try (ServerSocket socket = new ServerSocket(0); ServerSocket tlsSocket = new ServerSocket(0)) {
                port = socket.getLocalPort();
                tlsPort = tlsSocket.getLocalPort();
            }
            // A new temporary directory means the file is absent, so the child creates a fresh key
            // and certificate in it.
            File keystore = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The source path is relative, so tests must run from the project root.
            process = new ProcessBuilder(java, "stubs/web/StandInServer.java", String.valueOf(port),
                    String.valueOf(tlsPort), keystore.getPath()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The child prints its ready line only after building its TLS context, so the keystore
            // exists once this line is read; a child that dies early gives null here.
            String first = out.readLine();
            if (first == null || !first.contains("listening"))
                throw new IllegalStateException("stand-in did not start: " + first);
            // Draining the output keeps the child from blocking on a full pipe, and the daemon
            // flag lets the JVM exit without this thread.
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
            // The plain port takes HTTP proxy requests; the HTTPS port answers CONNECT and tunnels
            // to the child's TLS server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(tlsPort));
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                trusted.load(in, "standin".toCharArray());
            }
            // Trusting only this keystore applies to HttpsURLConnection objects made after this
            // call, so certificates from other sites then fail to verify.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }
}
