/*
 * Stands in for the web servers the app talks to, on ports 80 (http) and 443 (https) of this
 * machine, both serving every path below (stubs/hosts sends the names here):
 * - belvonor.example/lang/: the language packs in data/lang and their listing (url_lang);
 * - belvonor.example/stats and stats-server.example/log/...: usage reports and install steps
 *   (POST), answered 200 and appended to posts.log (read by Stubs.posts());
 * - belvonor.example/unlock: the licence server; it keeps the request the same way and always
 *   refuses, answering with the name of the app's string for an unknown code;
 * - belvonor.example/vocab/: vocab.xml and the vocabularies in data/vocab, behind HTTP Basic auth;
 * - files.example/public/txt/: the text files in data/txt and their listing.
 */
package com.belvonor.stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

final class Web {
    /** The answer of the licence server: the name of the app's string that refuses a code. */
    static final String UNLOCK_REFUSAL = "unlock_unknown_code";
    /** The account VocabDownload.authHttpClient sends. */
    static final String VOCAB_USER = "USERNAME", VOCAB_PASSWORD = "PASSWORD";

    private final File data, log;

    Web(File data, File log) {
        this.data = data;
        this.log = log;
    }

    void start(SSLContext tls) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/lang/", files(new File(data, "lang")));
            server.createContext("/public/txt/", files(new File(data, "txt")));
            server.createContext("/vocab/", files(new File(data, "vocab")))
                .setAuthenticator(new BasicAuthenticator("vocab") {
                    @Override public boolean checkCredentials(String user, String password) {
                        return VOCAB_USER.equals(user) && VOCAB_PASSWORD.equals(password);
                    }
                });
            server.createContext("/stats", post(null));
            server.createContext("/log/", post(null));
            server.createContext("/unlock", post(UNLOCK_REFUSAL + "\n"));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** A file in the folder, or for the folder itself an HTML list of its files. */
    private static HttpHandler files(final File folder) {
        return new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
                if (name.isEmpty()) {
                    String[] names = folder.list();
                    Arrays.sort(names);
                    StringBuilder html = new StringBuilder("<html><body>\n");
                    for (String n : names)
                        html.append("<a href=\"").append(n).append("\">").append(n).append("</a><br>\n");
                    html.append("</body></html>\n");
                    answer(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
                } else if (name.contains("/") || !new File(folder, name).isFile()) {
                    answer(ex, 404, null, null);
                } else {
                    String type = name.endsWith(".xml") ? "text/xml" : "text/plain; charset=utf-8";
                    answer(ex, 200, type, Files.readAllBytes(new File(folder, name).toPath()));
                }
            }
        };
    }

    /** Keeps the path and body of a POST (a line in the log), answers 200 with the given text or none. */
    private HttpHandler post(final String reply) {
        return new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (log) {
                    try (Writer w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
                        w.write(Stubs.Post.line(ex.getRequestURI().getPath(), body));
                    }
                }
                answer(ex, 200, "text/plain", reply == null ? null : reply.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
