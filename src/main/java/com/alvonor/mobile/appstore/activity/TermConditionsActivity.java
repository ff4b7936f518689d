/*
 * Shows the end-user license text held in GeneralUtil.systemEula, loading it from the local copy
 * first when it is "N/A"; running out of memory during setup shows an out-of-memory dialog
 * instead.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;

public class TermConditionsActivity extends Activity {
 private String TAG = "TermConditionsActivity";

 private TextView text;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  try {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.term_conditions_activity);
   AppStoreApplication.getInstance().addActivity(this);
   text = (TextView) findViewById(R.id.text);
   if (GeneralUtil.systemEula.equals("N/A")) {
    GeneralUtil.readEulaFromLocal(this); // fall back to the local EULA
   }
   // The leading newline puts the text one line below the top of the view.
   text.setText("\n" + GeneralUtil.systemEula);  
   GeneralUtil.isCMWAP(this);
  } catch(OutOfMemoryError e) {
   e.printStackTrace();
   System.gc();
   GeneralUtil.showOutMemoryDlg(this);
  }
 }
}
