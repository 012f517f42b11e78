package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.ViewEmbedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OpenEmbedTest extends AppTest {

    private static final String VIDEO = "http://www.youtube.com/watch?v=abc123";

    private Publisher mMe;

    @Before
    public void setUp() throws Exception {
        mMe = new Publisher(mServer, "Me");
    }

    @After
    public void tearDown() {
        mMe.stop();
    }

    @Test
    public void handsAnEmbedToAnAppThatShowsIt() throws Exception {
        // A video site's page is saved as an embed.
        String uuid = mMe.save(VIDEO, "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);
        DetailActivity detail = Reading.open(mHost, main, uuid);

        // No video app: the address goes to whatever shows web pages.
        ViewEmbedActivity embed = tap(detail);
        Intent view = shadowOf(embed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(VIDEO), view.getData());

        // The trampoline is kept out of history, so it closes once the other app shows.
        ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, ViewEmbedActivity.class), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        embed.finish(); // what the system does for a no-history screen left behind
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
    }

    /** A tap on the embed in the page, which links it as spool://content/embed. */
    private ViewEmbedActivity tap(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spool://content/embed");
        return mHost.waitFor(ViewEmbedActivity.class, 2000);
    }
}
