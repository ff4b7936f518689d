package com.alvonor.mobile.appstore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvonor.mobile.appstore.activity.BusinessActivity;
import com.alvonor.mobile.appstore.activity.FunActivity;
import com.alvonor.mobile.appstore.activity.GameActivity;
import com.alvonor.mobile.appstore.activity.GeneralToolsActivity;
import com.alvonor.mobile.appstore.activity.MainActivity;
import com.alvonor.mobile.appstore.activity.MyLockerActivity;
import com.alvonor.mobile.appstore.activity.RankingActivity;

import java.util.Stack;

/**
 * The stack of the top-bar screens the user went through, by their ids
 * ("MAIN_ACTIVITY", "MY_LOCKER_ACTIVITY", ...). The back key of a screen
 * pops it and opens the screen below it.
 */
public class ActivitysStackUtil {
    private static final String TAG = "ActivitysStackUtil";
    
    private static ActivitysStackUtil sInstance = null;
    
    private Stack<String> mStack = new Stack<String>();
    
    private ActivitysStackUtil() {
    }
    
    public static synchronized ActivitysStackUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ActivitysStackUtil();
        }
        return sInstance;
    }
    
    /**
     * Records the screen as the current one. A screen records itself on
     * create and on restart, so an id equal to the top is not pushed again.
     */
    public void startActivity(String id) {
        if (mStack.isEmpty() || !mStack.peek().equals(id)) {
            mStack.push(id);
        }
    }
    
    /**
     * Removes the current screen and returns the id of the one below it, or
     * null when none is left.
     */
    public String destroyActivity() {
        if (!mStack.isEmpty()) {
            mStack.pop();
        }
        return peekList();
    }
    
    /**
     * The id of the current screen, or null when the stack is empty.
     */
    public String peekList() {
        if (mStack.isEmpty()) {
            return null;
        }
        return mStack.peek();
    }
    
    public boolean isListEmpty() {
        return mStack.isEmpty();
    }
    
    public void clearList() {
        mStack.clear();
    }
    
    public void printStack() {
        Log.d(TAG, "stack: " + mStack);
    }
    
    /**
     * Maps a screen id to the intent that opens that screen.
     */
    public static class ActivityId {
        public static final String MAIN_ACTIVITY = "MAIN_ACTIVITY";
        public static final String BUSINESS_ACTIVITY = "BUSINESS_ACTIVITY";
        public static final String MY_LOCKER_ACTIVITY = "MY_LOCKER_ACTIVITY";
        public static final String GENERAL_TOOLS_ACTIVITY = "GENERAL_TOOLS_ACTIVITY";
        public static final String RANKING_ACTIVITY = "RANKING_ACTIVITY";
        public static final String FUN_ACTIVITY = "FUN_ACTIVITY";
        public static final String GAME_ACTIVITY = "GAME_ACTIVITY";
        
        /**
         * A null, empty or unknown id opens MainActivity.
         */
        public static Intent getIntent(Context ctx, String id) {
            Class<?> cls = MainActivity.class;
            if (BUSINESS_ACTIVITY.equals(id)) {
                cls = BusinessActivity.class;
            } else if (MY_LOCKER_ACTIVITY.equals(id)) {
                cls = MyLockerActivity.class;
            } else if (GENERAL_TOOLS_ACTIVITY.equals(id)) {
                cls = GeneralToolsActivity.class;
            } else if (RANKING_ACTIVITY.equals(id)) {
                cls = RankingActivity.class;
            } else if (FUN_ACTIVITY.equals(id)) {
                cls = FunActivity.class;
            } else if (GAME_ACTIVITY.equals(id)) {
                cls = GameActivity.class;
            }
            return new Intent(ctx, cls);
        }
    }
}
