/*
 * Binds one browser tab's web page to its search bar, its progress bar and the video-capture flow.
 * The constructor builds a WebView inside the parent layout and wraps it in a BrowserView that
 * reports back through the controller listener. It then wires the search bar's keys, focus and
 * suggestion dropdown and loads the initial search string. Intent callbacks carry a webpage_index
 * and are ignored unless it matches this tab. Accepted ones run the URL extractor or a
 * downloadable-URL probe and record the outcome in m_DownloadVideoCommonInfo,
 * m_lstExtractVideoInfos and the downloadable flag, which the activity reads back through the
 * getters.
 */
package com.lornelio.moviebox.browser;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.BrowserActivity;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.ClickedEffectDrawable;
import com.lornelio.moviebox.customize.IOSStyleMessageDialog;
import com.lornelio.moviebox.customize.SearchTextView;
import com.lornelio.moviebox.database.DatabaseManager;
import com.lornelio.moviebox.download.DownloadVideoCommonInfo;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.listener.OnBrowserControllerListener;
import com.lornelio.moviebox.listener.OnEditTextDrawableClickListener;
import com.lornelio.moviebox.listener.OnIOSStyleMessageDialogButtonClickListener;
import com.lornelio.moviebox.listener.OnVideoUrlExtractorListener;
import com.lornelio.moviebox.utils.FileUtils;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.lornelio.moviebox.utils.PreferenceUtils;
import com.lornelio.moviebox.utils.UIUtils;
import com.lornelio.moviebox.videourlextractor.VideoUrlExtractor;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Serves both as the click listener for the search bar's compound drawables and as the controller
 * the BrowserView calls into. Several controller callbacks are empty or return fixed values, such
 * as no incognito and no action bar.
 */
public class TabPageWebView implements OnEditTextDrawableClickListener, OnBrowserControllerListener
{
    /**
     * Root of the tab's layout; the WebView container, progress bar and search bar are all looked
     * up from it by id.
     */
    private View m_llytWebViewParent;
    private BrowserActivity _browserActivity;
    private Context _context;
    /**
     * Its text is the page URL used as the Referer, as the page argument in capture probes and as
     * the input for refresh.
     */
    private SearchTextView m_stvSearch = null;
    private ProgressBar m_pbPageLoading = null;
    private BrowserView m_browser = null;
    /**
     * Target for the messages filled by requestFocusNodeHref on long press; created in initWebView
     * and again lazily in onLongPress if missing.
     */
    private ClickHandler m_clickHandler = null;
    /**
     * The right slot of the search bar shows either this icon or m_drawableStopLoad, depending on
     * loading state.
     */
    private Drawable m_drawableRefresh;
    private Drawable m_drawableStopLoad;
    /**
     * The left slot shows one of the two bookmark icons, chosen by isBookmarkUrl.
     */
    private Drawable m_drawableBookmark;
    private Drawable m_drawableBookmarkActive;
    /**
     * Download description for the current page, built stream by stream in setDownloadContentInfo.
     * It is cleared when the displayed URL changes, or when a new capture brings a mime type or a
     * title that does not overlap the old one.
     */
    private DownloadVideoCommonInfo m_DownloadVideoCommonInfo = null;
    private IOSStyleMessageDialog m_dialogIOSStyleMessage;

    /**
     * Videos from the last successful extraction, minus those whose first URL the activity reports
     * as a prohibited domain. It is final, so the list returned by getLstExtractVideoInfos stays
     * the same object across extractions.
     */
    private final ArrayList<ClaVideoInfo> m_lstExtractVideoInfos = new ArrayList<ClaVideoInfo>();
    /**
     * Obtained lazily from VideoUrlExtractor.getInstance; its input URL is used to skip a repeated
     * start for the same address.
     */
    private VideoUrlExtractor urlExtractor = null;
    /**
     * Set once an extraction keeps at least one video and cleared once a downloadable URL is
     * recorded. While it is set with a non-empty list and the activity's download status on,
     * capture intents for URLs that BrowserUtils.isAllowedExtract accepts are ignored.
     */
    private boolean isExtractUrlCaptured = false;
    private boolean isDownloadable = false;
    private boolean isBookmarkUrl = false;
    /**
     * Extraction currently running for this tab. While it is non-null, media-capture intents are
     * dropped, and a new extract-start request finishes and discards it first.
     */
    private ClaVideoExtractor targetExtractor = null;
    /**
     * Text loaded once when the tab is built, from initializeSearchSuggestions.
     */
    private String m_strSearch = "";
    /**
     * Compared with the webpage_index of every incoming intent bundle.
     */
    private int m_tabIndex = 0;

