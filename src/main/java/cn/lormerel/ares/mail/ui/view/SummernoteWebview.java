/*
 * Hosts a Summernote rich-text editor, loaded from an app asset page, and drives it from Java by
 * injecting JavaScript. The page replies through a JavaScript interface registered as "android".
 * Each constructor sets the file-picker request code to 1 and calls enable_summernote, which
 * configures the view, loads the page and sends file-chooser requests to the host Activity as an
 * image picker. The host must pass its results back through onActivityResult. getHTML queues a
 * callback, and the bridge later removes the oldest one on the compose activity's UI thread.
 */
package cn.lormerel.ares.mail.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

public class SummernoteWebview extends WebView {

	/**
	 * Request code that onActivityResult matches against; it starts at 1 and can be changed with
	 * setRequestCodeforFilepicker.
	 */
	private int REQUEST_FILE_PICKER;
	/**
	 * Filled by the openFileChooser overloads, while the array form below is filled by
	 * onShowFileChooser; onActivityResult clears both after each matching result.
	 */
	private ValueCallback<Uri> mFilePathCallback;
	private ValueCallback<Uri[]> mFilePathCallbackArray;
	private MailComposeActivity mailComposeActivity;
	/**
	 * Callbacks waiting for getHTML replies, in FIFO order; each reply from the page removes the
	 * head, so replies pair with requests in the order they were made.
	 */
	private Queue<HTMLContentCallback> mHTMLContentCallbacks = new LinkedList<>();

	Context context;

	String contentHTML = "";

	public interface HTMLContentCallback{
		void onGetHTMLContent(String html);
	}

