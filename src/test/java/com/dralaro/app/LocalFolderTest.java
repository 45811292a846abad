package com.dralaro.app;

import static com.dralaro.app.Http.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dralaro.app.stubs.FolderDocumentsProvider;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalFolderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> app;

    @After public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    private int port() { return app.get().server.getPort(); }

    private JSONObject local(String method) throws Exception {
        return new JSONObject(Http.call(port(), method, "/api/local", null).text());
    }

    /** Launches the app and chooses {@code folder} through the picker that POST /api/local opens. */
    private void choose(File folder) throws Exception {
        Uri tree = FolderDocumentsProvider.register(folder);
        app = Http.launch();
        assertFalse(local("POST").getBoolean("ready"));
        ShadowActivity shadow = shadowOf(app.get());
        Http.await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test public void chosenFolderIsReadyAndRememberedForTheNextLaunch() throws Exception {
        Http.write(new File(tmp.getRoot(), "MyCourse/videos/u01/001.mp4"), Http.bytes(100, 1));
        choose(new File(tmp.getRoot(), "MyCourse"));
        JSONObject state = local("GET");
        assertTrue(state.getBoolean("ready"));
        assertTrue(state.getBoolean("picked"));
        assertEquals("MyCourse", app.get().server.getLocalTreeName());
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());

        app.pause().stop().destroy();
        app = Http.launch();
        assertTrue(local("POST").getBoolean("ready"));
        assertEquals(null, shadowOf(app.get()).peekNextStartedActivityForResult());
    }

    @Test public void filesAreServedFromTheChosenFolder() throws Exception {
        byte[] video = Http.bytes(5000, 2), flat = Http.bytes(300, 3);
        Http.write(new File(tmp.getRoot(), "MyCourse/videos/u01/001.mp4"), video);
        Http.write(new File(tmp.getRoot(), "MyCourse/u02/001.mp4"), flat);
        choose(new File(tmp.getRoot(), "MyCourse"));

        assertArrayEquals(video, get(port(), "/videos/u01/001.mp4").body);
        Http part = get(port(), "/videos/u01/001.mp4", "Range: bytes=100-199");
        assertEquals(206, part.code);
        assertArrayEquals(Arrays.copyOfRange(video, 100, 200), part.body);
        assertArrayEquals(flat, get(port(), "/videos/u02/001.mp4").body);
        assertEquals(504, get(port(), "/videos/u03/001.mp4").code);
    }
}
