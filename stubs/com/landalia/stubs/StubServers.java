/*
 * Stand-ins for the two servers this library talks to, which are not here: small loopback HTTP
 * servers on the ports that the manifest's settings name. Started by the example and the tests.
 * - statistics(): the statistics server; records the body of each report it receives.
 * - download(): the download server; serves the files of a folder, 404 for any other path.
 */
package com.landalia.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.landalia.download.BaseDownloadHelper;
import com.landalia.statistics.StatisticsExpandNew;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

public final class StubServers {

    public static HttpServer statistics(Context context, final List<String> reports) throws Exception {
        return start(context, StatisticsExpandNew.SERVER_URL_META_DATA, exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            // Each request is recorded and answered 200 with no body, whatever its method or
            // content.
            reports.add(body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    public static HttpServer download(Context context, final File folder) throws Exception {
        return start(context, BaseDownloadHelper.BASE_URL_META_DATA, exchange -> {
            // Only the last segment of the request path is looked up, so any folder part of the
            // URL is ignored.
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
    }

    private static HttpServer start(Context context, String setting, HttpHandler handler) throws Exception {
        URI url = URI.create(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(setting));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), handler);
        server.start();
        return server;
    }
}
