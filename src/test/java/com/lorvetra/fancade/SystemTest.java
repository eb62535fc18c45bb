/*
 * Checks the Fancade methods that reach outside the game: importing a picked ZIP, sharing through
 * a content provider, the in-app web view, HTTP fetches, and intents for the browser, store, home
 * screen, clipboard and toasts. Each test calls a method, then checks what Robolectric recorded
 * (started intents and the web view and toast shadows) and which lines reached the engine through
 * engine(). Picker and chooser answers are fed back with receiveResult, as if the user had chosen.
 * noActivities switches on the no-handler failure, so each test runs its error path last.
 */
package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Import, share, web views, fetch and system actions. */
public class SystemTest extends RunningGame {

    private void noActivities() {
        // checkActivities(true) makes the shadow application throw for intents that no registered
        // activity resolves, for the rest of the test, so the next start takes its no-handler
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void pickedZipIsImported() throws IOException {
        // The content of the ZIP doesn't matter; the test only needs the imported copy to equal it
        // byte for byte.
        File zip = new File(app.getCacheDir(), "picked.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("game.txt"));
            out.write("a game".getBytes(StandardCharsets.UTF_8));
        }
        app.import_games();
        // import_games only starts the picker, and the next result-activity intent is the document
        // picker limited to ZIP files.
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/zip", pick.intent.getType());
        // Delivering the picked file URI makes the app copy it to temp/imported_games.zip under
        // the files dir and report that path to the engine.
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        File imported = new File(app.getFilesDir(), "temp/imported_games.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(imported.toPath()));
        assertTrue(engine().contains("import_games_done(" + imported.getPath() + ")"));

        app.import_games();
        // A cancelled pick carries no data intent, and the engine is told null instead of a path.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(engine().contains("import_games_done(null)"));

        // From here no activity resolves, so starting the picker fails and the engine gets an
        // app_error in place of a picker.
        noActivities();
        app.import_games();
        assertTrue(engine().contains("app_error(Unable to import games. App is missing for selecting ZIP files?)"));
    }

    /**
     * Shares path with the text "text", checks that the chooser wraps an ACTION_SEND, then answers
     * the chooser and returns the inner send intent. A null path means a text-only share.
     */
    private Intent share(String path) {
        app.share_file(path, "text");
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        // File shares are answered RESULT_CANCELED and the text share RESULT_OK, so the engine's
        // share_file_finished flags tell the calls apart.
        shadowOf(app).receiveResult(chooser, path == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return send;
    }

    @Test
    public void filesAreSharedThroughTheProvider() {
        Intent zip = share(app.getFilesDir() + "/x.zip");
        assertEquals("application/zip", zip.getType());
        // A file under getFilesDir() comes out as a content URI of the app's provider under its
        // files path, and the flag below gives the receiver read permission on it.
        assertEquals("content://com.lorvetra.fancade.provider/files/x.zip", zip.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((zip.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The MIME type follows the extension: .zip gives application/zip, .png gives image/png,
        // and a share with no file gives text/plain.
        assertEquals("image/png", share(app.getFilesDir() + "/shot.png").getType());
        Intent text = share(null);
        assertEquals("text/plain", text.getType());
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        // The flags come in call order: false for the two cancelled file shares, then true for the
        // text share answered OK.
        assertEquals(List.of("share_file_finished(false)", "share_file_finished(false)", "share_file_finished(true)"),
            engine().stream().filter(l -> l.startsWith("share_file_finished")).toList());
    }

    /**
     * Collects, in log order, the scripts the engine log reports as evaluated after a page load.
     */
    private List<String> evaluated() {
        List<String> scripts = new ArrayList<>();
        for (String line : engine()) {
            // For example, "JAVA webview evaluating string one() after url load" yields one();
            // lines without the prefix are skipped.
            if (line.startsWith("JAVA webview evaluating string "))
                scripts.add(line.substring("JAVA webview evaluating string ".length(), line.length() - " after url load".length()));
        }
        return scripts;
    }

    @Test
    public void webViewQueuesScriptsUntilLoadedAndPostsMessages() {
        // A script sent before any page is open must be held, not dropped; it shows up later in
        // evaluated().
        app.webview_execute_js("one()");
        app.webview_open("a.html");
        // The web view is read from Fancade's webview field by reflection to reach its shadow.
        WebView web = ReflectionHelpers.getField(app, "webview");
        ShadowWebView shadow = shadowOf(web);
        // Names given to webview_open resolve under views/ in the app's assets.
        assertEquals("file:///android_asset/views/a.html", shadow.getLastLoadedUrl());
        assertTrue(web.getParent() != null);
        app.webview_execute_js("two()");
        // A script sent while the page is still loading is queued, so nothing has been evaluated
        // yet.
        assertNull(shadow.getLastEvaluatedJavascript());

        // Finishing the load by hand through the installed WebViewClient releases the queue, and
        // idling the looper runs the posted evaluations in the order they were sent.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("one()", "two()"), evaluated());
        app.webview_execute_js("three()");
        // Once the page has loaded, a script is evaluated at once, with no looper idle needed.
        assertEquals("three()", shadow.getLastEvaluatedJavascript());

        ((Fancade.MyJsInterface) shadow.getJavascriptInterface("Fancade")).webViewPostMessage("m");
        // The object registered under the JavaScript name Fancade passes each posted message on to
        // the engine as app_webview_message.
        assertTrue(engine().contains("app_webview_message(m)"));
        app.webview_close();
        // Closing detaches the view from its parent.
        assertNull(web.getParent());
    }

    @Test
    public void fetchReadsLinesAndSendsTheToken() throws IOException {
        List<String> auth = new ArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request's
        // Authorization header, or "null" when there is none, and answers with two CRLF-separated
        // lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            auth.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] body = "first\r\nsecond".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
        try {
            // CRLF breaks come back as \n and a \n is added after the last line, so
            // first\r\nsecond becomes first\nsecond\n.
            assertEquals("first\nsecond\n", app.fetch_url(url, "t0k"));
            // An empty token sends no Authorization header, which the handler records as the
            // string null.
            assertEquals("first\nsecond\n", app.fetch_url(url, ""));
        } finally {
            // The server is stopped in finally, so it shuts down even when an assertion fails.
            server.stop(0);
        }
        assertEquals(List.of("Bearer t0k", "null"), auth);

        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused and fetch_url returns null rather than throwing.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertNull(app.fetch_url("http://127.0.0.1:" + port + "/list", "t0k"));
    }

    @Test
    public void systemActionsStartTheirIntents() {
        app.open_url("https://example.org/a");
        // getNextStartedActivity pops the started intents in order, so each check reads the intent
        // just started.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/a", page.getDataString());

        app.review_start();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store intent is pinned to the Play Store package and opens the details page for the
        // app's id.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.studio.game", store.getDataString());

        app.app_quit();
        Intent home = shadowOf(app).getNextStartedActivity();
        // Quitting starts the home screen's main intent.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_MAIN, home.getAction());

        app.copy_to_clipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        app.show_toast("Title", "message");
        // The toast is shown through the main looper, which must be idled before the latest toast
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // A title is joined to the message by a blank line, and a null title leaves only the
        // message.
        assertEquals("Title\n\nmessage", ShadowToast.getTextOfLatestToast());
        app.show_toast(null, "message");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("message", ShadowToast.getTextOfLatestToast());

        // With no browser, open_url reports an app_info line naming the URL, and no app_error line
        // appears anywhere in the test.
        noActivities();
        app.open_url("https://example.org/b");
        assertTrue(engine().contains("app_info(You have no browser!? I was trying to open this page for you: https://example.org/b)"));
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("app_error")));
    }
}
