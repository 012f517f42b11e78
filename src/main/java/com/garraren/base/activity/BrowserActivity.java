/*
 * An in-app browser screen: a WebView, a search box whose ViewFlipper switches between a read-only
 * location label and an edit field, and a bar with close, back, forward and spool buttons. A link
 * arrives in the "link" extra, through onCreate or onNewIntent, and goes to loadWebView, which
 * sets both search-box texts, shows the loading controls and starts the load. The WebClient
 * callbacks and onNewPicture then keep the location text, the stop/progress versus reload/copy
 * controls and the back, forward and spool button states in step with the page. Touching the page
 * or pressing go switches the box back to the location label and hides the keyboard.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.util.UserRequestHandler;
import com.garraren.core.util.Utils;

public class BrowserActivity extends SpoolActivity implements OnTouchListener, PictureListener {
  private static final String TAG = "Spool" + BrowserActivity.class.getName();
  
  /**
   * These are child indexes for mSearchBox.setDisplayedChild: 0 shows the edit field and 1 shows
   * the location label.
   */
  private static final int SEARCH_BOX_EDIT = 0;
  private static final int SEARCH_BOX_LOCATION = 1;
  
  private ViewFlipper mSearchBox;
  private TextView mSearchBoxLocationUrl;
  private View mSearchBoxLocationCopyLink;
  private View mSearchBoxLocationReload;
  private View mSearchBoxLocationStop;
  private View mSearchBoxLocationProgress;
  private EditText mSearchBoxEditText;
  private View mSearchBoxEditGo;
  
  private View mCloseButton;
  private View mBackButton;
  private View mForwardButton;
  private View mSpoolButton;
  
  private WebView mWebView;
  
  /**
   * Static helper to spawn this activity.
   */
  public static void spawnActivity(Context context, String link) {
    Intent intent = getActivityIntent(context, link);
    context.startActivity(intent);
  }
  
  /**
   * FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance forward instead of stacking a new
   * one, so the link then arrives through onNewIntent rather than onCreate.
   */
  public static Intent getActivityIntent(Context context, String link) {
    Intent intent = new Intent(context, BrowserActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("link", link);
    return intent;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Order matters here: setupViews binds every field that setupButtonListeners and loadWebView
    // use, so calling those first would throw a NullPointerException.
    setupViews();
    setupButtonListeners();
    
    String link = getIntent().getStringExtra("link");
    loadWebView(link);
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Spawned again while in the task: brought to the front, it loads the new link.
    setIntent(intent);
    loadWebView(intent.getStringExtra("link"));
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  private void setupViews() {
    setContentView(R.layout.browser);
    
    mWebView = (WebView) findViewById(R.id.browser);
    mSearchBox = (ViewFlipper) findViewById(R.id.search_box_flipper);
    mSearchBoxLocationUrl = (TextView) findViewById(R.id.search_box_location_text);
    mSearchBoxLocationStop = findViewById(R.id.search_box_location_stop);
    mSearchBoxLocationProgress = findViewById(R.id.search_box_location_progress);
    mSearchBoxLocationReload = findViewById(R.id.search_box_location_reload);
    mSearchBoxLocationCopyLink = findViewById(R.id.search_box_location_copy_link);
    mSearchBoxEditText = (EditText) findViewById(R.id.search_box_edit_text);
    mSearchBoxEditGo = findViewById(R.id.search_box_edit_go);
    
    mCloseButton = findViewById(R.id.browser_menu_close);
    mBackButton = findViewById(R.id.browser_menu_back);
    mForwardButton = findViewById(R.id.browser_menu_forward);
    mSpoolButton = findViewById(R.id.browser_menu_spool);
    
    Utils.hideKeyboard(this, mWebView);
    
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    
    // WebClient keeps navigation inside this WebView and drives the search box, while the touch
    // and picture listeners are this activity's onTouch and onNewPicture.
    mWebView.setWebViewClient(new WebClient());
    mWebView.setOnTouchListener(this);
    mWebView.setPictureListener(this);
  }
  
  protected void setupButtonListeners() {
    mCloseButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        BrowserActivity.this.finish();
      }
    });
    
    mBackButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        mWebView.goBack();
      }
    });
    
    mForwardButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        mWebView.goForward();
      }
    });
    
    mSpoolButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Enqueues the URL the WebView is currently showing, not the text typed in the search box.
        UserRequestHandler.getInstance().showEnqueueDialog(BrowserActivity.this, null, mWebView.getUrl(), null);
      }
    });
    
    mSearchBoxLocationUrl.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Opens edit mode prefilled with the shown URL, then focuses the field and raises the
        // keyboard so the user can type at once.
        mSearchBox.setDisplayedChild(SEARCH_BOX_EDIT);
        mSearchBoxEditText.setText(mSearchBoxLocationUrl.getText());
        mSearchBoxEditText.requestFocus();
        Utils.showKeyboard(BrowserActivity.this, mWebView);
      }
    });
    
    mSearchBoxLocationStop.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        mWebView.stopLoading();
      }
    });
    
    mSearchBoxLocationCopyLink.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        UserRequestHandler.getInstance().copyLink(mSearchBoxLocationUrl.getText());
      }
    });
    
    mSearchBoxLocationReload.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        mWebView.reload();
      }
    });
    
    mSearchBoxEditText.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        mSearchBox.setDisplayedChild(SEARCH_BOX_EDIT);
        mSearchBoxLocationUrl.setText(mSearchBoxEditText.getText());
        mSearchBoxEditText.requestFocus();
        Utils.showKeyboard(BrowserActivity.this, mWebView);
      }
    });
    
    mSearchBoxEditGo.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Utils.getValidUrlFromQuery turns the typed text into the URL to load; the box is set
        // back to the location label before loadWebView runs.
        mSearchBoxEditText.clearFocus();
        mSearchBox.setDisplayedChild(SEARCH_BOX_LOCATION);
        Utils.hideKeyboard(BrowserActivity.this, mWebView);
        loadWebView(Utils.getValidUrlFromQuery(mSearchBoxEditText.getText().toString()));
      }
    });
    
    mSearchBoxEditText.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
        // Enter and the keyboard's Go, Done and Next actions all run the go button's click
        // handler. Returning true consumes every action id, including ones not listed, so the
        // editor never applies its own default handling.
        if (actionId == EditorInfo.IME_NULL // NULL from enter pressed
            || actionId == EditorInfo.IME_ACTION_GO // GO button from keyboard
            || actionId == EditorInfo.IME_ACTION_DONE // DONE button from keyboard
            || actionId == EditorInfo.IME_ACTION_NEXT) // NEXT button from keyboard
        {
          mSearchBoxEditGo.performClick();
          mWebView.requestFocus();
        }
        return true;
      }
    });
  }
  
  /**
   * Setting both texts means a later switch to edit mode starts from this URL. The loading
   * controls show at once, before onPageStarted fires, and back/forward reflect the history as it
   * stands before this load.
   */
  private void loadWebView(String urlToLoad) {
    mSearchBox.setDisplayedChild(SEARCH_BOX_LOCATION);
    
    mSearchBoxLocationUrl.setText(urlToLoad);
    mSearchBoxEditText.setText(urlToLoad);
    
    toggleLocationOptions(true);
    checkToEnableBrowserNavigation();
    
    mWebView.loadUrl(urlToLoad);
  }
  
  /**
   * true shows stop and progress and hides reload and copy link; false does the reverse.
   * loadWebView, onPageStarted and onLoadResource pass true, while onPageFinished and onNewPicture
   * pass false.
   */
  private void toggleLocationOptions(boolean isLoading) {
    if (isLoading) {
      mSearchBoxLocationStop.setVisibility(View.VISIBLE);
      mSearchBoxLocationProgress.setVisibility(View.VISIBLE);
      
      mSearchBoxLocationReload.setVisibility(View.GONE);
      mSearchBoxLocationCopyLink.setVisibility(View.GONE);
    } else {
      mSearchBoxLocationStop.setVisibility(View.GONE);
      mSearchBoxLocationProgress.setVisibility(View.GONE);
      
      mSearchBoxLocationReload.setVisibility(View.VISIBLE);
      mSearchBoxLocationCopyLink.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each button is enabled only when the WebView history has an entry in that direction; called
   * before each load and after each finished page.
   */
  private void checkToEnableBrowserNavigation() {
    mBackButton.setEnabled(mWebView.canGoBack());
    mForwardButton.setEnabled(mWebView.canGoForward());
  }

  private class WebClient extends WebViewClient {
    public WebClient() {
      super();
    }

    /**
     * Loading the URL here and returning true keeps every clicked link inside this WebView and
     * updates the location label first.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      mSearchBoxLocationUrl.setText(url);
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      mSearchBoxLocationUrl.setText(url);
      toggleLocationOptions(true);
      resetSpoolButton(url);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      toggleLocationOptions(false);
      checkToEnableBrowserNavigation();
    }
    
    /**
     * Each resource request shows the loading controls again, and onNewPicture or onPageFinished
     * hides them once more.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
      toggleLocationOptions(true);
    }
    
    /**
     * The spool button is disabled for a null URL, for a page on the app's base host, or for a
     * search URL. Uri.getHost() returns null for URLs without a host, such as about:blank;
     * equals(null) is then false, so the button stays enabled unless isSearchUrl matches.
     */
    private void resetSpoolButton(String url) {
      if (url == null || SpoolApp.getInstance().getBaseHost().equals(Uri.parse(url).getHost()) || Utils.isSearchUrl(url)) {
        mSpoolButton.setEnabled(false);
      } else {
        mSpoolButton.setEnabled(true);
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    // Back first walks the WebView history; only when no entry is left does the activity's default
    // back handling run.
    if (mWebView.canGoBack()) {
      mWebView.goBack();  
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only ACTION_DOWN on the WebView leaves edit mode. Returning false leaves the touch
    // unconsumed, so the WebView still scrolls and follows links.
    if(v == mWebView) {
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
        mSearchBoxEditText.clearFocus();
        mSearchBox.setDisplayedChild(SEARCH_BOX_LOCATION);
        Utils.hideKeyboard(this, mWebView);
      }
    }
    return false;
  }

  @Override
  public void onNewPicture(WebView view, Picture picture) {
    // A new picture means the page has drawn, so the stop and progress controls give way to reload
    // and copy link.
    toggleLocationOptions(false);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Writes the WebView's back/forward list into the outgoing bundle.
    mWebView.saveState(outState);
  }

}
