/*
 * Shows the terms-of-use page, bundled in the app assets, in a WebView.
 */
package com.dalmelia.janggi3;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalmelia.janggi_free.R;

//-- 이용약관을 웹뷰로 표시 --//
public class Terms extends Activity {
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        wv = findViewById(R.id.webView1);
        wv.loadUrl("file:///android_asset/terms.htm");
    }
}
