package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.memolist.MemoList;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIMemoSeenTask;

/**
 * Shows the new memos
 */
public class MemosActivity extends SpoolActivity {

    protected static final String TAG = "Spool" + MemosActivity.class.getSimpleName();

    private MemoList mMemoList;

    public static void spawnActivity(Context context) {
        Intent intent = new Intent(context, MemosActivity.class);
        context.startActivity(intent);
    }


    // Lifecycle Methods //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content of the view
        setContentView(R.layout.memos);

        // Instantiate the memos list custom view
        mMemoList = (MemoList) findViewById(R.id.memos_list_layout);

        // Instantiate the memos db cursor loader
        getSupportLoaderManager().initLoader(MemoList.MEMO_LIST_LOADER, null, mMemoList);

        // Set the close button click even for finishing this activity
        findViewById(R.id.memos_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = User.getInstance();

        if (user.isAuthenticated()) {
            // Sync memos in case there are any new ones
            SpoolApp.getInstance().syncMemos();
            // Send a request to clear the notifications number
            TaskService.getInstance().addTask(new APIMemoSeenTask(
                    false, System.currentTimeMillis(), null));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set the time when the user last saw the memos after executing remove/pause logic
        // Specifically do not do this in onStop as some logic may be handled in onResume of
        // a calling activity.
        User.getInstance().setMemoLastSeenAt(System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycle thumbnail bitmaps
        if (mMemoList != null) {
            mMemoList.recycleThumbnailBitmaps();
        }
    }

}
