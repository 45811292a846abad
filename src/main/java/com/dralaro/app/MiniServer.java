package com.dralaro.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 精简的本地静态资源服务器。
 *
 *  - 仅监听 127.0.0.1，端口 8720..8760 中第一个可用。
 *  - 资源按优先级解析：根目录 → 用户选定的本机课程目录（SAF Tree）→ 热更新 → 磁盘缓存 → APK assets 的 www/。
 *  - 视频 / 讲义 / PDF 页 / 封面 / 音频等大文件本地没有时，从远程镜像取流回浏览器：
 *      视频同时在后台整份下载到磁盘缓存；其余轻资源在流式返回时顺带写入缓存。
 *      Range 请求原样转发，拖动进度条也能用。
 *  - 提供同源 JSON 进度 API：GET/POST /api/progress → 持久化为单一 JSON 文件。
 *  - 提供 /api/local 给首页判断要不要弹"选择本地课程目录"引导。
 */
public class MiniServer {

    /**
     * Asset paths are this prefix joined to a request path that starts with a slash, so "/app.js"
     * opens "www/app.js" inside the APK.
     */
    private static final String ASSET_PREFIX = "www";

    // 课程仓库直链（点播视频用）
    private static final String[] REMOTE_BASES = new String[]{
            "https://gh-proxy.com/https://raw.githubusercontent.com/example-owner/DralaRo-courseware/main/",
            "https://ghfast.top/https://raw.githubusercontent.com/example-owner/DralaRo-courseware/main/",
            "https://raw.githubusercontent.com/example-owner/DralaRo-courseware/main/"
    };
    // 轻资源（PDF 页 / 封面 / 音频 / 讲义）用的镜像
    private static final String[] PAGE_BASES = new String[]{
            "https://cdn.jsdelivr.net/gh/example-owner/DralaRo-courseware@main/",
            "https://gh-proxy.com/https://raw.githubusercontent.com/example-owner/DralaRo-courseware/main/",
            "https://gcore.jsdelivr.net/gh/example-owner/DralaRo-courseware@main/",
            "https://raw.githubusercontent.com/example-owner/DralaRo-courseware/main/"
    };

    /**
     * Applied in milliseconds to every remote connection in serveRemote and downloadOne, so an
     * upstream that sends nothing for 60 s aborts that attempt.
     */
    private static final int READ_TIMEOUT = 60000;
    /**
     * 2048 × 1024 × 1024 = 2,147,483,648 bytes. evictIfNeeded compares the summed size of the
     * finished cache files against this value after each new file is renamed into place.
     */
    private static final long CACHE_LIMIT = 2048L * 1024 * 1024;      // 2 GB
    /**
     * 260 × 1024 × 1024 = 272,629,760 bytes. Only downloadOne checks it: the .part file is deleted
     * as soon as the written bytes pass it. Page caching in serveRemote has no size cap.
     */
    private static final long SINGLE_FILE_LIMIT = 260L * 1024 * 1024; // 单视频超过不落盘
    /** 拉一个远程视频时的总预算 */
    private static final long FIRST_BYTE_BUDGET = 50_000L;
    /** 后台整份拉取的软速率上限（200 KB/s） */
    private static final long BG_DOWNLOAD_BPS = 200 * 1024L;
    /** 请求头读取上限 */
    private static final int MAX_HEADER = 32 * 1024;
    /** 远程连接超时上限 */
    private static final int CONNECT_TIMEOUT = 20000;
    /** 远程同时服务的点播流上限 */
    private static final int MAX_REMOTE_STREAMS = 6;

    /**
     * Set from outside while pool threads read it. Readers copy it into a local first, so a
     * concurrent setRoot cannot change it between the null check and its use.
     */
    private volatile File root;
    /**
     * Null turns caching off: cacheFileOf returns null, startBackgroundDownload returns early, and
     * evictIfNeeded does nothing.
     */
    private volatile File cacheDir;
    /**
     * May be null; serveStatic checks for that before opening assets.
     */
    private final AssetManager assets;
    /**
     * Its parent directory also holds netbest.txt, the saved fastest video mirror.
     */
    private final File progressFile;
    private volatile String cloudBase = null;
    /**
     * Named cloud_base.txt and placed next to the cache directory, not inside it, so clearCache
     * and eviction do not delete it.
     */
    private volatile File cloudBaseFile;
    /**
     * When non-null, resolve(rel) is consulted after the tree and before the disk cache; a
     * non-null result is served as a plain file.
     */
    private volatile HotfixManager hotfix;

    /** 正在后台下载的路径 */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set by probeAsync, promoted by markOk and cleared by markFail after two failures. It can
     * also hold the cloud base when that base succeeds. On load only an exact REMOTE_BASES entry
     * is accepted.
     */
    private volatile String fastestBase = null;
    /**
     * Set only by probePageAsync and kept in memory only, so each start begins without a preferred
     * page mirror until the probe finishes.
     */
    private volatile String fastestPageBase = null;
    /**
     * Makes probeAsync run at most once per instance. stop() does not reset it, so a restarted
     * server keeps the earlier result.
     */
    private volatile boolean probed = false;
    /**
     * Assigned in loadFastestBase. Until then saveFastestBase has no target and writes nothing.
     */
    private volatile File netBestFile = null;
    /** 每个基址的失败次数（上限 9），成功后清零 */
    private final Map<String, Integer> baseFails = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Counts remote transfers currently sending body bytes to a browser. downloadOne polls it and
     * pauses while it is above zero.
     */
    private final AtomicInteger activeStreams = new AtomicInteger(0);
    /**
     * Fair mode hands permits to waiting threads in arrival order, so one fast retrying client
     * cannot starve earlier requests queued in serveRemote.
     */
    private final Semaphore remoteGate = new Semaphore(MAX_REMOTE_STREAMS, /* fair */ true);
    /**
     * Has a single worker, so background downloads run one after another. It is created with the
     * object and shut down by stop(); after that, submissions are rejected and
     * startBackgroundDownload catches the rejection.
     */
    private final ExecutorService downloadPool = Executors.newSingleThreadExecutor();

    /**
     * Created by start() with 24 threads. Extra connections wait in the executor's unbounded
     * queue.
     */
    private ExecutorService pool;

    private ServerSocket serverSocket;
    /**
     * Stays 0 until start() binds a port from 8720 to 8760.
     */
    private int port = 0;
    private volatile boolean running = false;

    /**
     * Runs on the request thread that handles a POST to /api/local while the course files are not
     * ready. The JSON reply is sent only after it returns.
     */
    private volatile Runnable onRequestLocalAccess = null;
    private volatile Uri treeUri = null;
    private volatile ContentResolver resolver = null;
    private volatile String treeName = "";
    /**
     * Three states: null means not yet probed, otherwise it holds the cached result of
     * localReady's tree probe. setLocalTree resets it.
     */
    private volatile Boolean treeOk = null;
    /**
     * Keys are request paths without the leading slash. Only hits are stored; misses are looked up
     * again on each request.
     */
    private final Map<String, TreeFile> treeCache = Collections.synchronizedMap(new HashMap<String, TreeFile>());

    /**
     * A tree document found by a lookup: its document URI, size in bytes (-1 if walkTree saw a
     * null size column) and display name, which statRel can leave null.
     */
    private static final class TreeFile {
        final Uri uri; final long size; final String name;
        TreeFile(Uri u, long s, String n) { uri = u; size = s; name = n; }
    }

    public MiniServer(AssetManager assets, File progressFile) {
        this.assets = assets;
        this.progressFile = progressFile;
    }

    public void setRoot(File dir) { this.root = dir; }

