package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.VideoView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.ViewVideoActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.RecordingContentVideo;
import com.garraren.core.orm.RecordingORM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class PlayVideoTest extends AppTest {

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
    public void playsAndResumesAVideo() throws Exception {
        String uuid = mMe.save("/clip.mp4", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);
        DetailActivity detail = Reading.open(mHost, main, uuid);

        // Not downloaded: the player streams the server's file from the start.
        VideoView player = play(detail);
        assertTrue(shadowOf(player).getVideoURIString().startsWith(mServer.baseUrl() + "content/" + uuid + "/video"));
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(0, player.getCurrentPosition());
        mHost.current().onBackPressed();
        mHost.waitFor(DetailActivity.class, 2000);

        // Downloaded: the player opens the local file, also offline.
        Reading.download(mHost, uuid);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        player = play(detail);
        assertEquals(DownloadManager.getInstance().getStorageDirectory() + "content/" + uuid + "/video.mp4",
                shadowOf(player).getVideoPath());

        // Watched to 4 s, then Back: the reader keeps the playhead with the recording.
        player.seekTo(4000);
        mHost.current().onBackPressed();
        mHost.waitFor(DetailActivity.class, 2000);
        assertEquals(4000, ((RecordingContentVideo) RecordingORM.getInstance().loadRecording(uuid).getContent("video"))
                .getPlayheadPosition());

        // Online again, leaving the reader marks it read; the playhead is kept through the sync
        // that follows, and the next play starts there.
        shadowOf(cm).setActiveNetworkInfo(online);
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);
        Reading.syncReadMark(mHost, mMe, uuid);
        player = play(Reading.open(mHost, main, uuid));
        assertEquals(4000, player.getCurrentPosition());

        // A video at a secure address is streamed from that address as given.
        String secure = "https://videos.example.com/clip.mp4";
        ViewVideoActivity screen = (ViewVideoActivity) mHost.launch(
                ViewVideoActivity.getActivityIntent(main, uuid, "video", 0, secure, null));
        assertEquals(secure, shadowOf((VideoView) screen.findViewById(R.id.video_view)).getVideoURIString());
    }

    /** A tap on the video's button in the page, which links it as spool://content/video. */
    private VideoView play(DetailActivity detail) {
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spool://content/video");
        ViewVideoActivity screen = mHost.waitFor(ViewVideoActivity.class, 2000);
        return (VideoView) screen.findViewById(R.id.video_view);
    }
}
