/*
 * Shows a recording's HTML inside a bundled template and keeps the reader's scroll position as a
 * percentage. loadRecording() takes the body from the downloaded file when the recording is fully
 * cached, otherwise fetches it, and loads it under a base URL that relative content paths resolve
 * against. When the page finishes, the client injects a load_recording() call with metadata and
 * content JSON built from the same recording and base URL. Each new picture then fits images,
 * restores the saved scroll percent and reports onLoadFinished. onFinishInflate resets the
 * listener to null, so setListener() must come after inflation.
 */
package com.garraren.base.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garraren.base.R;
import com.garraren.base.SpoolApp;
import com.garraren.base.dialog.SendLinkOptionDialog;
import com.garraren.core.api.API;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingContent;
import com.garraren.core.model.User;
import com.garraren.core.util.HttpTask;
import com.garraren.core.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DetailWebView extends WebView {

  private static final String TAG =
      "Spool" + DetailWebView.class.getSimpleName();
  
  /**
   * Shown as the page body when the recording text cannot be read from disk or fetched.
   */
  private static final String HTML_UNABLE_TO_LOAD_CONTENT =
      "This page cannot be loaded, most likely due to a lack of network connection. If you believe this is an error, please report the issue by pressing the Menu hard key on your device.";
  
  private Recording mRecording;
  /**
   * Last vertical scroll range seen; a scroll with an unchanged range counts as made by the user,
   * a changed range as reflow.
   */
  private int mScrollRange;
  /**
   * Scroll position to restore, as 0 to 100; starts from the recording's saved progress and
   * follows manual scrolling.
   */
  private float mTargetScrollPct;
  /**
   * Set on each loadRecording() and reused when building content locations, so content paths
   * resolve against the same base as the page.
   */
  private String mBaseUrl;

  private DetailWebViewListener mListener;

  public interface DetailWebViewListener {
    public void onLoadFinished(DetailWebView detailWebView);
    public void onVerticalScrollToTop(DetailWebView detailWebView);
    public void onVerticalScroll(DetailWebView detailWebView,
        int oldScroll, int newScroll);
    public void onLongClickLink(DetailWebView detailWebView, String extra);
    public void onClickSpoolLink(DetailWebView detailWebView, String extra);
  }

  public DetailWebView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public void setListener(DetailWebViewListener listener) {
    mListener = listener;
  }

  @Override
  @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
  public void onFinishInflate() {
    getSettings().setJavaScriptEnabled(true);
    // A downloaded recording is shown under a file:// base URL: its scripts may not read other
    // files (these settings exist from API 16).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getSettings().setAllowFileAccessFromFileURLs(false);
      getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    // Before API 17 page scripts can reach any public method of a bridge object, and through it
    // the whole runtime, so the bridge is only offered from API 17 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      addJavascriptInterface(
          new JSOutputInterface(),
          "js_output"
      );
    }
    setWebViewClient(new DetailWebViewClient());
    setPictureListener(new WebViewPictureListener());

    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    setBackgroundColor(Color.TRANSPARENT);

    int layoutColorPref =
        User.getInstance().getLayoutColorPreference();
    // A colour preference of 0 picks the light background; any other value picks the dark one.
    if (0 == layoutColorPref) {
      setBackgroundResource(R.color.light_gray);
    } else {
      setBackgroundResource(R.color.dark_gray);
    }

    // Email, link and image-link presses go to the listener; returning false leaves the event
    // unconsumed for the WebView's own handling.
    setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        HitTestResult result = getHitTestResult();
        switch (result.getType()) {
          case HitTestResult.EMAIL_TYPE:
          case HitTestResult.SRC_ANCHOR_TYPE:
          case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
            mListener.onLongClickLink(
                DetailWebView.this,
                result.getExtra()
            );
            break;
        }
        return false;
      }
    });

    // Runs last, so state from any earlier setup, including a listener, is cleared once inflation
    // completes.
    mRecording = null;
    mScrollRange = 0;
    mTargetScrollPct = 0;
    mListener = null;
    mBaseUrl = null;
  }

  /**
   * Swaps the template's placeholder for the body; with the fallback template, which is only the
   * placeholder, the page is the raw body alone.
   */
  private String buildHtml(String rawHtml) {
    return Assets.RECORDING_TEMPLATE.replace(
        "__RECORDING_CONTENT__",
        rawHtml
    );
  }

  public void loadRecording(Recording recording) {
    mRecording = recording;

    // Saved progress is not applied here but in onNewPicture, once the content has a scroll range.
    mTargetScrollPct = mRecording.getViewProgress();

    boolean cacheComplete =
        mRecording.getCacheStatus() == Recording.CacheStatus.CACHED;
    boolean hasTextContent =
        null != mRecording.getText();

    if (cacheComplete) {
      DownloadManager downloadManager =
          DownloadManager.getInstance();
      mBaseUrl =
          "file://" + downloadManager.getStorageDirectory();
      String rawHtml = "";
      try {
        if (hasTextContent) {
          rawHtml = Utils.readFileIntoString(
              mRecording.getText().getLocalFilePath());
        }
      } catch (IOException e) {
        SpoolApp.printStackTrace(e);
        rawHtml = HTML_UNABLE_TO_LOAD_CONTENT;
      } finally {
        // In finally, the page loads whether the read succeeded or failed; without text content
        // the body is empty.
        String html = buildHtml(rawHtml);
        loadDataWithBaseURL(mBaseUrl, html, "text/html", "utf-8", null);
      }
    } else {
      // Uncached recordings resolve relative content against the recording's remote base URL.
      mBaseUrl = mRecording.getBaseUrlForContents();
      
      URI contentURI =
          hasTextContent ? mRecording.getText().getRemoteURI() : null;
      if (hasTextContent && contentURI != null) {
        // connect remote and load text asset
        API.get(HttpTask.Method.ASYNC, contentURI, null, new HttpTask.HttpTaskListener() {
          @Override
          public void onStart() {
            /* noop */
          }
          
          @Override
          public void onError(Exception exception) {
            loadDataWithBaseURL(
                mBaseUrl,
                buildHtml(HTML_UNABLE_TO_LOAD_CONTENT),
                "text/html",
                "utf-8",
                null
            );
          }

          @Override
          public void onComplete(String result) {
            loadDataWithBaseURL(
                mBaseUrl,
                buildHtml(result),
                "text/html",
                "utf-8",
                null
            );
          }
        });
      } else {
        // No text or no remote URI still loads the empty template, so the page-finished step and
        // the load_recording() call still run.
        loadDataWithBaseURL(
            mBaseUrl,
            buildHtml(""),
            "text/html",
            "utf-8",
            null
        );
      }
    }
  }

  public void updateLayoutStyle() {
    // Calls apply_layout_style() from the loaded template, so it only works after a recording page
    // is loaded.
    String sJSExecApplyLayoutStyle =
        "javascript:(function() { "
        + " var layout_size = "
        + User.getInstance().getLayoutSizePreference() + "; "
        + " var layout_color = "
        + User.getInstance().getLayoutColorPreference() + "; "
        + " apply_layout_style(layout_size, layout_color); "
        + "})()";
    loadUrl(sJSExecApplyLayoutStyle);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    // Example: with the range steady at 2000, a move to 500 stores 25% and reports the scroll; if
    // the range changed and the top is 0, only the top event fires.
    int newRange = computeVerticalScrollRange();
    if (mScrollRange == newRange) {
      // scrolling manually
      mTargetScrollPct = getScrollPercent(t);
      if (null != mListener) {
        mListener.onVerticalScroll(this, oldt, t);
      }
    } else if (0 == t && null != mListener) {
      // scrolling automatically to 0
      mListener.onVerticalScrollToTop(this);
    }
    // Stored on every call so the next scroll compares against the latest range.
    mScrollRange = newRange;
  }

  public float getScrollPercent() {
    return getScrollPercent(getScrollY());
  }

  /**
   * Float division of the offset by the full vertical range, e.g. 500 of 2000 gives 25; a range of
   * 0 yields NaN or infinity rather than throwing.
   */
  protected float getScrollPercent(int scroll) {
    float range = computeVerticalScrollRange();
    return (scroll / range) * 100;
  }

  public void setScrollPercent(float pct) {
    // Inverse of getScrollPercent: 25% of a 2000 range gives offset 500, rounded to the nearest
    // pixel.
    int targetScroll = Math.round(computeVerticalScrollRange() * (pct / 100));
    scrollTo(getScrollX(), targetScroll);
  }

  /**
   * Fires for every new picture, not only the first, so images are re-fitted and the target scroll
   * restored after each redraw.
   */
  private class WebViewPictureListener implements WebView.PictureListener {

    @Override
    public void onNewPicture(WebView view, Picture picture) {
      String sJSExecResizeImages =
          "javascript:(function() { "
          + " fit_screen_width(); "
          + "})()";
      loadUrl(sJSExecResizeImages);
      // Uses the target kept current by onScrollChanged, so a redraw returns to where the user
      // last scrolled rather than to the saved progress.
      setScrollPercent(mTargetScrollPct);
      mListener.onLoadFinished(DetailWebView.this);
    }

  }

  private class DetailWebViewClient extends WebViewClient {
    
    @Override
    public void onPageFinished(WebView view, String url) {
      // The page is loaded from data and its content is passed in only now, after the template's
      // scripts exist.
      loadUrl(getJSExecLoadRecording());
    }

    /**
     * Returning true stops the WebView from navigating anywhere itself; every link is handed to
     * the app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.startsWith("spool://")) {
        mListener.onClickSpoolLink(
            DetailWebView.this,
            url.replace("spool://", "")
        );
      } else {
        if (url.startsWith("mailto:")) {
          Utils.handleMailToUrl(getContext(), url);
        } else {
          new SendLinkOptionDialog(getContext(), url).show();
        }
      }
      return true;
    }
    
    /**
     * The metadata and content objects go into the script as JSON text, which the script reads as
     * object literals.
     */
    private String getJSExecLoadRecording() {
      JSONObject metaDataHash = getMetaDataHash();
      JSONObject imageContentHash = getImageContentHash();
      return "javascript:(function() {"
          + " var layout_size = "
          + User.getInstance().getLayoutSizePreference() + "; "
          + " var layout_color= "
          + User.getInstance().getLayoutColorPreference() + "; "
          + " var meta_data_hash = "
          + metaDataHash.toString() + "; "
          + " var content_hash = "
          + imageContentHash.toString() + "; "
          + " load_recording(layout_size, layout_color, meta_data_hash, content_hash); "
          + "})();";
    }

    /**
     * Keyed by content id, holding only successfully recorded embeds, images, videos and PDFs;
     * other content types stay "none" and are left out.
     */
    private JSONObject getImageContentHash() {
      JSONObject contentHash = new JSONObject();
      try {
        Iterator<RecordingContent> iterator =
            mRecording.getContentIterator();
        while (iterator.hasNext()) {
          RecordingContent rc = iterator.next();

          if (rc.getRecordingStatus()
              == RecordingContent.ContentRecordingStatus.SUCCEEDED) {
            String contentId = rc.getId();
            String type = "none";
            RecordingContent.ContentType contentType = rc.getType();
            switch (contentType) {
              case EMBED:
                type = "embed";
                break;
              case IMAGE:
                type = "image";
                break;
              case VIDEO:
                type = "video";
                break;
              case PDF:
                type = "pdf";
                break;
            }
            if (! "none".equals(type)) {
              JSONObject content = new JSONObject();
              content.put(
                  "type",
                  type
              );
              content.put(
                  "width",
                  0
              );
              content.put(
                  "height",
                  0
              );
              content.put(
                  "location",
                  mBaseUrl + rc.getPreviewRelativeFilePath()
              );
              content.put(
                  "url",
                  "spool://content/" + contentId
              );
              contentHash.put(contentId, content);
            }
          }
        }

        // Fixed entries for the template's button images and fleuron, each typed "none" so they
        // are not taken for content; they come from the app's bundled assets.
        JSONObject imageButton = new JSONObject();
        imageButton.put(
            "type",
            "none"
        );
        imageButton.put(
            "width",
            48
        );
        imageButton.put(
            "height",
            48
        );
        imageButton.put(
            "location",
            "file:///android_asset/images/image.png"
        );
        contentHash.put(
            "image_button_data",
            imageButton
        );

        JSONObject videoButton = new JSONObject();
        videoButton.put(
            "type",
            "none"
        );
        videoButton.put(
            "width",
            72
        );
        videoButton.put(
            "height",
            72
        );
        videoButton.put(
            "location",
            "file:///android_asset/images/video.png"
        );
        contentHash.put(
            "video_button_data",
            videoButton
        );

        JSONObject pdfButton = new JSONObject();
        pdfButton.put(
            "type",
            "none"
        );
        pdfButton.put(
            "width",
            72
        );
        pdfButton.put(
            "height",
            72
        );
        pdfButton.put(
            "location",
            "file:///android_asset/images/pdf.png"
        );
        contentHash.put(
            "pdf_button_data",
            pdfButton
        );

        JSONObject fleuron = new JSONObject();
        fleuron.put(
            "type",
            "none"
        );
        fleuron.put(
            "width",
            28
        );
        fleuron.put(
            "height",
            16
        );
        fleuron.put(
            "location",
            "file:///android_asset/images/fleuron.png"
        );
        contentHash.put(
            "fleuron_data",
            fleuron
        );

      } catch (JSONException e) {
        // A JSON error stops at that point and returns whatever entries were already added.
        SpoolApp.printStackTrace(e);
      }
      return contentHash;
    }

    private JSONObject getMetaDataHash() {
      JSONObject metaDataHash = new JSONObject();
      try {
        metaDataHash.put(
            "title",
            mRecording.getPageTitle()
        );
        metaDataHash.put(
            "source_url",
            mRecording.getSourceUrl()
        );
        metaDataHash.put(
            "source_domain",
            mRecording.getSourceDomain()
        );
        metaDataHash.put(
            "content_length",
            Utils.getBestContentLengthString(
                mRecording.getTotalContentLength())
        );

        // Month name in full, two-digit day and four-digit year in US English; the Date
        // constructor reads getCreatedAt() as epoch milliseconds.
        SimpleDateFormat sdf =
            new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        Date date =
            new Date(mRecording.getCreatedAt());
        metaDataHash.put(
            "created_at",
            sdf.format(date)
        );

        String[] splitSourceUrl =
            mRecording.getSourceUrl().split("//");
        String protocol = splitSourceUrl[0];
        String domain = splitSourceUrl[1].split("/")[0];
        String sourceDomainUrl =
            protocol + "//" + domain;
        metaDataHash.put(
            "source_domain_url",
            sourceDomainUrl
        );
      } catch (JSONException e) {
        SpoolApp.printStackTrace(e);
      }
      return metaDataHash;
    }
  }

  private class JSOutputInterface {
    private final String TAG =
        "Spool" + JSOutputInterface.class.getSimpleName();

    JSOutputInterface() {
    }

    @JavascriptInterface
    public void output(String type, String message) {
      if (type.equals("log") && SpoolApp.canLog()) {
        Log.i(TAG, message);
      }
    }
  }

  static class Assets {

    /**
     * Read once, when the Assets class is first used, so every page shares one template string.
     */
    public static String RECORDING_TEMPLATE = getRecordingTemplate();

    /**
     * Reads recording.html from the app assets with the application context; an IOException gives
     * back the placeholder alone, so pages show the bare body.
     */
    private static String getRecordingTemplate() {
      try {
        return Utils.readAssetFile(SpoolApp.getInstance().getApplicationContext(), "recording.html");
      } catch (IOException e) {
        if (SpoolApp.canLog()) {
          Log.i(TAG, "Could not load Recording Template");
        }
        // If we can't load the content, just print out the content text
        return "__RECORDING_CONTENT__";
      }
    }
  }

}
