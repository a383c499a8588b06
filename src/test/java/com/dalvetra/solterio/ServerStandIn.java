package com.dalvetra.solterio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the server stand-in (stubs/server) once per JVM, as its own process, on a working copy of its data
 * folder (target/stub-data), which tests may change and reset.
 */
public final class ServerStandIn {
    /** The process lives in the system properties: each Robolectric sandbox has its own copy of this class. */
    private static final String PROCESS_KEY = "solterio.stub.process";

    private ServerStandIn() {
    }

    static Path stubs() {
        // Relative defaults resolve against the working directory of the test JVM.
        return Path.of(System.getProperty("solterio.stubs", "stubs")).toAbsolutePath();
    }

    static Path target() {
        return Path.of(System.getProperty("solterio.target", "target")).toAbsolutePath();
    }

    public static Path data() {
        return target().resolve("stub-data");
    }

    /**
     * Starts the server if it is not running, with the data folder as stubs/server/data has it and the auth code
     * that its WeChat QR login stand-in confirms (-Dsolterio.wechat.code; none: the QR code expires).
     */
    public static synchronized void start() throws IOException, InterruptedException {
        // The working copy is reset even when the server is already running, so every start begins
        // from stubs/server/data.
        reset();
        // Written before the running check, so each call sets the code. Without the property the
        // file is empty.
        put("wechat-code.txt", System.getProperty("solterio.wechat.code", ""));
        // The Process object is kept in the system properties, which every sandbox shares.
        Process running = (Process) System.getProperties().get(PROCESS_KEY);
        if (running != null && running.isAlive()) {
            return;
        }
        // The server runs on the same Java installation as the tests.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // the Play Billing stand-in lists the tokens it issued as paid in this file; the shop endpoints read it
        ProcessBuilder pb = new ProcessBuilder(java, "-Dsolterio.billing.tokens=" + billingTokens(),
                "-cp", target().resolve("test-classes").toString(),
                "stubserver.StubServer", data().toString(), "80", "443",
                target().resolve("stub-tls.p12").toString(), "changeit");
        // stderr is merged into stdout so the one reader below drains both. An unread pipe could
        // otherwise fill and stall the server.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        System.getProperties().put(PROCESS_KEY, process);
        // The server is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the ready line arrives, echoing everything printed before it.
        while ((line = out.readLine()) != null && !line.contains("stub server ready")) {
            System.out.println("[stub server] " + line);
        }
        // A null line means the output ended, so the process exited before it was ready.
        if (line == null) {
            throw new IOException("the server stand-in did not start");
        }
        // Output keeps being drained after startup so the server never blocks on a full pipe. The
        // thread is a daemon so it does not keep the JVM alive.
        Thread t = new Thread(() -> out.lines().forEach(l -> System.out.println("[stub server] " + l)));
        t.setDaemon(true);
        t.start();
    }

    /** The file of paid purchase tokens both sides use: -Dsolterio.billing.tokens, else target/billing-tokens.txt. */
    public static String billingTokens() {
        return System.getProperty("solterio.billing.tokens", target().resolve("billing-tokens.txt").toString());
    }

    /** Copies stubs/server/data anew into the working copy. */
    public static void reset() throws IOException {
        Path data = data();
        if (Files.exists(data)) {
            try (Stream<Path> walk = Files.walk(data)) {
                // Deepest paths come first, because a folder can be deleted only once it is empty.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Path src = stubs().resolve("server").resolve("data");
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Files.walk yields a folder before its contents, so createDirectories always runs
                // before the copies into it.
                Path to = data.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Lays a case folder (stubs/server/cases/NAME, or an absolute path) over the working copy: its files replace
     * those at the same host/path, and a file X.gone removes X.
     */
    public static void overlay(String caseName) throws IOException {
        Path dir = stubs().resolve("server").resolve("cases").resolve(caseName);
        try (Stream<Path> walk = Files.walk(dir)) {
            // Only regular files are taken. Their folders are created as needed below.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                Path to = data().resolve(dir.relativize(p).toString());
                // A marker like a/b.txt.gone deletes a/b.txt from the working copy, and the marker
                // itself is never copied.
                if (to.toString().endsWith(".gone")) {
                    Files.deleteIfExists(Path.of(to.toString().replaceFirst("\\.gone$", "")));
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Writes a file of the working copy (host/path). */
    public static void put(String relPath, String text) throws IOException {
        Path p = data().resolve(relPath);
        // Parent folders are created first. writeString replaces an existing file and writes
        // UTF-8.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }
}
