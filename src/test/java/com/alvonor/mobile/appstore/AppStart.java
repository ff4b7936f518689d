/*
 * Drives the start screen into the main screen and prints what each screen shows. start builds the
 * start screen, waits for it to start its successor, builds that main screen from the same intent,
 * and waits for its hot list to fill. show and print walk the view tree depth first, printing text
 * views and rating bars and, for lists, every row their adapter builds.
 */
package com.alvonor.mobile.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvonor.mobile.appstore.activity.MainActivity;
import com.alvonor.mobile.appstore.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, against the store stand-in, as a
 * user would, and prints what each screen shows. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.store();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(start);
        // The real-time wait gives work off the main thread time to post to the main looper;
        // idle() then runs everything queued, after which the start screen must have started the
        // next screen, or next is null.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen hosts tabs, and the hot list lives in the current tab's activity, not
        // among the main screen's own views.
        ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.hot_list);
        TestSupport.waitUntil(() -> list.getCount() > 1);
        show(main);
    }

    private static void show(Activity screen) {
        System.out.println("==== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof RatingBar) {
            System.out.println(indent + "rating " + ((RatingBar) view).getRating());
        }
        // List rows come from the adapter, each built fresh with no convert view, so every row
        // prints, laid out or not, indented two more spaces under its row number.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- row " + i);
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof ListView ? "" : " "));
            }
        }
    }
}
