/*
 * Shows an announcement: the title and message come from intent extras, and a link button appears
 * only when a URL extra is present. Tapping the button opens the URL in a browser after adding a
 * scheme if needed. Any failure while opening it is reported to the analytics tracker and does not
 * close the screen. The toolbar's up arrow closes the activity.
 */
package com.syvolin.mobileapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.CommonBundleAttributes;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnnouncementActivity extends AppCompatActivity {

    private TextView textViewTitle, textViewMessage;
    private Button buttonUrl;
    /**
     * The click handler reassigns url, so after the first tap the stored value already has its
     * scheme.
     */
    private String message, title, url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must contain the toolbar, both text views and the button looked up below.
        setContentView(R.layout.activity_announcement);

        //region app bar
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The action bar is present here because the toolbar was installed on the line above.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notification");
        //endregion

        //region find view
        textViewTitle = findViewById(R.id.textView_announcement_title);
        textViewMessage = findViewById(R.id.textView_announcement_message);
        buttonUrl = findViewById(R.id.button_announcement_url);

        //endregion

        //region get message data
        title = getIntent().getExtras().getString(CommonBundleAttributes.ANNOUNCEMENT_ACTIVITY_TITLE, "");
        message = getIntent().getExtras().getString(CommonBundleAttributes.ANNOUNCEMENT_ACTIVITY_MESSAGE, "");
        // Title and message default to empty text, but url defaults to null, so a missing URL
        // extra keeps the button hidden.
        url = getIntent().getExtras().getString(CommonBundleAttributes.ANNOUNCEMENT_ACTIVITY_URL, null);
        //endregion

        textViewTitle.setText(title);
        textViewMessage.setText(message);
        // The button becomes visible only inside this branch. Otherwise it keeps the visibility
        // set in the layout.
        if (!Utils.StringIsNullOrEmpty(url)) {
            buttonUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // default to https when no scheme is given
                        if (!url.startsWith("http")){
                            url = "https://" + url;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app can handle the view intent, startActivity throws, and the
                        // catch below takes over.
                        startActivity(browserIntent);
                    }catch (Exception  e){
                        // Only the exception message is sent, as an exception hit on the default
                        // tracker.
                        Tracker t = Utils.getDefaultTracker(AnnouncementActivity.this);
                        t.send(new HitBuilders.ExceptionBuilder().setDescription(e.getMessage()).build());
                    }
                }
            });
            buttonUrl.setVisibility(View.VISIBLE);
        }
    }

    //region action handler for options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home id comes from the up arrow enabled in onCreate, and any other item falls
        // through to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    //endregion
}
