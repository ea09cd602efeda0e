/*
 * Runs the launch screen. It checks that every permission in PERMISSIONS is granted and requests
 * them all if any is missing, and initialization runs only after every permission is granted.
 * Initialization sets the engine's asset manager on a background thread and keeps the splash up
 * for at least SPLASH_MIN_TIME. It then prepares FirebaseManager with the device's lowercase
 * country code. If preparation fails, the app sends its task to the back, finishes and kills its
 * process; otherwise it opens MainActivity and finishes the splash.
 */
package com.cyvotor.portra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.linecorp.kuru.KuruEngine;
import com.cyvotor.portra.listener.PrepareLoaderListener;
import com.cyvotor.portra.provider.FirebaseManager;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Minimum time, in milliseconds, from the start of initialization until the background work
     * may finish.
     */
    private static final int SPLASH_MIN_TIME = 1500;

    /**
     * Checked and requested as one group: a single missing permission leads to a request for the
     * whole array.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.WAKE_LOCK",
            "android.permission.ACCESS_NETWORK_STATE"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        if (SplashActivity.hasAllPermissions(this, PERMISSIONS)) {
            doInitializeTask();
        } else {
            SplashActivity.requestAllPermissions(this, PERMISSIONS);
        }
    }

    /**
     * 리소스 로딩 작업 실행
     */
    private void doInitializeTask() {
        // mStartTime is set in onPreExecute on the UI thread before doInBackground reads it, so
        // the asset setup counts toward the minimum time.
        new AsyncTask<Void, Void, Void>() {

            private long mStartTime = 0;

            @Override
            protected void onPreExecute() {
                mStartTime = System.currentTimeMillis();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                KuruEngine.setAssetManager(SplashActivity.this);

                // 최소한 SPLASH_MIN_TIME 만큼 스플래시 화면 유지해주기 위해서 스레드 Sleep 동작
                long sleepTime = Math.max(0, SPLASH_MIN_TIME - (System.currentTimeMillis() - mStartTime));
                // For example, if the asset setup took 400 ms the thread sleeps 1100 ms, and if it
                // took 2000 ms the max clamps the result to 0 and there is no sleep. An
                // interrupted sleep only shortens the wait.
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception err) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void params) {
                super.onPostExecute(params);

                // For example, a country of "KR" becomes "kr" before it is passed to
                // FirebaseManager.
                String countryCode = Locale.getDefault().getCountry().toLowerCase();
                FirebaseManager.prepare(SplashActivity.this, countryCode, new PrepareLoaderListener() {
                    @Override
                    public void onCompletion(boolean isCompleted) {
                        // On failure the activity finishes and the whole process is killed.
                        if (!isCompleted) {
                            moveTaskToBack(true);
                            finish();

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        startEntryActivity();
                    }
                });
            }
        }.execute();
    }

    //===========================================================================================
    // 액티비티 이동
    //===========================================================================================
    private void startEntryActivity() {
        // The splash is finished right after starting the main screen, so it is not left under it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // 스플래시 화면에서 백버튼 동작 차단
    }

    /**
     * The first denied permission shows a toast naming it and finishes the splash. Initialization
     * starts only when the loop finds no denial, which includes an empty results array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, String.format("앱 사용을 위해서는 '%s' 권한을 허용해야 합니다.", permissions[i]), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        doInitializeTask();
    }

    /**
     * Requests all permissions at once with request code 0. onRequestPermissionsResult does not
     * check the code.
     */
    public static void requestAllPermissions(Activity targetActivity, String[] permissions) {
        ActivityCompat.requestPermissions(targetActivity, permissions, 0);
    }

    /**
     * Returns false at the first permission that is not granted, and true for an empty array.
     */
    public static boolean hasAllPermissions(Activity targetActivity, String[] permissions) {
        boolean hasAll = true;
        for (String permission : permissions) {
            int result = PermissionChecker.checkSelfPermission(targetActivity, permission);
            if (result != PermissionChecker.PERMISSION_GRANTED) {
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }
}
