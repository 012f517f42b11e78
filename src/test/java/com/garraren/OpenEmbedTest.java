package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.ViewEmbedActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OpenEmbedTest extends AppTest {

    private static final String VIDEO = "http://www.youtube.com/watch?v=abc123";
    private static final String PLAYER = "https://player.vimeo.com/video/771203";

    private Publisher mMe;
    private HttpServer mPages;
    private final ProxySelector mNetwork = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        mMe = new Publisher(mServer, "Me");
        // The video site's watch page, which the server reaches through this server as its proxy
        // (the site can't be reached here), and a page that embeds the other site's player.
        mPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mPages.createContext("/", ex -> {
            byte[] page = (ex.getRequestURI().getPath().equals("/watch")
                    ? "<html><head><title>A video</title></head><body><p>About the tides.</p></body></html>"
                    : "<html><head><title>Tides</title></head><body><p>Watch:</p><iframe src=\"" + PLAYER
                            + "\"></iframe></body></html>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        mPages.start();
        Proxy videoSite = new Proxy(Proxy.Type.HTTP, mPages.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getHost().endsWith("youtube.com") ? videoSite : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(mNetwork);
        mPages.stop(0);
        mMe.stop();
    }

    @Test
    public void handsAnEmbedToAnAppThatShowsIt() throws Exception {
        // A video site's page, and a page with a video site's player, are recorded with an embed.
        String video = mMe.save(VIDEO, "private", null);
        String tides = mMe.save("http://127.0.0.1:" + mPages.getAddress().getPort() + "/tides", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, video, tides);

        // From My Spool the video's page opens in the reader, which shows the embed.
        DetailActivity detail = openFromMySpool(main, video);

        // No video app: the address goes to whatever shows web pages.
        ViewEmbedActivity embed = tap(detail);
        Intent view = shadowOf(embed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(VIDEO), view.getData());

        // The trampoline closes once it has handed the address on, and is kept out of history.
        assertTrue(embed.isFinishing());
        ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, ViewEmbedActivity.class), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        mHost.waitFor(DetailActivity.class, 2000);

        // With the site's app installed, the video goes to that app.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc123"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.videos";
        player.activityInfo.name = "Player";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(app, player);
        embed = tap(detail);
        assertEquals(app.getData(), shadowOf(embed).getNextStartedActivity().getData());
        mHost.waitFor(DetailActivity.class, 2000).onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // The page with a player: its embed hands the player's address on.
        detail = openFromMySpool(main, tides);
        assertEquals(Uri.parse(PLAYER), shadowOf(tap(detail)).getNextStartedActivity().getData());
    }

    private DetailActivity openFromMySpool(MainTabActivity main, String uuid) throws Exception {
        Reading.tapRow(mHost, main, uuid);
        DetailActivity detail = mHost.waitFor(DetailActivity.class, 2000);
        assertTrue(Reading.shownLinks(mHost, detail).contains("spool://content/embed"));
        return detail;
    }

    /** A tap on the embed in the page, which links it as spool://content/embed; the screen it opens. */
    private ViewEmbedActivity tap(DetailActivity detail) {
        int opened = mHost.opened.size();
        Reading.tapLink(detail, "spool://content/embed");
        mHost.waitUntil("the embed screen", () -> mHost.opened.size() > opened, 2000);
        return (ViewEmbedActivity) mHost.opened.get(opened);
    }
}