	public SummernoteWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		REQUEST_FILE_PICKER = 1;
		this.context = context;
		enable_summernote();

	}

	public SummernoteWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		REQUEST_FILE_PICKER = 1;
		this.context = context;
		enable_summernote();
	}

	public SummernoteWebview(Context context) {
		super(context);
		REQUEST_FILE_PICKER = 1;
		this.context = context;
		enable_summernote();
	}


	public void enable_summernote() {

		this.getSettings().setDefaultTextEncodingName("utf-8");
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The bridge becomes window.android in the page, which calls its getHTML and
		// notifyUpdateCurrentStyle methods.
		this.addJavascriptInterface(new MyJavaScriptInterface(), "android");

		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);


		// On API 16 and above, scripts in the file-based page may not read other file URLs or
		// content from other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.getSettings().setAllowFileAccessFromFileURLs(false);
			this.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		String url = "file:///android_asset/summernote.html";
		this.loadUrl(url);

		// Each chooser path casts context to Activity, so this view must be built with an Activity
		// context or a ClassCastException follows.
		this.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

				mFilePathCallback = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);

			}

			public void openFileChooser(ValueCallback uploadMsgs, String acceptType)
			{
				mFilePathCallback = uploadMsgs;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);

			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				mFilePathCallback = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);

			}

			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {

				mFilePathCallbackArray = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);

				// Returning true tells the WebView that this client will deliver the result
				// through filePathCallback.
				return true;

			}
		});
	}

	public void setMailComposeActivity(MailComposeActivity mailComposeActivity) {
		this.mailComposeActivity = mailComposeActivity;
	}

	public interface RequestInterceptor{
		WebResourceResponse shouldInterceptRequest(WebView view, String url);
	}

	public void setHTML(String argHtml, boolean enableEditor, RequestInterceptor requestInterceptor) {
		final String html = StringUtils.replace(argHtml, "src=\"//", "src=\"http://");
		// onPageFinished calls setHTML again with the same arguments, so the content is applied
		// again once the asset page has finished loading.
		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setHTML(html, enableEditor, requestInterceptor);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// The caller's interceptor is asked first; a null answer falls back to the default
				// handling.
				WebResourceResponse ret = null;
				if(requestInterceptor != null){
					ret = requestInterceptor.shouldInterceptRequest(view, url);
				}
				if(ret == null){
					ret = super.shouldInterceptRequest(view, url);
				}
				return ret;
			}
		});
		String loadHtml = html;
		// Fragments without html, head or body tags are wrapped in a UTF-8 document, e.g.
		// "<p>Hi</p>" becomes a full page; empty input is left unchanged.
		if(!TextUtils.isEmpty(loadHtml) && !loadHtml.contains("<html") && !loadHtml.contains("<head>") && !loadHtml.contains("<body>")){
			loadHtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>" + loadHtml + "</body></html>";
		}
		// evaluateJavascript exists only from KitKat, so older versions run the same scripts as
		// javascript: URLs.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			this.loadUrl("javascript:$('.summernote').summernote('reset');");
			// Backslashes are escaped before quotes so the added escapes are not doubled, e.g.
			// it's becomes it\'s; line breaks are removed because a single-quoted JS literal
			// cannot span lines.
			this.loadUrl("javascript:$('.summernote').summernote('code', '" + loadHtml.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "") + "');");
		}else{
			this.evaluateJavascript("javascript:$('.summernote').summernote('reset');", null);
			this.evaluateJavascript("javascript:$('.summernote').summernote('code', '" + loadHtml.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "") + "');", null);
		}
		if(enableEditor){
			enable();
		}else{
			disable();
		}
	}
	/**
	 * The reply comes back asynchronously through MyJavaScriptInterface.getHTML; if no compose
	 * activity is set, that reply is dropped and the callback stays queued.
	 */
	synchronized public void getHTML(HTMLContentCallback callback) {
		this.loadUrl("javascript:window.android.getHTML(document.getElementsByClassName('note-editable')[0].innerHTML);");
		mHTMLContentCallbacks.add(callback);
	}

	public void bold() {
		this.loadUrl("javascript:$('.summernote').summernote('bold');");
	}

	//align center
	public void textAlignCenter() {
		this.loadUrl("javascript:$('.summernote').summernote('justifyCenter');");
	}
	public void textAlignLeft() {
		this.loadUrl("javascript:$('.summernote').summernote('justifyLeft');");
	}
	public void insertUnorderedList() {
		this.loadUrl("javascript:$('.summernote').summernote('insertUnorderedList');");
	}

	/**
	 * After the size changes, the compose activity's bold state and font color are applied again
	 * through bold and foreColor.
	 */
	public void fontSize(int size) {
		this.loadUrl("javascript:$('.summernote').summernote('fontSize'," + size + ");");
		if(mailComposeActivity != null){
			if(mailComposeActivity.boldState == MailComposeActivity.BoldState.Bold){
				bold();
			}
			foreColor(mailComposeActivity.fontColor);
		}
	}

	public void foreColor(String color) {
		this.loadUrl("javascript:$('.summernote').summernote('foreColor', '" + color + "');");
	}

	public void disable(){
		this.loadUrl("javascript:$('.summernote').summernote('disable');");
	}
	public void enable(){
		this.loadUrl("javascript:$('.summernote').summernote('enable');");
	}

	public void setRequestCodeforFilepicker(int i) {
		this.REQUEST_FILE_PICKER = i;
	}

	/**
	 * A cancelled or empty pick delivers null, and both callbacks are then cleared so a later
	 * result with the same code is not delivered again.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == REQUEST_FILE_PICKER)
		{
			if(null != mFilePathCallback) {
				Uri result = null;
				if(intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.getData();
				}

				if(result != null) {
					Uri path = intent.getData();
					mFilePathCallback.onReceiveValue(path);
				} else {
					mFilePathCallback.onReceiveValue(null);
				}
			}

			if(null != mFilePathCallbackArray) {
				Uri result = null;
				if(intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.getData();
				}

				if(result != null) {
					Uri path = intent.getData();
					mFilePathCallbackArray.onReceiveValue(new Uri[]{path});
				} else {
					mFilePathCallbackArray.onReceiveValue(null);
				}
			}
			mFilePathCallback = null;
			mFilePathCallbackArray = null;
		}
	}

	/* An instance of this class will be registered as a JavaScript interface */
	class MyJavaScriptInterface
	{
		@JavascriptInterface
		public void getHTML(String html)
		{
			// Locks on the same view instance as the synchronized getHTML method.
			synchronized(SummernoteWebview.this) {
				if (mailComposeActivity != null) {
					mailComposeActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								contentHTML = html;
								// remove throws on an empty queue; the catch below logs that case.
								HTMLContentCallback callback = mHTMLContentCallbacks.remove();
								callback.onGetHTMLContent(contentHTML);
							}catch (Exception e){
								Log.d("xxx", "e=" + e);
							}
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void notifyUpdateCurrentStyle(String bold, String textAlign, String listStyle, String fontSize, String fontColor) {
			if (mailComposeActivity != null){
				mailComposeActivity.updateSummernoteButtonsState(SummernoteWebview.this, bold, textAlign, listStyle, fontSize, fontColor);
			}
		}
	}
}
