/*
 * Runs a loopback HTTP proxy that handles exactly one request per connection and then closes it. A
 * listener thread accepts sockets and hands each one to a pool of eight workers. Each worker
 * parses the request, answers OPTIONS with a CORS preflight reply, passes zlzpapi paths to
 * ZlzpApi, and serves any other GET as a file. A file comes from the cache when a complete copy
 * exists. Otherwise it is fetched whole from the origin while being copied to both the client and
 * a temporary cache file. The static runningConfig is shared with request parsing and must be set
 * before the listener starts.
 */
package com.britenia.libs.proxy;

import com.britenia.libs.proxy.cache.GetRequest;
import com.britenia.libs.proxy.cache.OptionsRequest;
import com.britenia.libs.proxy.cache.Request;
import com.britenia.libs.proxy.exception.ProxyCacheException;
import com.britenia.libs.proxy.file.FileCache;
import com.britenia.libs.proxy.log.Logger;
import com.britenia.libs.proxy.log.LoggerFactory;
import com.britenia.libs.proxy.utils.Utils;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local caching proxy on 127.0.0.1:proxyPort in front of config.targetHost. A GET is answered
 * from the cache file when there is one, else fetched from the origin, passed on and cached.
 */
public class ProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger("ProxyServer");
    /**
     * Chunk size used when copying cache files and origin bodies to the client.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * The config of the running server; Request.convert reads the user ids from it.
     */
    private static volatile Config runningConfig;

    private final Config config;
    private final ZlzpApi zlzpApi;
    private final ServerSocket serverSocket;
    /**
     * At most eight requests are served at once; further accepted sockets wait in the pool's
     * queue.
     */
    private final ExecutorService socketProcessor = Executors.newFixedThreadPool(8);
    private final Thread waitConnectionThread;

    private ProxyServer(Config config) throws IOException {
        this.config = config;
        this.zlzpApi = new ZlzpApi(config);
        this.serverSocket = new ServerSocket(config.proxyPort, 8, InetAddress.getByName("127.0.0.1"));
        // Created but not started; run starts it only after runningConfig is set.
        this.waitConnectionThread = new Thread(this::waitForRequests, "ProxyServer:" + config.proxyPort);
    }

    /**
     * Starts listening; null when the port cannot be bound.
     */
    public static ProxyServer run(Config config) {
        LOG.setLevel(config.debugMode);
        try {
            ProxyServer server = new ProxyServer(config);
            // Set only once the port is bound, so a failed run leaves the previous server's config
            // in place. It is also set before the listener starts, so the first request already
            // sees it.
            runningConfig = config;
            server.waitConnectionThread.start();
            LOG.info("proxy listening on 127.0.0.1:%d for %s", config.proxyPort, config.targetHost);
            return server;
        } catch (IOException e) {
            LOG.error("proxy can't listen on port " + config.proxyPort, e);
            return null;
        }
    }

    public static Config getConfig() {
        return runningConfig;
    }

    /**
     * Closes the port and stops the request threads. The port is free when this returns: a
     * socket closed while a thread waits in accept is released only when that thread leaves it.
     */
    public void shutdown() {
        try {
            serverSocket.close();
            // Closing the socket makes the blocked accept throw, which ends waitForRequests; join
            // waits for that so the port is free on return.
            waitConnectionThread.join();
        } catch (IOException | InterruptedException e) {
            LOG.warn("error closing server socket", e);
        }
        // Queued sockets are not served after this, and running workers are interrupted.
        socketProcessor.shutdownNow();
        // Cleared only if no newer server has replaced it since this one started.
        if (runningConfig == config) {
            runningConfig = null;
        }
        LOG.info("proxy on port %d shut down", config.proxyPort);
    }

    /**
     * The ids that the following requests carry to the origin.
     */
    public void updateUserInfo(String enterpriseId, String userId) {
        // Writes into the shared config object, which Request.convert reads through runningConfig
        // while this server is the running one, so later requests carry the new ids.
        config.enterpriseId = enterpriseId;
        config.userId = userId;
    }

    private void waitForRequests() {
        try {
            // Loops until shutdown closes the socket; each accepted socket is handed off at once,
            // so accepting never waits on a slow request.
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                socketProcessor.submit(() -> processSocket(socket));
            }
        } catch (Exception e) {
            // A closed socket means shutdown, whose accept failure is expected and not logged.
            if (!serverSocket.isClosed()) {
                LOG.error("error accepting connections", e);
            }
        }
    }

    private void processSocket(Socket socket) {
        try {
            Request request = Request.convert(socket.getInputStream());
            // Null for a request this proxy does not handle, such as a POST; the socket is then
            // closed with no reply.
            if (request == null) {
                return;
            }
            LOG.debug("%s %s", request.getMethod(), request.getUri());
            if (request instanceof OptionsRequest) {
                write(socket.getOutputStream(), "HTTP/1.1 204 No Content\r\n"
                        + "Access-Control-Allow-Origin: *\r\n"
                        + "Access-Control-Allow-Methods: GET, OPTIONS\r\n"
                        + "Access-Control-Allow-Headers: *\r\n"
                        + "Access-Control-Max-Age: 86400\r\n\r\n");
            } else if (zlzpApi.isZlzpRequest(request.getUri())) {
                zlzpApi.responseToZlzpApi(request.getUri(), socket);
            } else {
                // Relies on convert returning a GetRequest for every request that is not OPTIONS.
                responseFile((GetRequest) request, socket);
            }
        } catch (Exception e) {
            // Any failure, including a client that hung up, is counted as an error, and nothing
            // more is sent.
            ProxyStats.errorCount.incrementAndGet();
            LOG.error("error processing request", e);
        } finally {
            try {
                // Closed in every case, so each connection carries a single request with no
                // keep-alive.
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void responseFile(GetRequest request, Socket socket) throws IOException {
        String uri = request.getUri();
        String url = Utils.concatUrl(config.targetHost, uri);
        // The name comes from the whole URL, query included, so the same path with different query
        // values is cached as separate files.
        String name = config.fileNameGenerator.generate(url);
        FileCache cache = new FileCache(new File(config.cacheRoot, name), config.diskUsage);
        int query = uri.indexOf('?');
        // The query is stripped before guessing the type, e.g. "v/a.mp4?qeid=&quid=" is guessed
        // from "v/a.mp4". An unknown extension gives null, which writeHead sends as
        // application/octet-stream.
        String mime = URLConnection.guessContentTypeFromName(query < 0 ? uri : uri.substring(0, query));
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        // A file under the final name counts as complete; otherwise the origin is fetched, and
        // each download writes its own temporary file.
        if (cache.isCompleted()) {
            responseFromCache(request, cache, mime, out);
        } else {
            responseFromOrigin(request, url, cache, mime, out);
        }
        // Flushes the buffered body; the head was already flushed by write.
        out.flush();
    }

    private void responseFromCache(GetRequest request, FileCache cache, String mime, OutputStream out) throws IOException {
        ProxyStats.hitCount.incrementAndGet();
        File file = cache.getFile();
        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            // The head uses the full file length; for a Range request writeHead turns it into a
            // 206 with the remaining length.
            writeHead(out, request, data.length(), mime);
            // Skips to the requested offset, e.g. rangeOffset 100 in a 1000-byte file sends bytes
            // 100 to 999.
            data.seek(request.rangeOffset);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = data.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Counts only the bytes sent, not the full file size.
                ProxyStats.hitSize.addAndGet(read);
            }
        }
        // Marks the file as just used for the disk usage policy, which may delete other cached
        // files.
        cache.touch();
    }

    /**
     * Fetches the whole file, sends the client the bytes from its offset on and caches the file
     * once it has come whole. An error reply from the origin is passed on with its status.
     */
    private void responseFromOrigin(GetRequest request, String url, FileCache cache, String mime, OutputStream out) throws IOException {
        ProxyStats.proxyCount.incrementAndGet();
        HttpUrlSource source = new HttpUrlSource(url);
        // Extra headers for this URL are set before the request is opened.
        for (Map.Entry<String, String> header : config.headerInjector.addHeaders(url).entrySet()) {
            source.setHeader(header.getKey(), header.getValue());
        }
        try {
            readOrigin(request, source, cache, mime, out);
        } catch (ProxyCacheException e) {
            ProxyStats.errorCount.incrementAndGet();
            ProxyStats.r500Count.incrementAndGet();
            LOG.warn("origin failed for " + url, e);
            write(out, "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n");
        } finally {
            // Disconnects in every case, including after a 500 or an error reply.
            source.close();
        }
    }

    private void readOrigin(GetRequest request, HttpUrlSource source, FileCache cache, String mime, OutputStream out) throws IOException {
        // Always requests the whole file from byte 0, whatever the client's Range, so the cache
        // gets the complete file.
        source.open(0);
        int code = source.getResponseCode();
        if (code != 200) {
            if (code == 404) {
                ProxyStats.r404Count.incrementAndGet();
            } else if (code >= 500) {
                ProxyStats.r500Count.incrementAndGet();
            }
            // Only the status code is passed on, with an empty reason phrase and no body; nothing
            // is cached.
            write(out, "HTTP/1.1 " + code + " \r\nContent-Length: 0\r\n\r\n");
            return;
        }
        long length = source.length();
        writeHead(out, request, length, mime);
        // The client's offset is honoured only when the length is known, matching writeHead, which
        // otherwise sends a 200 with the whole body.
        long offset = request.partial && length >= 0 ? request.rangeOffset : 0;
        long received = 0;
        boolean clientOpen = true;
        // Every byte goes to the temporary file, whatever the client receives.
        try (OutputStream temp = cache.openTemp()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = source.read(buffer)) != -1) {
                temp.write(buffer, 0, read);
                // This is the number of bytes in this chunk that still lie before the client's
                // offset. With offset 10000 and 8192-byte reads, the first chunk gives skip 8192
                // and nothing is sent. The second chunk starts with received at 8192, so skip is
                // 1808 and the rest of that chunk goes out.
                long skip = Math.max(0, Math.min(read, offset - received));
                received += read;
                if (clientOpen && skip < read) {
                    try {
                        out.write(buffer, (int) skip, read - (int) skip);
                    } catch (IOException e) {
                        // the client went away; the download goes on so the file is cached
                        clientOpen = false;
                    }
                }
            }
        } catch (ProxyCacheException e) {
            cache.discard();
            // the head has gone out already, so this can no longer be answered with a 500
            throw new IOException("origin broke off", e);
        }
        // A body shorter or longer than Content-Length is dropped rather than cached; with no
        // Content-Length, any ending counts as whole.
        if (length >= 0 && received != length) {
            cache.discard();
            return;
        }
        // Renames the temp file into place and runs the disk usage policy.
        cache.complete();
        ProxyStats.cacheCount.incrementAndGet();
        ProxyStats.cacheSize.addAndGet(received);
    }

    /**
     * 200 with the whole length, or 206 from the asked offset when the request has a Range and
     * the length is known.
     */
    private static void writeHead(OutputStream out, GetRequest request, long length, String mime) throws IOException {
        // A partial reply needs a known length to fill Content-Range.
        boolean partial = request.partial && length >= 0;
        StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        if (length >= 0) {
            // For example, length 1000 and offset 100 give Content-Length 900 and Content-Range
            // bytes 100-999/1000; with an unknown length no Content-Length is sent.
            head.append("Content-Length: ").append(length - (partial ? request.rangeOffset : 0)).append("\r\n");
        }
        if (partial) {
            head.append("Content-Range: bytes ").append(request.rangeOffset).append('-').append(length - 1)
                    .append('/').append(length).append("\r\n");
        }
        head.append("Content-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\r\n\r\n");
        write(out, head.toString());
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Flushed at once, so a head or short reply reaches the client before the body loop or the
        // socket close.
        out.flush();
    }
}
