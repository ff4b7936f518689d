/*
 * Holds Robolectric shadows for the tab screens. Four of them declare no methods of their own.
 * ChildActivities takes over LocalActivityManager: it builds each tab's activity once, keyed by
 * tab id, and hands back that activity's window for the tab host to show.
 */
package com.alvonor.mobile.appstore;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Completes the host for the tab screens: the platform's own TabActivity,
 * ActivityGroup and TabHost run, and each tab's activity is created by the
 * host as a child of the tab screen, as a device's LocalActivityManager does.
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class ChildActivities {
        /**
         * The real manager; its private mParent field, read by reflection, is the tab screen that
         * owns the tabs.
         */
        @RealObject
        private LocalActivityManager mReal;
        /**
         * Each id maps to one activity for the life of this manager, and starting the same id
         * again reuses it.
         */
        private final HashMap<String, Activity> mStarted = new HashMap<String, Activity>();
        private Activity mCurrent;
        private String mCurrentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            mCurrent = mStarted.get(id);
            mCurrentId = id;
            if (mCurrent == null) {
                // The class comes from the intent's explicit component, so the intent must name
                // one.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
                // Setting the parent before create lets the child reach the tab screen through
                // getParent().
                Shadows.shadowOf(child.get()).setParent(ReflectionHelpers.getField(mReal, "mParent"));
                // The child is taken through create, start, postCreate and resume, and is then
                // kept.
                mCurrent = child.create().start().postCreate(null).resume().get();
                mStarted.put(id, mCurrent);
            }
            // A reused id returns the same window, with no new lifecycle calls.
            return mCurrent.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null until a tab has been started.
            return mCurrent;
        }

        @Implementation
        protected String getCurrentId() {
            return mCurrentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return mStarted.get(id);
        }
    }
}
