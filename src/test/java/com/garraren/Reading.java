package com.garraren;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import com.garraren.base.SpoolApp;
import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.RecordingRequestDownloadTask;

import org.htmlunit.MockWebConnection;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlPage;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The app's side of reading one's saved recordings, shared by the reader's tests. */
final class Reading {

    private Reading() {
    }

    /**
     * Signs in as the given user (as the app does after sign-in), starts the app to its main tabs,
     * whose start syncs the list, and waits until the recordings are in the database.
     */
    static MainTabActivity start(Host host, Publisher me, String... uuids) throws Exception {
        User.getInstance().storeAuth(me.user);
        host.launch();
        host.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = host.waitFor(MainTabActivity.class, 2000);
        for (String uuid : uuids) {
            host.waitUntil("the synced list", () -> RecordingORM.getInstance().recordingExists(uuid), 10000);
        }
        return main;
    }

    /** Opens the reader with the intent the Home lists build for a tapped row. */
    static DetailActivity open(Host host, Activity from, String uuid) {
        DetailActivity.spawnActivity(from, uuid);
        return host.waitFor(DetailActivity.class, 2000);
    }

    /** Taps the recording's row in My Spool, the Home tab's list. */
    static void tapRow(Host host, MainTabActivity main, String uuid) {
        TestSupport.showTab(main, MainTabActivity.TabType.HOME);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        int[] row = {-1};
        host.waitUntil("the row", () -> {
            row[0] = list.getChildCount() - 1;
            while (row[0] >= 0 && !uuid.equals(list.getChildAt(row[0]).getTag())) {
                row[0]--;
            }
            return row[0] >= 0;
        }, 10000);
        list.performItemClick(list.getChildAt(row[0]), list.getFirstVisiblePosition() + row[0], 0);
    }

    /**
     * The links of the reader's page as a web engine shows it: the page the reader gives its web
     * view, with the script the reader runs once the page has loaded (run here by HtmlUnit).
     */
    static List<String> shownLinks(Host host, DetailActivity detail) throws Exception {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        host.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
        List<String> links = new ArrayList<>();
        try (WebClient engine = new WebClient()) {
            engine.getOptions().setCssEnabled(false);
            engine.getOptions().setThrowExceptionOnFailingStatusCode(false);
            MockWebConnection network = new MockWebConnection(); // the page's own loads find nothing
            network.setDefaultResponse(new byte[0], 404, "Not Found", "text/plain");
            engine.setWebConnection(network);
            engine.loadWebResponseInto(new StringWebResponse(page.data, new URL(page.baseUrl)), engine.getCurrentWindow());
            HtmlPage shown = (HtmlPage) engine.getCurrentWindow().getEnclosedPage();
            shown.executeJavaScript(shadowOf(web).getLastLoadedUrl().substring("javascript:".length()));
            for (HtmlAnchor link : shown.getAnchors()) {
                links.add(link.getHrefAttribute());
            }
        }
        return links;
    }

    /** A tap on a link of the reader's page: the web view hands it to the reader. */
    static void tapLink(DetailActivity detail, String link) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    /**
     * After the reader was left online: runs the app's sync and waits until the server has the
     * read mark (on its newest recording) and the sync has fetched the recording again for it.
     */
    static void syncReadMark(Host host, Publisher me, String uuid) {
        int before = RecordingORM.getInstance().loadRecording(uuid).getLogSyncedAt();
        ((SpoolApp) SpoolApp.getInstance()).syncList();
        host.waitUntil("the read mark on the server", () -> me.list().optJSONObject(0).has("read_at"), 10000);
        host.waitUntil("the recording fetched again",
                () -> RecordingORM.getInstance().loadRecording(uuid).getLogSyncedAt() > before, 10000);
    }

    /**
     * Downloads the recording through the app's own path (request task, download manager), on a
     * device whose storage card is in and has room.
     */
    static void download(Host host, String uuid) {
        setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TaskService.getInstance().addTask(
                new RecordingRequestDownloadTask(DownloadRequest.RequestType.USER_REQUEST, uuid, null));
        host.waitUntil("the download", () -> RecordingORM.getInstance().loadRecording(uuid).getCacheStatus()
                == Recording.CacheStatus.CACHED, 10000);
    }
}
