/*
 * Runs StreamProxy against a local JDK HttpServer that serves 100000 seeded random bytes. The
 * local URL is the proxy's port followed by the full remote URL as its path. A plain GET must
 * return the whole file, fire the completion callback and leave the cache file equal to the remote
 * bytes. A later ranged GET must return the tail while the cache keeps its full length.
 */
package com.norraria.lib.service.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

    /**
     * Reads the body to end of stream into memory; a non-null range is sent as the Range header
     * value exactly as given.
     */
    private static byte[] get(String url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void servesTheRemoteFileAndCompletesTheCacheFile() throws Exception {
        final byte[] song = new byte[100000];
        new Random(1).nextBytes(song);
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Giving the exact length makes the JDK server send a Content-Length header instead of
            // a chunked body.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream body = exchange.getResponseBody();
            body.write(song);
            body.close();
        });
        server.start();

        File cache = File.createTempFile("song", ".mp3");
        final CountDownLatch complete = new CountDownLatch(1);
        // The callback counts the latch down, so the test can wait for the proxy to report the
        // cache complete.
        StreamProxy proxy = new StreamProxy(cache, complete::countDown);
        proxy.init();
        proxy.start();
        try {
            String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            String local = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), remote);

            assertArrayEquals(song, get(local, null));
            // The file check waits up to five seconds on the latch, so it runs after the proxy
            // reports completion rather than right after the body is read.
            assertTrue(complete.await(5, TimeUnit.SECONDS));
            assertArrayEquals(song, Files.readAllBytes(cache.toPath()));

            // A seek asks for the rest of the file from an offset.
            assertArrayEquals(Arrays.copyOfRange(song, 60000, song.length), get(local, "bytes=60000-"));
            // Bytes 60000 to the end are 40000 bytes, yet the cache must still be 100000 long, so
            // serving a range must not truncate it.
            assertEquals(song.length, cache.length());
        } finally {
            proxy.stop();
            server.stop(0);
            cache.delete();
        }
    }
}
