/*
 * Collects a star rating and a comment about a device and posts them as feedback, in builds where
 * ShowFeedbackScreen is set. Skip closes the screen. Submit requires a trimmed comment of at least
 * 2 characters, then sends the feedback and closes without waiting for the reply, which is only
 * logged.
 */
package com.syvolin.mobileapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syvolin.mobileapp.BuildConfig;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

public class UserRatingActivity extends AppCompatActivity {
    /**
     * Also used to build the analytics screen name.
     */
    public String TAG = "UserRatingActivity";
    /**
     * Replaced in onCreate by the intent extra, or by -1 when the extra is absent.
     */
    public long deviceId = 0;
    private EditText EditTextComment;
    private Tracker mTracker;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only asks for the activity to close, so onCreate still goes on to build the
        // screen.
        if(!BuildConfig.ShowFeedbackScreen)
        {
            finish();
        }

        setContentView(R.layout.activity_user_rating);
        utils = new Utils(this);
        // Get the ID of the device that spawned this activity
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras, because getExtras() is dereferenced directly.
        deviceId = bundle.getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1);

        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditTextComment = findViewById(R.id.userRatingDialog_comments);

        Button button = findViewById(R.id.button_skip);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button = findViewById(R.id.button_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is read when Submit is pressed, not tracked as it changes.
                RatingBar mRatingBar = findViewById(R.id.userRatingDialog_ratingBar);
                float rating = mRatingBar.getRating();
                String comment = EditTextComment.getText().toString().trim();
                // verify comment
                if(comment.length() < 2)
                {
                    EditTextComment.setError("Comment must be at least 2 characters long");
                    EditTextComment.requestFocus();
                } else {
                    SendCommendsToApi(deviceId, rating, comment);
                }
            }
        });

        mTracker = Utils.getDefaultTracker(this);
        mTracker.setScreenName("Activity~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void SendCommendsToApi(long deviceId, float rating, String comments)
    {
        RequestParams params = new RequestParams();
        // The device id is sent as "FskDeviceId".
        params.put("FskDeviceId", deviceId);
        Date now = new Date();
        // The timestamp is sent as the string that Date.toGMTString gives for the current time.
        params.put("DateTimeUtc", now.toGMTString());
        params.put("ClientPlatform", "android_national");
        params.put("ClientSoftwareVersion", utils.GetAppVersionNumber());
        // Example: 3.5 stars times 2 gives 7, and 0 stars gives 0.
        params.put("Rating", Math.round(rating * 2)); // map x out of 5 to a 10 point scale.
        params.put("Message", comments);

        // The application context ties the request to the app rather than to this activity, which
        // finishes right away.
        Network.post(getApplicationContext(), "Maintenance/SubmitFeedback", params, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "Feedback Submitted" + new String(responseBody));
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are ignored here; what the false return means to
                // AsyncErrorResponseHandler is up to that class.
                return false;
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
        // Closes right after the request is queued; the response is only logged in onSuccess.
        finish();
    }
}
