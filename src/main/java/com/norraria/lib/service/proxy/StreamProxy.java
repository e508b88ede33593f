package com.norraria.lib.service.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 for the media player. A request for
 * http://127.0.0.1:port/remote-url fetches remote-url, sends the bytes to the player and writes
 * them to the cache file, and reports when the cache file is whole. The download goes on when the
 * player drops the connection, until stop.
 */
public class StreamProxy implements Runnable {

    public interface StreamListener {
        void onDownloadComplete();
    }

    private static final Pattern RANGE = Pattern.compile("^range:\\s*bytes=(\\d+)-", Pattern.CASE_INSENSITIVE);

    private File cacheFile;
    private StreamListener listener;
    private ServerSocket serverSocket;
    private volatile boolean stopped;
    /**
     * Set while one connection writes the cache file, so a second one does not write it too.
     */
    private boolean caching;

    public StreamProxy(File cacheFile, StreamListener listener) {
        this.cacheFile = cacheFile;
        this.listener = listener;
    }

    /**
     * Binds the server socket to a free port of 127.0.0.1.
     */
    public void init() throws IOException {
        serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        new Thread(this, "StreamProxy").start();
    }

    /**
     * Closes the server socket and ends the downloads in progress.
     */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // stop() closed the socket
            }
        }
    }

    private void serve(Socket client) {
        InputStream remote = null;
        OutputStream cache = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // "GET /<remote url> HTTP/1.1", then the headers up to an empty line
            String request = reader.readLine();
            if (request == null) {
                return;
            }
            String url = request.split(" ")[1].substring(1);
            long start = 0;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                Matcher m = RANGE.matcher(line);
                if (m.find()) {
                    start = Long.parseLong(m.group(1));
                }
            }

            // The whole file is always fetched, so the cache file is written from its first byte.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            remote = conn.getInputStream();
            long length = conn.getContentLength();

            StringBuilder head = new StringBuilder(start > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            if (conn.getContentType() != null) {
                head.append("Content-Type: ").append(conn.getContentType()).append("\r\n");
            }
            if (length >= 0) {
                head.append("Content-Length: ").append(length - start).append("\r\n");
                if (start > 0) {
                    head.append("Content-Range: bytes ").append(start).append("-").append(length - 1).append("/").append(length).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes("US-ASCII"));

            cache = claimCache();
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while (!stopped && (out != null || cache != null) && (n = remote.read(buffer)) != -1) {
                if (cache != null) {
                    cache.write(buffer, 0, n);
                }
                if (out != null && read + n > start) {
                    int offset = (int) Math.max(0, start - read);
                    try {
                        out.write(buffer, offset, n - offset);
                    } catch (IOException e) {
                        // the player closed the connection
                        out = null;
                    }
                }
                read += n;
            }

            if (cache != null && !stopped && (length < 0 || read == length)) {
                cache.close();
                cache = null;
                listener.onDownloadComplete();
            }
        } catch (IOException e) {
        } finally {
            if (cache != null) {
                try {
                    cache.close();
                } catch (IOException e) {
                }
                synchronized (this) {
                    caching = false;
                }
            }
            try {
                if (remote != null) {
                    remote.close();
                }
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the cache file for the calling connection, or returns null when another connection
     * writes it or has completed it.
     */
    private synchronized OutputStream claimCache() throws IOException {
        if (caching) {
            return null;
        }
        OutputStream cache = new FileOutputStream(cacheFile);
        caching = true;
        return cache;
    }
}
