package com.dralaro.app;

import static com.dralaro.app.Http.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dralaro.app.stubs.RemoteServersStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    private static final String MIRROR = "raw.githubusercontent.com/example-owner/DralaRo-courseware/main/";
    private static final String CLOUD_BASE = "https://data.example/cw/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RemoteServersStandIn remote;
    private ActivityController<MainActivity> app;
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before public void startRemote() throws Exception {
        remote = new RemoteServersStandIn(tmp.newFolder("remote"));
    }

    @After public void close() throws Exception {
        if (app != null) app.pause().stop().destroy();
        remote.close();
    }

    private File remoteFile(String hostAndPath) {
        return new File(new File(tmp.getRoot(), "remote"), hostAndPath);
    }

    private int port() { return app.get().server.getPort(); }

    private String read(File f) throws Exception {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Launches the app with cloud.json on the stand-in and waits until the cloud base is saved. */
    private void launchWithCloudBase() throws Exception {
        Http.write(remoteFile("cloud-config.example/sd/cloud.json"), "{\"dataBase\":\"" + CLOUD_BASE + "\"}");
        app = Http.launch();
        Http.await(() -> read(new File(files, "cloud_base.txt")).equals(CLOUD_BASE));
    }

    private int cacheCount() throws Exception {
        return new JSONObject(get(port(), "/api/cache").text()).getInt("count");
    }

    @Test public void lightFileIsStreamedThroughTheCloudBaseAndCached() throws Exception {
        byte[] poster = Http.bytes(3000, 4);
        File upstream = Http.write(remoteFile("data.example/cw/posters/u01.jpg"), poster);
        launchWithCloudBase();
        assertArrayEquals(poster, get(port(), "/posters/u01.jpg").body);
        upstream.delete();
        assertArrayEquals(poster, get(port(), "/posters/u01.jpg").body);
        assertEquals(1, cacheCount());
        Http.call(port(), "POST", "/api/cache", null);
        assertEquals(0, cacheCount());
        assertEquals(504, get(port(), "/posters/u01.jpg").code);
    }

    @Test public void videoIsStreamedWithItsRangeAndDownloadedWhole() throws Exception {
        byte[] video = Http.bytes(9000, 5);
        Http.write(remoteFile(MIRROR + "videos/u05/001.mp4"), video);
        app = Http.launch();
        Http part = get(port(), "/videos/u05/001.mp4", "Range: bytes=10-109");
        assertEquals(206, part.code);
        assertEquals("bytes 10-109/9000", part.headers.get("content-range"));
        assertArrayEquals(Arrays.copyOfRange(video, 10, 110), part.body);
        File cached = new File(files, "cache/videos/u05/001.mp4");
        Http.await(() -> cached.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
    }

    @Test public void videoDownloadCutByStopIsNotCached() throws Exception {
        Http.write(remoteFile(MIRROR + "videos/u07/001.mp4"), Http.bytes(2000000, 8));
        app = Http.launch();
        assertEquals(206, get(port(), "/videos/u07/001.mp4", "Range: bytes=0-99").code);
        File cached = new File(files, "cache/videos/u07/001.mp4");
        File part = new File(cached.getPath() + ".part");
        Http.await(() -> part.length() > 4096);
        app.pause().stop().destroy();
        app = null;
        Http.await(() -> !part.exists());
        assertFalse(cached.exists());
    }

    @Test public void savedCloudBaseIsUsedFirstOnTheNextLaunch() throws Exception {
        Http.write(remoteFile("data.example/cw/videos/u06/001.mp4"), "from the cloud base");
        Http.write(remoteFile(MIRROR + "videos/u06/001.mp4"), "from a mirror");
        launchWithCloudBase();
        app.pause().stop().destroy();
        remoteFile("cloud-config.example/sd/cloud.json").delete();
        app = Http.launch();
        assertEquals("from the cloud base", get(port(), "/videos/u06/001.mp4").text());
    }

    @Test public void probeSavesTheMirrorThatHoldsTheProbeFiles() throws Exception {
        String best = "https://ghfast.top/https://" + MIRROR;
        Http.write(remoteFile("ghfast.top/https:/" + MIRROR + "videos/u01/001.mp4"), Http.bytes(2000, 6));
        Http.write(remoteFile("ghfast.top/https:/" + MIRROR + "videos/u02/001.mp4"), Http.bytes(2000, 7));
        app = Http.launch();
        Http.await(() -> read(new File(files, "netbest.txt")).equals(best));
    }

    @Test public void hotfixRefusesUnsignedBadOrMissingManifests() throws Exception {
        File dir = tmp.newFolder("files");
        File current = Http.write(new File(dir, "hotfix/current/app.js"), "old");
        HotfixManager hotfix = new HotfixManager(dir);
        assertFalse(hotfix.applyBlocking(5000));

        File manifest = remoteFile("updates.example/sd/hotfix/manifest.json");
        Http.write(manifest, "{\"version\":\"../9\",\"files\":[]}");
        assertFalse(hotfix.applyBlocking(5000));

        Http.write(remoteFile("updates.example/sd/hotfix/app.js"), "new");
        Http.write(manifest, "{\"version\":\"9.9.9\",\"signature\":\"MEUCIQDfakefakefake\",\"files\":[{"
                + "\"path\":\"app.js\",\"md5\":\"22af645d1859cb5ca6da0c484f1f37ea\",\"size\":3,"
                + "\"url\":\"https://updates.example/sd/hotfix/app.js\"}]}");
        assertFalse(hotfix.applyBlocking(5000));
        assertEquals("old", read(current));
        assertEquals(HotfixManager.BUILTIN_VERSION, hotfix.currentVersion());
        assertArrayEquals(new String[] {"current"}, new File(dir, "hotfix").list());
    }
}
