/*
 * Shows a web page inside a fragment. newInstance stores a title, URL and page name as arguments,
 * and onCreateView finds the progress overlay and the WebView. onViewCreated then reads the
 * arguments, logs a page visit, sets the MainActivity toolbar and calls manageWebView.
 * manageWebView configures the WebView, installs a client that hides the overlay when a page
 * finishes or a link is followed, and starts loading the stored URL. Main-frame load errors appear
 * as a short toast while this fragment is the one in frame_container.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.Objects;

public class GenericWebView extends Fragment{


    /**
     * Filled from the arguments in onViewCreated; url must be set before manageWebView runs
     * because that method loads it.
     */
    String url;
    String title;
    String pageName;
    WebView webView;
    LinearLayout progressLayout;

    /**
     * Passes the three values through the arguments bundle rather than through fields, so the
     * framework can hand them back when it recreates the fragment.
     */
    public static GenericWebView newInstance(String _title, String _url, String _pageName) {

        GenericWebView fragment = new GenericWebView();
        Bundle bundle = new Bundle();
        bundle.putString(KeyConstant.WEBVIEW_TITLE, _title);
        bundle.putString(KeyConstant.WEBVIEW_URL, _url);
        bundle.putString(KeyConstant.WEBVIEW_PAGE_NAME, _pageName);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Builds a two-button dialog from string resources. The positive button lets the WebView
     * continue despite the certificate error via proceed, and the negative one stops the load via
     * cancel. The switch has only a default branch, so every error type is logged the same way,
     * and a null error is not logged.
     */
    private void showSslError(final SslErrorHandler _handler, SslError _error) {
        String warning = getResources().getString(R.string.warning);
        String site = getResources().getString(R.string.ssl_not_trusted);
        String cont = getResources().getString(R.string.yes);
        String cancel = getResources().getString(R.string.cancel);

        if (_error != null) {
            switch (_error.getPrimaryError()) {
                default: {
                    Log.e("SslError", _error.toString());
                    break;
                }
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(warning);
        builder.setMessage(site);
        builder.setPositiveButton(cont, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                _handler.proceed();

            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                _handler.cancel();
            }
        });
        builder.create().show();

    }


    public void manageWebView() {

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for pages that need scripts and local storage;
        // LOAD_NO_CACHE makes each load go to the network instead of the cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {

            // Resends the form data without asking, so reloading a page reached by a form
            // submission repeats that submission silently.
            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                resend.sendToTarget();
            }

            // Hides the overlay that onViewCreated made visible before the first load started.
            @Override
            public void onPageFinished(WebView _view, String _url) {
                super.onPageFinished(_view, _url);
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView _view, String _url, Bitmap favicon) {
                super.onPageStarted(_view, _url, favicon);
            }

            // Shows the error text only while this fragment is the one in frame_container, so a
            // WebView whose fragment was replaced shows no toast over another screen. With no
            // fragment manager, nothing is shown.
            @Override
            public void onReceivedError(WebView _view, int _errorCode, String _description, String _failingUrl) {
                FragmentManager fm = getFragmentManager();
                if (fm != null && (fm.findFragmentById(R.id.frame_container) instanceof GenericWebView)) {

                    Toast.makeText(getActivity(), _description, Toast.LENGTH_SHORT).show();
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView _webView, WebResourceRequest _req, WebResourceError _rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (_req.isForMainFrame()) {
                    // Only main-frame failures are forwarded, so errors for images, scripts and
                    // other sub-resources produce no toast.
                    onReceivedError(_webView, _rerr.getErrorCode(), _rerr.getDescription().toString(), _req.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView _view, final SslErrorHandler _handler, final SslError _error) {
                progressLayout.setVisibility(View.GONE);
            }

            // Loading the URL in this same view and returning true keeps each link inside this
            // WebView. The overlay is hidden first, and nothing here shows it again for later
            // navigations.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressLayout.setVisibility(View.GONE);
                view.loadUrl(url);
                return true;
            }

        });

        // Called after the client is set, so the first load already goes through the callbacks
        // above.
        webView.loadUrl(url);

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_webview, null);
        progressLayout= view.findViewById(R.id.ll_progress);
        webView = view.findViewById(R.id.webview);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Made visible before loading starts and hidden by onPageFinished; when there are no
        // arguments, no load starts and it stays visible.
        progressLayout.setVisibility(View.VISIBLE);
        if (getArguments() != null) {
            url = getArguments().getString(KeyConstant.WEBVIEW_URL);
            title = getArguments().getString(KeyConstant.WEBVIEW_TITLE);
            pageName = getArguments().getString(KeyConstant.WEBVIEW_PAGE_NAME);
            // The casts below assume the host is MainActivity, and requireNonNull throws if the
            // fragment is no longer attached.
            EventTracker.pageVisit(pageName);
            ((MainActivity) Objects.requireNonNull(getActivity())).handleToolBar(false, false, true);
            ((MainActivity) Objects.requireNonNull(getActivity())).setToolbarTitle(title);

            // Called last, because it loads the url field read just above.
            manageWebView();
        }
    }
}
