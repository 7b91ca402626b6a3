package com.rensarix.stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server (updates.example and downloads.example, over http and https) on
 * 127.0.0.1:80 and :443. It serves the files under a folder by their URL path, the query left
 * aside: a path naming no file is answered from "<path>.json" (the app-update answer is
 * home/file/software.json, the firmware list home/file/firmware.json), anything else is 404.
 * The data it holds is in www/ beside this file; the run maps the host names to 127.0.0.1 with
 * the hosts file beside it (-Djdk.net.hosts.file) and trusts its certificate, server.p12
 * (-Djavax.net.ssl.trustStore, password "updatestub").
 */
public class UpdateServer {
    public static final File HOME = new File("stubs/com/rensarix/stubs/update");
    public static final File DATA = new File(HOME, "www");
    private static final char[] PASSWORD = "updatestub".toCharArray();
    private final File root;
    private HttpServer httpServer;
    private HttpsServer httpsServer;

    public UpdateServer(File root) {
        this.root = root;
    }

    public UpdateServer() {
        this(DATA);
    }

    /**
     * Binds both ports. Test JVMs running side by side share them: a port another stand-in holds
     * is waited for, up to two minutes.
     */
    public void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        long end = System.currentTimeMillis() + 120000;
        while (httpServer == null) {
            try {
                httpServer = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        httpServer.createContext("/", handler);
        httpServer.start();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(HOME, "server.p12"));
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        while (httpsServer == null) {
            try {
                httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    stop();
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", handler);
        httpsServer.start();
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
    }

    private HttpHandler handler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    file = new File(root, exchange.getRequestURI().getPath() + ".json");
                }
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json")
                        ? "application/json; charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } finally {
                exchange.close();
            }
        }
    };

    public static void main(String[] args) throws Exception {
        final UpdateServer server = args.length > 0 ? new UpdateServer(new File(args[0])) : new UpdateServer();
        server.start();
        System.out.println("update server on 127.0.0.1:80 and :443, serving " + server.root.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
    }
}
