/*
 * Hosts a device panel as a tabbed ViewPager with a zones page at position 0, followed by one page
 * per partition the user may see. onCreate reads the device and code from the launching intent,
 * builds the partition array, attaches the adapter given to SetPageAdapter, and wires the tabs,
 * the left and right arrows and a page listener. Each page change updates the arrows, saves the
 * position per device in shared preferences and notifies the shown fragment; SetActivePage later
 * restores that saved position. The public count, title and lookup methods expose the partition
 * array built at start-up.
 */
package com.syvolin.mobileapp.activities.deviceactivities.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.activities.NotificationActivity;
import com.syvolin.mobileapp.activities.deviceactivities.rhino.ViewPagerListener;
import com.syvolin.mobileapp.models.MyDevice;
import com.syvolin.mobileapp.models.MyDeviceConfig;
import com.syvolin.mobileapp.network.AsyncErrorResponseHandler;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.services.DeviceRepo.DeviceRepository;
import com.syvolin.mobileapp.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ABasePanelActivity extends AppCompatActivity
{
    /**
     * Declared but not read anywhere in this class; the saved position is stored under a "DEVICE_"
     * key instead.
     */
    private final static String ACTIVE_PARTITION = "active_partition";
    /**
     * These are static, so all instances share them. Each onCreate overwrites bDevice and
     * bPanelCode, and resets PagesAdded, which a subclass with extra pages then sets.
     */
    protected static int PagesAdded = 0;
    protected static MyDevice bDevice;
    protected static String bPanelCode;
    /**
     * Size of the fallback partition array {1, 2} that getPartitionNumberForPosition builds when
     * bPartitions is null or empty.
     */
    private static final int bDefaultMaxPartitionCount = 2;
    /**
     * Partition numbers in page order, so pager position p (p >= 1) shows bPartitions[p - 1].
     * InitPartitions fills it during onCreate.
     */
    private int[] bPartitions;
    public static Vibrator vibrator;
    private ImageView leftNav;
    private ImageView rightNav;
    protected Utils util;
    protected ViewPager mViewPager;
    protected FragmentPagerAdapter mSectionsPagerAdapter;

    /**
     * The adapter is only attached at the point in onCreate where setAdapter runs, so a subclass
     * has to call this before that point or the pager gets whatever value the field holds then.
     */
    protected void SetPageAdapter(FragmentPagerAdapter adapter){
        mSectionsPagerAdapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reset before anything reads it, so a value left by an earlier instance cannot shift the
        // arrow logic in RefreshNavArrows.
        PagesAdded = 0;
        setContentView(R.layout.activity_panel);

        bDevice = (MyDevice)getIntent().getSerializableExtra("CONNECTING_ACTIVITY_DEVICE");
        // getExtras() is dereferenced directly, so the intent must carry extras; the device extra
        // must also be present because bDevice.name is read at once.
        bPanelCode = getIntent().getExtras().getString("CONNECTING_ACTIVITY_DEVICE_UDL_CODE", "");
        Toolbar toolbar = findViewById(R.id.app_bar);

        toolbar.setTitle(bDevice.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        util = new Utils(this, getSupportFragmentManager());
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Must run before RefreshNavArrows(0) and before the adapter asks for counts or titles,
        // since those read bPartitions.
        InitPartitions();

        mViewPager = findViewById(R.id.pager);
        // Only the top padding is replaced, with the tool-tabs height from Utils; the other three
        // sides keep their layout values.
        mViewPager.setPadding(mViewPager.getPaddingLeft(), Utils.GetToolTabsHeight(this), mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        PagerSlidingTabStrip tabs = findViewById(R.id.tap_strip);
        Utils.SetupTabSlider(this, tabs);
        tabs.setViewPager(mViewPager);
        tabs.setTextColorResource(R.color.tabTextColor);

        // Converts 4 dp to pixels for the current screen density; for example, 4 dp at density 2.0
        // gives 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        // Keeps up to two pages on each side of the current one alive while swiping.
        mViewPager.setOffscreenPageLimit(2);

        // set the google analytics stuff up
        Tracker tracker = Utils.getDefaultTracker(getApplicationContext());
        tracker.setScreenName("Activity~TexecomPanel");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        //nav arrows set up
        leftNav = findViewById(R.id.left_nav);
        rightNav = findViewById(R.id.right_nav);

        leftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.arrowScroll(View.FOCUS_LEFT);
            }
        });

        rightNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });

        // Sets the arrows for the first page before any swipe happens.
        RefreshNavArrows(0);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                RefreshNavArrows(position);
                // Stores the pager position, not the partition number, which is why SetActivePage
                // can feed the saved value straight back to setCurrentItem.
                SaveActivePartition(bDevice.deviceId, position);

                // Check if this fragment wants to listen for events.
                ViewPagerListener fragmentToShow = (ViewPagerListener)getSupportFragmentManager().findFragmentByTag(getFragmentTag(R.id.pager, position));
                if (fragmentToShow != null) {
                    // Let the fragment know it's being displayed.
                    fragmentToShow.onFragmentDisplayed();
                }
            }

            // Builds the tag that FragmentPagerAdapter gives the fragments it adds, so the current
            // page's fragment can be found by its position.
            private String getFragmentTag(int viewPagerId, long fragmentId) {
                return "android:switcher:" + viewPagerId + ":" + fragmentId;
            }

            public void onPageScrollStateChanged(int state){}
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel all the requests
        Network.cancelRequests(this);
    }

    public void DisconnectDevice(long deviceId)
    {
        util.dismissLoadingDialog();
        // Closes the server-side connection with a GET to DeviceConnection/Close/<deviceId>; only
        // a successful response finishes the activity.
        Network.get(this, "DeviceConnection/Close/" + deviceId, null, new AsyncErrorResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.i(" Disconnect", "received ok response for disconnecting to the device.");
                util.dismissLoadingDialog();
                finish();
            }

            @Override
            public Boolean onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                Log.i(" Disconnect", "Received an error response for disconnecting to the device.");
                util.dismissLoadingDialog();
                return true;
            }
        });
    }

    public void SetActivePage(final int pageNumber)
    {
        // use the page saved for this device if there is one, otherwise the requested page
        int desiredPage = -1;
        SharedPreferences settings = Utils.GetSharedPreferences(getApplicationContext());
        // The stored value is a page index written by SaveActivePartition; -1 means nothing has
        // been saved for this device yet.
        int savedPage = settings.getInt("DEVICE_" + bDevice.deviceId, desiredPage);
        if(savedPage != -1)
            desiredPage = savedPage;
        else
            desiredPage = pageNumber;
        final int index = desiredPage;
        // Runs 100 ms later and only if the adapter already has more than index pages. For
        // example, a saved page 3 with only 3 pages (zones plus 2 partitions) is ignored, and the
        // pager stays where it is.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mViewPager.getAdapter().getCount() > index)
                {
                    mViewPager.setCurrentItem(index);
                    RefreshNavArrows(index);
                }
            }
        }, 100L);
    }

    private void RefreshNavArrows(int position)
    {
        // With a single partition, both arrows stay hidden on every page.
        if (bPartitions.length == 1){
            leftNav.setVisibility(View.GONE);
            rightNav.setVisibility(View.GONE);
        }
        else {
            // Example with 3 partitions and PagesAdded 0, so totalPartitions is 3. Position 0
            // (zones) hides both arrows. Position 1 shows only the right arrow. Position 2 shows
            // both. Position 3 equals totalPartitions and shows only the left arrow.
            int totalPartitions = bPartitions.length + PagesAdded;
            if (position <= PagesAdded)
            {
                leftNav.setVisibility(View.GONE);
                rightNav.setVisibility(View.GONE);
            }
            else if (position <= PagesAdded + 1)
            {
                leftNav.setVisibility(View.GONE);
                rightNav.setVisibility(View.VISIBLE);
            }
            else if (position > PagesAdded + 1 && position <= totalPartitions - 1)
            {
                leftNav.setVisibility(View.VISIBLE);
                rightNav.setVisibility(View.VISIBLE);
            }
            else if (position == totalPartitions)
            {
                leftNav.setVisibility(View.VISIBLE);
                rightNav.setVisibility(View.GONE);
            }
            else
            {
                leftNav.setVisibility(View.GONE);
                rightNav.setVisibility(View.GONE);
            }
        }
    }

    protected void showNotificationDialog() {
        startActivity(NotificationActivity.newInstance(this, bDevice.deviceId, bDevice.name, 2));
    }

    private void InitPartitions()
    {
        // A null or empty role list, or one that grants all partitions, falls through to showing
        // every partition.
        boolean UseUserProvidedPartitions = bDevice.partitionAccessRoleList!= null && !bDevice.partitionAccessRoleList.isEmpty();
        if (UseUserProvidedPartitions) {
            UseUserProvidedPartitions = !HasAccessToAllPartitions(bDevice.partitionAccessRoleList);
        }

        if (UseUserProvidedPartitions) {
            bPartitions = new int[bDevice.partitionAccessRoleList.size()];
            for (int x = 0; x < bDevice.partitionAccessRoleList.size(); x++)
            {
                // Partitions keep the order of the role list. For example, roles for partitions 2
                // and 4 give {2, 4}.
                bPartitions[x] = bDevice.partitionAccessRoleList.get(x).Partition;
            }
        } else {
            // no partition restriction, so we show them all
            bPartitions = new int[bDevice.maxNumberOfPartitions];
            for (int x = 0; x < bDevice.maxNumberOfPartitions; x++)
            {
                bPartitions[x] = x + 1;
            }
        }
    }

    public int getSectionsPageAdapterCount() {

        // The extra 1 is the zones page at position 0.
        return bPartitions.length + 1;
    }

    private boolean HasAccessToAllPartitions(List<MyDeviceConfig.PartitionAccessRole> partitionAccessRoleList) {
        for (int i = 0; i < partitionAccessRoleList.size(); i++) {
            // A role with Partition -1 grants every partition.
            if (partitionAccessRoleList.get(i).Partition == -1)
                return true;
        }
        return false;
    }

    public CharSequence getSectionsPageAdapterPageTitle(int position) {
        if (position == 0)
            return "Zones";
        else
            return (new DeviceRepository(getApplicationContext()).getPartitionName(bDevice.deviceId, getPartitionNumberForPosition(position - 1)));
    }

    public int getPartitionNumberForPosition(int position) {
        if (bPartitions == null || bPartitions.length == 0) {
            bPartitions = new int[bDefaultMaxPartitionCount];
            bPartitions[0] = 1;
            bPartitions[1] = 2;
        }
        // No range check: a position at or beyond the array length throws.
        return bPartitions[position];
    }

    /**
     * Returns an index into bPartitions, which is one less than the pager position of that
     * partition, or -1 when the partition is not in the array.
     */
    public int getPositionForPartition(int partition) {
        for (int i = 0; i < bPartitions.length; i++)
        {
            if (bPartitions[i] == partition)
                return i;
        }

        return -1;
    }

    protected void SaveActivePartition(long deviceId, int position){
        SharedPreferences.Editor editor = Utils.GetSharedPreferences(getApplicationContext()).edit();
        editor.putInt("DEVICE_" + deviceId, position);
        editor.apply();
    }

}
