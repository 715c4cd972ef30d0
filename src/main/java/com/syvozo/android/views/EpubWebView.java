package com.syvozo.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvozo.R;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.jni.TbxZipInputStream;
import com.syvozo.android.utils.DeviceUtils;
import com.syvozo.android.utils.FileUtils;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("SetJavaScriptEnabled")
public class EpubWebView extends WebView {
	private static final String TAG = "->EpubWebView";
	private static final String TAG_JS = "->JavaScript";
	private int left = 0;
	private int top = 0;
	private Rect boundingRect = new Rect();
	private int padL = 10;
	private int padT = 10;
	private int padR = 10;
	private int padB = 10;
	private boolean allowUserSelection = false;
	private boolean epubLoaded;
	private String epubBaseUrl; 
	private String chaptersFolderName;
	private EpubType epubType;
	private TbxZipInputStream.TbxPool tbxPool;
	private boolean isBlockingMode = false;
	private OnGeneralEventListener onGeneralEventListener;
	private OnWeightsListener onWeightsListener;
	private OnLogListener onLogListener;
	private OnPageFlipListener onPageFlipListener;
	private OnPageFlipListener onPostFontChangeListener;
	private OnTextSelectionListener onTextSelectionListener;
	private OnCustomRenderListener onCustomRenderListener;
	private Bitmap renderBitmap;
	private Canvas renderCanvas = new Canvas();
	private PageFlipInfo latestReportedRenderedInfo = null;

    protected static final ContextWrapper content = null;

	private int chapterCount = 0; // #chapters received from 'loadEpub'.
	private List<Integer> pendingRequests = new LinkedList<Integer>(); // Request IDs pending in blocking mode
	private PageFlipInfo latestPageFlipInfo = null;
	private SelectionRangeInfo lastSelectionRangeInfo = null;
	private SelectedTextInfo lastSelectedTextInfo = null;
	private AtomicInteger currentState = new AtomicInteger(EpubWebView.STATE_NOT_LOADED);
	private boolean isNightMode = false;
	
	private BitmapDraggable startHandle, endHandle;
	private BitmapDraggable.OnDragStartedListener onHandleDragStartedListener = new BitmapDraggable.OnDragStartedListener() {
		@Override public boolean onDragStarted(BitmapDraggable draggable) {
			return true; // dragging is always allowed
		}
	};
	private BitmapDraggable.OnDraggingListener onHandleDraggingListener = new BitmapDraggable.OnDraggingListener() {
		@Override public void onDragging(BitmapDraggable draggable, int screenLeft, int screenTop) {
			if (draggable == startHandle) {
				setSelectionStart(screenLeft - left, screenTop - top);
			} else {
				setSelectionEnd(screenLeft - left, screenTop - top);
			}
		}
	};
	private BitmapDraggable.OnDragEndedListener onHandleDragEndedListener = new BitmapDraggable.OnDragEndedListener() {
		@Override public void onDragEnded(BitmapDraggable draggable, int screenLeft, int screenTop) {
			if (lastSelectionRangeInfo == null) return;
			if (!lastSelectionRangeInfo.hasText) {
				// Empty selection: collapse the dragged handle onto the other one
				if (draggable == startHandle) {
					setSelectionStart(endHandle.getScreenX(true) - left, endHandle.getScreenY(true) - top);
				} else {
					setSelectionEnd(startHandle.getScreenX(true) - left, startHandle.getScreenY(true) - top);
				}
			} else {
				// Selection is valid: fetch the selected text
				requestSelectedTextInfo();
			}
		}
	};
	
	public EpubWebView(Context context) {
		super(context);
		init((Activity) context, null);
	}