    /** 判定课程资产是否就绪：根目录有 courses.json 或 已选 Tree 并能看到视频 */
    public boolean localReady() {
        // A courses.json file under the root is enough on its own. Only without one does the
        // method fall back to the selected tree.
        File r = root;
        if (r != null && new File(r, "courses.json").isFile()) return true;
        Uri t = treeUri;
        ContentResolver cr = resolver;
        if (t == null || cr == null) return false;
        Boolean cached = treeOk;
        if (cached != null) return cached;
        // If any of these four first-lesson videos resolves, the tree counts as usable. The result
        // is cached in treeOk, so the provider is not queried again until setLocalTree runs.
        String[] probes = {
                "videos/u01/001.mp4", "videos/u02/001.mp4",
                "videos/u03/001.mp4", "videos/u04/001.mp4"
        };
        boolean ok = false;
        for (String p : probes) {
            if (statInTree(p) != null) { ok = true; break; }
        }
        treeOk = ok;
        return ok;
    }

    /** 设置用户选定的本机课程目录（SAF Tree URI） */
    public void setLocalTree(Context ctx, Uri tree) {
        // Clearing resets only treeUri and treeOk. resolver, treeName and treeCache keep their
        // earlier values.
        if (ctx == null || tree == null) {
            treeUri = null;
            treeOk = null;
            return;
        }
        // The resolver comes from the application context, so it stays valid for as long as the
        // server uses it, whatever component passed ctx.
        Context app = ctx.getApplicationContext();
        this.resolver = app.getContentResolver();
        this.treeUri = tree;
        this.treeOk = null;
        // Cached lookups point into the previous tree and must not be reused for the new one.
        this.treeCache.clear();
        // The last segment of a tree URI is its document id, often "volume:path". Cutting at the
        // first colon keeps the path part, so "primary:Study/Courses" becomes "Study/Courses".
        String name = tree.getLastPathSegment();
        if (name != null) {
            int c = name.indexOf(':');
            if (c >= 0) name = name.substring(c + 1);
            this.treeName = name;
        } else {
            this.treeName = "";
        }
    }

    public Uri getLocalTree() { return treeUri; }
    public String getLocalTreeName() { return treeName == null ? "" : treeName; }

    public void setLocalAccessHandler(Runnable r) { this.onRequestLocalAccess = r; }

    /** 设置视频等大文件的磁盘缓存目录。 */
    public void setCacheDir(File dir) {
        // A null dir leaves cloudBaseFile at its earlier value, and loadCachedCloudBase still runs
        // against that value.
        this.cacheDir = dir;
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        if (dir != null) {
            // 上次成功拿到的云端基址存在这里，重启后先读它顶上，
            // 后台 refreshCloudBaseAsync 再去取一遍。
            this.cloudBaseFile = new File(dir.getParentFile(), "cloud_base.txt");
        }
        loadCachedCloudBase();
    }

    public void setHotfixManager(HotfixManager m) { this.hotfix = m; }

