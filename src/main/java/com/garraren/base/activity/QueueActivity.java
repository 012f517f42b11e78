package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.garraren.base.R;
import com.garraren.base.queuelist.QueueList;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIStatusQueueTask;

/**
 * Activity displaying the users queue
 * 
 */
public class QueueActivity extends SpoolActivity {

	protected static final String TAG = "Spool" + QueueActivity.class.getSimpleName();
	private QueueList mQueueList;
	
	/**
	 * Spawns this activity
	 * @param context
	 */
	public static void spawnActivity(Context context) {
		Intent intent = new Intent(context, QueueActivity.class);
		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set layout and find views
        setContentView(R.layout.queue);
        mQueueList = (QueueList)findViewById(R.id.queue_list_layout);
        
        // The queue list is also the loader callbacks, so it must be looked up from the inflated
        // layout before the loader starts.
        getSupportLoaderManager().initLoader(QueueList.QUEUE_LIST_LOADER, null, mQueueList);
        setupListeners();
    }
	
	@Override
	public void onResume() {
		// Queues a status refresh on every resume, not only on first creation, so returning to
		// this screen fetches the queue again.
		super.onResume();
		//Refresh the queue
        TaskService.getInstance().addTask(new APIStatusQueueTask(false, null));
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig);
    }
	
	protected void setupListeners() {
		// Manual refresh queues the same task that onResume does.
		findViewById(R.id.queue_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TaskService.getInstance().addTask(new APIStatusQueueTask(false, null));
			}
		});
		findViewById(R.id.queue_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