    /**
     * Returns early and builds no views when the context or the parent layout is null. Several
     * methods dereference m_stvSearch and m_browser without checks, so they rely on initWebView
     * having run.
     */
    public TabPageWebView( Context _c, BrowserActivity activity, View _llytWebViewParent, int tab_index, String searchString)
    {
        if ( _c == null )
            return;
        _browserActivity = activity;
        _context = _c;

        if ( _llytWebViewParent == null )
            return;

        m_llytWebViewParent = _llytWebViewParent;
        m_tabIndex = tab_index;
        m_strSearch = searchString;

        initWebView();
    }

    public void initWebView()
    {
        // Each tab gets its own WebView, filling the llyt_webview container; the BrowserView built
        // next wraps it and receives this object as its controller.
        WebView _webview = new WebView( _context );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        _webview.setLayoutParams( params );
        ((LinearLayout) m_llytWebViewParent.findViewById( R.id.llyt_webview)).addView( _webview );

        if ( m_browser == null )
        {
            m_browser = new BrowserView(
                    (Activity) _context,
                    _browserActivity,
                    this,
                    null,
                    _webview,
                    m_tabIndex );
        }

        m_pbPageLoading = (ProgressBar) m_llytWebViewParent.findViewById( R.id.progress_loading_state );

        // The home button reads DefaultUrl from the MovieBox preferences, falling back to
        // label_default_url. It puts that URL in the bar and then searches the text read back from
        // the bar.
        ImageView ivHome = m_llytWebViewParent.findViewById( R.id.iv_home );
        ivHome.setImageDrawable(new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(_context.getResources(), R.drawable.home_large, _context.getTheme()),
                null,
                null));
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = PreferenceUtils.getStringPref(_context, "MovieBox","DefaultUrl", _context.getString(R.string.label_default_url));
                m_stvSearch.setText(url);
                searchTheWeb(m_stvSearch.getText().toString());
            }
        });

        // Stop and refresh get the pressed-state wrapper because they are tappable in the right
        // slot; the bookmark icons are used as plain drawables.
        m_drawableStopLoad = new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(_context.getResources(), R.drawable.stop_load_large, _context.getTheme()),
                null,
                null);
        m_drawableRefresh = new ClickedEffectDrawable(
                ResourcesCompat.getDrawable(_context.getResources(), R.drawable.refresh_large, _context.getTheme()),
                null,
                null);
        m_drawableBookmark = ResourcesCompat.getDrawable(_context.getResources(), R.drawable.add_bookmark_large, _context.getTheme());
        m_drawableBookmarkActive = ResourcesCompat.getDrawable(_context.getResources(), R.drawable.add_bookmark_active, _context.getTheme());

        m_stvSearch = (SearchTextView) m_llytWebViewParent.findViewById( R.id.stv_web_url );
        m_stvSearch.setOnEditTextDrawableClickListener( this );
        // The bar starts in the loading look: inactive bookmark on the left and stop on the right.
        m_stvSearch.setCompoundDrawablesWithIntrinsicBounds( m_drawableBookmark, null, m_drawableStopLoad, null );

        // Every ENTER key event is consumed. Focus then moves to the browser, and the resulting
        // focus loss lets the listener below pick the icon from page progress.
        m_stvSearch.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ( keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    _browserActivity.hideSoftKeyboard( m_stvSearch );

                    searchTheWeb( m_stvSearch.getText().toString());

                    if ( m_browser != null )
                        m_browser.requestFocus();
                    return true;
                }
                else
                    return false;
            }
        });

        // On losing focus, a page under 100 percent progress gets the loading look and a finished
        // page gets the refresh look.
        m_stvSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if ((!hasFocus) && ( m_browser != null ))
                {
                    if(m_browser.getProgress() < 100)
                    {
                        setIsLoading();
                    }
                    else
                    {
                        setIsFinishedLoading();
                    }
                }
                else if ( hasFocus )
                {
                    setIsFinishedLoading();
                }
            }
        });

        // Covers the soft keyboard's GO, DONE, NEXT, SEND and SEARCH actions, plus a hardware
        // ENTER key-down, with the same search-and-refocus steps as the key listener.
        m_stvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN))
                {
                    _browserActivity.hideSoftKeyboard( textView );
                    searchTheWeb( m_stvSearch.getText().toString() );

                    if ( m_browser != null )
                        m_browser.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Insets the progress bar between the search bar's left and right drawables so it spans
        // only the text area. The widths are read after the drawables are set just above.
        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) m_pbPageLoading.getLayoutParams();
        progressParams.leftMargin = m_stvSearch.getLeftDrawableWidth();
        progressParams.rightMargin = m_stvSearch.getRightDrawableWidth();

        // Runs at once on the calling thread rather than being posted, so the first page load of
        // m_strSearch happens inside initWebView.
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                initializeSearchSuggestions( m_stvSearch );
            }
        };
        r.run();

        m_clickHandler = new ClickHandler(this);
    }

    // Intent
    public void onIntentActionMediaCapture( Bundle bundle )
    {
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        int tabIndex = bundle.getInt("webpage_index");

        // Skipped when the intent belongs to another tab, when an extraction is still running,
        // when an allowed URL already has captured videos with the activity's download status on,
        // or when the activity prohibits the URL's domain.
        if ( tabIndex != m_tabIndex ) return;
        if ( targetExtractor != null ) return;
        if ( (isExtractUrlCaptured) && ( m_lstExtractVideoInfos.size() > 0 ) && ( _browserActivity.getDownloadVideoStatus() ) && BrowserUtils.isAllowedExtract(url) ) return;
        if ( _browserActivity.checkIfProhibitDomain( url )) return;

        // Any pending extraction is cancelled before the direct probe, so its result cannot race
        // this one.
        if ( urlExtractor != null )
        {
            urlExtractor.cancel();
        }

        // Downloadable state is reset before NetworkUtils probes the URL, using the search-bar
        // text as the page and no extra headers; no result comes back from this call.
        _browserActivity.setDownloadVideo( m_tabIndex, false );
        setDownloadable( false );
        NetworkUtils.guessDownloadableBrowserUrl( _context, url, m_stvSearch.getText().toString(), title, m_tabIndex, null );
    }

    public void onIntentActionMediaCaptureFailed()
    {
        // Forwards a failed media capture to the BrowserView so it can try capturing the content
        // URL again.
        m_browser.retryCaptureContentURL();
    }

    public void onIntentActionUrlExtractStart( Bundle bundle )
    {
        String url = bundle.getString("url");
        int tabIndex = bundle.getInt("webpage_index");

        if ( tabIndex != m_tabIndex ) return;
        if ( TextUtils.isEmpty( url ) ) return;
        // For example, two start requests for the same URL while the first is still running run
        // only once. The completion callback resets the input URL to "", so the same URL can be
        // extracted again afterwards.
        if ( ( urlExtractor != null ) && ( urlExtractor.getInputUrl().equals( url )) ) return;
        // A running extraction is finished with its videos cleared and the extractor cancelled
        // before a new one starts, so that only one extraction per tab is ever active.
        if ( targetExtractor != null )
        {
            targetExtractor.setVideos( null );
            targetExtractor.finish();
            targetExtractor = null;
            urlExtractor.cancel();
        }
        if ( urlExtractor == null )
            urlExtractor = VideoUrlExtractor.getInstance();

        // The tab stays not downloadable until the callback decides otherwise.
        _browserActivity.setDownloadVideo( m_tabIndex, false );
        setDownloadable( false );
        ClaVideoExtractor _extractor = urlExtractor.getVideoWithUrl(url, new OnVideoUrlExtractorListener() {
            @Override
            public void onCompleteExtractUrl(ArrayList<ClaVideoInfo> videoInfos, boolean isParseSuccess ) {
                // Clearing the input URL lets the duplicate check at the top accept this URL again
                // later.
                urlExtractor.setInputUrl( "" );
                // The result is dropped when no extraction had been captured, yet a download
                // description exists and the activity's download status is on, so a description
                // already recorded from a direct URL is kept.
                if (( !isExtractUrlCaptured ) && ( m_DownloadVideoCommonInfo != null ) && ( _browserActivity.getDownloadVideoStatus()) )
                    return ;

                if ((videoInfos != null) && (videoInfos.size() > 0)) {
                    m_lstExtractVideoInfos.clear();
                    for (ClaVideoInfo _info : videoInfos) {
                        // Only the first URL of each video is checked against the prohibited
                        // domains.
                        if(!_browserActivity.checkIfProhibitDomain( _info.getVideoURL().get(0))) {
                            m_lstExtractVideoInfos.add(_info);
                        }
                    }

                    if ( m_lstExtractVideoInfos.size() > 0 )
                    {
                        // A single non-YouTube video is probed like a direct URL, and the tab
                        // becomes downloadable only if that probe reports so. Several videos, or
                        // any YouTube page, make the tab downloadable at once. For example, three
                        // videos, or one video on a youtu.be page, show the download toast
                        // immediately. The list is non-empty here, as isYoutubeUrl requires.
                        if (( m_lstExtractVideoInfos.size() == 1 ) && (!isYoutubeUrl() ))
                        {
                            ClaVideoInfo _info = m_lstExtractVideoInfos.get(0);
                            _browserActivity.setDownloadVideo( m_tabIndex, false );
                            setDownloadable( false );
                            // When the application enables a Referer for the page URL, a Referer
                            // header with the page URL is added to the video's headers, creating
                            // the list if it has none. This changes the video object stored in
                            // m_lstExtractVideoInfos.
                            if(MovieBoxApplication.getContext().getRefererHeaderEnable(m_stvSearch.getText().toString())) {
                                if (_info.getHeader() == null) {
                                    ArrayList<Header> header = new ArrayList<>();
                                    header.add(new BasicHeader("Referer", m_stvSearch.getText().toString()));
                                    _info.setHeader(header);
                                } else {
                                    _info.getHeader().add(new BasicHeader("Referer", m_stvSearch.getText().toString()));
                                }
                            }
                            NetworkUtils.guessDownloadableBrowserUrl(_context, _info.getVideoURL().get(0), m_stvSearch.getText().toString(), _info.getTitle(), m_tabIndex, _info.getHeader());
                        }
                        else
                        {
                            // A usable result clears the app-wide parse-failed URL, so
                            // searchTheWeb stops re-running extraction for it.
                            MovieBoxApplication.getContext().setParseFailedUrl("");
                            _browserActivity.setDownloadVideo(m_tabIndex, true);
                            setDownloadable( true );
                            _browserActivity.showDownloadToast( m_tabIndex );
                        }
                        isExtractUrlCaptured = true;
                    }
                    else
                    {
                        // Every video was filtered out as prohibited, so the BrowserView is told
                        // the extraction failed.
                        if ( m_browser != null )
                        {
                            m_browser.failedExtractUrl();
                        }
                        targetExtractor = null;
                    }
                    targetExtractor = null;
                } else {
                    // An empty or null result counts as a failure only when parsing failed; a
                    // successful parse that found no videos just ends the extraction.
                    if( !isParseSuccess ) {
                        m_browser.failedExtractUrl();
                    }
                    targetExtractor = null;
                }
            }
        } );

        // Assigned before the null check so a null extractor also clears targetExtractor and does
        // not block later capture intents.
        targetExtractor = _extractor;
        if ( _extractor == null ) return;
        _extractor.start();
    }

    public void onIntentActionDownloadableBrowserUrl( Bundle bundle )
    {
        boolean isDownloadable = bundle.getBoolean("downloadable");
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        String mime_type = bundle.getString("mime-type");
        int tabIndex = bundle.getInt("webpage_index");
        long fileSize = bundle.getLong("file_size");
        // The headers arrive serialized in the bundle and are parsed back into Header objects for
        // the stream.
        ArrayList<Header> header = NetworkUtils.convertStringToHeader(bundle.getString("original_headers"));

        if ( tabIndex != m_tabIndex ) return;
        // Same skip rule as in onIntentActionMediaCapture: captured extraction results for an
        // allowed URL take precedence while the activity's download status is on.
        if ( (isExtractUrlCaptured) && ( m_lstExtractVideoInfos.size() > 0 ) && ( _browserActivity.getDownloadVideoStatus()) && BrowserUtils.isAllowedExtract(url) ) return;

        // A missing title falls back to the page title, then to the untitled string.
        if( TextUtils.isEmpty( title ))
            title = TextUtils.isEmpty(m_browser.getTitle()) ? _context.getString(R.string.untitled) : m_browser.getTitle();

        if ( isDownloadable )
        {
            String strNewTitle = FileUtils.getInstance(_context).getValidFileName( title );
            // Keeps the current description only if one title contains the other, so streams of
            // the same video can accumulate. For example, a current title "Movie" with a new
            // "Movie Part 2" is kept and the stream is added, while a new title "Other" discards
            // it.
            if ((!TextUtils.isEmpty(strNewTitle)) && (m_DownloadVideoCommonInfo != null) && (!TextUtils.isEmpty(m_DownloadVideoCommonInfo.getTitle())) )
            {
                String strCurrentTitle = m_DownloadVideoCommonInfo.getTitle();
                if ( strNewTitle.length() > strCurrentTitle.length() )
                {
                    if (!strNewTitle.contains( strCurrentTitle ))
                    {
                        m_DownloadVideoCommonInfo = null;
                    }
                }
                else
                {
                    if (!strCurrentTitle.contains( strNewTitle ))
                    {
                        m_DownloadVideoCommonInfo = null;
                    }
                }
            }

            // A non-empty mime type always starts a fresh description and is passed through as is.
            // An empty one defaults to video/mp4 and leaves the description in place so the stream
            // can join it.
            if(! TextUtils.isEmpty( mime_type ))
            {
                m_DownloadVideoCommonInfo = null;
            }
            else mime_type = "video/mp4";

            setDownloadContentInfo( strNewTitle, url, mime_type, fileSize, header);
            _browserActivity.showDownloadToast( m_tabIndex );
            // Clearing the flag stops the skip rules above from blocking later captures once a
            // direct URL is recorded.
            isExtractUrlCaptured = false;
            MovieBoxApplication.getContext().setParseFailedUrl("");
        }
        else
        {
            // A non-downloadable result is reported to the BrowserView as a failed extraction, and
            // the extraction slot is freed.
            m_browser.failedExtractUrl();
            targetExtractor = null;
        }
        // Both branches publish the final downloadable state to the activity and to this tab.
        _browserActivity.setDownloadVideo( m_tabIndex, isDownloadable );
        setDownloadable( isDownloadable );
    }

    private void setDownloadContentInfo ( String fileTitle, String fileUrl, String mime_type, long fileSize, ArrayList<Header> originalHeaders)
    {
        // Strips one trailing .mp4 or .mp3, for example "clip.mp4" becomes "clip".
        if (fileTitle.endsWith(".mp4")) {
            fileTitle = fileTitle.substring(0, fileTitle.lastIndexOf(".mp4"));
        } else if (fileTitle.endsWith(".mp3")) {
            fileTitle = fileTitle.substring(0, fileTitle.lastIndexOf(".mp3"));
        }

        ArrayList<StreamInfo> m_lstStream = null;
        // A new description starts with one stream and takes the title and mime type as given.
        if ( m_DownloadVideoCommonInfo == null )
        {
            m_DownloadVideoCommonInfo = new DownloadVideoCommonInfo();
            m_DownloadVideoCommonInfo.setTitle( fileTitle );
            m_DownloadVideoCommonInfo.setMimeType( mime_type );
            m_DownloadVideoCommonInfo.setStreamCnt( 1 );
            m_lstStream = new ArrayList<StreamInfo>();
        }
        else
        {
            // An empty title does not overwrite the existing one.
            if ( TextUtils.isEmpty( fileTitle ) == false )
            {
                m_DownloadVideoCommonInfo.setTitle( fileTitle );
            }

            m_DownloadVideoCommonInfo.setMimeType( mime_type );
            m_lstStream = m_DownloadVideoCommonInfo.getLstStream();
            int cnt = m_DownloadVideoCommonInfo.getStreamCnt();
            // Removes every stream still marked unparsed, walking backward so a removal does not
            // shift indices not yet visited; the count drops once per removal. For example, 3
            // streams with 2 unparsed leave 1, and adding the new stream sets the count to 2.
            for ( int idx = (m_lstStream.size() - 1); idx >= 0; idx-- )
            {
                StreamInfo streamInfo = m_lstStream.get( idx );
                if ( streamInfo.getIs_parsered() == 0 )
                {
                    m_lstStream.remove( idx );
                    cnt--;
                }
            }

            m_DownloadVideoCommonInfo.setStreamCnt( cnt + 1 );
        }
        // Headers are replaced on every call, not merged, so the latest capture's headers apply to
        // the whole description.
        m_DownloadVideoCommonInfo.setHeaders(originalHeaders);

        StreamInfo streamInfo = new StreamInfo();
        // Marked unparsed (0), so the next call replaces this stream rather than adding beside it.
        // The size is stored as text.
        streamInfo.setIs_parsered( 0 );
        streamInfo.setSize( String.valueOf( fileSize ));

        ArrayList<String> lstUrl = new ArrayList<String>();
        // For a YouTube page whose first extracted video has several URLs, the stream takes all of
        // them instead of the single probed URL. The size check runs before isYoutubeUrl, so that
        // method never sees an empty list.
        if ((isExtractUrlCaptured) && ( m_lstExtractVideoInfos.size() > 0 ) && ( m_lstExtractVideoInfos.get(0).getVideoURL().size() > 1 ) && isYoutubeUrl() )
        {
            lstUrl.addAll( m_lstExtractVideoInfos.get(0).getVideoURL() );
        }
        else
        {
            lstUrl.add( fileUrl );
        }
        streamInfo.setUrlList( lstUrl );

        // The new stream is always appended last.
        m_lstStream.add( streamInfo );
        m_DownloadVideoCommonInfo.setLstStream( m_lstStream );
    }

    public void setSearchUrl( String strUrl )
    {
        // Only changes the displayed text; nothing is loaded.
        m_stvSearch.setText( strUrl );
    }

    public void searchTheWeb(String url)
    {
        if ( TextUtils.isEmpty( url ))
            return;

        // Trims the input and stops the current load before the new URL replaces it.
        url = url.trim();
        m_browser.stopLoading();

        if (url.startsWith("www."))
        {
            url = "http://" + url;
        }
        else if(url.startsWith("ftp."))
        {
            url = "ftp://" + url;
        }

        // Plain input is classed by shape. For example, "example.com" and "about:blank" count as
        // URLs, and "cats and dogs" is a search.
        boolean isUrl = ((url.contains(".") && !url.contains(" ")) || url.contains("about:"));
        boolean isIp = TextUtils.isDigitsOnly(url.replace(".", "")) && url.replace(".","").length() >= 4 && url.contains(".");
        // true when the text has neither a known scheme nor is an IP address
        boolean containsUrl = !(url.startsWith("ftp://") || url.startsWith("http://") || url.startsWith("file://") || url.startsWith("https://") || isIp);
        boolean isSearch = !isUrl;
        if (isIp && (!url.startsWith("http://") || !url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        if (isSearch)
        {
            try
            {
                url = URLEncoder.encode(url, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            url = PreferenceUtils.getStringPref(_context,"MovieBox","searchurl" ,"https://www.google.com/search?q=") + url;
        }
        else if (containsUrl)
        {
            url = "http://" + url;
        }

        m_browser.loadUrl(url);

        // If this URL is the one the application last recorded as a failed parse and extraction is
        // allowed for it, extraction is run again; otherwise the BrowserView tries a content
        // capture.
        if((BrowserUtils.isAllowedExtract(url)) && (!TextUtils.isEmpty(MovieBoxApplication.getContext().getParseFailedUrl())) && (url.equals(MovieBoxApplication.getContext().getParseFailedUrl()))){
            m_browser.extractUrlCapture(url);
        }else{
            m_browser.tryCaptureContentURL();
        }
        // The bookmark lookup runs off the UI thread, and its result updates the left icon when it
        // finishes.
        UIUtils.executeAsyncTask(new HighlightBookmarkTask(this), url);
    }

    /**
     * Rebuilds both slots together, so a bookmark change and a loading change never overwrite each
     * other's icon.
     */
    private void updateSearchBarStatusIcon( boolean bIsFinished )
    {
        m_stvSearch.setCompoundDrawablesWithIntrinsicBounds(
                isBookmarkUrl ? m_drawableBookmarkActive : m_drawableBookmark,
                null,
                bIsFinished ? m_drawableRefresh : m_drawableStopLoad,
                null);
    }

    /**
     * Both state setters do nothing while the bar has focus, so the icons and type of a bar being
     * edited stay as they are.
     */
    private void setIsLoading()
    {
        if(!m_stvSearch.hasFocus())
        {
            updateSearchBarStatusIcon( false );
            m_stvSearch.setType( 1 );
        }
    }

    private void setIsFinishedLoading()
    {
        if(!m_stvSearch.hasFocus())
        {
            updateSearchBarStatusIcon( true );
            m_stvSearch.setType( 0 );
        }
    }

    /**
     * Static with a weak reference so a pending database query does not keep the tab alive. The
     * result is applied only if the tab still exists, and the icon is then redrawn in the finished
     * look.
     */
    private static class HighlightBookmarkTask extends AsyncTask<String, Void, Boolean>
    {
        private final WeakReference<TabPageWebView> weakReference;
        HighlightBookmarkTask( TabPageWebView _page )
        {
            weakReference = new WeakReference<>(_page);
        }

        @Override
        protected void onPostExecute( Boolean aBoolean )
        {
            if ( weakReference.get() != null )
            {
                weakReference.get().isBookmarkUrl = aBoolean;
                weakReference.get().updateSearchBarStatusIcon( true );
            }
            super.onPostExecute( aBoolean );
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground( String... params )
        {
            // Only the first parameter is used, the URL to look up.
            String url = params[0];
            DatabaseManager databaseManager = DatabaseManager.getInstance( MovieBoxApplication.getContext() );
            return databaseManager.checkIfBookmarkExist( url );
        }
    }

    /**
     * With a threshold of 1, suggestions appear after the first typed character, and a dropdown
     * width of -1 matches the parent's width.
     */
    private void initializeSearchSuggestions( final SearchTextView getUrl )
    {
        getUrl.setThreshold(1);
        getUrl.setDropDownWidth(-1);
        getUrl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3)
            {
                try {
                    String url = ((TextView) arg1.findViewById(R.id.url)).getText().toString();
                    if (TextUtils.isEmpty(url)) return;

                    // Rows whose URL text begins with the suggestion label search their title text
                    // instead; other rows also put the URL in the bar. A missing row view raises a
                    // NullPointerException, which is only logged.
                    if (url.startsWith(_context.getString(R.string.suggestion))) {
                        url = ((TextView) arg1.findViewById(R.id.title)).getText().toString();
                    } else {
                        getUrl.setText(url);
                    }

                    searchTheWeb(url);

                    _browserActivity.hideSoftKeyboard(getUrl);
                    if ( m_browser != null )
                        m_browser.requestFocus();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // The initial page load happens here, before the suggestion adapter is attached.
        searchTheWeb(m_strSearch);

        getUrl.setSelectAllOnFocus( true );
        // The adapter is built with incognito off, since isIncognito always returns false here.
        UrlSearchAdapter adapter = new UrlSearchAdapter( _context, getUrl, isIncognito());
        getUrl.setAdapter(adapter);
        adapter.refreshPreferences();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        return null;
    }

    @Override
    public void onRefresh()
    {
        // Re-runs the full search path on the bar's text, so normalization, capture and the
        // bookmark check happen again.
        searchTheWeb(m_stvSearch.getText().toString());
    }

    @Override
    public void onStopLoading()
    {
        if( m_browser != null )
        {
            m_browser.stopLoading();
            setIsFinishedLoading();
        }
    }

    @Override
    public void onContentClick()
    {
        // Delegates to onStopLoading, which stops the page and shows the refresh icon.
        onStopLoading();
    }

    @Override
    public void onLongPress()
    {
        if ( m_clickHandler == null )
            m_clickHandler = new ClickHandler( this );

        // requestFocusNodeHref fills this message with the focused link's data and sends it to
        // ClickHandler.
        Message msg = m_clickHandler.obtainMessage();
        msg.setTarget(m_clickHandler);
        m_browser.getWebView().requestFocusNodeHref(msg);
    }

    @Override
    public void update()
    {
        // Refreshes the activity's back and forward controls after navigation.
        _browserActivity.setBack();
        _browserActivity.setForward();
    }

    @Override
    public void onTouchPage()
    {

    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
    {

    }

    @Override
    public void onHideCustomView()
    {

    }

    @Override
    public boolean isIncognito()
    {
        return false;
    }

    @Override
    public void closeEmptyTab() {

    }

    @Override
    public boolean isActionBarShowing() {
        return false;
    }

    @Override
    public void hideActionBar() {

    }

    @Override
    public void showActionBar() {

    }

    @Override
    public void onCreateWindow(final boolean isDialog, final Message msg)
    {
        // The new WebView is handed back through the WebViewTransport in msg.obj, and sendToTarget
        // completes the window creation. It is never added to a layout. Its first navigation opens
        // as a new page in the activity, and returning true cancels the load in the hidden view.
        if ( msg == null )
            return;
        WebView newWebView = new WebView( _context );
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView( newWebView );
        msg.sendToTarget();

        newWebView.setWebViewClient( new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url )
            {
                _browserActivity.addNewWebPage( url );
                return true;
            }
        });
    }

    @Override
    public Activity getActivity()
    {
        // Assumes the context passed to the constructor is an Activity.
        return (Activity) _context;
    }

    @Override
    public void longClickPage(final String url)
    {
        // With a URL given and an image under the touch, the image check runs on that URL. Without
        // a URL, the hit test's extra is downloaded directly. Both paths ask first through a
        // dialog and use a fixed attachment disposition and image/jpg type; hits that are not
        // images do nothing.
        WebView.HitTestResult result = null;
        if (m_browser.getWebView() != null)
        {
            result = m_browser.getWebView().getHitTestResult();
        }

        if (url != null)
        {
            if (result != null)
            {
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                {
                    final OnIOSStyleMessageDialogButtonClickListener DialogButtonClickListener = new OnIOSStyleMessageDialogButtonClickListener() {
                        @Override
                        public void onOk() {
                            BrowserUtils.checkImageDownload(_context, url, "attachment", "image/jpg", m_tabIndex);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };

                    showIOSStyleMessageDialog(_context.getResources().getString(R.string.label_download),
                            _context.getResources().getString(R.string.dialog_download), DialogButtonClickListener);
                }
            }
        }
        else if (result != null && result.getExtra() != null)
        {
            final String newUrl = result.getExtra();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
            {
                final OnIOSStyleMessageDialogButtonClickListener DialogButtonClickListener = new OnIOSStyleMessageDialogButtonClickListener() {
                    @Override
                    public void onOk() {
                        BrowserUtils.downloadFile((Activity)_context, newUrl, "attachment", "image/jpg", m_tabIndex);
                    }

                    @Override
                    public void onCancel() {
                    }
                };

                showIOSStyleMessageDialog(_context.getResources().getString(R.string.label_download),
                        _context.getResources().getString(R.string.dialog_download), DialogButtonClickListener);
            }
        }
    }

    @Override
    public void openBookmarkPage(WebView view)
    {

    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg)
    {

    }

    @Override
    public void updateProgress(final int progress)
    {
        // Rising progress animates from the current value. Falling progress, as when a new page
        // starts, restarts from 0. For example, going from 80 to 10 animates from 0 to 10 over 200
        // ms.
        if((progress > m_pbPageLoading.getProgress()))
        {
            ObjectAnimator animator = ObjectAnimator.ofInt(m_pbPageLoading,"progress", progress);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
        else if (progress < m_pbPageLoading.getProgress())
        {
            ObjectAnimator animator = ObjectAnimator.ofInt(m_pbPageLoading,"progress", 0, progress);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
        // At 100 the bar hides after 200 ms, the same length as the animation, and the icons
        // switch to the finished look; below 100 it stays visible in the loading look.
        if(progress >= 100)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_pbPageLoading.setVisibility(View.INVISIBLE);
                    setIsFinishedLoading();
                }
            }, 200);
        }
        else
        {
            m_pbPageLoading.setVisibility(View.VISIBLE);
            setIsLoading();
        }
    }

    @Override
    public void updateUrl(String url)
    {
        if (TextUtils.isEmpty(url))
            return;

        // Local file pages show an empty bar instead of their path.
        if (url.startsWith("file://"))
        {
            url = "";
        }

        // The bar is updated only when it is not focused and its text differs, so text the user is
        // typing is not overwritten. A real change also discards the download description and
        // downloadable state and rechecks the bookmark.
        if(m_stvSearch.isInEditMode() == false && !m_stvSearch.isFocused() && ( ! m_stvSearch.getText().toString().equals( url )))
        {
            m_DownloadVideoCommonInfo = null;
            m_stvSearch.setText(url);
            _browserActivity.setDownloadVideo( m_tabIndex, false );
            setDownloadable( false );
            UIUtils.executeAsyncTask(new HighlightBookmarkTask(this), url);
        }
    }

    @Override
    public void onBookmarkClick()
    {
        // Empty and file URLs are never bookmarked.
        String _url = m_browser.getUrl();
        if( TextUtils.isEmpty( _url )) return;
        if( _url.startsWith("file://")) return;

        long resultCode = DatabaseManager.getInstance(_context).addBookmark( _url, m_browser.getTitle());
        // A result above -1 means the row was added: the bookmark revision is bumped, the activity
        // syncs its bookmarks, and the icon turns active.
        if( resultCode > -1 )
        {
            MovieBoxApplication.getContext().setBookmarkRevPlus();
            _browserActivity.synchronizedBookmarks();
            isBookmarkUrl = true;
            updateSearchBarStatusIcon(true);
        }
    }

    @Override
    public void updateHistory(String url, String title)
    {
        _browserActivity.addItemToHistory( m_tabIndex, url, title );
    }

    private void showIOSStyleMessageDialog(String title, String msg, OnIOSStyleMessageDialogButtonClickListener listener)
    {
        try
        {
            // Only one dialog is shown at a time; a request made while one is open is dropped.
            if (m_dialogIOSStyleMessage != null && m_dialogIOSStyleMessage.isShowing())
            {
                return;
            }
            // A parent activity, when present, hosts the dialog; otherwise the context is used.
            // The width comes from UIUtils, and any failure while showing it is only logged.
            IOSStyleMessageDialog dialog = ((Activity) _context).getParent() == null ?
                    new IOSStyleMessageDialog(_context, R.style.Theme_Dialog, title, msg, "", "",listener) :
                    new IOSStyleMessageDialog(((Activity) _context).getParent(), R.style.Theme_Dialog, title, msg, "", "",listener);

            m_dialogIOSStyleMessage = dialog;
            m_dialogIOSStyleMessage.setCancelable(false);
            m_dialogIOSStyleMessage.show();
            Window window = m_dialogIOSStyleMessage.getWindow();
            if (window == null)
                return;
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = UIUtils.getDialogSize(_context);
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onResume()
    {
        if ( m_browser != null )
            m_browser.onResume();
    }

    public void onPause()
    {
        if ( m_browser != null )
            m_browser.onPause();
    }

    public void onKeyEnter()
    {
        // Enter from the activity searches only when the search bar has focus.
        if ( m_stvSearch.hasFocus() )
        {
            searchTheWeb( m_stvSearch.getText().toString());
        }
    }

    public BrowserView getBrowserView()
    {
        return m_browser ;
    }

    public void setDownloadVideoCommonInfo( DownloadVideoCommonInfo info )
    {
        m_DownloadVideoCommonInfo = info;
    }

    public DownloadVideoCommonInfo getDownloadVideoCommonInfo()
    {
        return m_DownloadVideoCommonInfo;
    }

    public String getSearchUrlString()
    {
        return m_stvSearch.getText().toString();
    }

    public boolean isExtractUrlCaptured() {
        return isExtractUrlCaptured;
    }

    public ArrayList<ClaVideoInfo> getLstExtractVideoInfos() {
        return m_lstExtractVideoInfos;
    }

    public boolean canGoBack()
    {
        if ( m_browser != null )
            return m_browser.canGoBack();
        return false;
    }

    public void goBack()
    {
        m_browser.goBack();
    }

    public boolean canGoForward()
    {
        if ( m_browser != null )
            return m_browser.canGoForward();
        return false;
    }

    public void goForward()
    {
        m_browser.goForward();
    }

    public void setDownloadable( boolean downloadable )
    {
        isDownloadable = downloadable;
    }

    public boolean getDownloadable()
    {
        return isDownloadable;
    }

    public boolean isYoutubeUrl()
    {
        String webUrl = m_lstExtractVideoInfos.get(0).getWebURL();
        if ( TextUtils.isEmpty( webUrl ))
        {
            webUrl = getSearchUrlString();
        }

        return ((webUrl.contains("youtube.com")) || ( webUrl.contains("youtu.be")));
    }

    /**
     * GONE rather than INVISIBLE, so the page takes over the bar's space.
     */
    public void hideSearchBar()
    {
        ((RelativeLayout)m_llytWebViewParent.findViewById(R.id.rlyt_search_bar)).setVisibility( View.GONE );
    }

    public void showSearchBar()
    {
        ((RelativeLayout)m_llytWebViewParent.findViewById(R.id.rlyt_search_bar)).setVisibility( View.VISIBLE );
    }
}
