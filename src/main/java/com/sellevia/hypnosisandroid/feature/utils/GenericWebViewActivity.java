/*
 * The title and URL come from the launching intent's extras under KeyConstant keys, and the back
 * button closes the screen.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sellevia.hypnosis.feature.R;

/**
 * Shows the page at WEBVIEW_URL under the title WEBVIEW_TITLE.
 */
public class GenericWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);

        TextView tvTitle = findViewById(R.id.tv_webview_title);
        WebView webView = findViewById(R.id.webview);
        ImageButton ibBack = findViewById(R.id.ib_webview_back);

        // A missing title extra gives null, which TextView shows as empty text.
        tvTitle.setText(getIntent().getStringExtra(KeyConstant.WEBVIEW_TITLE));
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes the whole screen; it does not step back through the WebView's
                // history.
                finish();
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(KeyConstant.WEBVIEW_URL));
    }
}
