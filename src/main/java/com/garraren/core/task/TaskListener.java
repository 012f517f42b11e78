/*
 * Callbacks a TaskLoop fires around each task it runs.
 */
package com.garraren.core.task;

public interface TaskListener {
    void onComplete();
    void onError(Exception e);
    void onStart();
}
