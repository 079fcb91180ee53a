/*
 * Starts the stand-ins for the servers the app talks to, on this machine: Web (http and https)
 * and Mail (IMAP over TLS). Their certificate and trust store come from stubs/make-certs.sh, made
 * beside the trust store named by -Djavax.net.ssl.trustStore (else in target/stubs) when missing.
 * Data is read from <stubs.dir>/server/data (stubs.dir: system property, default "stubs").
 * For a person: main starts both and runs until stopped. Tests call startWeb() and startMail(),
 * which start each once per JVM.
 */
package com.belvonor.stubs;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** The mail account, and the OAuth token that AccountManager hands out for it. */
    public static final String ACCOUNT = "user@gmail.com";
    public static final String TOKEN = "ya29.stand-in-token";

    /** A POST that reached the web stand-in: its path and body. */
    public record Post(String path, String body) {}

    private static Web web;
    private static GreenMail mail;

    private Stubs() {}

    public static synchronized void startWeb() throws Exception {
        if (web == null) {
            ownLoader();
            File work = certificates();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(work, "server.p12"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            Web w = new Web(data(), work);
            w.start(tls);
            web = w;
        }
    }

    /** @return the running GreenMail, whose folders tests may read or add to */
    public static synchronized GreenMail startMail() throws Exception {
        if (mail == null) {
            ownLoader();
            mail = Mail.start(data(), new File(certificates(), "server.p12"));
        }
        return mail;
    }

    /** @return what was posted to the web stand-in (usage reports, install steps, unlock requests), oldest first */
    public static List<Post> posts() {
        return Web.posts;
    }

    public static void main(String[] args) throws Exception {
        startWeb();
        startMail();
        System.out.println("Stand-ins running: http://127.0.0.1:80, https://127.0.0.1:443, imaps://127.0.0.1:993"
            + " (account " + ACCOUNT + ", token " + TOKEN + "); posts are logged to "
            + new File(certificates(), "posts.log"));
        Thread.currentThread().join();
    }

    /**
     * Makes this class's loader the context loader of the calling thread, and so of the servers'
     * threads it starts: a Robolectric test's thread has the sandbox's, and jakarta.mail finds its
     * providers through it.
     */
    private static void ownLoader() {
        Thread.currentThread().setContextClassLoader(Stubs.class.getClassLoader());
    }

    private static File data() {
        return new File(System.getProperty("stubs.dir", "stubs"), "server/data");
    }

    /** @return the folder holding server.p12 and truststore.p12, made by make-certs.sh when missing */
    private static File certificates() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File dir = trustStore != null ? new File(trustStore).getAbsoluteFile().getParentFile() : new File("target/stubs");
        if (!new File(dir, "server.p12").exists() || !new File(dir, "truststore.p12").exists()) {
            File script = new File(System.getProperty("stubs.dir", "stubs"), "make-certs.sh");
            int rc = new ProcessBuilder("bash", script.getPath(), dir.getPath()).inheritIO().start().waitFor();
            if (rc != 0)
                throw new IllegalStateException(script + " failed, see " + new File(dir, "make-certs.log"));
        }
        return dir;
    }
}
