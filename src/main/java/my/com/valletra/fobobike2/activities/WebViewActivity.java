/*
 * Shows a web page from the "url" extra inside the app, with the "title" extra in a custom
 * toolbar. A toolbar button opens the "webUrl" extra in Chrome or, failing that, in any browser.
 * The root view is padded for the system bars and cutouts. A page that loads with zero content
 * height is reloaded once before the progress bar is hidden.
 */
package my.com.valletra.fobobike2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.VolleyRequestHelper;

public class WebViewActivity extends AppCompatActivity {

    private String title;
    private String url;
    private String webUrl;

    // Pads the view by the left, top and right insets, keeping its own bottom padding
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(navBarInsets.left, navBarInsets.top, navBarInsets.right, v.getPaddingBottom());
        // Returning CONSUMED stops the insets from reaching child views, so they are not padded
        // again.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Ignores a null url. Chrome is tried first; if it is not installed, the package is cleared so
     * the system picks any app that handles the link. If no app handles it, the second start
     * throws out of this method.
     */
    private void openInChrome(String url) {

        if (url == null) {
            return;
        }

        VolleyRequestHelper.prepareFallbackContext(FoboApplication.instance.getApplicationContext());

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.setPackage("com.android.chrome");

        try {

            startActivity(intent);

        } catch (ActivityNotFoundException ex) {

            intent.setPackage(null);

            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();

        // Without extras all three strings stay null: the title is blank, no page loads and the
        // Chrome button does nothing.
        if (bundle == null) {
            Log.e("WebViewActivity", "bundle is null");
        } else {
            title = bundle.getString("title");
            url = bundle.getString("url");
            webUrl = bundle.getString("webUrl");
        }

        View rootView = findViewById(R.id.webLayout);

        TypedValue tv = new TypedValue();
        // Resolves the theme's backgroundColor attribute and uses its data directly as the root
        // colour.
        getTheme().resolveAttribute(com.google.android.material.R.attr.backgroundColor, tv, true);
        rootView.setBackgroundColor(tv.data);

        WindowInsetsControllerCompat windowController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // false asks for light status bar icons, which suit a dark bar.
        windowController.setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, WebViewActivity::applyWindowInsets);

        Toolbar mToolbar = this.findViewById(R.id.toolbar_seasor_list);

        setSupportActionBar(mToolbar);
        TextView toolbarTitle = mToolbar.findViewById(R.id.toolbarWebTitle);
        ImageButton closeButton = mToolbar.findViewById(R.id.closeButton);
        ImageButton chromeButton = mToolbar.findViewById(R.id.openInChromeButton);

        ProgressBar progressBar = mToolbar.findViewById(R.id.progress_bar);

        toolbarTitle.setText(title);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");

        WebView myWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled, and pinch zoom works without the on-screen zoom buttons.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);

        myWebView.setWebViewClient(new WebViewClient() {

            // The flag belongs to this client, so each screen instance reloads a page at most
            // once.
            private boolean reloaded;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A page with zero content height is reloaded once. The progress bar stays visible
                // until a load reports some height or the reload has finished.
                if (view.getContentHeight() == 0 && !reloaded) {
                    reloaded = true;
                    view.reload();
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        if (url != null) {
            myWebView.loadUrl(url);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the back dispatcher, so any registered back callbacks run
                // just as for the system back.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        chromeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInChrome(webUrl);
            }
        });
    }
}
