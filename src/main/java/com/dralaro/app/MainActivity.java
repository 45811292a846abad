package com.dralaro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

/**
 * 启动页：起本地服务器，限时等一次热更新，然后在 WebView 里打开 http://127.0.0.1:端口/。
 */
public class MainActivity extends Activity {

    /** 启动时热更新的总预算 */
    private static final long HOTFIX_BUDGET_MS = 3000;
    private static final int REQUEST_LOCAL_TREE = 1;
    private static final String PREFS = "dralaro";
    private static final String KEY_LOCAL_TREE = "localTree";

    MiniServer server;
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);

        final HotfixManager hotfix = new HotfixManager(getFilesDir());
        server = new MiniServer(getAssets(), new File(getFilesDir(), "progress.json"));
        server.setRoot(getExternalFilesDir(null));
        server.setCacheDir(new File(getFilesDir(), "cache"));
        server.setHotfixManager(hotfix);
        server.setLocalAccessHandler(new Runnable() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_LOCAL_TREE);
                    }
                });
            }
        });
        String tree = prefs().getString(KEY_LOCAL_TREE, null);
        if (tree != null) server.setLocalTree(this, Uri.parse(tree));
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("no free port for the local server", e);
        }

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                hotfix.applyBlocking(HOTFIX_BUDGET_MS);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!isDestroyed()) web.loadUrl("http://127.0.0.1:" + server.getPort() + "/");
                    }
                });
            }
        }, "hotfix");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOCAL_TREE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        prefs().edit().putString(KEY_LOCAL_TREE, tree.toString()).apply();
        server.setLocalTree(this, tree);
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
