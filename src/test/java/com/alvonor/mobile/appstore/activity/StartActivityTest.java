package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.RealTabs;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class,
        RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.ChildActivities.class})
public class StartActivityTest {

    @Test
    public void splashOpensMainListingAppsByDownloads() throws Exception {
        TestSupport.store();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        HotDownloadAppActivity tab = (HotDownloadAppActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView list = (ListView) tab.findViewById(R.id.hot_list);
        AppListAdapter adapter = (AppListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitUntil(() -> adapter.getCount() > 0);
        System.out.println("first: " + adapter.getDatas().get(0).name + " count " + adapter.getCount());
    }
}
