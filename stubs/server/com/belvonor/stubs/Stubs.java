/*
 * Starts the stand-ins for the servers the app talks to, on this machine: Web (http and https:
 * language packs, statistics, unlock codes, vocabularies, text files) and Mail (Gmail's IMAP).
 * For a person, main starts them and runs until stopped. Tests call start(), which runs main in a
 * JVM of its own, once per test JVM, and stops it when the test JVM ends: Robolectric puts
 * Conscrypt ahead of the JDK's TLS, under which the JDK's TLS servers fail, and loads classes once
 * per sandbox.
 * The certificate and the trust store come from stubs/make-certs.sh, made when missing in the
 * work folder: the system property stubs.work, else the folder of -Djavax.net.ssl.trustStore,
 * else target/stubs. Data is read from <stubs.dir>/server/data (stubs.dir: system property,
 * default "stubs"); what was posted is kept in posts.log in the work folder.
 */
package com.belvonor.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** The mail account, and the OAuth token that AccountManager hands out for it. */
    public static final String ACCOUNT = "user@gmail.com";
    public static final String TOKEN = "ya29.stand-in-token";

    private static final String READY = "Stand-ins running";

    /** A POST that reached the web stand-in: its path and body. */
    public record Post(String path, String body) {
        /** @return the post as one line of posts.log */
        static String line(String path, String body) {
            return path + "\t" + body.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\n";
        }

        static Post parse(String line) {
            int tab = line.indexOf('\t');
            StringBuilder body = new StringBuilder();
            for (int i = tab + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\') {
                    c = line.charAt(++i);
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                body.append(c);
            }
            return new Post(line.substring(0, tab), body.toString());
        }
    }

    private Stubs() {}

    /** Starts all stand-ins in a JVM of their own, once per JVM, and waits until they serve. */
    public static synchronized void start() throws Exception {
        // a mark for the whole JVM, since each Robolectric sandbox has its own copy of this class
        if (System.getProperty("stubs.started") != null)
            return;
        File work = work();
        work.mkdirs();
        File out = new File(work, "stubs.log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dstubs.dir=" + System.getProperty("stubs.dir", "stubs"), "-Dstubs.work=" + work,
                "-Dstubs.parent=" + ProcessHandle.current().pid(), Stubs.class.getName())
            .redirectErrorStream(true).redirectOutput(out).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (!(out.exists() && Files.readString(out.toPath()).contains(READY))) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                p.destroy();
                throw new IllegalStateException("The stand-ins did not start, see " + out);
            }
            Thread.sleep(50);
        }
        System.setProperty("stubs.started", "true");
    }

    /** @return what was posted to the web stand-in (usage reports, install steps, unlock requests), oldest first */
    public static List<Post> posts() throws Exception {
        List<Post> posts = new ArrayList<Post>();
        File log = new File(work(), "posts.log");
        if (log.exists())
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
                posts.add(Post.parse(line));
        return posts;
    }

    public static void main(String[] args) throws Exception {
        File work = work();
        work.mkdirs();
        File keys = new File(work, "server.p12");
        if (!keys.exists() || !new File(work, "truststore.p12").exists()) {
            File script = new File(System.getProperty("stubs.dir", "stubs"), "make-certs.sh");
            if (new ProcessBuilder("bash", script.getPath(), work.getPath()).inheritIO().start().waitFor() != 0)
                throw new IllegalStateException(script + " failed, see " + new File(work, "make-certs.log"));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        File data = new File(System.getProperty("stubs.dir", "stubs"), "server/data");
        File log = new File(work, "posts.log");
        log.delete();
        new Web(data, log).start(tls);
        Mail.start(data, keys);
        System.out.println(READY + ": http://127.0.0.1:80, https://127.0.0.1:443, imaps://127.0.0.1:993"
            + " (account " + ACCOUNT + ", token " + TOKEN + "); posts are kept in " + log);
        System.out.flush();

        String parent = System.getProperty("stubs.parent");
        if (parent == null)
            Thread.currentThread().join();
        ProcessHandle.of(Long.parseLong(parent)).ifPresent(h -> h.onExit().join());
        System.exit(0);
    }

    private static File work() {
        String work = System.getProperty("stubs.work");
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (work != null)
            return new File(work);
        else if (trustStore != null)
            return new File(trustStore).getAbsoluteFile().getParentFile();
        else
            return new File("target/stubs");
    }
}