    /**
     * Reads the whole saved file and applies the same https-and-trailing-slash check as the
     * network refresh. Any read error leaves cloudBase unchanged.
     */
    private void loadCachedCloudBase() {
        File f = cloudBaseFile;
        if (f == null || !f.isFile()) return;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[1024]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            String s = bo.toString("UTF-8").trim();
            if (s.startsWith("https://") && s.endsWith("/")) cloudBase = s;
        } catch (Exception ignored) {} finally {
            if (in != null) { try { in.close(); } catch (IOException ignored) {} }
        }
    }

    /** 启动时异步拉一次云端基址，成功后写入 cloudBase 并落盘。 */
    private void refreshCloudBaseAsync() {
        // Runs once per start() on its own daemon thread with 4 s connect and read timeouts.
        // Anything other than HTTP 200, or any parse error, leaves the current cloudBase in place.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("https://cloud-config.example/sd/cloud.json").openConnection();
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    c.setRequestProperty("User-Agent", "DralaRo/1.0");
                    if (c.getResponseCode() != 200) return;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    InputStream in = c.getInputStream();
                    byte[] b = new byte[2048]; int n;
                    while ((n = in.read(b)) > 0 && bo.size() < 8192) bo.write(b, 0, n);
                    in.close();
                    JSONObject o = new JSONObject(bo.toString("UTF-8"));
                    String db = o.optString("dataBase", "").trim();
                    // A missing "dataBase" key gives an empty string, which fails this check, so
                    // the old base stays.
                    if (db.startsWith("https://") && db.endsWith("/")) {
                        cloudBase = db;
                        // 落盘，下次开机可以直接读到旧值顶着。
                        File cf = cloudBaseFile;
                        if (cf != null) {
                            // The new value is written to a .part file and then renamed, so the
                            // next start's read sees either the old text or the new text, not half
                            // of each.
                            File tmp = new File(cf.getPath() + ".part");
                            FileOutputStream fo = new FileOutputStream(tmp);
                            fo.write(db.getBytes("UTF-8"));
                            fo.close();
                            tmp.renameTo(cf);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }, "cloud-config");
        t.setDaemon(true);
        t.start();
    }

    public File getCacheDir() { return cacheDir; }

    public File getRoot() { return root; }
    public int getPort() { return port; }
    public boolean isRunning() { return running; }

    public void start() throws IOException {
        if (running) return;

        // The same socket is used for every bind attempt. Reuse-address is set before binding so a
        // port left in TIME_WAIT by an earlier run can be bound again.
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        IOException lastErr = null;
        int chosen = -1;
        // Tries the 41 ports 8720..8760 in order with a backlog of 64 and keeps the first one that
        // binds.
        for (int p = 8720; p <= 8760; p++) {
            try {
                s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 64);
                chosen = p;
                break;
            } catch (IOException e) {
                lastErr = e;
            }
        }
        // The loop always runs at least once, so when nothing was chosen lastErr holds the last
        // bind failure.
        if (chosen < 0) throw lastErr;
        serverSocket = s;
        port = chosen;
        // Set before the accept thread starts, because acceptLoop exits as soon as it sees running
        // false.
        running = true;

        // 请求处理线程池
        pool = Executors.newFixedThreadPool(24);
        Thread t = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "mini-http-accept");
        t.setDaemon(true);
        t.start();

        // 刚起就从磁盘拿上次的最快镜像，避免首次请求走默认顺位
        loadFastestBase();
        // 后台异步刷一次云端基址，不阻塞服务启动。
        refreshCloudBaseAsync();
        // 后台用 Range 请求测速镜像，结果存到 fastestBase（点播）+ fastestPageBase（PDF/封面/音频）。
        probeAsync();
        // Unlike probeAsync, this probe has no once-only flag and runs again on every start().
        probePageAsync();
    }

    public void stop() {
        // Clearing the flag first lets acceptLoop treat the exception thrown by the closed socket
        // as shutdown rather than retrying.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        if (pool != null) {
            // Interrupts handler threads. Then waits at most one second for them before returning.
            pool.shutdownNow();
            try { pool.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        // downloadPool is final and cannot be recreated, so after stop() no background download
        // starts again in this instance.
        downloadPool.shutdownNow();
    }

    // ---- 最快镜像持久化 ----

    private void loadFastestBase() {
        // Assigns netBestFile even when the file does not exist yet, so a later markOk or probe
        // has a place to save to. Reads at most 512 bytes.
        try {
            File dir = progressFile.getParentFile();
            if (dir == null) return;
            File f = new File(dir, "netbest.txt");
            netBestFile = f;
            if (!f.isFile()) return;
            RandomAccessFile r = new RandomAccessFile(f, "r");
            try {
                byte[] buf = new byte[(int) Math.min(512, r.length())];
                r.readFully(buf);
                String s = new String(buf, "UTF-8").trim();
                // Only an exact match with a built-in mirror is restored. Any other saved value,
                // including a cloud base, is ignored.
                for (int i = 0; i < REMOTE_BASES.length; i++) {
                    if (REMOTE_BASES[i].equals(s)) { fastestBase = s; break; }
                }
            } finally { try { r.close(); } catch (IOException ignored) {} }
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites the file in place without a temp file. Write errors are dropped and the in-memory
     * fastestBase stays as set.
     */
    private void saveFastestBase(String b) {
        File f = netBestFile;
        if (f == null || b == null) return;
        try {
            FileOutputStream o = new FileOutputStream(f);
            try { o.write(b.getBytes("UTF-8")); } finally { o.close(); }
        } catch (Exception ignored) {}
    }

    // ---- 连接循环 ----

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                // After stop() closes the socket, accept throws and the loop ends. While still
                // running, an accept error is skipped and the loop accepts again.
                if (!running) return;
                continue;
            }
            try {
                // Once the pool is shut down, execute throws a RuntimeException. The accepted
                // socket is then closed here, since no handler will own it.
                pool.execute(new Runnable() {
                    @Override public void run() { handle(s); }
                });
            } catch (RuntimeException e) {
                closeQuietly(s);
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) {}
    }

    /**
     * Serves exactly one request per connection. Every response says Connection: close, and the
     * finally block closes the socket whatever path was taken.
     */
    private void handle(Socket s) {
        try {
            // Any single blocking read that waits 20 s ends with an exception, which the catch
            // below swallows.
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            byte[] head = readHead(in);
            if (head == null) { closeQuietly(s); return; }
            String headText = new String(head, "UTF-8");

            // The request line must end in CRLF; otherwise the connection is closed without a
            // reply.
            int eol = headText.indexOf("\r\n");
            if (eol < 0) { closeQuietly(s); return; }
            String requestLine = headText.substring(0, eol);
            // For "GET /videos/u01/001.mp4?t=3 HTTP/1.1" the method is "GET" and the target is
            // "/videos/u01/001.mp4?t=3". Anything after the second space is ignored.
            String[] reqParts = requestLine.split(" ");
            if (reqParts.length < 2) { closeQuietly(s); return; }
            String method = reqParts[0];
            String target = reqParts[1];

            Map<String, String> headers = parseHeaders(headText.substring(eol + 2));

            // The query string is cut before decoding, so an encoded "%3F" becomes a literal '?'
            // inside the path. URLDecoder also turns '+' into a space; for example
            // "/pdfs/a%20b.jpg" becomes "/pdfs/a b.jpg".
            int q = target.indexOf('?');
            String pathOnly = q >= 0 ? target.substring(0, q) : target;
            pathOnly = urlDecode(pathOnly);

            // Every method reaches handleApi here; each endpoint checks the method itself.
            if (pathOnly.startsWith("/api/")) {
                handleApi(method, pathOnly, headers, in, out);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                serveStatic(pathOnly, headers, out, "HEAD".equals(method));
            } else {
                sendText(out, 405, "Method Not Allowed", "text/plain; charset=utf-8", "405");
            }
            safeFlush(out);
        } catch (Exception ignored) {
            // 对方断连或请求异常，默默结束
        } finally {
            closeQuietly(s);
        }
    }

    private static void safeFlush(OutputStream out) {
        try { out.flush(); } catch (IOException ignored) {}
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed. handleApi then reads a
     * POST body from the same stream starting at the right byte. Stops at CRLFCRLF, LFLF, end of
     * stream or 32 KB, and returns null only when no byte arrived.
     */
    private byte[] readHead(InputStream in) throws IOException {
        byte[] buf = new byte[MAX_HEADER];
        int len = 0;
        while (len < MAX_HEADER) {
            int b = in.read();
            if (b < 0) break;
            buf[len++] = (byte) b;
            if (len >= 4
                    && buf[len - 4] == '\r' && buf[len - 3] == '\n'
                    && buf[len - 2] == '\r' && buf[len - 1] == '\n') break;
            if (len >= 2 && buf[len - 2] == '\n' && buf[len - 1] == '\n') break; // 宽松兼容 LF-only
        }
        if (len == 0) return null;
        byte[] out = new byte[len];
        System.arraycopy(buf, 0, out, 0, len);
        return out;
    }

    /**
     * Header names are lowercased, so lookups use "range" and "content-length". A repeated header
     * keeps its last value, and lines with no colon or a colon in first position are skipped.
     */
    private Map<String, String> parseHeaders(String block) {
        Map<String, String> m = new HashMap<String, String>();
        String[] lines = block.split("\r\n");
        for (String ln : lines) {
            int c = ln.indexOf(':');
            if (c > 0) {
                String k = ln.substring(0, c).trim().toLowerCase();
                String v = ln.substring(c + 1).trim();
                m.put(k, v);
            }
        }
        return m;
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException. The raw,
     * undecoded path is then returned.
     */
    private String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- /api/* ----

    private void handleApi(String method, String path, Map<String, String> headers,
                           InputStream in, OutputStream out) throws IOException {

        if (path.equals("/api/ping")) {
            sendText(out, 200, "OK", "application/json; charset=utf-8",
                    "{\"ok\":true,\"server\":\"StudyDaily-App\",\"progressApi\":true}");
            return;
        }

        // Without a hotfix manager a fixed JSON body naming the built-in version is sent;
        // otherwise the manager's status object is serialized.
        if (path.equals("/api/hotfix/status")) {
            sendText(out, 200, "OK", "application/json; charset=utf-8",
                    hotfix == null ? "{\"currentVersion\":\"builtin\"}" : hotfix.status().toString());
            return;
        }

        if (path.equals("/api/progress")) {
            if ("GET".equals(method)) {
                sendText(out, 200, "OK", "application/json; charset=utf-8", readProgress());
                return;
            }
            if ("POST".equals(method)) {
                // A missing or non-numeric Content-Length parses to 0 and is rejected with 400.
                // The upper bound is 8 × 1024 × 1024 = 8,388,608 bytes.
                int len = parseInt(headers.get("content-length"), 0);
                if (len <= 0 || len > 8 * 1024 * 1024) {
                    sendText(out, 400, "Bad Request", "application/json; charset=utf-8", "{\"ok\":false}");
                    return;
                }
                byte[] buf = new byte[len];
                int read = 0;
                // Loops because one read can return fewer bytes than asked. A stream that ends
                // early leaves read below len, and the request gets 400 with nothing stored.
                while (read < len) {
                    int n = in.read(buf, read, len - read);
                    if (n < 0) break;
                    read += n;
                }
                if (read < len) {
                    sendText(out, 400, "Bad Request", "application/json; charset=utf-8", "{\"ok\":false}");
                    return;
                }
                // The body is stored as received without being parsed as JSON, and GET returns it
                // byte for byte.
                writeProgress(new String(buf, 0, read, "UTF-8"));
                sendText(out, 200, "OK", "application/json; charset=utf-8", "{\"ok\":true}");
                return;
            }
        }

        if (path.equals("/api/local")) {
            // Readiness is computed before the access handler runs, so the reply to a POST shows
            // the state from before any picker the handler opens.
            boolean ready = localReady();
            if ("POST".equals(method) && !ready) {
                Runnable h = onRequestLocalAccess;
                if (h != null) h.run();
            }
            File r = root;
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled. For example a path holding a quote, a"b, becomes a\"b inside the JSON
            // string.
            String abs = r != null ? r.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"") : "";
            // 用 SAF 选中了 Tree 即算已选
            boolean picked = treeUri != null;
            // A root directory takes precedence in "dir". The tree's display name is used only
            // when no root is set.
            if (abs.length() == 0 && treeUri != null) {
                String tn = treeName == null ? "" : treeName;
                abs = ("已选择的文件夹 " + tn).replace("\\", "\\\\").replace("\"", "\\\"");
            }
            sendText(out, 200, "OK", "application/json; charset=utf-8",
                    "{\"ok\":true,\"ready\":" + ready + ",\"picked\":" + picked + ",\"dir\":\"" + abs + "\"}");
            return;
        }

        if (path.equals("/api/cache")) {
            if ("GET".equals(method)) {
                sendText(out, 200, "OK", "application/json; charset=utf-8", cacheStatsJson());
                return;
            }
            if ("POST".equals(method)) {
                clearCache();
                sendText(out, 200, "OK", "application/json; charset=utf-8", "{\"ok\":true}");
                return;
            }
        }

        // Endpoints matched above but with another method, for example PUT on /api/progress, also
        // end here with 404.
        sendText(out, 404, "Not Found", "application/json; charset=utf-8", "{\"ok\":false}");
    }

    // ---- 进度文件读写 ----

    private synchronized String readProgress() {
        try {
            if (!progressFile.exists()) return "{}";
            RandomAccessFile r = new RandomAccessFile(progressFile, "r");
            try {
                byte[] buf = new byte[(int) r.length()];
                r.readFully(buf);
                String s = new String(buf, "UTF-8").trim();
                return s.length() == 0 ? "{}" : s;
            } finally {
                r.close();
            }
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Writes and fsyncs a .tmp sibling, then swaps it in. If the rename fails, the same text is
     * written directly into the progress file. Any exception only removes the temp file.
     */
    private synchronized void writeProgress(String json) {
        File tmp = new File(progressFile.getParentFile(), progressFile.getName() + ".tmp");
        try {
            FileOutputStream o = new FileOutputStream(tmp);
            try {
                o.write(json.getBytes("UTF-8"));
                o.flush();
                o.getFD().sync();
            } finally {
                o.close();
            }
            // The old file is deleted first so renameTo has no existing target in its way.
            if (progressFile.exists()) progressFile.delete();
            if (!tmp.renameTo(progressFile)) {
                // rename 失败就直接覆盖写
                FileOutputStream o2 = new FileOutputStream(progressFile);
                try { o2.write(json.getBytes("UTF-8")); } finally { o2.close(); }
                tmp.delete();
            }
        } catch (Exception e) {
            try { if (tmp.exists()) tmp.delete(); } catch (Exception ignored) {}
        }
    }

    // ---- 静态 + 磁盘缓存 + 远程加载 ----

    private void serveStatic(String path, Map<String, String> headers, OutputStream out, boolean headOnly) throws IOException {
        String rel = path;
        // An empty path or "/" is served as "/index.html".
        if (rel.length() == 0 || rel.equals("/")) rel = "/index.html";
        // Any path containing "..", even a file name like "a..b.jpg", is refused before touching
        // the disk.
        if (rel.indexOf("..") >= 0) {
            sendText(out, 403, "Forbidden", "text/plain; charset=utf-8", "403");
            return;
        }

        File r = root;
        if (r != null) {
            // The leading slash is dropped so the path resolves under the root rather than as an
            // absolute path.
            File candidate = new File(r, rel.substring(1));
            if (candidate.isFile()) {
                serveFile(candidate, headers, out, headOnly);
                return;
            }
        }

        // SAF Tree 选择：把 videos/workbooks/pdfs 的请求指向用户选的文件夹，实现"本机课程目录"直供。
        if (treeUri != null && (rel.startsWith("/videos/") || rel.startsWith("/workbooks/") || rel.startsWith("/pdfs/"))) {
            TreeFile tf = statInTree(rel.substring(1));
            if (tf != null) {
                serveTreeFile(tf, rel, headers, out, headOnly);
                return;
            }
        }

        HotfixManager hf = hotfix;
        File hot = hf == null ? null : hf.resolve(rel);
        if (hot != null) {
            serveFile(hot, headers, out, headOnly);
            return;
        }

        // 磁盘缓存
        File cached = cacheFileOf(rel);
        if (cached != null && cached.isFile()) {
            // LRU：刚访问的文件 mtime 更新到最新（下次驱逐就不会优先删它）
            cached.setLastModified(System.currentTimeMillis());
            serveFile(cached, headers, out, headOnly);
            return;
        }

        // 本地没有、但属于远程大文件类型 → 走远程加载
        if (rel.startsWith("/videos/") || rel.startsWith("/workbooks/")
                || rel.startsWith("/pdfs/")
                || rel.startsWith("/posters/") || rel.startsWith("/voice/")) {
            serveRemote(rel, headers, out, headOnly);
            return;
        }

        // 否则再找 APK assets
        InputStream apkIn = null;
        if (assets != null) {
            // A missing asset throws IOException, which is caught so the fallback below can run.
            try { apkIn = assets.open(ASSET_PREFIX + rel); } catch (IOException ignored) {} catch (RuntimeException ignored) {}
        }
        if (apkIn != null) {
            serveAsset(apkIn, rel, headers, out, headOnly);
            return;
        }

        // SPA 兜底：无后缀路由 → index.html
        if (rel.lastIndexOf('.') < 0) {
            if (assets != null) {
                try {
                    serveAsset(assets.open(ASSET_PREFIX + "/index.html"), "/index.html", headers, out, headOnly);
                    return;
                } catch (IOException ignored) {} catch (RuntimeException ignored) {}
            }
        }

        sendText(out, 404, "Not Found", "text/plain; charset=utf-8", "找不到文件：" + rel);
    }

    // ---- SAF Tree 读取（大文件"本机课程目录"直供）----

    private TreeFile statInTree(String pathInTree) {
        if (pathInTree == null || pathInTree.length() == 0) return null;
        TreeFile cached = treeCache.get(pathInTree);
        if (cached != null) return cached;
        TreeFile f = statRel(pathInTree);
        if (f == null) {
            // 也试去掉 videos/ 或 workbooks/ 前缀后的路径
            if (pathInTree.startsWith("videos/")) f = statRel(pathInTree.substring("videos/".length()));
            else if (pathInTree.startsWith("workbooks/")) f = statRel(pathInTree.substring("workbooks/".length()));
        }
        // 再逐级遍历 Tree 查找，适配目录嵌套层级不一致
        if (f == null) f = walkTree(pathInTree);
        if (f == null && pathInTree.startsWith("videos/")) f = walkTree(pathInTree.substring("videos/".length()));
        if (f == null && pathInTree.startsWith("workbooks/")) f = walkTree(pathInTree.substring("workbooks/".length()));
        if (f != null) {
            // When the cache passes 800 entries it is emptied completely rather than trimmed, so
            // lookups after that go back to the provider.
            if (treeCache.size() > 800) treeCache.clear();
            treeCache.put(pathInTree, f);
        }
        return f;
    }

    /** 根据相对路径一段一段跟 Tree children query 走下去，找到末尾的文件。 */
    private TreeFile walkTree(String pathInTree) {
        ContentResolver cr = resolver;
        Uri tree = treeUri;
        if (cr == null || tree == null) return null;
        try {
            String rootDocId = DocumentsContract.getTreeDocumentId(tree);
            if (rootDocId == null) return null;
            String[] parts = pathInTree.split("/");
            String currentParent = rootDocId;
            for (int i = 0; i < parts.length; i++) {
                boolean isLast = (i == parts.length - 1);
                Uri childrenUri = DocumentsContract
                        .buildChildDocumentsUriUsingTree(tree, currentParent);
                Cursor c = cr.query(childrenUri,
                        new String[]{
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_SIZE
                        },
                        null, null, null);
                if (c == null) return null;
                String nextId = null;
                long size = -1;
                try {
                    while (c.moveToNext()) {
                        // Column indexes follow the projection order: 0 is the document id, 1 the
                        // display name, 2 the size.
                        String name = c.getString(1);
                        if (name != null && name.equals(parts[i])) {
                            nextId = c.getString(0);
                            if (!c.isNull(2)) size = c.getLong(2);
                            break;
                        }
                    }
                } finally {
                    c.close();
                }
                // A segment with no matching child ends the search with null.
                if (nextId == null) return null;
                // Only the last segment is turned into a file; for earlier segments the matched id
                // becomes the parent for the next query.
                if (isLast) {
                    Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, nextId);
                    return new TreeFile(doc, size, parts[i]);
                }
                currentParent = nextId;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds the child document id by joining the tree's root id and the relative path with a
     * slash. This finds the file in one query when the provider uses path-shaped ids; otherwise
     * the query finds nothing and statInTree goes on to walkTree.
     */
    private TreeFile statRel(String pathInTree) {
        ContentResolver cr = resolver;
        Uri tree = treeUri;
        if (cr == null || tree == null) return null;
        try {
            String rootDocId = DocumentsContract.getTreeDocumentId(tree);
            if (rootDocId == null) return null;
            String docId = rootDocId.endsWith("/") ? rootDocId + pathInTree : rootDocId + "/" + pathInTree;
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
            Cursor c = cr.query(doc,
                    new String[]{
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME
                    }, null, null, null);
            long size = -1;
            String name = null;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        if (!c.isNull(0)) size = c.getLong(0);
                        if (!c.isNull(1)) name = c.getString(1);
                    }
                } finally {
                    c.close();
                }
            }
            // No row or a null size column counts as not found.
            if (size < 0) return null;
            return new TreeFile(doc, size, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sends the same headers and Range handling as serveFile. The bytes come from a content
     * stream, which cannot seek, so the start offset is reached by skipping or reading.
     */
    private void serveTreeFile(TreeFile tf, String rel, Map<String, String> headers, OutputStream out, boolean headOnly) throws IOException {
        long total = tf.size;
        String mime = mimeOf(tf.name != null ? tf.name : rel);

        String rangeHeader = headers.get("range");
        long start = 0, end = total - 1;
        boolean ranged = false;
        if (rangeHeader != null && rangeHeader.startsWith("bytes=") && total > 0) {
            long[] r = parseRange(rangeHeader, total);
            if (r == null) {
                writeHead(out, "416 Requested Range Not Satisfiable",
                        "Content-Range", "bytes */" + total,
                        "Content-Type", mime,
                        "Accept-Ranges", "bytes");
                return;
            }
            start = r[0]; end = r[1]; ranged = true;
        }
        long contentLen = total == 0 ? 0 : (end - start + 1);

        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", mime);
        h.put("Accept-Ranges", "bytes");
        h.put("Content-Length", String.valueOf(contentLen));
        h.put("Cache-Control", "no-cache");
        if (ranged) h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        writeHead(out, ranged ? "206 Partial Content" : "200 OK", h);

        if (headOnly || contentLen == 0) { safeFlush(out); return; }

        InputStream is = null;
        try {
            ContentResolver cr = resolver;
            if (cr == null) throw new IOException("no resolver");
            is = cr.openInputStream(tf.uri);
            if (is == null) throw new IOException("open failed");
            byte[] buf = new byte[65536];
            long skipped = 0;
            // skip() may return 0 on streams that cannot skip. The branch then reads and discards
            // up to 64 KB at a time until the start offset is passed or the stream ends.
            while (skipped < start) {
                long n = is.skip(start - skipped);
                if (n <= 0) {
                    int r = is.read(buf, 0, (int) Math.min(buf.length, start - skipped));
                    if (r < 0) break;
                    skipped += r;
                } else {
                    skipped += n;
                }
            }
            long remaining = contentLen;
            // Stops early at end of stream, so a size reported larger than the real file gives a
            // shorter body than Content-Length.
            while (remaining > 0) {
                int want = (int) Math.min(buf.length, remaining);
                int n = is.read(buf, 0, want);
                if (n < 0) break;
                out.write(buf, 0, n);
                remaining -= n;
            }
        } finally {
            if (is != null) { try { is.close(); } catch (IOException ignored) {} }
        }
        safeFlush(out);
    }

    private void serveFile(File f, Map<String, String> headers, OutputStream out, boolean headOnly) throws IOException {
        long total = f.length();
        String mime = mimeOf(f.getName());

        String rangeHeader = headers.get("range");
        long start = 0, end = total - 1;
        boolean ranged = false;
        if (rangeHeader != null && rangeHeader.startsWith("bytes=") && total > 0) {
            long[] r = parseRange(rangeHeader, total);
            if (r == null) {
                writeHead(out, "416 Requested Range Not Satisfiable",
                        "Content-Range", "bytes */" + total,
                        "Content-Type", mime,
                        "Accept-Ranges", "bytes");
                return;
            }
            start = r[0]; end = r[1]; ranged = true;
        }
        // For a 1000-byte file and "bytes=200-" this gives start 200, end 999, 800 bytes and
        // Content-Range "bytes 200-999/1000". An empty file sends 200 with length 0.
        long contentLen = total == 0 ? 0 : (end - start + 1);

        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", mime);
        h.put("Accept-Ranges", "bytes");
        h.put("Content-Length", String.valueOf(contentLen));
        h.put("Cache-Control", "no-cache");
        if (ranged) h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        writeHead(out, ranged ? "206 Partial Content" : "200 OK", h);

        if (headOnly || contentLen == 0) { safeFlush(out); return; }

        // Seeks straight to the range start and copies at most contentLen bytes in 64 KB chunks. A
        // file that shrank since length() was read ends the copy early.
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(start);
            byte[] buf = new byte[65536];
            long remaining = contentLen;
            while (remaining > 0) {
                int want = (int) Math.min(buf.length, remaining);
                int read = raf.read(buf, 0, want);
                if (read < 0) break;
                out.write(buf, 0, read);
                remaining -= read;
            }
        } finally {
            raf.close();
        }
        safeFlush(out);
    }

    // ---- 远程大文件回源 + 后台整份缓存 + 速度选优 ----

    /** 云端基址始终最前；其余把当前最快镜像排在前面，再按失败数从少到多 */
    private String[] orderedBases() {
        // Collections.sort is stable, so mirrors that tie keep their REMOTE_BASES order. For
        // example, with the third mirror fastest and failure counts of 2 for the first and 0 for
        // the second, the order is third, second, first; a cloud base is then put before all
        // three.
        String best = fastestBase;
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < REMOTE_BASES.length; i++) order.add(REMOTE_BASES[i]);
        Collections.sort(order, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                boolean ab = a.equals(best), bb = b.equals(best);
                if (ab != bb) return ab ? -1 : 1;
                int fa = failsOf(a), fb = failsOf(b);
                if (fa != fb) return fa - fb;
                return 0;
            }
        });
        if (cloudBase != null && cloudBase.length() > 0) order.add(0, cloudBase);
        return order.toArray(new String[order.size()]);
    }

    /** 图片 / PDF 页 / 音频 / 讲义的镜像顺序：最快的排前面，其余按失败数从少到多。 */
    private String[] orderedPageBases(String rel) {
        List<String> order = new ArrayList<String>();
        // 云端基址也参与排序；workbooks 不走云端基址
        String cloud = cloudBase;
        boolean workbook = rel != null && rel.startsWith("/workbooks/");
        if (cloud != null && cloud.length() > 0 && !workbook) order.add(cloud);
        for (int i = 0; i < PAGE_BASES.length; i++) order.add(PAGE_BASES[i]);
        String best = fastestPageBase;
        Collections.sort(order, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                boolean ab = a.equals(best), bb = b.equals(best);
                if (ab != bb) return ab ? -1 : 1;
                int fa = failsOf(a), fb = failsOf(b);
                if (fa != fb) return fa - fb;
                return 0;
            }
        });
        return order.toArray(new String[order.size()]);
    }

    private int failsOf(String b) {
        Integer i = baseFails.get(b);
        return i == null ? 0 : i;
    }
    /**
     * Counts are capped at 9. Reaching 2 failures removes the mirror's preferred place only if it
     * is fastestBase; fastestPageBase is not cleared here.
     */
    private void markFail(String b) {
        baseFails.put(b, Math.min(9, failsOf(b) + 1));
        // 最快镜像累计失败 2 次，取消它的优先位置
        if (b.equals(fastestBase) && failsOf(b) >= 2) {
            fastestBase = null;
        }
    }
    /**
     * Clears the failure count, promotes the mirror to fastestBase and saves it whenever it
     * differs from the current one.
     */
    private void markOk(String b) {
        if (failsOf(b) > 0) baseFails.put(b, 0);
        if (!b.equals(fastestBase)) {
            fastestBase = b;
            saveFastestBase(b);
        }
    }

    /** 异步探测：用 Range 请求每个文件只拿 128 KB，挨个镜像测吞吐，两个文件的吞吐相加比较。 */
    public void probeAsync() {
        if (probed) return;
        probed = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                long bestBps = 0;
                String bestBase = null;
                String[] probeFiles = { "videos/u01/001.mp4", "videos/u02/001.mp4" };
                for (int i = 0; i < REMOTE_BASES.length; i++) {
                    long sum = 0;
                    for (int j = 0; j < probeFiles.length; j++) {
                        HttpURLConnection c = null;
                        try {
                            URL u = new URL(REMOTE_BASES[i] + probeFiles[j]);
                            c = (HttpURLConnection) u.openConnection();
                            c.setConnectTimeout(6000);
                            c.setReadTimeout(6000);
                            c.setRequestProperty("User-Agent", "DralaRo/1.0");
                            c.setRequestProperty("Range", "bytes=0-131071");
                            int code = c.getResponseCode();
                            // A bad status skips only this file; the mirror is still scored on the
                            // other file.
                            if (code != 206 && code != 200) { c.disconnect(); continue; }
                            // Timing starts after the response code arrives, so connection setup
                            // is left out of the throughput figure.
                            long t0 = System.currentTimeMillis();
                            InputStream in = c.getInputStream();
                            byte[] buf = new byte[16384];
                            long got = 0;
                            int r;
                            while (got < 131072 && (r = in.read(buf)) > 0) got += r;
                            long t1 = System.currentTimeMillis();
                            if (got > 0) sum += got * 1000 / Math.max(1, t1 - t0);
                            try { in.close(); } catch (IOException ignored) {}
                            c.disconnect();
                        } catch (Exception ignored) {
                            if (c != null) c.disconnect();
                        }
                    }
                    if (sum > bestBps) { bestBps = sum; bestBase = REMOTE_BASES[i]; }
                }
                if (bestBase != null && !bestBase.equals(fastestBase)) {
                    fastestBase = bestBase;
                    saveFastestBase(bestBase);
                }
            }
        }, "cw-probe");
        t.setDaemon(true);
        t.start();
    }

    /** 异步测 PDF 页 / 音频等"轻"资源的最快镜像。
     *  云端基址 + PAGE_BASES 挨个用 Range 请求读 64 KB 测吞吐，挑最快的作为 fastestPageBase。 */
    private void probePageAsync() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(800); } catch (InterruptedException ignored) {}
                List<String> order = new ArrayList<String>();
                String cloud = cloudBase;
                if (cloud != null && cloud.length() > 0) order.add(cloud);
                for (int i = 0; i < PAGE_BASES.length; i++) order.add(PAGE_BASES[i]);
                String[] probeFiles = {
                    "pdfs/bk-01-001/pages/page-001.jpg",
                    "voice/index.json"
                };
                long bestBps = 0;
                String bestBase = null;
                for (String base : order) {
                    long sum = 0;
                    for (int j = 0; j < probeFiles.length; j++) {
                        HttpURLConnection c = null;
                        try {
                            URL u = new URL(base + probeFiles[j]);
                            c = (HttpURLConnection) u.openConnection();
                            c.setConnectTimeout(5000);
                            c.setReadTimeout(5000);
                            c.setRequestProperty("User-Agent", "DralaRo/1.0");
                            c.setRequestProperty("Range", "bytes=0-65535");
                            int code = c.getResponseCode();
                            if (code != 206 && code != 200) { c.disconnect(); continue; }
                            long t0 = System.currentTimeMillis();
                            InputStream in = c.getInputStream();
                            byte[] buf = new byte[16384];
                            long got = 0;
                            int r;
                            while (got < 65536 && (r = in.read(buf)) > 0) got += r;
                            long t1 = System.currentTimeMillis();
                            if (got > 0) sum += got * 1000 / Math.max(1, t1 - t0);
                            try { in.close(); } catch (IOException ignored) {}
                            c.disconnect();
                        } catch (Exception ignored) {
                            if (c != null) c.disconnect();
                        }
                    }
                    if (sum > bestBps) { bestBps = sum; bestBase = base; }
                }
                // Left unchanged when every mirror scores 0.
                if (bestBase != null) fastestPageBase = bestBase;
            }
        }, "page-probe");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Mirrors the request path under the cache directory, so "/videos/u01/001.mp4" maps to
     * cacheDir/videos/u01/001.mp4.
     */
    private File cacheFileOf(String rel) {
        if (cacheDir == null) return null;
        if (rel.indexOf("..") >= 0) return null;
        return new File(cacheDir, rel.substring(1));
    }

    private void serveRemote(String rel, Map<String, String> headers, OutputStream out, boolean headOnly) {
        File cached = cacheFileOf(rel);
        // Workbooks, posters, PDF pages and voice files count as "page" resources; everything else
        // reaching here is treated as video.
        boolean page = rel.startsWith("/workbooks/") || rel.startsWith("/posters/")
                || rel.startsWith("/pdfs/") || rel.startsWith("/voice/");

        // 视频缓存里还没有 → 在后台把整份下载好存磁盘，以后再点同一节课就秒开
        if (!page && cached != null && !cached.isFile()) {
            startBackgroundDownload(rel, cached);
        }

        String rangeHeader = headers.get("range");

        // 远程并发收紧：最多 MAX_REMOTE_STREAMS 路同时取流，后续请求在这里排队
        // 最多 35s；排不上就回 503。
        boolean holding = false;
        try {
            try {
                // Waits up to 35 s for one of the six permits. An interrupt restores the thread's
                // interrupt flag and is treated as not getting one.
                holding = remoteGate.tryAcquire(35, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                holding = false;
            }
            if (!holding) {
                try {
                    sendText(out, 503, "Busy", "text/plain; charset=utf-8",
                            "网络有点忙，稍等一下再点这一课");
                } catch (IOException ignored) {}
                return;
            }

            // 最多两轮；总预算用完就放弃。
            long globalDeadline = System.currentTimeMillis() + (page ? 15000 : FIRST_BYTE_BUDGET);
            Exception lastError = null;
            boolean abandoned = false;
            for (int round = 0; round < 2 && !abandoned; round++) {
                // 视频走 orderedBases；图片/PDF/音频/讲义走 orderedPageBases。
                String[] bases = page ? orderedPageBases(rel) : orderedBases();
                for (int ti = 0; ti < bases.length; ti++) {
                    long remainingBudget = globalDeadline - System.currentTimeMillis();
                    // 剩余预算不足 4 秒就放弃
                    if (abandoned || remainingBudget < 4000) { abandoned = true; break; }
                    if (round > 0 && ti >= 2) break; // 第二轮只试最优两条，不拖太久
                    HttpURLConnection conn = null;
                    boolean transferring = false;
                    try {
                        URL url = new URL(bases[ti] + rel.substring(1));
                        conn = (HttpURLConnection) url.openConnection();
                        // Clamped to the range 6 s to 20 s: 9 s of budget left gives 9000 ms, 45 s
                        // gives 20,000 ms, and 4.5 s gives 6000 ms, which can run past the
                        // deadline.
                        int ct = (int) Math.min(CONNECT_TIMEOUT, Math.max(6000, remainingBudget));
                        conn.setConnectTimeout(ct);
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("User-Agent", "DralaRo/1.0");
                        // Asks for uncompressed bytes, so the upstream Content-Length and
                        // Content-Range match what is forwarded and what is cached.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        // The browser's Range header is forwarded unchanged, and the upstream's
                        // 206 status and Content-Range are passed back, so seeking works without
                        // any offset math here.
                        if (rangeHeader != null) conn.setRequestProperty("Range", rangeHeader);

                        int code = conn.getResponseCode();
                        if (code != 200 && code != 206) {
                            lastError = new IOException("HTTP " + code);
                            markFail(bases[ti]);
                            conn.disconnect();
                            continue;
                        }
                        String mime = conn.getContentType();
                        if (mime == null || mime.length() == 0) mime = mimeOf(rel);

                        Map<String, String> h = new LinkedHashMap<String, String>();
                        h.put("Content-Type", mime);
                        h.put("Accept-Ranges", "bytes");
                        h.put("Cache-Control", "no-cache");
                        String cl = conn.getHeaderField("Content-Length");
                        // Content-Length is copied only if the upstream sent one; otherwise the
                        // browser reads until the connection closes.
                        if (cl != null) h.put("Content-Length", cl);
                        String cr = conn.getHeaderField("Content-Range");
                        if (cr != null) h.put("Content-Range", cr);
                        writeHead(out, code == 206 ? "206 Partial Content" : "200 OK", h);

                        // 拿到响应 = 这个镜像活了
                        if (page) baseFails.remove(bases[ti]); else markOk(bases[ti]);

                        // For HEAD the upstream connection is dropped right after the headers,
                        // before any body is read.
                        if (headOnly) { safeFlush(out); conn.disconnect(); return; }

                        // 前景流计数，后台下载据此让路。
                        activeStreams.incrementAndGet();
                        transferring = true;
                        // 上游 200 且是轻资源 → 同时写 .part，完整后改名为缓存文件。
                        boolean saveToCache = page && code == 200 && cached != null;
                        InputStream in = null;
                        FileOutputStream save = null;
                        File partFile = null;
                        boolean complete = false;
                        try {
                            in = conn.getInputStream();
                            if (saveToCache) {
                                try {
                                    File parent = cached.getParentFile();
                                    if (parent != null) parent.mkdirs();
                                    // The thread id in the name keeps two concurrent fetches of
                                    // the same file writing to separate .part files; whichever
                                    // finishes last is renamed into place.
                                    partFile = new File(cached.getPath() + "." + Thread.currentThread().getId() + ".part");
                                    save = new FileOutputStream(partFile);
                                } catch (Exception e) { save = null; partFile = null; }
                            }
                            // 加一层 64 KB 缓冲，减少小块写入
                            OutputStream bout = new BufferedOutputStream(out, 65536);
                            byte[] buf = new byte[65536];
                            int r;
                            while ((r = in.read(buf)) > 0) {
                                bout.write(buf, 0, r);
                                if (save != null) save.write(buf, 0, r);
                            }
                            bout.flush();
                            complete = true;
                        } finally {
                            if (in != null) { try { in.close(); } catch (IOException ignored) {} }
                            if (save != null) { try { save.close(); } catch (IOException ignored) {} }
                            if (partFile != null) {
                                try {
                                    // A finished body must exceed 1024 bytes to be kept, so tiny
                                    // responses are discarded rather than cached.
                                    if (complete && partFile.length() > 1024) {
                                        if (cached.exists()) cached.delete();
                                        partFile.renameTo(cached);
                                        evictIfNeeded();
                                    } else {
                                        partFile.delete();
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Decremented in finally so a paused background download resumes even
                            // when the browser disconnects mid-stream.
                            activeStreams.decrementAndGet();
                            conn.disconnect();
                            safeFlush(out);
                        }
                        return;
                    } catch (Exception e) {
                        lastError = e;
                        if (conn != null) conn.disconnect();
                        // Once the response head has gone out, a second mirror's headers cannot be
                        // sent on the same response, so the request ends here without marking the
                        // mirror failed.
                        if (transferring) return; // 响应头已发出，不能再换镜像重试
                        markFail(bases[ti]);
                    }
                }
            }
            try {
                sendText(out, 504, "Gateway Timeout", "text/plain; charset=utf-8",
                        "这一集还没存到本机，需要连接网络才能看" + (lastError == null ? "" : ("（" + lastError.getMessage() + "）")));
            } catch (IOException ignored) {}
        } finally {
            // The permit is released only if it was acquired, covering every return path above,
            // including HEAD and 503.
            if (holding) remoteGate.release();
        }
    }

    /** 后台把整份文件下载到磁盘缓存。
     *  下载写到 .part 临时文件，写完再 rename 为正式缓存名。
     *
     *  让路与速率控制：有前景流时先等待（最多 120 秒）；每收到一个 chunk 就算
     *  wall-clock 进度，若超前于 "byteCount / BG_DOWNLOAD_BPS" 这个目标，就睡一下，
     *  把后台流速软性压到 BG_DOWNLOAD_BPS 以下。
     */
    private void startBackgroundDownload(String rel, final File target) {
        // The downloading set keys on the request path, so a path already queued or running is not
        // submitted twice. The key is removed when the task ends or when the pool rejects it.
        if (cacheDir == null) return;
        if (!downloading.add(rel)) return;
        try {
            downloadPool.execute(new Runnable() {
                @Override public void run() {
                    try { downloadOne(rel, target); }
                    finally { downloading.remove(rel); }
                }
            });
        } catch (RuntimeException ignored) {
            downloading.remove(rel);
        }
    }

    /**
     * Tries the ordered mirrors in turn, fetching the whole file without Range and accepting only
     * HTTP 200. A fixed .part name is enough because the single-thread pool and the downloading
     * set allow one download per path at a time.
     */
    private void downloadOne(String rel, File target) {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        File partFile = new File(target.getPath() + ".part");
        String[] bases = orderedBases();
        for (int i = 0; i < bases.length; i++) {
            HttpURLConnection conn = null;
            FileOutputStream save = null;
            try {
                URL url = new URL(bases[i] + rel.substring(1));
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "DralaRo/1.0");
                conn.setRequestProperty("Accept-Encoding", "identity");
                int code = conn.getResponseCode();
                if (code != 200) { conn.disconnect(); markFail(bases[i]); continue; }
                save = new FileOutputStream(partFile);
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[32768];
                int n;
                long startWall = System.currentTimeMillis();
                long waited = 0;
                long written = 0;
                boolean tooBig = false;
                boolean stopped = false;
                while ((n = in.read(buf)) > 0) {
                    // 让路前景：有前景流就等待，累计最多 120 秒。
                    while (activeStreams.get() > 0 && waited < 120000) {
                        // An interrupt here only leaves the wait, with the interrupt flag set
                        // again. The next sleep in the rate control then throws at once and marks
                        // the download stopped.
                        try { Thread.sleep(500); waited += 500; } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt(); break;
                        }
                    }
                    save.write(buf, 0, n); written += n;
                    if (written > SINGLE_FILE_LIMIT) { tooBig = true; break; }
                    // 速率控制：超前于 BG_DOWNLOAD_BPS 就睡一会
                    long expectedElapsed = (written * 1000L) / BG_DOWNLOAD_BPS;
                    long actualElapsed = System.currentTimeMillis() - startWall;
                    if (expectedElapsed > actualElapsed) {
                        long sleep = expectedElapsed - actualElapsed;
                        try { Thread.sleep(Math.min(1000, sleep)); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            stopped = true;
                            break;
                        }
                    }
                }
                try { in.close(); } catch (IOException ignored) {}
                try { save.close(); } catch (IOException ignored) {}
                save = null;
                conn.disconnect();
                conn = null;
                // An oversize or interrupted download is discarded and the remaining mirrors are
                // not tried.
                if (tooBig || stopped) { partFile.delete(); return; }
                // Bodies of 4096 bytes or less are treated as unusable and deleted instead of
                // cached.
                if (partFile.length() > 4096) {
                    if (target.exists()) target.delete();
                    partFile.renameTo(target);
                    evictIfNeeded();
                    markOk(bases[i]);
                } else {
                    partFile.delete();
                }
                return;
            } catch (Exception e) {
                if (save != null) { try { save.close(); } catch (IOException ignored) {} }
                if (conn != null) conn.disconnect();
                if (partFile.exists()) partFile.delete();
            }
        }
    }

    /** 当缓存总大小超过 CACHE_LIMIT 时，按最后修改时间从旧到新删除 */
    private synchronized void evictIfNeeded() {
        File dir = cacheDir;
        if (dir == null) return;
        List<File> files = new ArrayList<File>();
        collectCacheFiles(dir, files);
        long total = 0;
        for (int i = 0; i < files.size(); i++) total += files.get(i).length();
        if (total <= CACHE_LIMIT) return;
        Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Oldest modification time first; serveStatic touches a file on every cache hit,
                // so recently served files sort last.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // A file that fails to delete is skipped without lowering the total, and eviction moves on
        // to the next oldest.
        for (int i = 0; i < files.size() && total > CACHE_LIMIT; i++) {
            File f = files.get(i);
            long sz = f.length();
            if (f.delete()) total -= sz;
        }
    }

    private void collectCacheFiles(File dir, List<File> out) {
        if (dir == null || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (int i = 0; i < kids.length; i++) {
            File f = kids[i];
            if (f.isDirectory()) collectCacheFiles(f, out);
            else if (!f.getName().endsWith(".part")) out.add(f);
        }
    }

    private String cacheStatsJson() {
        File dir = cacheDir;
        List<File> files = new ArrayList<File>();
        long total = 0;
        if (dir != null) {
            collectCacheFiles(dir, files);
            for (int i = 0; i < files.size(); i++) total += files.get(i).length();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{\"count\":").append(files.size())
          .append(",\"bytes\":").append(total)
          .append(",\"limit\":").append(CACHE_LIMIT)
          .append(",\"downloading\":").append(downloading.size())
          .append(",\"items\":[");
        // Lists at most 200 items, while count and bytes still cover every file. The id is the
        // parent folder name plus the file name, for example "u01/001.mp4".
        for (int i = 0; i < files.size() && i < 200; i++) {
            File f = files.get(i);
            if (i > 0) sb.append(',');
            String parentName = f.getParentFile() == null ? "" : f.getParentFile().getName();
            String rel = parentName + '/' + f.getName();
            // Sizes use integer division by 1 MiB, so a 900 KB page shows as 0.
            sb.append("{\"id\":\"").append(rel).append("\",\"mb\":").append(f.length() / (1024 * 1024)).append("}");
        }
        sb.append("]}");
        return sb.toString();
    }

    private void clearCache() {
        File dir = cacheDir;
        if (dir == null) return;
        // Deletes the cache directory itself as well. Later cache writes in serveRemote and
        // downloadOne call mkdirs on their parent, which recreates it.
        deleteTree(dir);
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs.
     */
    private void deleteTree(File f) {
        if (f == null) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
        }
        f.delete();
    }

    /**
     * Asset streams cannot seek, so the whole asset is read into memory first, and a range is then
     * served by copying from an array offset.
     */
    private void serveAsset(InputStream in, String rel, Map<String, String> headers, OutputStream out, boolean headOnly) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(32 * 1024);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            data = bo.toByteArray();
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        long total = data.length;
        String mime = mimeOf(rel);

        String rangeHeader = headers.get("range");
        long start = 0, end = total - 1;
        boolean ranged = false;
        if (rangeHeader != null && rangeHeader.startsWith("bytes=") && total > 0) {
            long[] r = parseRange(rangeHeader, total);
            if (r == null) {
                writeHead(out, "416 Requested Range Not Satisfiable",
                        "Content-Range", "bytes */" + total,
                        "Content-Type", mime,
                        "Accept-Ranges", "bytes");
                return;
            }
            start = r[0]; end = r[1]; ranged = true;
        }
        long contentLen = total == 0 ? 0 : (end - start + 1);

        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", mime);
        h.put("Accept-Ranges", "bytes");
        h.put("Content-Length", String.valueOf(contentLen));
        h.put("Cache-Control", "no-cache");
        if (ranged) h.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        writeHead(out, ranged ? "206 Partial Content" : "200 OK", h);

        // The int casts hold because an asset that fits in a byte array has fewer than 2^31 bytes.
        if (!headOnly && contentLen != 0) out.write(data, (int) start, (int) contentLen);
        safeFlush(out);
    }

    /**
     * Uses only the first range of a multi-range header and clamps the end to the file. For total
     * 1000: "bytes=-200" gives 800-999, "bytes=500-5000" gives 500-999, "bytes=0-0,5-9" gives 0-0,
     * and "bytes=1000-" returns null, which callers answer with 416.
     */
    private long[] parseRange(String spec, long total) {
        try {
            String v = spec.substring("bytes=".length()).trim();
            int comma = v.indexOf(',');
            if (comma > 0) v = v.substring(0, comma).trim();
            int dash = v.indexOf('-');
            if (dash < 0) return null;
            String s = v.substring(0, dash).trim();
            String e = v.substring(dash + 1).trim();
            long start, end;
            // A suffix range counts back from the end; a suffix larger than the file starts at 0,
            // so "bytes=-5000" on 1000 bytes gives 0-999.
            if (s.length() == 0) {
                if (e.length() == 0) return null;
                long suffix = Long.parseLong(e);
                if (suffix <= 0) return null;
                start = Math.max(0, total - suffix);
                end = total - 1;
            } else {
                start = Long.parseLong(s);
                end = e.length() == 0 ? total - 1 : Long.parseLong(e);
            }
            if (start < 0) start = 0;
            if (end >= total) end = total - 1;
            if (start > end || start >= total) return null;
            return new long[] { start, end };
        } catch (Exception ignored) {
            return null;
        }
    }

    // ---- HTTP 回应写入 ----

    private void sendText(OutputStream out, int code, String text, String mime, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        Map<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", mime);
        h.put("Content-Length", String.valueOf(bytes.length));
        h.put("Cache-Control", "no-store");
        writeHead(out, code + " " + text, h);
        out.write(bytes);
        safeFlush(out);
    }

    /**
     * Appends Connection: close to every response, because handle() serves one request and then
     * closes the socket.
     */
    private void writeHead(OutputStream out, String status, Map<String, String> h) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        for (Map.Entry<String, String> e : h.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    /**
     * Keys and values alternate; an odd final key with no value is ignored.
     */
    private void writeHead(OutputStream out, String status, String... kv) throws IOException {
        Map<String, String> h = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
        writeHead(out, status, h);
    }

    /**
     * A null string throws on trim() and is caught, so a missing header yields the default.
     */
    private static int parseInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    /**
     * Matches on the text after the last dot, ignoring case, so "A.MP4" gives video/mp4. A name
     * with no dot or an unknown extension falls back to application/octet-stream. serveRemote uses
     * this only when the upstream sends no Content-Type.
     */
    private static String mimeOf(String name) {
        String n = name.toLowerCase();
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1) : "";
        if (ext.equals("html") || ext.equals("htm")) return "text/html; charset=utf-8";
        if (ext.equals("js")) return "application/javascript; charset=utf-8";
        if (ext.equals("css")) return "text/css; charset=utf-8";
        if (ext.equals("json")) return "application/json; charset=utf-8";
        if (ext.equals("webmanifest") || ext.equals("json5")) return "application/manifest+json; charset=utf-8";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("svg")) return "image/svg+xml";
        if (ext.equals("webp")) return "image/webp";
        if (ext.equals("mp4") || ext.equals("m4v")) return "video/mp4";
        if (ext.equals("webm")) return "video/webm";
        if (ext.equals("ts")) return "video/mp2t";
        if (ext.equals("mkv")) return "video/x-matroska";
        if (ext.equals("mp3")) return "audio/mpeg";
        if (ext.equals("m4a") || ext.equals("aac")) return "audio/mp4";
        if (ext.equals("ogg") || ext.equals("opus")) return "audio/ogg";
        if (ext.equals("wav")) return "audio/wav";
        if (ext.equals("pdf")) return "application/pdf";
        if (ext.equals("txt")) return "text/plain; charset=utf-8";
        if (ext.equals("woff2")) return "font/woff2";
        if (ext.equals("ico")) return "image/x-icon";
        return "application/octet-stream";
    }
}
