package com.dralaro.app;

import static com.dralaro.app.Http.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<MainActivity> app;

    @After public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    private int port() { return app.get().server.getPort(); }

    @Test public void launchLoadsTheHomePageFromTheLocalServer() throws Exception {
        app = Http.launch();
        Http.await(() -> shadowOf(app.get().web).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:" + port() + "/", shadowOf(app.get().web).getLastLoadedUrl());
        Http home = get(port(), "/");
        assertEquals(200, home.code);
        assertTrue(home.text().contains("/api/local"));
        assertTrue(home.text().contains("/api/hotfix/status"));
    }

    @Test public void apiAnswersAndProgressSurvivesARestart() throws Exception {
        app = Http.launch();
        assertEquals("{}", get(port(), "/api/progress").text());
        assertEquals(200, Http.call(port(), "POST", "/api/progress", "{\"u01\":3}").code);
        assertEquals(400, Http.call(port(), "POST", "/api/progress", "").code);
        assertEquals(400, Http.call(port(), "POST", "/api/progress", null, "Content-Length: 9").code);
        app.pause().stop().destroy();
        app = Http.launch();
        assertEquals("{\"u01\":3}", get(port(), "/api/progress").text());
        assertTrue(new JSONObject(get(port(), "/api/ping").text()).getBoolean("ok"));
        assertEquals(HotfixManager.BUILTIN_VERSION,
                new JSONObject(get(port(), "/api/hotfix/status").text()).getString("currentVersion"));
        assertEquals(0, new JSONObject(get(port(), "/api/cache").text()).getInt("count"));
        assertEquals(404, get(port(), "/api/nothing").code);
    }

    @Test public void filesAreServedInOrderWithTheHttpRules() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        File hotfix = new File(ctx.getFilesDir(), "hotfix");
        Http.write(new File(hotfix, "version.json"), "{\"version\":\"3.4.1\"}");
        Http.write(new File(hotfix, "current/app.js"), "hot app");
        Http.write(new File(hotfix, "current/evil.js"), "not listed");
        Http.write(new File(ctx.getExternalFilesDir(null), "styles.css"), "root css");
        app = Http.launch();

        assertEquals("3.4.1", new JSONObject(get(port(), "/api/hotfix/status").text()).getString("currentVersion"));
        assertEquals("root css", get(port(), "/styles.css").text());
        assertEquals("hot app", get(port(), "/app.js").text());
        assertEquals(404, get(port(), "/evil.js").code);
        assertEquals(404, get(port(), "/missing.css").code);

        byte[] home = get(port(), "/").body;
        assertArrayEquals(home, get(port(), "/course/u01").body);
        Http part = get(port(), "/index.html", "Range: bytes=2-11");
        assertEquals(206, part.code);
        assertEquals("bytes 2-11/" + home.length, part.headers.get("content-range"));
        assertArrayEquals(Arrays.copyOfRange(home, 2, 12), part.body);
        assertEquals(416, get(port(), "/index.html", "Range: bytes=" + home.length + "-").code);

        Http head = Http.call(port(), "HEAD", "/", null);
        assertEquals(String.valueOf(home.length), head.headers.get("content-length"));
        assertEquals(0, head.body.length);
        assertEquals(403, get(port(), "/videos/%2e%2e/progress.json").code);
        assertEquals(405, Http.call(port(), "PUT", "/index.html", "x").code);
    }

    @Test public void portTakenMovesToTheNextFree() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8720));
            app = Http.launch();
            assertEquals(8721, port());
        }
    }
}
