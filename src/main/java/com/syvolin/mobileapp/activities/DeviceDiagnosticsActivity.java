/*
 * Shows a list of device checks grouped under headers, each row marked with a tick or a cross,
 * plus a few information rows. onCreate builds the rows first, then runs the checks, then reports
 * a screen view to the analytics tracker. RunDiagnostics sets most icon states right away from
 * PhoneConfigService results. Two network calls fill in the server-reachability and app-version
 * rows later, from their callbacks. Rows are found through the adapter by the numeric id each one
 * gets in GetItemsForDisplay, so the ids there and the ids used in RunDiagnostics must match.
 */
package com.syvolin.mobileapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.adapters.DiagnosticsRecyclerAdapter;
import com.syvolin.mobileapp.models.DiagnosticsDisplayItem;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.PhoneConfigService;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiagnosticsActivity extends AppCompatActivity {
    public static final String TAG = "DeviceDiagnostics";
    /**
     * Filled by GetItemsForDisplay before the adapter is built with it, so the adapter starts with
     * every row in place.
     */
    List<DiagnosticsDisplayItem> items = new ArrayList<>();
    private DiagnosticsRecyclerAdapter myAdapter;
    private Tracker mTracker;
    private Utils utils;

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_diagnostics);
        // Must be created before InitRecyclerView, because GetItemsForDisplay reads the app
        // version, device id token and OS API level from utils.
        utils = new Utils(this);

        Toolbar myToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before RunDiagnostics. myAdapter is assigned only inside InitRecyclerView, and
        // RunDiagnostics dereferences it at once, so swapping these calls would throw a
        // NullPointerException.
        InitRecyclerView();

        RunDiagnostics();

        mTracker = Utils.getDefaultTracker(getApplicationContext());
        mTracker.setScreenName("Activity~DeviceDiagnostics");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    private void InitRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView_diagnostics);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new GridLayoutManager(this, 1);

        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Rows are added before the adapter is constructed, so the first layout already shows the
        // full list.
        GetItemsForDisplay();

        if (myAdapter == null) {
            myAdapter = new DiagnosticsRecyclerAdapter(getContext(), items);
        }
        recyclerView.setAdapter(myAdapter);
    }

    /**
     * Ids are grouped by tens: a header with id n0 is followed by its content rows n1, n2 and so
     * on, e.g. 20 for Connectivity, then 21–25. Rows appear in insertion order, not id order, so
     * Application (10) shows after Push Notifications (30). The Information rows get the Info icon
     * here and are never touched by RunDiagnostics; every other content row gets its tick or cross
     * there.
     */
    private void GetItemsForDisplay() {
        items.add(new DiagnosticsDisplayItem(20, DiagnosticsDisplayItem.ViewTypeEnum.Header, "Connectivity"));
        items.add(new DiagnosticsDisplayItem(21, DiagnosticsDisplayItem.ViewTypeEnum.Content, "WIFI Enabled"));
        items.add(new DiagnosticsDisplayItem(22, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Mobile Data Enabled"));
        items.add(new DiagnosticsDisplayItem(23, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Internet Connectivity"));
        items.add(new DiagnosticsDisplayItem(24, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Can Reach MiRhino Server"));
        items.add(new DiagnosticsDisplayItem(25, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Background Data Enabled"));

        items.add(new DiagnosticsDisplayItem(30, DiagnosticsDisplayItem.ViewTypeEnum.Header, "Push Notifications"));
        items.add(new DiagnosticsDisplayItem(31, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Play Services Is Up To Date"));
        items.add(new DiagnosticsDisplayItem(32, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Notification Permissions Are Granted For MiRhino"));

        items.add(new DiagnosticsDisplayItem(10, DiagnosticsDisplayItem.ViewTypeEnum.Header, "Application"));
        items.add(new DiagnosticsDisplayItem(11, DiagnosticsDisplayItem.ViewTypeEnum.Content, "You Have The Latest MiRhino Version Installed"));

        items.add(new DiagnosticsDisplayItem(41, DiagnosticsDisplayItem.ViewTypeEnum.Header, "Information:"));
        items.add(new DiagnosticsDisplayItem(42, DiagnosticsDisplayItem.ViewTypeEnum.Content, "App Version:  " + utils.GetAppVersionNumber(), DiagnosticsDisplayItem.IconStateEnum.Info));
        items.add(new DiagnosticsDisplayItem(43, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Unique Phone Id:  " + utils.getDeviceIdToken(), DiagnosticsDisplayItem.IconStateEnum.Info));
        items.add(new DiagnosticsDisplayItem(44, DiagnosticsDisplayItem.ViewTypeEnum.Content, "Android Version:  " + utils.getDeviceOsApiLevel(), DiagnosticsDisplayItem.IconStateEnum.Info));
    }



    /**
     * Rows 21, 22, 23, 25, 31 and 32 are set before this method returns. Rows 24 and 11 are set
     * only when their GET requests call back, which can happen after the refresh at the end of
     * this method.
     */
    public void RunDiagnostics() {

        if (PhoneConfigService.CheckIfWifiIsEnabled(getContext())) {
            myAdapter.getItemById(21).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(21).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }
        if (PhoneConfigService.CheckIfMobileDataIsEnabled(getContext())) {
            myAdapter.getItemById(22).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(22).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }
        if (PhoneConfigService.CheckIfPhoneHasConnectivity(getContext())) {
            myAdapter.getItemById(23).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(23).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }

        RequestParams p = new RequestParams();
        // Reachability check: a successful ping ticks row 24 and any failure crosses it. onFinish
        // refreshes the list again, because the refresh at the end of RunDiagnostics has usually
        // run before this callback.
        Network.get(getContext(), "maintenance/ping", p, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                myAdapter.getItemById(24).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                myAdapter.getItemById(24).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
                return false;
            }

            @Override
            public void onFinish() {
                myAdapter.notifyDataSetChanged();
            }
        });

        if (PhoneConfigService.CheckIfBackGroundDataIsEnabledForApp(getContext())) {
            myAdapter.getItemById(25).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(25).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }

        if (PhoneConfigService.CheckIfGooglePlayServicesIsUpToDate(this)) {
            myAdapter.getItemById(31).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(31).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }

        if (PhoneConfigService.CheckIfDisplayNotificationsAreEnabledForApp(getContext())) {
            myAdapter.getItemById(32).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
        } else {
            myAdapter.getItemById(32).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
        }

        // The response body goes to PhoneConfigService as a string. If a newer version is
        // reported, row 11 gets a cross, which is the opposite of the other rows, where true means
        // a tick. On failure row 11 keeps whatever state it had.
        Network.get(getContext(), "Maintenance/AppVersion/" + "android_national", null, new AsyncErrorResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                if (PhoneConfigService.CheckIfThereIsANewerVersion(getContext(), responseString)) {
                    myAdapter.getItemById(11).IconState = DiagnosticsDisplayItem.IconStateEnum.Crossed;
                } else {
                    myAdapter.getItemById(11).IconState = DiagnosticsDisplayItem.IconStateEnum.Ticked;
                }
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                return false;
            }

            @Override
            public void onFinish() {
                myAdapter.notifyDataSetChanged();
            }
        });

        // Redraws the rows set synchronously above; the two network rows are redrawn by their own
        // onFinish callbacks.
        myAdapter.notifyDataSetChanged();

    }

    public static int CheckDeviceDiagnostics(Context context) {
        return 0;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity, the same context both requests in RunDiagnostics were started
        // with.
        Network.cancelRequests(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_diagnostics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