	public EpubWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init((Activity) context, attrs);
	}

	public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init((Activity) context, attrs);
	}
	
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			Logger.i(TAG, "onLayout() called");
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			left = loc[0];
			top = loc[1];
			boundingRect.set(left + padL, top + padT, loc[0] + getWidth() - padR, loc[1] + getHeight() - padB);
			if (allowUserSelection) {
				startHandle.setScreenBoundaries(boundingRect);
				endHandle.setScreenBoundaries(boundingRect);
			}
			initRenderBitmap();
		}
	}

	@Override protected void onConfigurationChanged(Configuration newConfig) {
		Logger.i(TAG, "onConfigurationChanged() called - FYI");
		super.onConfigurationChanged(newConfig);
	}

	@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
		Logger.i(TAG, String.format("onSizeChanged() called, from (%dx%d) to (%dx%d)", ow, oh, w, h));
		if (epubLoaded) prepareToResize(w, h);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override protected void onDraw(Canvas canvas) {
		if (onCustomRenderListener != null &&
				(latestPageFlipInfo != latestReportedRenderedInfo) &&
				onCustomRenderListener.isRenderingNeeded(this, latestPageFlipInfo)) {
			
			Drawable background = getBackground();
			if (background != null) background.draw(renderCanvas);
			super.onDraw(renderCanvas);
			onCustomRenderListener.onRender(this, latestPageFlipInfo, renderBitmap);
			latestReportedRenderedInfo = latestPageFlipInfo;
		}
		super.onDraw(canvas);
	}

	private void initRenderBitmap() {
		if (onCustomRenderListener == null) return;
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) return;
		if (renderBitmap != null) renderBitmap.recycle();
		renderBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		renderCanvas.setBitmap(renderBitmap);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (allowUserSelection) {
			startHandle.hide();
			endHandle.hide();
		}
		super.onDetachedFromWindow();
	}

	public Rect getBoundingRect() { return boundingRect; }
	public boolean isSelectionHandlesVisible() { return allowUserSelection && startHandle.isShowing(); }
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@SuppressWarnings("deprecation")
	private void init(final Activity activity, final AttributeSet attrs) {
		if (isInEditMode()) {
			return; 
		}
		
		epubLoaded = false;
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		WebSettings settings = getSettings();
		settings.setStandardFontFamily(settings.getSerifFontFamily());
		settings.setDefaultFontSize(20);
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(false);
			Log.e("TGY", " SDK_INT >= JELLY_BEAN");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			WebView.setWebContentsDebuggingEnabled(true);
			Log.e("TGY", " SDK_INT >= KITKAT, debuggable");
		}

		addJavascriptInterface(new AndroidBridge(new AndroidBridgeHandler(this)), "syvozo");
		setWebViewClient(new WebViewClient() {
			private String tmpPath = TbxApplication.getAppPath(null) + "/tmp/";

			@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Log.e(TAG, " URL = " + url);

				Logger.d(TAG, "in shouldInterceptRequest for 1 " + url);

				String urlWithoutAnchor = URLUtil.stripAnchor(url);
				String mimeType = StringUtils.getFileMimeType(urlWithoutAnchor);
				WebResourceResponse wrr = null;

				if (url.contains("utf-8") && url.contains("base64"))
					return wrr;
				// A book stored as a folder has no archive: the WebView reads its files itself
				if (epubType == EpubType.FOLDER)
					return wrr;

				if (isAudioFile(mimeType)) {
					// Extract the audio file to storage and let the WebView load it from there
					Log.e(TAG, " AUDIO");
					String audioPath = StringUtils.truncateFileScheme(url);
					try {
						String audioPathEPUB = storagePathToEPUBAudioPath(audioPath);
						byte[] audiodata = tbxPool.getMedia(audioPathEPUB);
						FileUtils.writeByteArrayToFile(audiodata, audioPath);
						Logger.d(TAG, String.format("%s written to %s", audioPathEPUB, audioPath));
					} catch (Exception e) {
						Logger.e(TAG, "AUDIO" + e.getMessage());
					}
				} else {
					String name;
					try {
						Log.e(TAG, " NON AUDIO / urlWithoutAnchor --> " + urlWithoutAnchor);
						Log.e(TAG, " NON AUDIO / epubBaseUrl --> " + epubBaseUrl + " SIZE = " + epubBaseUrl.length());
						name = URLDecoder.decode(urlWithoutAnchor, "UTF-8");
						if (!name.startsWith(epubBaseUrl)) return wrr; // not in the book, such as a web resource
						name = name.substring(epubBaseUrl.length());
						Log.e(TAG, " NON AUDIO = " + name);

					} catch (UnsupportedEncodingException e) {
						Logger.e(TAG, String.format("UnsupportedEncodingException in shouldInterceptRequest for %s", url));
						return null;
					}
					
					InputStream is;
					if (isImageFile(mimeType)) {
						Log.e(TAG, " IMAGE FILE");
						try {
							byte[] imageData = tbxPool.getMedia(name);

							ByteArrayInputStream fis = new ByteArrayInputStream(imageData);

							wrr = new WebResourceResponse(mimeType, "UTF-8", fis);

						} catch (Exception e) {
							Logger.e(TAG, String.format("failed to load image %s ", name));
							e.printStackTrace();
						}

					} else {

						Log.e(TAG, " NON IMAGE FILE");
						is = tbxPool.getStream(name, new TbxZipInputStream.TbxZipListener() {
							@Override public void onError(String filePath, Throwable exception, boolean retry) {
								Logger.e(TAG, "Failed to open/read/close '" + url + "'");
							}
							@Override public void onEof(String filePath) {
							}
						});
						if (is == null) {
							Logger.e(TAG, "Failed to open '" + name + "', url: " + Uri.parse(url) + " (null input stream)");
						} else if (isChapterFile(mimeType)) {
							deleteTempFiles();
							is = changeAudioPathsInHtml(is);
							wrr = new WebResourceResponse(mimeType, "UTF-8", is);
						} else {
							wrr = new WebResourceResponse(mimeType, "UTF-8", is);
						}
					}
				}
				
				return wrr;
			}

			private void deleteTempFiles() {
				Logger.v(TAG, "deleteTempFiles() called");
				FileUtils.deleteAllFilesInFolder(tmpPath);
			}

			// Point the chapter's relative audio references to the extracted files in tmpPath
			private InputStream changeAudioPathsInHtml(InputStream is) {
				final String quote = "\"";
				String html = StringUtils.inputStreamToString(is);
				html = html.replaceAll(quote + "../Audio/", quote + tmpPath);
				return StringUtils.stringToInputStream(html);
			}

			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.e(TAG, "Error in " + failingUrl + ": " + description);
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.d(TAG, "shouldOverrideUrlLoading called for " + url);
				// extracts a linked audio file, as for the chapter's own audio
				if (isAudioFile(StringUtils.getFileMimeType(URLUtil.stripAnchor(url)))) shouldInterceptRequest(view, url);
				Log.e(TAG, " URL LOADING 1 = " + url);
				if (isExternalLink(url)) {
					Log.e(TAG, " URL LOADING 2 = " + url);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
					return true;
				}else{
					Log.e(TAG, " URL LOADING 3 = " + url);
				}
				return false;
			}

			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isExternalLink(url)) {
					Logger.i(TAG, "onPageFinished called for external link");
				} else {
					if (isNightMode) setNightMode(true);
				}
			}
		});
		// Log JavaScript alerts and console messages:
		setWebChromeClient(new WebChromeClient() {
			@Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Logger.v(TAG, "Alert in " + url + ": " + message);
				result.confirm();
				return true;
			}
			
			@Override public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Logger.v(TAG, "Console message in " + sourceID + " (" + lineNumber + "): " + message);
			}
		});
		
		int selectionStartHandleResID = -1;
		int selectionEndHandleResID = -1;
		if (attrs != null) {
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EpubWebView);
			isBlockingMode = ta.getBoolean(R.styleable.EpubWebView_blockingMode, isBlockingMode);
			selectionStartHandleResID = ta.getResourceId(R.styleable.EpubWebView_selectionStartHandle, selectionStartHandleResID);
			selectionEndHandleResID = ta.getResourceId(R.styleable.EpubWebView_selectionEndHandle, selectionEndHandleResID);
			padL = getResources().getDimensionPixelOffset(R.dimen.html_reader_left_pad);
			padT = getResources().getDimensionPixelOffset(R.dimen.html_reader_top_pad);
			padR = getResources().getDimensionPixelOffset(R.dimen.html_reader_right_pad);
			padB = getResources().getDimensionPixelOffset(R.dimen.html_reader_bottom_pad);
			ta.recycle();
		}
		allowUserSelection = (selectionStartHandleResID >= 0 && selectionEndHandleResID >=0); 
		if (allowUserSelection) {
			Bitmap bmpStart = BitmapFactory.decodeResource(getResources(), selectionStartHandleResID);
			Bitmap bmpEnd = BitmapFactory.decodeResource(getResources(), selectionEndHandleResID);
			startHandle = new BitmapDraggable(activity, bmpStart, 41, 73);
			endHandle = new BitmapDraggable(activity, bmpEnd, 0, 9);
			startHandle.setOnDragStartedListener(onHandleDragStartedListener);
			startHandle.setOnDraggingListener(onHandleDraggingListener);
			startHandle.setOnDragEndedListener(onHandleDragEndedListener);
			endHandle.setOnDragStartedListener(onHandleDragStartedListener);
			endHandle.setOnDraggingListener(onHandleDraggingListener);
			endHandle.setOnDragEndedListener(onHandleDragEndedListener);
		}
		
		// Consume long clicks; text selection is handled by the selection handles:
		disableLongClick();
	}
	private boolean isAudioFile(String mimeType) {
		String lowerMimeType = mimeType.toLowerCase();
		return lowerMimeType.startsWith("audio");
	}
	private boolean isImageFile(String mimeType) {
		String lowerMimeType = mimeType.toLowerCase();
		return lowerMimeType.startsWith("image");
	}

	private boolean isChapterFile(String mimeType) {
		String lowerMimeType = mimeType.toLowerCase();
		return lowerMimeType.contains("htm");
	}
	
	private String storagePathToEPUBAudioPath(String audioPath) {
		String name = StringUtils.getFileName(audioPath);
		return chaptersFolderName + "Audio/" + name;
	}

	private void disableLongClick() {
		setLongClickable(true);
		setHapticFeedbackEnabled(false);
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				Logger.d(TAG, "onLongClick() called");
				return true;
			}
		});
	}
	
	private boolean isExternalLink(String link) {
		return link.toLowerCase().startsWith("http");
	}

	/** Load a book presented as an EpubInfo. The loading is posted to the view's message queue.
	 * @param epubInfo An 'EpubInfo' reference about to be loaded by epubWebView.
	 * @param isNightMode Whether to render in night mode.
	 */
	public void loadEpub(final EpubInfo epubInfo, final boolean isNightMode) {
		if (!new File(epubInfo.path).exists()) throw new IllegalArgumentException(String.format("Requested path '%s' doesn't exist", epubInfo.path));
		post(new Runnable(){
			@Override
			public void run() {
				
        		Log.e(TAG," LOAD EPUB - PATH = " + epubInfo.path);

        		File f = new File(epubInfo.path);
				if (f.isDirectory()) {
					epubType = EpubType.FOLDER;
					epubBaseUrl = "file://" + epubInfo.path;
					if (!epubBaseUrl.endsWith("/")) epubBaseUrl += "/";
				} else {
					String lower = epubInfo.path.toLowerCase();
					if (lower.endsWith(".epub") || lower.endsWith(".tbx")) {
						if (epubInfo.tbxKey != null && epubInfo.tbxKey.length != 32) {
							throw new IllegalArgumentException("Illegal key passed to loadEpub");
						}
						epubType = EpubType.TBX;
						epubBaseUrl = "file://" + epubInfo.path + "/";
						tbxPool = new TbxZipInputStream.TbxPool(epubInfo.path, epubInfo.tbxKey);
					} else {
						throw new IllegalArgumentException(String.format("Unsupported type '%s'", epubInfo.path));
					}
				}
				
				chapterCount = epubInfo.chapterInfos.size();
				chaptersFolderName = epubInfo.baseUrl; 
				String epubPath = (epubBaseUrl + epubInfo.baseUrl);
				String epubHTML = generatePage(epubInfo);
				
				Log.e("TGY", " EPUB PATH = " + epubPath);

				EpubWebView.super.loadDataWithBaseURL(epubPath, epubHTML, "text/html", "UTF-8", null);
				if (isNightMode) setNightMode(isNightMode);
				epubLoaded = true;
			}});
	}
	
	@Override public void loadData(String data, String mimeType, String encoding) {
		Logger.e(TAG, "******* LoadData was called !!! Only loadEpub() is supported by this class. Params: " + data);
	}
	
	@Override public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		Logger.e(TAG, "******* loadDataWithBaseURL was called !!! Only loadEpub() is supported by this class. Params: " + data + "," + data);
	}
	
	@Override public void loadUrl(String url) {
		Logger.e(TAG, "******* loadUrl was called !!! Only loadEpub() is supported by this class. Params: " + url);
		super.loadUrl(url);
	}
	
	@Override public void loadUrl(String url, Map<String, String> extraHeaders) {
		Logger.e(TAG, "******* loadUrl was called !!! Only loadEpub() is supported by this class. Params: " + url);
	}
	
	/** Execute a piece of javascript code within the existing WebView execution context.
	 * If in blocking mode, do not proceed in case the previous request wasn't complete yet.
	 * @param js A piece of well-suited and ready-to-go JavaScript.
	 * @return true in case the code was indeed sent to the JavaScript unit for execution, false otherwise.
	 */
	private boolean runJS(String js, Integer requestIdExpectedOnPfi) {
		// In blocking mode, a request with an ID is rejected until the previous one was acknowledged
		if (isBlockingMode && requestIdExpectedOnPfi != null) {
			boolean pended = pendRequestId(requestIdExpectedOnPfi);
			if (!pended) {
				Logger.v(TAG, "******* rejecting " + js + ", requestId " + pendingRequests.get(0) + " already running");
				return false;
			}
		}
		super.loadUrl("javascript:" + js, null);
		return true;
	}

	/** Store a request ID in the pendingRequests list, unless another request is already pending.
	 * @param requestId A request ID.
	 * @return true if the request ID was stored, false if another request is pending.
	 */
	private boolean pendRequestId(int requestId) {
		synchronized (pendingRequests) {
			boolean b = pendingRequests.size() == 0;
			if (b) pendingRequests.add(requestId); else if (pendingRequests.size() > 1) {
				Logger.e(TAG, "FATAL ERROR on pendRequestId(): pendingRequests size is " + pendingRequests.size() + ", requestId " + requestId);
			}
			return b;
		}
	}
	
	/** Clear the pending request ID.
	 * Logs an error in case there is no single pending request, unless requestId is REQUEST_ID_INITIAL.
	 * @param requestId A request ID, typically provided from a returned onPageFlip() call.
	 */
	private void matchRequestId(int requestId) {
		synchronized (pendingRequests) {
			if (pendingRequests.size() == 1) {
				pendingRequests.clear();
			} else if (requestId != REQUEST_ID_INITIAL) {
				Logger.e(TAG, "FATAL ERROR on matchRequestId(): pendingRequests size is " + pendingRequests.size() + ", requestId " + requestId);
			}
		}
	}

	/** Escape a value for use inside a single-quoted JavaScript string literal. */
	private static String escapeJsString(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private String generatePage(final EpubInfo epubInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append("<!DOCTYPE html>");
		builder.append("<html><head>");
		if (epubInfo.isFixedLayout) {
			builder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>");
		}
		builder.append("<style type=\"text/css\">");
		builder.append("html,body{border:0;margin:0;padding:0;}");
		builder.append("#reader{width:100%;height:100%;position:absolute;border:none;margin:0;padding:0;}");
		builder.append("#readerFrame{width:100%;height:100%;position:absolute;border:none;margin:0;padding:0}");
		builder.append(String.format("#readerPadding{position:absolute;overflow:hidden;left:%dpx;top:%dpx;right:%dpx;bottom:%dpx;}", padL, padT, padR, padB));
		builder.append("</style>");
		builder.append("<script type=\"text/javascript\">");
		
		String forceSingleColumn = (DeviceUtils.getDeviceSizeInInches() >= MIN_SIZE_FOR_TWO_COLUMNS) ? "false" : "true";
		builder.append("var forceSingleColumn=" + forceSingleColumn + ";");
		String skeletonFile = epubInfo.isFixedLayout ? "syvozoFixedLayout.js" : "syvozoReflowable.js";
		String skeletonText = null;
		try {
			skeletonText = streamToString(getContext().getAssets().open(skeletonFile));
		} catch (IOException ioe) {
			Logger.e(TAG, "Failed to get page skeleton from stream" , ioe);
			ioe.printStackTrace();
		}
		builder.append(skeletonText);
		
		int componentsCount = epubInfo.chapterInfos.size();
		builder.append("Tbx.componentIds=['");
		for (int i=0; i<componentsCount; i++) {
			String txt = epubInfo.chapterInfos.get(i).chapterSource;
			if (txt.indexOf('\\') >= 0) txt = txt.replace("\\", "\\\\");
			if (txt.indexOf('\'') >= 0) txt = txt.replace("'", "\\'");
			builder.append(txt);
			if (i == componentsCount-1) builder.append("'];"); else builder.append("','");
		}

		builder.append("Tbx.highlights=[");
		for (int i=0; i<componentsCount; i++) {
			List<HighlightInfo> currChapHighlights = epubInfo.chapterInfos.get(i).highlights;
			if (currChapHighlights != null) {
				builder.append(" [ ");

				for (int j = 0, n = currChapHighlights.size() ; j < n ; j++) {
					HighlightInfo hi = currChapHighlights.get(j);
					builder.append(String.format("{fromNode:'%s',toNode:'%s'}", escapeJsString(hi.fromNode), escapeJsString(hi.toNode)));
					if (j < n - 1) builder.append(",");
				}

				builder.append(" ] ");
			} else {
				builder.append("null");
			}
			if (i == componentsCount-1) builder.append(" ];"); else builder.append(",");
		}
		
		if (epubInfo.chapterWeights != null && !epubInfo.chapterWeights.isEmpty()) {
			builder.append(String.format("Tbx.weights=[%s];", epubInfo.chapterWeights));
		}
		if (epubInfo.readingPosition != null && !epubInfo.readingPosition.isEmpty()) {
			builder.append(String.format("Tbx.initialLocus={%s};", epubInfo.readingPosition));
		}
		if (epubInfo.initialFontScale != 1.0d) {
			builder.append(String.format(Locale.US, "Tbx.initialFontScale=%.2f;", epubInfo.initialFontScale));
		}
		builder.append("</script>");
		builder.append("</head>");
		builder.append("<body onload='Tbx.onBodyLoad(document.getElementById(\"readerFrame\"))'><div id='reader'><div id='readerPadding'>");
		if (epubInfo.isFixedLayout) {
			builder.append("<iframe id='readerFrame' scrolling='yes'></iframe>");
		} else {
			builder.append("<iframe id='readerFrame' scrolling='no'></iframe>");
		}
		builder.append("</div></div></body></html>");
		return builder.toString();
	}
	
	/** Blur or unblur the text. onPageFlip() unblurs the text.
	 * @param blur whether to blur (true) or unblur (false).
	 */
	public void blurText(boolean blur) {
		if (blur) runJS("Tbx.blurText(true)", null); else runJS("Tbx.blurText(false)", null);
	}
	
	/** Move to the next page.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean nextPage(int requestId) {
		return runJS(String.format("Tbx.moveTo({direction:1},%d)", requestId), requestId);
	}

	/** Move to the previous page.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean prevPage(int requestId) {
		return runJS(String.format("Tbx.moveTo({direction:-1},%d)", requestId), requestId);
	}
	
	/** Navigate to the given chapter.
	 * @param chapterIndex A given chapter index, from #0 to #(ChapterCount-1).
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openChapter(int chapterIndex, int requestId) {
		return runJS(String.format("Tbx.moveTo({compIndex:%d},%d)", chapterIndex, requestId), requestId);
	}
	
	/** Navigate to a relative position within the book.
	 * @param globalPercent percent [0..1] within book at which to moveTo to, given that the content of the whole book is considered.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openLocation(double globalPercent, int requestId) {
		// The percent is decreased by FLOAT_POINT_CORRECTION before being sent
		return runJS(String.format(Locale.US, "Tbx.moveTo({percent:%.8f},%d)", globalPercent - FLOAT_POINT_CORRECTION, requestId), requestId);
	}
	
	/** Navigate to the given chapter and a relative position within.
	 * @param chapterIndex A given chapter index, from #0 to #(ChapterCount-1).
	 * @param localPercent percent [0..1] within chapter at which to moveTo to, given that the content of a single chapter is considered. 
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openLocation(int chapterIndex, double localPercent, int requestId) {
		// The percent is increased by FLOAT_POINT_CORRECTION before being sent
		return runJS(String.format(Locale.US, "Tbx.moveTo({compIndex:%d,percent:%.8f},%d)", chapterIndex, localPercent + FLOAT_POINT_CORRECTION, requestId), requestId);
	}

	/** Navigate to the given chapter and a page within.
	 * @param chapterIndex A given chapter index, from #0 to #(ChapterCount-1).
	 * @param pageNumber page within the chapter at which to moveTo to.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openLocation(int chapterIndex, int pageNumber, int requestId) {
		return runJS(String.format("Tbx.moveTo({compIndex:%d,page:%d},%d)", chapterIndex, pageNumber, requestId), requestId);
	}
	
	/** Navigate to the given chapter and a page within, optionally counted from the chapter's end.
	 * @param chapterIndex A given chapter index, from #0 to #(ChapterCount-1).
	 * @param pageFromBook page at which to moveTo to.
	 * @param isBackRequest whether the page is counted back from the chapter's end.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openLocation(int chapterIndex, int pageFromBook, boolean isBackRequest, int requestId) {
		
		if (!isBackRequest)
			return openLocation(chapterIndex, pageFromBook, requestId);
		else
			return runJS(String.format("Tbx.moveTo({compIndex:%d,pagesBack:%d},%d)", chapterIndex, pageFromBook, requestId), requestId);
	}
	
	/** Navigate to a location given by a URL, such as a link from a table of contents.
	 * @param url The target URL.
	 * @param requestId An onPageFlip() request/callback ID.
	 * @return true if request was accepted.
	 */
	public boolean openLocation(String url, int requestId) {
		return runJS(String.format("Tbx.moveTo({url:'%s'},%d)", escapeJsString(url), requestId), requestId);
	}
	
	/** Set the font scale used to render the book, keeping the given position.
	 * @param fontScale Scaling factor: 1 for the default font size.
	 * @param next a callback, called once on the next page flip.
	 * @return true if request was accepted.
	 */
	public boolean setFontScale(double fontScale, int chapterIndex, double localPercent, OnPageFlipListener next) {
		onPostFontChangeListener = next;
		return runJS(String.format(Locale.US, "Tbx.setFontScale(%.2f,{compIndex:%d,percent:%.8f})", fontScale, chapterIndex, localPercent + FLOAT_POINT_CORRECTION), REQUEST_ID_PREFERENCES);
	}

	/** Set the font scale used to render the book.
	 * @param fontScale Scaling factor: 1 for the default font size.
	 * @param next a callback, called once on the next page flip.
	 * @return true if request was accepted.
	 */
	public boolean setFontScale(double fontScale, OnPageFlipListener next) {
		onPostFontChangeListener = next;
		return runJS(String.format(Locale.US, "Tbx.setFontScale(%.2f)", fontScale), REQUEST_ID_PREFERENCES);
	}
	
	/** Notify the JavaScript of a size change; only done once the book is loaded.
	 * @param width The new width.
	 * @param height The new height.
	 * @return true if request was accepted.
	 */
	private boolean prepareToResize(int width, int height) {
		return ((currentState.get() != EpubWebView.STATE_LOADED) ? false : 
				runJS(String.format("Tbx.prepareToResize(%d,%d)", width, height), REQUEST_ID_RESIZE));
	}
	
	public boolean nextPage() {
		return nextPage(REQUEST_ID_NEXT_PAGE);
	}
	
	public boolean prevPage() {
		return prevPage(REQUEST_ID_PREV_PAGE);
	}
	
	public boolean openChapter(int chapterIndex) {
		return openChapter(chapterIndex, REQUEST_ID_OPEN_CHAPTER_INDEX);
	}
	
	public boolean openLocation(double globalPercent) {
		return openLocation(globalPercent, REQUEST_ID_OPEN_GLOBAL_PERCENT);
	}

	public boolean openLocation(int chapterIndex, double localPercent) {
		return openLocation(chapterIndex, localPercent, REQUEST_ID_OPEN_LOCAL_PERCENT);
	}
	public boolean openLocation(int chapterIndex, int pageNum) {
		return openLocation(chapterIndex, pageNum, REQUEST_ID_OPEN_PAGE_NUMBER);
	}
	
	public boolean openLocation(int chapterIndex, int pageFromBook, boolean isBackBook) {
		return openLocation(chapterIndex, pageFromBook, isBackBook, REQUEST_ID_OPEN_PAGE_NUMBER);
	}
	
	public boolean openLocation(String url) {
		return openLocation(url, REQUEST_ID_OPEN_URL);
	}
	
	/** Start or modify a text selection range. Only done when user selection is allowed.
	 * @param left Where the selection should start from, in view coordinates.
	 * @param top Where the selection should start from, in view coordinates.
	 */
	public void setSelectionStart(int left, int top) {
		if (allowUserSelection) {
			runJS(String.format("Tbx.setSelectionStart(%d,%d)", left - padL, top - padT), null);
		}
	}

	/** Modify the text selection range, by updating its end.
	 * @param right Where the selection should end, in view coordinates.
	 * @param bottom Where the selection should end, in view coordinates.
	 */
	public void setSelectionEnd(int right, int bottom) {
		runJS(String.format("Tbx.setSelectionEnd(%d,%d)", right - padL, bottom - padT), null);
	}

	/** Clear any active text selection ranges.
	 */
	public void clearSelection() {
		runJS("Tbx.clearSelection()", null);
	}

	/** Highlight the currently selected text range.
	 */
	public void highlightSelection() {
		runJS("Tbx.highlightSelection()", null);
	}

	/** Request that information about a selected range be dispatched.
	 * Normally called right after #onSelectionRangeChanged with 'hasText' true,
	 * to retrieve specific text info for that range.
	 */
	public void requestSelectedTextInfo() {
		runJS("Tbx.requestSelectedTextInfo()", null);
	}

	/** Render in night mode.
	 * @param nightMode Whether to render in night mode (true) or day mode (false).
	 */
	public void setNightMode(boolean nightMode) {
		if (nightMode) runJS("Tbx.setNightMode(true)", null); else runJS("Tbx.setNightMode(false)", null);
		isNightMode = nightMode;
	}
	
	/** Return latest page flip info.
	 * @return null if no page flip occurred until now, page flip info otherwise.
	 */
	public PageFlipInfo getLatestPageFlipInfo() {
		return latestPageFlipInfo;
	}

	/** Return latest text selection range info.
	 * @return null if no text was yet selected, text selection info otherwise.
	 */
	public SelectionRangeInfo getLastSelectionRangeInfo() {
		return lastSelectionRangeInfo;
	}

	/** Return latest selected text info received.
	 * @return null if no text was yet selected, selected text info otherwise.
	 */
	public SelectedTextInfo getLastSelectedTextInfo() {
		return lastSelectedTextInfo;
	}

	/** @return number of chapters.
	 */
	public int getChapterCount() {
		return chapterCount;
	}
	
	/** @return current chapter's index (-1 if n/a).
	 */
	public int getChapterIndex() {
		return latestPageFlipInfo == null ? -1 : latestPageFlipInfo.chapterIndex;
	}
	
	/** @return whether the last observed state is considered first page or not.
	 */
	public boolean isFirstPage() {
		return (latestPageFlipInfo == null) ? true : (latestPageFlipInfo.chapterIndex == 0 && latestPageFlipInfo.pageNumInChapter == 1);
	}
	
	/** @return whether the last observed state is considered last page or not.
	 */
	public boolean isLastPage() {
		return (latestPageFlipInfo == null) ? true : (latestPageFlipInfo.chapterIndex == chapterCount - 1 && latestPageFlipInfo.pageNumInChapter == latestPageFlipInfo.chapterPageCount);
	}
	
	/** @return the latest reported state (one of the STATE_ constants).
	 */
	public int getState() {
		return currentState.get();
	}

	/**
	 * Call from JS. Receive a log message.
	 */
	private void onLog(final LogInfo logInfo) {
		if (logInfo.isWarning) Logger.w(TAG_JS, logInfo.msg); else Logger.i(TAG_JS, logInfo.msg);
		if (onLogListener != null) onLogListener.onLog(this, logInfo);
	}

	/**
	 * Call from JS. Receive an event.
	 */
	private void onEvent(final EventInfo eventInfo) {
		Logger.i(TAG_JS, eventInfo.eventName);
		currentState.set(eventInfo.state);
		if (onGeneralEventListener != null) onGeneralEventListener.onGeneralEvent(this, eventInfo);
	}

	/**
	 * Call from JS. Receive serialized 'weight' information.
	 */
	private void onWeights(String serializedWeights) {
		if (onWeightsListener != null) onWeightsListener.onWeights(this, serializedWeights);
	}

	/**
	 * Call from JS. Receive latest information about percent within the book, when page changed.
	 */
	private void onPageFlip(final PageFlipInfo pageFlipInfo) {
		Logger.i(TAG_JS, String.format(
				"New Page: %.3f%% - %.3f%%, "
				+ "Page %d (out of %d) In Chap%d (%.3f%% - %.3f%%) "
				+ " [request %d]. Prev Position=Chapter %d, %f pct from top",
				pageFlipInfo.pctInBookAtTop * 100d, pageFlipInfo.pctInBookAtBottom * 100d,
				pageFlipInfo.pageNumInChapter, pageFlipInfo.chapterPageCount, pageFlipInfo.chapterIndex, 
				pageFlipInfo.pctInChapterAtTop * 100d, pageFlipInfo.pctInChapterAtBottom * 100d,  
				pageFlipInfo.requestId,
				pageFlipInfo.prevPosition.chapterIndex, pageFlipInfo.prevPosition.pctInChapterAtTop));
		
		
		blurText(false);
		if (isBlockingMode) matchRequestId(pageFlipInfo.requestId);
		if (onPostFontChangeListener != null) {
			onPostFontChangeListener.onPageFlip(this, pageFlipInfo);
			onPostFontChangeListener = null; // one-time listener
		}
		if (onPageFlipListener != null) onPageFlipListener.onPageFlip(this, pageFlipInfo);
		latestPageFlipInfo = pageFlipInfo;
	}

	/**
	 * Call from JS. Indicates failure to perform an operation (such as moveTo).
	 */
	private void onRequestError(final RequestErrorInfo requestErrorInfo) {
		Logger.w(TAG, requestErrorInfo.errMsg);
		if (isBlockingMode) matchRequestId(requestErrorInfo.requestId);
		if (onCustomRenderListener != null) onCustomRenderListener.onRequestError(this, requestErrorInfo.requestId);
	}
	
	/**
	 * Call from JS. Text selection range changed, with the selection's view coordinates.
	 */
	private void onSelectionRangeChanged(final SelectionRangeInfo selectionRangeInfo) {
		Logger.i(TAG_JS, String.format("Text Selected At (%d,%d - %d,%d)", selectionRangeInfo.left, selectionRangeInfo.top, selectionRangeInfo.right, selectionRangeInfo.bottom));
		boolean autoRequestSelected = false;
		boolean hasUncommittedSelection = selectionRangeInfo.hasText;
		
		if (allowUserSelection) {
			boolean isDragging = startHandle.isDragging() || endHandle.isDragging();
			if (selectionRangeInfo.hasText) {
				startHandle.show(left + selectionRangeInfo.left, top + selectionRangeInfo.top, 0.85f);
				endHandle.show(left + selectionRangeInfo.right, top + selectionRangeInfo.bottom, 0.85f);
				if (!isDragging) {
					autoRequestSelected = true;
				}
			} else {
				// If nothing was selected, hide the handles unless one is being dragged:
				if (!isDragging) {
					startHandle.hide();
					endHandle.hide();
				} else {
					hasUncommittedSelection = true;
				}
			}
		}

		if (onTextSelectionListener != null) {
			onTextSelectionListener.onSelectionRangeChanged(this, hasUncommittedSelection, selectionRangeInfo);
			if (autoRequestSelected) {
				requestSelectedTextInfo();
			}
		}
		
		lastSelectionRangeInfo = selectionRangeInfo;
	}

	/**
	 * Call from JS. Receive the text selected by user.
	 */
	private void onTextSelected(final SelectedTextInfo textInfo) {
		Logger.i(TAG_JS, "Text Selected = '" + textInfo.textContent + "'");
		if (onTextSelectionListener != null) onTextSelectionListener.onTextSelected(this, textInfo);
		lastSelectedTextInfo = textInfo;
	}

	public OnGeneralEventListener getOnGeneralEventListener() { return onGeneralEventListener; }
	public void setOnGeneralEventListener(final OnGeneralEventListener next) {
		onGeneralEventListener = next;
	}
	
	public OnWeightsListener getOnWeightsListener() { return onWeightsListener;	}
	public void setOnWeightsListener(final OnWeightsListener next) {
		onWeightsListener = next;
	}
	
	public OnPageFlipListener getOnPageFlipListener() { return onPageFlipListener; }
	public void setOnPageFlipListener(final OnPageFlipListener next) {
		onPageFlipListener = next;
	}
	
	public OnTextSelectionListener getOnTextSelectionListener() { return onTextSelectionListener; }
	public void setOnTextSelectionListener(final OnTextSelectionListener next) {
		onTextSelectionListener = next;
	}
	
	public OnCustomRenderListener getOnCustomRenderListener() { return onCustomRenderListener; }
	public void setOnCustomRenderListener(OnCustomRenderListener onCustomRenderListener) {
		this.onCustomRenderListener = onCustomRenderListener;
		initRenderBitmap();
	}
	
	private String streamToString(InputStream is) throws IOException {
		String encoding = "UTF-8";
	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    try {
	        Reader reader = new BufferedReader(new InputStreamReader(is, encoding));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	    } finally {
	        is.close();
	    }
	    return writer.toString();
	}
	
	public void saveTextFile(String text, String fileName) {
		String exportDir = getContext().getExternalFilesDir(null).getAbsolutePath();
	    File file = new File(exportDir, fileName);
	    try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, false))) {
	        buf.append(text);
	        buf.newLine();
	    } catch (FileNotFoundException e) {
			Logger.e(TAG, "Failed to save text file", e);
	    } catch (IOException e) {
			Logger.e(TAG, "Failed to save text file", e);
	    }
	}
	
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		
		Logger.d(TAG, "in shouldInterceptRequest for 2 " + url);
		
		WebResourceResponse webResourceResponse=null;
	    String urlWithoutAnchor = URLUtil.stripAnchor(url);
	    String fileUrl = urlWithoutAnchor;
		
	    // Reads binary file and returns data
	    byte[] bytes;
	    
		try {
			bytes = readEntireFileUsingFileInputStream(fileUrl);
			String mime = "audio/mpeg" ;

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

			webResourceResponse =  new WebResourceResponse(mime, "UTF-8", byteArrayInputStream);


		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
	    return webResourceResponse;
	}
	
	private byte[] readEntireFileUsingFileInputStream(String fileUrl)
			throws IOException {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		String filename = StringUtils.truncateFileScheme(fileUrl);

		try {
			File file = new File(filename);
			fileInputStream = new FileInputStream(file);
			int size = fileInputStream.available();
			byte[] buffer = new byte[size];
			Logger.d(TAG, String.format("fileInputStream.available = %d", size));
			int n;
			while ((n = fileInputStream.read(buffer)) != -1) 
			{
				content.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			Logger.e(TAG, String.format("readEntireFileUsingFileInputStream(): File not found %s", filename));
		} catch (IOException e) {
			Logger.e(TAG, String.format("readEntireFileUsingFileInputStream: Failed to read file %s", filename));
		} finally {
			if (fileInputStream != null) fileInputStream.close();
		}

		return content.toByteArray();
	}
	
	private static enum EpubType {
		FOLDER, TBX
	}
	
	public static final int STATE_NOT_LOADED = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_PROCESSING = 3;
	public static final int STATE_LOADED = 4;
	
	public static final int REQUEST_ID_UNSPECIFIED = 0; 
	public static final int MIN_CUSTOM_REQUEST_ID = 100;
	public static final int REQUEST_ID_INITIAL = -1;
	public static final int REQUEST_ID_PREFERENCES = -2;
	public static final int REQUEST_ID_RESIZE = -3;
	public static final int REQUEST_ID_NEXT_PAGE = -10;
	public static final int REQUEST_ID_PREV_PAGE = -11;
	public static final int REQUEST_ID_OPEN_CHAPTER_INDEX = -12;
	public static final int REQUEST_ID_OPEN_GLOBAL_PERCENT = -13;
	public static final int REQUEST_ID_OPEN_LOCAL_PERCENT = -14;
	public static final int REQUEST_ID_OPEN_PAGE_NUMBER = -15;
	public static final int REQUEST_ID_OPEN_URL = -16;
	

	public static final int MIN_SIZE_FOR_TWO_COLUMNS = 9; // Minimum device size in inches for two columns
	
	public static final double FLOAT_POINT_CORRECTION = 1e-7; // Offset applied to percents sent to JS
	
	//--------------------------------------------------------------------------------------
	// Public lightweight inner types:
	//--------------------------------------------------------------------------------------
	
	/** Event called on every general event received from JS.
	 */
	public static interface OnGeneralEventListener {
		void onGeneralEvent(EpubWebView sender, EventInfo eventInfo);
	}
	
	/** Event called whenever weight information comes from JS.
	 * The serialized weights may be null. 
	 */
	public static interface OnWeightsListener {
		void onWeights(EpubWebView sender, String serilizedWeights);
		void onError(EpubWebView sender, Throwable ex, boolean allowRetry);
	}
	
	/** Event called whenever a log message is received from JS.
	 */
	public static interface OnLogListener {
		void onLog(EpubWebView sender, LogInfo logInfo);
	}
	
	/** Event called whenever page flip information comes from JS.
	 * Includes chapter index, page and percent within chapter/book.
	 */
	public static interface OnPageFlipListener {
		void onPageFlip(EpubWebView sender, PageFlipInfo pageFlipInfo);
	}
	
	/** Event called on text selection range changes and on selected text information, as sent from JS.
	 */
	public static interface OnTextSelectionListener {
		void onSelectionRangeChanged(EpubWebView sender, boolean hasUncommittedSelection, SelectionRangeInfo selectionRangeInfo);
		void onTextSelected(EpubWebView sender, SelectedTextInfo textInfo);
	}
	
	public static interface OnCustomRenderListener {
		void onRequestError(EpubWebView sender, final int requestId);
		boolean isRenderingNeeded(EpubWebView sender, final PageFlipInfo pageFlipInfo); 
		void onRender(EpubWebView sender, final PageFlipInfo pageFlipInfo, final Bitmap canvasBitmap);
	}
	
	public static class RequestErrorInfo {
		public final int requestId;
		public final String errMsg;
		public RequestErrorInfo(int requestId, String errMsg) {
			this.requestId = requestId;
			this.errMsg = errMsg;
		}
	}
	
	public static class EventInfo {
		public final String eventName;
		public final int state;
		public EventInfo(String eventName, int state) {
			this.eventName = eventName;
			this.state = state;
		}
	}
	
	public static class PageFlipInfo {
		public final double pctInBookAtTop;
		public final double pctInBookAtBottom;
		public final double pctInChapterAtTop;
		public final double pctInChapterAtBottom;
		public final int pageNumInChapter;
		public final int chapterPageCount;
		public final int chapterIndex; // 0-based
		public final int requestId;
		public Locus prevPosition = null;
		
		private PageFlipInfo(int prevChapterIndex, double prevPctInChapterAtTop,
								double pctInBookAtTop, double pctInBookAtBottom,
								double pctInChapterAtTop, double pctInChapterAtBottom,
								int pageNumInChapter, int chapterPageCount, 
								int chapterIndex, int requestId) {
			this.pctInBookAtTop = pctInBookAtTop;
			this.pctInBookAtBottom = pctInBookAtBottom;
			this.pctInChapterAtTop = pctInChapterAtTop;
			this.pctInChapterAtBottom = pctInChapterAtBottom;
			this.pageNumInChapter = pageNumInChapter;
			this.chapterPageCount = chapterPageCount;
			this.chapterIndex = chapterIndex;
			this.requestId = requestId; 
			prevPosition = new Locus(prevChapterIndex, prevPctInChapterAtTop); 
		}
	}
	
	public static class LogInfo {
		public final String msg;
		public final boolean isWarning;
		public LogInfo(String msg, boolean isWarning) {
			this.msg = msg;
			this.isWarning = isWarning;
		}
	}
	
	public static class SelectionRangeInfo {
		public final boolean hasText;
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;
		private SelectionRangeInfo(boolean hasText, int left, int top, int right, int bottom) {
			this.hasText = hasText;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
	
	public static class SelectedTextInfo {
		public final String textContent;
		public final String pathFrom;
		public final String pathTo;
		private SelectedTextInfo(String textContent, String pathFrom, String pathTo) {
			this.textContent = textContent;
			this.pathFrom = pathFrom;
			this.pathTo = pathTo;
		}
	}
	
	public static class Locus {
		public int chapterIndex;
		public double pctInChapterAtTop;
		
		public Locus(final int chapterIndex, final double pctInChapterAtTop) {
			this.chapterIndex = chapterIndex;
			this.pctInChapterAtTop = pctInChapterAtTop;
		}
		
		public void set(final int chapterIndex, final double pctInChapterAtTop) {
			this.chapterIndex = chapterIndex;
			this.pctInChapterAtTop = pctInChapterAtTop;
		}
		
		public boolean equalPosition(Locus locus) {
			return (locus.chapterIndex == chapterIndex) && (locus.pctInChapterAtTop == pctInChapterAtTop);
		}
	}
	
	public static class HighlightInfo {
		public final String fromNode;
		public final String toNode;
		public HighlightInfo(String fromNode, String toNode) {
			this.fromNode = fromNode;
			this.toNode = toNode;
		}
	}

	public static class ChapterInfo {
		public final String chapterSource;
		private List<HighlightInfo> highlights;

		public ChapterInfo(String chapterSource) {
			this.chapterSource = chapterSource;
		}

		public void addHighlight(String fromId, String toNode) {
			if (highlights == null) highlights = new ArrayList<HighlightInfo>(); 
			highlights.add(new HighlightInfo(fromId, toNode));
		}
	}
	
	public static class EpubInfo {
		public Locus initialLocus;
		public final String path;
		public final String baseUrl;
		public List<ChapterInfo> chapterInfos; 
		public boolean isFixedLayout;
		public String chapterWeights;
		public String readingPosition;
		public double initialFontScale = 1.0d;
		public byte[] tbxKey;
		
		public EpubInfo(final String epubPath, final String epubPathBaseUrl, final List<ChapterInfo> chapterInfos) {
			this.path = epubPath;
			this.baseUrl = epubPathBaseUrl; 
			this.chapterInfos = chapterInfos;
		}
		
		public EpubInfo(final String epubPath, final String epubPathBaseUrl, final List<ChapterInfo> chapterInfos,
				final boolean isFixedLayout, final String chapterWeights, final String readingPosition,
				final double initialFontScale, final byte[] tbxKey) {
			this.path = epubPath;
			this.baseUrl = epubPathBaseUrl; 
			this.chapterInfos = chapterInfos;
			this.isFixedLayout = isFixedLayout;
			this.chapterWeights = chapterWeights;
			this.readingPosition = readingPosition;
			this.initialFontScale = initialFontScale;
			this.tbxKey = tbxKey; 
		}
	}
	
	// Exposed to JavaScript as 'syvozo'; forwards the calls to the UI thread via the handler
	class AndroidBridge {
		static final int MSG_LOG = 0;
		static final int MSG_EVENT = 1;
		static final int MSG_WEIGHTS = 2;
		static final int MSG_PAGE_FLIP = 3;
		static final int MSG_REQUEST_ERROR = 4;
		static final int MSG_SELECTION_CHANGED = 5;
		static final int MSG_TEXT_SELECTED = 6;
		
		private AndroidBridgeHandler handler;
		
		public AndroidBridge(AndroidBridgeHandler handler) {
			this.handler = handler;
		}
		
		@JavascriptInterface
		public void onLog(final String message, boolean isWarning) {
			LogInfo logInfo = new LogInfo(message, isWarning);
			Message.obtain(handler, MSG_LOG, logInfo).sendToTarget();
		}
		
		@JavascriptInterface
		public void onEvent(String eventName, int state) {
			EventInfo eventInfo = new EventInfo(eventName, state);
			Message.obtain(handler, MSG_EVENT, eventInfo).sendToTarget();
		}
		
		@JavascriptInterface
		public void onWeights(String serializedWeights) {
			if (serializedWeights == null) {
				Message.obtain(handler, MSG_WEIGHTS, null).sendToTarget();
			} else {
				Message.obtain(handler, MSG_WEIGHTS, serializedWeights).sendToTarget();
			}
		}
		
		@JavascriptInterface
		public void onPageFlip(int prevChapterIndex, double prevPctInChapterAtTop,
				double pctInBookAtTop, double pctInBookAtBottom,
				double pctInChapterAtTop, double pctInChapterAtBottom,
				int pageNumInChapter, int chapterPageCount, 
				int chapterIndex, int requestId) {
			PageFlipInfo pageFlipInfo = new PageFlipInfo(prevChapterIndex, prevPctInChapterAtTop,
					pctInBookAtTop, pctInBookAtBottom,
					pctInChapterAtTop, pctInChapterAtBottom,
					pageNumInChapter, chapterPageCount, 
					chapterIndex, requestId);
			Message.obtain(handler, MSG_PAGE_FLIP, pageFlipInfo).sendToTarget();
		}
		
		@JavascriptInterface
		public void onRequestError(int requestId, String errMsg) {
			RequestErrorInfo requestErrorInfo = new RequestErrorInfo(requestId, errMsg);
			Message.obtain(handler, MSG_REQUEST_ERROR, requestErrorInfo).sendToTarget();
		}

		@JavascriptInterface
		public void onSelectionRangeChanged(boolean hasText, int left, int top, int right, int bottom) {
			// Add the padding to get view coordinates:
			SelectionRangeInfo selectionRangeInfo = new SelectionRangeInfo(hasText, left + EpubWebView.this.padL, top + EpubWebView.this.padT, right + EpubWebView.this.padL, bottom + EpubWebView.this.padT);
			Message.obtain(handler, MSG_SELECTION_CHANGED, selectionRangeInfo).sendToTarget();
		}

		@JavascriptInterface
		public void onTextSelected(String textContent, String pathFrom, String pathTo) {
			SelectedTextInfo textInfo = new SelectedTextInfo(textContent, pathFrom, pathTo);
			Message.obtain(handler, MSG_TEXT_SELECTED, textInfo).sendToTarget();
		}
	}
	
	static class AndroidBridgeHandler extends Handler {
		private final EpubWebView epubWebView;
		
		public AndroidBridgeHandler(EpubWebView epubWebView) {
			this.epubWebView = epubWebView;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AndroidBridge.MSG_LOG:
				epubWebView.onLog((LogInfo) msg.obj);
				break;
			case AndroidBridge.MSG_EVENT:
				epubWebView.onEvent((EventInfo) msg.obj);
				break;
			case AndroidBridge.MSG_WEIGHTS:
				epubWebView.onWeights((String) msg.obj);
				break;
			case AndroidBridge.MSG_PAGE_FLIP:
				epubWebView.onPageFlip((PageFlipInfo) msg.obj);
				break;
			case AndroidBridge.MSG_REQUEST_ERROR:
				epubWebView.onRequestError((RequestErrorInfo) msg.obj);
				break;
			case AndroidBridge.MSG_SELECTION_CHANGED:
				epubWebView.onSelectionRangeChanged((SelectionRangeInfo) msg.obj);
				break;
			case AndroidBridge.MSG_TEXT_SELECTED:
				epubWebView.onTextSelected((SelectedTextInfo) msg.obj);
				break;
			}
		}
	}
	
	
}
