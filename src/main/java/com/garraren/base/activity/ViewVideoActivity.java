package com.garraren.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garraren.base.R;

/**
 * Plays a video from a local file path or a remote URI, starting at a given playhead, and hands
 * the playhead back to the caller through the activity result.
 */
public class ViewVideoActivity extends SpoolActivity {
    private static final String TAG = "Spool" + ViewVideoActivity.class.getSimpleName();

    public static final String EXTRAS_RECORDING_UUID = "recordingUuid";
    public static final String EXTRAS_VIDEO_ID = "videoId";
    public static final String EXTRAS_PLAYHEAD = "playhead";
    public static final String EXTRAS_REMOTE_URI = "remoteUri";
    public static final String EXTRAS_LOCAL_FILE_PATH = "localFilePath";

    private static final int RESET_BELOW = 1;

    private VideoView mVideoView;
    private MediaController mMediaController;
    private String mRecordingUuid;
    private String mVideoId;

    public static void spawnActivityForResult(Activity activity, String recordingUuid,
        String videoId, int playhead, String remoteUri, String localFilePath, int requestCode) {
        Intent startViewVideoIntent = getActivityIntent(activity, recordingUuid, videoId, playhead,
            remoteUri, localFilePath);
        activity.startActivityForResult(startViewVideoIntent, requestCode);
    }

    /**
     * Every extra is written even when null. onCreate treats a null local path as absent and falls
     * back to the remote URI. The playhead is in milliseconds, the unit VideoView.seekTo takes.
     */
    public static Intent getActivityIntent(Context context, String recordingUuid,
        String videoId, int playhead, String remoteUri, String localFilePath) {
        Intent intent = new Intent(context, ViewVideoActivity.class);
        intent.putExtra(EXTRAS_RECORDING_UUID, recordingUuid);
        intent.putExtra(EXTRAS_VIDEO_ID, videoId);
        intent.putExtra(EXTRAS_PLAYHEAD, playhead);
        intent.putExtra(EXTRAS_REMOTE_URI, remoteUri);
        intent.putExtra(EXTRAS_LOCAL_FILE_PATH, localFilePath);
        return intent;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);
        View videoViewLayout = findViewById(R.id.video_layout);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        mRecordingUuid = getIntent().getStringExtra(ViewVideoActivity.EXTRAS_RECORDING_UUID);
        mVideoId = getIntent().getStringExtra(ViewVideoActivity.EXTRAS_VIDEO_ID);
        // A missing playhead defaults to 0, the start of the video.
        int playhead = getIntent().getIntExtra(ViewVideoActivity.EXTRAS_PLAYHEAD, 0);
        final String remoteUri = getIntent().getStringExtra(ViewVideoActivity.EXTRAS_REMOTE_URI);
        String localFilePath = getIntent().getStringExtra(ViewVideoActivity.EXTRAS_LOCAL_FILE_PATH);

        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMediaController);

        // prefer to play a local file so prevent loading from the remote URI if we can avoid it
        if (localFilePath != null) {
            // A local path takes precedence over the remote URI. If both are null, no source is
            // set on the view.
            mVideoView.setVideoPath(localFilePath);
        } else if (remoteUri != null) {
            mVideoView.setVideoURI(Uri.parse(remoteUri));
        }

        // seek the video to the correct position; play it after it loads
        mVideoView.seekTo(playhead);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // re-seek to the position we want it starting at once the video has loaded
                mp.seekTo(mVideoView.getCurrentPosition());
            }
        });

        // if there's an error, close the player
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own; the activity just closes.
                finish();
                return true;
            }
        });

        videoViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the controls for 2000 ms on each tap of the surrounding layout.
                mMediaController.show(2000);
            }
        });

        mVideoView.requestFocus();
        // start() can be called before the video is prepared; VideoView records the request and
        // begins playback once loading finishes.
        mVideoView.start();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Return the current playhead position to the parent activity. The result is set before
     * finishing, because it is taken at finish.
     */
    @Override
    public void finish() {
        // return the playhead value if we're spawned from another Activity
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString(EXTRAS_RECORDING_UUID, mRecordingUuid);
        extras.putString(EXTRAS_VIDEO_ID, mVideoId);
        extras.putInt(EXTRAS_PLAYHEAD, mVideoView.getCurrentPosition());
        returnIntent.putExtras(extras);

        // an embedded activity sets the result on its parent
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        super.finish();
    }

    /**
     * Pause playback if a phone call is ringing. The activity is not finished here.
     */
    @Override
    public void onPause() {
        super.onPause();
        // pause when a phone call is ringing
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Playback is paused here only while a call is ringing. The null check covers devices that
        // return no telephony service.
        if (telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING &&
           mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    /**
     * This is called when we've definitely left this Activity entirely, such as when the user presses
     * the back button.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly; finish() sets the result.
        finish();
    }
}
