/*
 * Shows the users who have access to one device and opens the add-access screen for it.
 * GetUserAccessList fetches the list from the server and replaces the adapter's items. It runs
 * from onCreate, from every onResume and from a swipe refresh, so returning from
 * AddUserAccessActivity reloads the list. The device id read from the launching intent is both
 * part of the request path and stamped onto each returned entry. Each request shows a loading
 * dialog that onFinish dismisses along with the refresh spinner.
 */
package com.syvolin.mobileapp.activities.DeviceUserAccess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.adapters.DeviceUserAccessItemViewHolder;
import com.syvolin.mobileapp.models.DeviceUserAccess;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.ribot.easyadapter.EasyRecyclerAdapter;

public class ManageDeviceAccessActivity extends AppCompatActivity {

    static  String TAG = "ManageDeviceAccessActivity";

    public long deviceId;

    private RecyclerView recyclerView;

    private Utils utils;

    private Tracker mTracker;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * This screen's list, from which the access options dialog removes a user.
     */
    public EasyRecyclerAdapter<DeviceUserAccess> recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_device_access);
        setTitle("Manage Device Access");

        this.utils = new Utils(this, getSupportFragmentManager());

        Bundle extras = getIntent().getExtras();
        // Falls back to -1 when the extra is absent, and that value then goes into the list path.
        this.deviceId = extras.getLong("CONNECTING_ACTIVITY_DEVICE_ID", -1);

        setSupportActionBar(findViewById(R.id.app_bar));

        recyclerView = findViewById(R.id.manageDeviceAccess_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty; rows appear only once a reply to GetUserAccessList replaces the items.
        recyclerAdapter = new EasyRecyclerAdapter<DeviceUserAccess>(this, DeviceUserAccessItemViewHolder.class, new ArrayList<DeviceUserAccess>());
        recyclerView.setAdapter(recyclerAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = Utils.getDefaultTracker(getApplicationContext());
        mTracker.setScreenName("Activity~ManageDeviceAccess");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        Log.i(TAG + "Z", "mSwipe Refresh");

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UserAccess")
                                .setAction("refreshed")
                                .setValue(1)
                                .build());

                        GetUserAccessList();
                    }
                }
        );

        // On first launch onResume follows onCreate, so both calls run and the list is requested
        // twice.
        GetUserAccessList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        GetUserAccessList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_device_access, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.device_user_add:
                Intent intent = new Intent(getContext(), AddUserAccessActivity.class);
                // Uses the same key this screen read, so the add screen targets the same device.
                intent.putExtra("CONNECTING_ACTIVITY_DEVICE_ID", deviceId);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void GetUserAccessList()
    {
        utils.showLoadingDialog("Loading Users...");

        // The device id is formatted into the path, e.g. deviceId 42 gives
        // mydevices/users/list/42; no query parameters are sent.
        Network.get(getContext(), String.format("mydevices/users/list/%d", deviceId), null, new AsyncErrorResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                if (statusCode == 200 && responseBytes != null) {
                    String response = new String(responseBytes);

                    // An empty body leaves the current items as they are rather than clearing
                    // them.
                    if (!Utils.StringIsNullOrEmpty(response)) {

                        Type listType = new TypeToken<ArrayList<DeviceUserAccess>>() {
                        }.getType();

                        List<DeviceUserAccess> list = new Gson().fromJson(response, listType);

                        for(DeviceUserAccess item : list)
                        {
                            // Every entry is given this screen's device id, overwriting any value
                            // parsed from the response, so each row carries the device it belongs
                            // to.
                            item.DeviceId = deviceId;
                        }

                        recyclerAdapter.setItems(list);
                    }
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (responseBody != null) {
                    Log.e(TAG + " GetPanelStatus", "received error response: " + new String(responseBody));
                }

                Utils.ShowToast(getContext(), "Failed to load users who have access", Toast.LENGTH_SHORT);

                // The toast appears for every failure, with or without a body, before false is
                // returned.
                return false;
            }

            @Override
            public void onFinish() {
                utils.dismissLoadingDialog();
                // Runs after success or failure; posting to the layout's queue stops the spinner
                // whether or not the load came from a swipe.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private Context getContext()
    {
        // Returns the activity itself, used as the Context for network calls, toasts and intents.
        return this;
    }
}
