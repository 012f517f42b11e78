package com.garraren;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** A finger on the screen: long presses on list rows and taps on views that read raw touches. */
final class Gestures {

    private Gestures() {
    }

    /** Holds a finger on the row at the given position until the list takes it as a long press. */
    static void longPress(Host host, ListView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.settle(800);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle(300);
    }

    /** A finger put down on a view inside the list that moves on, so the list takes it as a scroll. */
    static void scrollFrom(ListView list, View view) {
        Rect place = new Rect();
        view.getDrawingRect(place);
        list.offsetDescendantRectToMyCoords(view, place);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, place.centerX(),
                place.centerY() - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, place.centerX(),
                place.centerY() - 100, 0));
    }

    /** A finger down and up on the view. */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
