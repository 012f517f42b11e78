/*
 * Records two local pages on the server, syncs them into My Spool, then drives the Home options
 * pane's search box with a title word, a site address and a term that matches nothing, checking
 * the result rows and the empty message each time. Cancelling is then checked to clear the box,
 * hide the results and restore the Home title and menu. Results are compared as one joined string
 * of row titles.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: search my recordings by title and by site from the Home search box. */
@Config(shadows = RealViewAnimator.class)
public class SearchRecordingsTest extends AppTest {

    /**
     * Serves the alpha-notes and beta-notes pages that the server records.
     */
    private WebPages mPages;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void searchMatchesTitleAndSite() throws Exception {
        TestSupport.signUp(mServer, "search@example.com");
        TestSupport.enqueue(mServer, mPages.url("alpha-notes.html"));
        TestSupport.enqueue(mServer, mPages.url("beta-notes.html"));
        mHost.waitUntil("the pages recorded", () -> TestSupport.allRecorded(mServer), 10000);
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView recordings = (ListView) main.findViewById(R.id.recording_list);
        // Both recordings must be rows in My Spool before searching, so the site search can return
        // both.
        mHost.waitUntil("My Spool synced", () -> recordings.getChildCount() == 2, 15000);

        // The search box sits on the options pane.
        main.findViewById(R.id.home_show_options).performClick();
        mHost.settle(500);
        EditText box = (EditText) main.findViewById(R.id.home_options_search_box);
        // Tapping the box puts the pane into search mode, which the title check below confirms.
        box.performClick();
        mHost.settle(300);
        assertEquals(mApp.getString(R.string.title_home_search), text(main.findViewById(R.id.home_title)));
        View searchList = main.findViewById(R.id.home_options_search_list);
        ListView results = (ListView) main.findViewById(R.id.search_list);

        box.setText("alpha");
        // Only the alpha page's title matches, and the results list must also be on screen.
        mHost.waitUntil("a title match", () -> searchList.isShown() && titles(results).equals("alpha notes;"), 5000);
        // Both page addresses contain this host, so a site search returns both, in the asserted
        // order with beta first.
        box.setText("127.0.0.1");
        mHost.waitUntil("a site match", () -> titles(results).equals("beta notes;alpha notes;"), 5000);

        // No match: the empty message.
        box.setText("nothing like this");
        View message = searchList.findViewById(R.id.loading_container);
        // Zero rows alone could be a search still running; the shown loading container confirms
        // the empty state.
        mHost.waitUntil("the empty message", () -> results.getChildCount() == 0 && message.isShown(), 5000);
        assertEquals(mApp.getString(R.string.dialog_no_search_items_found),
                text(searchList.findViewById(R.id.loading_message)));

        // Cancel empties the box and returns to the menu.
        main.findViewById(R.id.home_options_search_cancel).performClick();
        mHost.settle(300);
        assertEquals(View.GONE, searchList.getVisibility());
        assertEquals("", box.getText().toString());
        assertEquals(mApp.getString(R.string.title_home), text(main.findViewById(R.id.home_title)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_options_menu_list).getVisibility());
    }

    private static String titles(ListView list) {
        // Ends each row's title with ';', so two rows give "beta notes;alpha notes;" and no rows
        // give "".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(text(list.getChildAt(i).findViewById(R.id.search_list_item_title))).append(';');
        }
        return titles.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

}
