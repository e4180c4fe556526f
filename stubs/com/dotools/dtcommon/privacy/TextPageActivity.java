// Stand-in for the maker's dtcommon privacy pages: the base of the plain pages that show a title
// and their text.
package com.dotools.dtcommon.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

abstract class TextPageActivity extends Activity {
    abstract String pageTitle();

    abstract String pageText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(pageTitle());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(pageTitle() + "\n\n" + pageText());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    String appName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
