package com.dralaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dralaro.app.stubs.FolderDocumentsProvider;
import com.dralaro.app.stubs.RemoteServersStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command's launcher (README), not a test: the default test run leaves it out. It starts
 * MainActivity under Robolectric with both stand-ins over the sample data in stubs/data, keeps the
 * main looper turning, answers the folder picker with the sample course folder and serves for
 * -Dseconds (default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void serve() throws Exception {
        long seconds = Long.getLong("seconds", 60);
        File data = new File("stubs/data").getAbsoluteFile();
        try (RemoteServersStandIn remote = new RemoteServersStandIn(new File(data, "remote"))) {
            Uri tree = FolderDocumentsProvider.register(new File(data, "course"));
            ActivityController<MainActivity> app = Http.launch();
            ShadowActivity shadow = shadowOf(app.get());
            System.out.println("DralaRo serves http://127.0.0.1:" + app.get().server.getPort() + "/ for " + seconds + " s");
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
                if (pick != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.intent.getAction())) {
                    shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
                }
                Thread.sleep(100);
            }
            app.pause().stop().destroy();
        }
    }
}
