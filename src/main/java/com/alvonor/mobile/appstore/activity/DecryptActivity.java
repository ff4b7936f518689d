/*
 * Decrypts a downloaded APK whose path arrives as an intent extra, installs the decrypted copy,
 * and deletes that copy when the screen is destroyed. onCreate starts DecryptApkTask, which shows
 * a progress dialog on the UI thread. In the background it calls decryptApk, which uses
 * getDecryptedApkPath to stream-decrypt the file into app-private storage and then hands the
 * result to FileManager.install. mDecryptedPath is shared between the background step and
 * onDestroy, which removes the file. The pause, resume and restart callbacks close this screen
 * once the user comes back to it.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.service.download.Decrypt;
import com.alvonor.mobile.appstore.service.download.FileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DecryptActivity extends Activity
{
    /**
     * Intent extra key for the encrypted APK's file path; if the extra is absent, onCreate
     * finishes immediately.
     */
    public final static String UNDECRYPTED_APK_LOCAL_PATH = "undecrypted_apk_local_path";

    private ProgressDialog commonProgressDialog;
    private String mDecryptedPath;
    private boolean mPause = false; //初始为false,第一次进入时不finish
    private Context mContext = null;
    private final static String TAG = "DecryptActivity";

    @Override
    protected void onPause()
    {
        // Set whenever another screen, such as the installer, covers this one, so that onResume
        // closes this activity on return.
        this.mPause = true; 
        super.onPause();
    }    

    @Override
    protected void onResume()
    {
        super.onResume();
        // False on the first resume after onCreate, so the screen stays open while decryption
        // runs.
        if(mPause)
        {
            mPause = false;        
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = this.getIntent();
        String localPath = intent.getStringExtra(UNDECRYPTED_APK_LOCAL_PATH);
        mContext = this;
        String isWap = GeneralUtil.isCMWAP(this);
        // The network mode is stored globally before any background work starts.
        NetworkManager.setCMWAP(isWap);
        if(localPath != null)
        {
            // Decryption and installation run on a worker thread so that file I/O does not block
            // the UI thread.
            new DecryptApkTask().execute(localPath);
        }
        else
        {
            this.finish();
        }
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        mPause = false;        
        this.finish();
    }

    @Override
    protected void onDestroy()
    {
        // The dialog belongs to this activity's window, so it is dismissed before the activity
        // goes away.
        if(commonProgressDialog != null)
        {
            commonProgressDialog.dismiss();
        }
        // mDecryptedPath is set only by decryptApk, to null on failure, so only a produced
        // decrypted copy is deleted here.
        if(mDecryptedPath != null)
        {
            File decryptedFile = new File(mDecryptedPath);
            if(decryptedFile.exists())
            {
                decryptedFile.delete();
            }
        }
        super.onDestroy();
    }

    private void initProgressDialog()
    {
        commonProgressDialog = ProgressDialog.show(this, "", getString(R.string.progress_bar_dialog_mes));
        // Not cancelable, so the user cannot dismiss the dialog while the background task is still
        // working.
        commonProgressDialog.setCancelable(false);
    }

    private void decryptApk(String undecryptedPath, Context context)
    {
        // Null when decryption failed; in that case the install step is skipped.
        mDecryptedPath = getDecryptedApkPath(undecryptedPath, context);
        try
        {
            //安装apk
            if (mDecryptedPath != null)
            {
                FileManager.install(mDecryptedPath, context);
            }
        }
        catch (Exception e)
        {
            // An install failure is only logged; mDecryptedPath stays set, so onDestroy still
            // deletes the copy.
            Log.e(TAG, "Failed to install the file."); 
        }
    }

    private String getDecryptedApkPath(String undecryptedPath, Context context)
    {
        final File inputFile = new File(undecryptedPath);
        // Example: "/sdcard/Foo.APK" is lowercased to "/sdcard/foo.apk" and becomes
        // "/sdcard/foo_temp.apk"; only the name "foo_temp.apk" is kept, inside the app's files
        // directory.
        String decryptedPath = undecryptedPath.toLowerCase().replace(".apk", "_temp.apk");
        final File outputFile = context.getFileStreamPath(new File(decryptedPath).getName());
        try
        {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(inputFile), 1024);
            FileOutputStream  fouts = context.openFileOutput(outputFile.getName(), MODE_WORLD_READABLE);
            BufferedOutputStream os = new BufferedOutputStream(fouts);
            // A single Decrypt instance, built from the device IMEI string, processes every chunk
            // in file order.
            Decrypt decrypt = new Decrypt(GeneralUtil.getIMEI(context));
            byte[] buffer = new byte[1024];
            int readCount = is.read(buffer);
            while(readCount != -1) {
                // Decrypts the bytes in place; the last chunk can be shorter than 1024, so only
                // readCount bytes are decrypted and written.
                decrypt.decryptData(buffer, 0, readCount);
                os.write(buffer,0,readCount);
                readCount = is.read(buffer);
            }
            is.close();
            os.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "File not found when copying apk file", e);
            // The partial output is removed, the activity is finished and null is returned, so no
            // install is attempted.
            if(outputFile.exists())
            {
                outputFile.delete();
            }
            this.finish();
            return null;
        }
        catch (IOException e)
        {
            Log.e(TAG, "IO exception when copying apk file", e);
            if(outputFile.exists())
            {
                outputFile.delete();
            }
            this.finish();
            return null;
        }

        // Returns the absolute path of the decrypted file in the app's files directory.
        return context.getFileStreamPath(outputFile.getName()).getPath();
    }

    class DecryptApkTask extends AsyncTask<String, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            // The dialog is created lazily the first time and re-shown if it already exists but is
            // hidden.
            if(commonProgressDialog == null)
            {
                initProgressDialog();
            }
            if(commonProgressDialog.isShowing() == false)
            {
                commonProgressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if(commonProgressDialog != null)
            {
                commonProgressDialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            if(params.length > 0)
            {
                // Only the first path is used; mContext is this activity.
                decryptApk(params[0], mContext);
            }
            return null;
        }
    }
}
