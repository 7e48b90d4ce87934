/*
 * Shows an ad page in a WebView. onCreate reads the page URL from the launching intent and loads
 * it after setting an initial zoom, so that a page laid out for a 1080-pixel-wide screen fills the
 * actual display width.
 */
package com.calritec.uyaniktvlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

public class AdViewActivity extends Activity {

    private WebView adView;
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_adview);

        this.extras = getIntent().getExtras();
        // The launching intent must carry extras with this key, because extras is dereferenced
        // here without a null check.
        String adViewUrl = extras.getString("com.calritec.uyaniktvlib.AD_VIEW_URL");

        this.adView = (WebView) findViewById(R.id.adView);
        adView.setPadding(0, 0, 0, 0);
        // The zoom percentage is set before loadUrl so the first rendering already uses it.
        adView.setInitialScale(getScale());
        adView.loadUrl(adViewUrl);
    }

    private int getScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);
        Double dispWidth = Double.valueOf(dispSize.x);
        Double baseWidth = Double.valueOf(1080);
        // Width divided by 1080, times 100, truncated to an int percentage. For example, a
        // 720-pixel-wide display gives 66.67, which becomes 66.
        return Double.valueOf((dispWidth / baseWidth) * 100).intValue();
    }

}
