// Replaces ResearchStack's ViewWebDocumentActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/** Shows a local HTML document (an asset path or file URL) under a title. */
public class ViewWebDocumentActivity extends AppCompatActivity {
    public static final String KEY_DOC_PATH = "ViewWebDocumentActivity.DocPath";
    public static final String KEY_TITLE = "ViewWebDocumentActivity.Title";

    public static Intent newIntentForPath(Context context, String title, String path) {
        return new Intent(context, ViewWebDocumentActivity.class)
                .putExtra(KEY_TITLE, title).putExtra(KEY_DOC_PATH, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(KEY_TITLE));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(KEY_DOC_PATH));
    }
}
