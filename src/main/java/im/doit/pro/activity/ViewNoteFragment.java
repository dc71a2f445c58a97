/*
 * Displays one note page in a WebView from a URL handed in through newInstance's arguments. Each
 * load shows a progress dialog that the WebViewClient closes when the page finishes or fails.
 * reload repeats the same load, so it works only after onCreateView has created the WebView.
 */
package im.doit.pro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.v4.R;

public class ViewNoteFragment extends Fragment {
	
	private static final String KEY_SHARED_URL = "shared_url";

	private WebView mWebView;
	
	private String mUrl;

	public static ViewNoteFragment newInstance(String sharedUrl) {
		ViewNoteFragment viewNoteFragment = new ViewNoteFragment();
		Bundle args = new Bundle();
		args.putString(KEY_SHARED_URL, sharedUrl);
		viewNoteFragment.setArguments(args);
		return viewNoteFragment;
	}

	public void reload() {
		loadNote();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fails if the fragment was created without newInstance, since getArguments would then be
		// null.
		mUrl = getArguments().getString(KEY_SHARED_URL);
		View view = inflater.inflate(R.layout.fragment_view_note, container,
				false);
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissProgress();
			};

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dismissProgress();
				super.onReceivedError(view, errorCode, description, failingUrl);
			};
		});
		// History, form data and cache are cleared, and LOAD_NO_CACHE is set, so each load,
		// including a reload, fetches the page again instead of reusing stored content.
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		
		WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Support for JavaScript
        settings.setJavaScriptEnabled(true);
		loadNote();
		return view;
	}

	private void loadNote() {
		// The dialog is opened before loading and is closed only by onPageFinished or
		// onReceivedError.
		DProgressDialog.show(getActivity());
		mWebView.loadUrl(mUrl);
	}
	
	private void dismissProgress() {
		DProgressDialog.closeDialog(getActivity());
	}

}
