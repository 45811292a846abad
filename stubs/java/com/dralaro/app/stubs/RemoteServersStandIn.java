/*
 * Stand-in for the remote HTTPS servers that the app names (the courseware mirrors,
 * cloud-config.example and updates.example), which cannot be reached here. The URLs in the code
 * stay as they are: the JVM's https.proxyHost / https.proxyPort point at this server, which answers
 * CONNECT, ends TLS with the certificate that the build makes with keytool (trusted through
 * javax.net.ssl.trustStore) and serves files from a folder laid out as <host>/<path>. One Range
 * gives 206 with Content-Range, a missing file 404. Each connection carries one request.
 */
package com.dralaro.app.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RemoteServersStandIn implements Closeable {

    private final File root;
    private final ServerSocket listener;
    private final SSLSocketFactory tls;

    /** Starts serving {@code root} on 127.0.0.1 at the port that https.proxyPort names. */
    public RemoteServersStandIn(File root) throws Exception {
        this.root = root;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("https.proxyPort")));
        Thread t = new Thread(this::acceptLoop, "remote-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override public void close() throws IOException { listener.close(); }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "remote-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket s = plain) {
            String[] connect = readHead(s.getInputStream())[0].split(" ");
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), false);
            ssl.setUseClientMode(false);
            String[] head = readHead(ssl.getInputStream());
            String path = URLDecoder.decode(head[0].split(" ")[1], "UTF-8");
            String range = null;
            for (String line : head) {
                if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
            }
            respond(ssl.getOutputStream(), new File(new File(root, host), path), range);
            ssl.close();
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, File f, String range) throws IOException {
        if (!f.isFile()) {
            writeHead(out, "404 Not Found", "", 0);
            return;
        }
        long total = f.length(), start = 0, end = total - 1;
        String status = "200 OK", extra = "Accept-Ranges: bytes\r\n";
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] se = range.substring(6).split("-", -1);
            if (se[0].isEmpty()) {
                start = Math.max(0, total - Long.parseLong(se[1]));
            } else {
                start = Long.parseLong(se[0]);
                if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            }
            if (start > end) {
                writeHead(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + total + "\r\n", 0);
                return;
            }
            status = "206 Partial Content";
            extra += "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n";
        }
        long length = end - start + 1;
        writeHead(out, status, extra, length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            byte[] buf = new byte[16384];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
        out.flush();
    }

    private static void writeHead(OutputStream out, String status, String extra, long length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Reads a request head byte by byte, so nothing after its blank line is taken from the stream. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last4 = 0;
        while (last4 != 0x0d0a0d0a && (b = in.read()) >= 0) {
            head.write(b);
            last4 = (last4 << 8) | b;
        }
        return head.toString("ISO-8859-1").split("\r\n");
    }
}
