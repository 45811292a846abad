/*
 * Keeps an updatable copy of a fixed set of web assets under a private files directory, and maps
 * web requests onto that copy when a matching file exists. applyBlocking fetches a signed manifest
 * and checks its ECDSA signature before anything is written to disk. It then fills a staging
 * directory with every listed file, copied from current when the size and MD5 already match and
 * downloaded otherwise. switchVersion swaps staging in as current with renames, keeps the replaced
 * set as the rollback copy, and records the version in version.json, which the constructor reads
 * back on the next launch.
 */
package com.dralaro.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热更新管理器。
 *
 * <ul>
 *   <li>热更文件存放在 hotfix/current；{@link #resolve(String)} 只返回其中存在的白名单文件。</li>
 *   <li>{@link #applyBlocking(long)} 拉清单、校验 ECDSA 签名、逐文件 MD5 校验后切换 current。</li>
 *   <li>网络 / 签名 / MD5 任一失败 → 返回 false，沿用已有版本。</li>
 * </ul>
 */
public final class HotfixManager {

    /** 内置包的版本号。 */
    public static final String BUILTIN_VERSION = "3.3.0";

    /**
     * Only an HTTP 200 response is accepted, and its body is read through readLimited against
     * MAX_MANIFEST_BYTES.
     */
    private static final String MANIFEST_URL = "https://updates.example/sd/hotfix/manifest.json";
    /** 用于校验清单签名的公钥。 */
    private static final String PUBLIC_KEY_PEM =
        "-----BEGIN PUBLIC KEY-----\n"
      + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEF/jJqvqLaRLm2JpZVh2fC1mxd1nS\n"
      + "Y3RzzLJBB4l3uqU7ADbuu2GBIa7zi8yVZVZo8bq41OVXPW38DyUMjyy/aA==\n"
      + "-----END PUBLIC KEY-----";

    /**
     * 512 * 1024 = 524288 bytes; a longer manifest body makes readLimited return null, so the
     * update is abandoned.
     */
    private static final long MAX_MANIFEST_BYTES = 512L * 1024;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes; checked against each declared size and again while the
     * download streams in.
     */
    private static final long MAX_FILE_BYTES = 4L * 1024 * 1024;

    /** exact 白名单。 */
    private static final Set<String> ALLOWED_EXACT = new HashSet<>(Arrays.asList(
        "index.html", "styles.css", "app.js", "planner.js", "sw.js",
        "membership-core.js", "membership.js", "license_pubkey.js",
        "license.js", "builtin-catalog.json",
        "courses.json", "interest.json", "quiz.json", "workbooks.json",
        "manifest.webmanifest",
        "guide.html", "使用教程.html"
    ));

    private final File baseDir;       // files/hotfix/
    private final File currentDir;    // files/hotfix/current/
    /**
     * Cleared at every switch, so at most one earlier set of files is kept here.
     */
    private final File previousDir;   // files/hotfix/previous/（回滚用，保留最后一版）
    /**
     * Written only after a successful switch and read only by loadVersion during construction.
     */
    private final File versionFile;   // hotfix/version.json

    /** 当前生效版本号。 */
    private volatile String currentVersion = BUILTIN_VERSION;
    /** 是否从云端切换过。 */
    private volatile boolean updatedFromCloud = false;

    /**
     * current is created up front so resolve can probe it; loadVersion then replaces the builtin
     * version number if a valid version.json exists.
     */
    public HotfixManager(File filesDir) {
        this.baseDir = new File(filesDir, "hotfix");
        this.currentDir = new File(baseDir, "current");
        this.previousDir = new File(baseDir, "previous");
        this.versionFile = new File(baseDir, "version.json");
        if (!currentDir.isDirectory()) currentDir.mkdirs();
        loadVersion();
    }

    public String currentVersion() { return currentVersion; }

    /**
     * 解析一个网页请求相对路径到最终要服务的文件，null 表示无此文件。
     * 仅白名单资源可被热更。
     */
    public File resolve(String relPath) {
        if (relPath == null) return null;
        // Only one leading slash is removed, so "//app.js" becomes "/app.js" and isAllowed then
        // rejects it.
        if (relPath.startsWith("/")) relPath = relPath.substring(1);
        if (!isAllowed(relPath)) return null;
        File f = new File(currentDir, relPath);
        // A whitelisted name with no file in current yields null, the same result as a name that
        // is not allowed.
        return f.isFile() ? f : null;
    }

    /** 供 UI 展示当前版本与是否已从云端更新过。 */
    public JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("currentVersion", currentVersion);
            o.put("builtinVersion", BUILTIN_VERSION);
            o.put("updatedFromCloud", updatedFromCloud);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * 阻塞式热更检查。
     * @param timeoutMs 总预算（毫秒）
     * @return true 表示本次发生了版本切换（current 已换新），false 表示无更新/失败/超时（走原缓存）
     */
    public boolean applyBlocking(long timeoutMs) {
        // A single deadline is fixed here, and every later step works from what is left of it; a
        // negative timeout counts as 0, so the check below returns false at once.
        final long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        HttpURLConnection conn = null;
        try {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining < 800) return false;
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            // With 3000 ms left, connect gets 3000 and read gets 3000; with 10000 ms left, they
            // get 4000 and 6000.
            conn.setConnectTimeout((int) Math.min(4000, remaining));
            conn.setReadTimeout((int) Math.min(6000, Math.max(800, remaining)));
            conn.setRequestProperty("User-Agent", "DralaRo-Hotfix/1.0");
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return false;
            byte[] body = readLimited(conn.getInputStream(), MAX_MANIFEST_BYTES);
            if (body == null) return false;
            JSONObject m = new JSONObject(new String(body, StandardCharsets.UTF_8));

            String newVer = m.optString("version", "").trim();
            // The version must pass this pattern before it is used in the staging directory name,
            // so it cannot contain a slash.
            if (!newVer.matches("[0-9A-Za-z._-]{1,40}")) return false;
            if (!verifySignature(m)) {          // 签名必须先于任何写盘
                return false;
            }
            JSONArray files = m.optJSONArray("files");
            if (files == null || files.length() == 0) return false;
            // An equal version still passes this check, so a manifest with the same version can
            // restore missing or altered files; the check after the loop drops it if nothing had
            // to be downloaded.
            if (compareVersion(newVer, currentVersion) < 0) return false; // 不下行

            // 逐文件下载 + MD5 校验，先写入 staging 目录
            File staging = new File(baseDir, "staging-" + newVer);
            // Clears anything left in this directory by an earlier attempt for the same version.
            deleteTree(staging);
            // mkdirs returns false when the directory already exists; isDirectory accepts that
            // case.
            if (!staging.mkdirs() && !staging.isDirectory()) return false;
            boolean anyDownloaded = false;

            for (int i = 0; i < files.length(); i++) {
                if (System.currentTimeMillis() > deadline) {
                    deleteTree(staging); return false;
                }
                JSONObject fo = files.getJSONObject(i);
                String path = fo.optString("path", "");
                String md5 = fo.optString("md5", "").toLowerCase();
                String url = fo.optString("url", "");
                long size = fo.optLong("size", -1);
                // One bad entry aborts the whole update rather than being skipped, so current is
                // never replaced by a partial set.
                if (!isAllowed(path) || !md5.matches("[0-9a-f]{32}")
                    || size < 0 || size > MAX_FILE_BYTES || !url.startsWith("https://")) {
                    deleteTree(staging); return false;
                }
                File dest = new File(staging, path);
                File current = new File(currentDir, path);
                // Staging must hold the complete new set, because files in current that the
                // manifest does not list are gone after the switch.
                if (current.isFile() && current.length() == size
                    && md5(current).equals(md5)) {
                    copyFile(current, dest);
                    continue;
                }
                remaining = deadline - System.currentTimeMillis();
                if (remaining < 800) { deleteTree(staging); return false; }
                // A failure inside downloadOne throws, reaches the catch below and ends with
                // false.
                downloadOne(url, dest, size, remaining);
                // The file is checked again against the size and MD5 covered by the signature.
                if (dest.length() != size || !md5(dest).equals(md5)) {
                    deleteTree(staging); return false;
                }
                anyDownloaded = true;
            }
            if (!anyDownloaded && newVer.equals(currentVersion)) {
                deleteTree(staging); return false;
            }
            return switchVersion(staging, newVer);
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every exit path, including the early returns above.
            if (conn != null) conn.disconnect();
        }
    }

    /** 切换：current → previous（回滚点），staging → current。 */
    private boolean switchVersion(File staging, String newVer) {
        // Order: current is renamed to previous-tmp, then staging to current, then previous-tmp to
        // previous. If the second rename fails, previous-tmp is moved back so current is restored.
        File previousTmp = new File(baseDir, "previous-tmp");
        deleteTree(previousTmp);
        deleteTree(previousDir);
        if (currentDir.isDirectory() && !currentDir.renameTo(previousTmp)) {
            return false;
        }
        if (!staging.renameTo(currentDir)) {
            if (previousTmp.isDirectory()) previousTmp.renameTo(currentDir);
            return false;
        }
        if (previousTmp.isDirectory()) previousTmp.renameTo(previousDir);
        // The in-memory version changes only after the directories have been swapped; if writing
        // version.json fails, the next launch reports the older recorded version while current
        // holds the new files.
        currentVersion = newVer;
        updatedFromCloud = true;
        JSONObject v = new JSONObject();
        try {
            v.put("version", newVer);
            v.put("appliedAt", System.currentTimeMillis());
            FileOutputStream fos = new FileOutputStream(versionFile);
            try {
                fos.write(v.toString(2).getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Exception ignored) {}
        return true;
    }

    /** 启动时读 version.json（自带损坏容错）。 */
    private void loadVersion() {
        FileInputStream fis = null;
        try {
            // With no file, the version stays at BUILTIN_VERSION and updatedFromCloud stays false.
            if (!versionFile.isFile()) return;
            fis = new FileInputStream(versionFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = fis.read(b)) > 0) bos.write(b, 0, n);
            JSONObject v = new JSONObject(bos.toString("UTF-8"));
            String ver = v.optString("version", "");
            // This uses the same pattern the manifest check uses; an invalid or unreadable file
            // leaves the builtin values unchanged.
            if (ver.matches("[0-9A-Za-z._-]{1,40}")) {
                currentVersion = ver;
                updatedFromCloud = true;
            }
        } catch (Exception ignored) {
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignored) {}
        }
    }

    /* ---------- 工具 ---------- */

    private static boolean isAllowed(String rel) {
        if (rel == null || rel.length() == 0) return false;
        // Any "..", even inside a name such as "icons/../x", is rejected before the prefix test;
        // "icons/a.png" passes through the prefix rule.
        if (rel.indexOf("..") >= 0 || rel.startsWith("/")) return false;
        if (ALLOWED_EXACT.contains(rel)) return true;
        return rel.startsWith("icons/") || rel.startsWith("assets/img/");
    }

    /* ---------- ECDSA 签名校验 ---------- */

    private static boolean verifySignature(JSONObject m) {
        try {
            String sigB64 = m.optString("signature", "");
            if (sigB64.length() == 0) return false;
            // SHA256withECDSA in the standard Signature API expects a DER-encoded signature.
            byte[] sigDer = Base64.decode(sigB64, Base64.DEFAULT);
            // The PEM header, footer and line breaks are removed, leaving the base64 of an X.509
            // SubjectPublicKeyInfo.
            byte[] keyBytes = Base64.decode(
                PUBLIC_KEY_PEM.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", ""),
                Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey pub = kf.generatePublic(spec);
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            // The signed bytes are the canonical text, not the raw body, so JSON key order and any
            // extra fields do not affect verification.
            s.update(canonical(m).getBytes(StandardCharsets.UTF_8));
            return s.verify(sigDer);
        } catch (Exception e) {
            return false;
        }
    }

    /** 签名原文：版本号，后接排好序的 "path md5 size" 行。 */
    private static String canonical(JSONObject m) {
        // For version "3.4.0" with entries for index.html and app.js, the text is "3.4.0\napp.js
        // <md5> <size>\nindex.html <md5> <size>". Sorting makes the order of entries in the
        // manifest irrelevant, and the md5 is used exactly as written there.
        String version = m.optString("version", "");
        JSONArray files = m.optJSONArray("files");
        int n = files == null ? 0 : files.length();
        String[] entries = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject f = files.optJSONObject(i);
            // An entry that is not an object becomes an empty line, which sorts first.
            if (f == null) { entries[i] = ""; continue; }
            entries[i] = f.optString("path", "") + " " + f.optString("md5", "") + " " + f.optLong("size", 0);
        }
        Arrays.sort(entries);
        StringBuilder sb = new StringBuilder(version);
        for (String e : entries) sb.append('\n').append(e);
        return sb.toString();
    }

    /**
     * The body is written to a ".part" file and renamed to dest only after the size matches, so
     * dest never holds a partial download.
     */
    private static void downloadOne(String url, File dest, long expect, long budgetMs) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(dest.getPath() + ".part");
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Connect gets 800 to 5000 ms and read gets 800 to 15000 ms, depending on the
            // remaining budget.
            c.setConnectTimeout((int) Math.min(5000, Math.max(800, budgetMs)));
            c.setReadTimeout((int) Math.min(15000, Math.max(800, budgetMs)));
            c.setRequestProperty("User-Agent", "DralaRo-Hotfix/1.0");
            // Asks for an uncompressed body, so the bytes counted are the file bytes compared with
            // the declared size.
            c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] b = new byte[32 * 1024];
            long total = 0; int n;
            while ((n = in.read(b)) > 0) {
                total += n;
                // Reading stops once the stream runs past the expected size; the exact comparison
                // below catches any other mismatch.
                if (total > expect + 1 || total > MAX_FILE_BYTES) throw new IOException("file too large");
                out.write(b, 0, n);
            }
            out.close(); out = null;
            if (tmp.length() != expect) throw new IOException("size mismatch");
            if (!tmp.renameTo(dest)) throw new IOException("rename failed");
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (out != null) try { out.close(); } catch (IOException ignored) {}
            if (c != null) c.disconnect();
            // After a successful rename the ".part" file no longer exists; on any failure it is
            // removed here.
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Returns null instead of a truncated array when the limit is exceeded.
     */
    private static byte[] readLimited(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[16 * 1024]; int n;
        long total = 0;
        while ((n = in.read(b)) > 0) {
            total += n;
            if (total > maxBytes) return null;
            bos.write(b, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Returns 32 lowercase hex digits, or "" on any error, which never equals the validated
     * manifest MD5.
     */
    private static String md5(File f) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(f);
            byte[] b = new byte[32 * 1024]; int n;
            while ((n = fis.read(b)) > 0) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // The & 0xff mask stops negative bytes from being formatted as a sign-extended value.
            for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignored) {}
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);
        try {
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Children are removed first because File.delete fails on a directory that is not empty.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    /**
     * Compares dot-separated numeric parts: "3.10.0" against "3.9" gives 1 because 10 > 9. "3.3"
     * against "3.3.0" gives 0 because a missing part counts as 0.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = parseInt(pa, i), y = parseInt(pb, i);
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }
    private static int parseInt(String[] arr, int i) {
        if (i >= arr.length) return 0;
        // A part that is not numeric, such as "0-beta", also counts as 0.
        try { return Integer.parseInt(arr[i]); } catch (Exception e) { return 0; }
    }
}
