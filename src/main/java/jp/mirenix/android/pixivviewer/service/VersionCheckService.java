/*
 * Compares the installed app version with a remote JSON record and reports the outcome. The record
 * is looked up by package name and then by targetSdkVersion. The fetch and the comparison run in
 * an AsyncTask's background thread, and the outcome methods post their UI work through a Handler
 * created in onStartCommand on the main thread. The methods can only be used after that Handler
 * exists. The agent is closed and the service stopped in onPostExecute.
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;
import jp.mirenix.android.pixivviewer.pixiv.PixivNotificationManager;
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent;
import jp.mirenix.android.pixivviewer.pixiv.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckService extends Service{

    /**
     * Created in onStartCommand, which runs on the main thread, so the Runnables posted to it run
     * there too.
     */
    Handler handler;

    @Override
    public IBinder onBind(Intent intent ){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.i("start version check");

        // Governs only the toasts; a needed update posts the notification even when this is false.
        final boolean needToast = intent.getBooleanExtra("jp.mirenix.android.pixivviewer.versioncheck_toast", false);

        final PixivUserAgent agent = new PixivUserAgent(this);
        handler = new Handler();

        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                ApplicationInfo appInfo = getApplicationInfo();
                String packageName = appInfo.packageName;
                // Used as a JSON key, so a targetSdkVersion of 19 is looked up as "19".
                String targetSdkVersion = String.valueOf(appInfo.targetSdkVersion);
                String currentVersion = Util.getAppVersion(VersionCheckService.this);
                AppLog.d(String.format("package:[%s] targetSdk:[%s] appVersion:[%s]",packageName, targetSdkVersion, currentVersion));

                try{
                    String result = agent.getVersionInfo();
                    JSONObject versionInfo = new JSONObject(result);
                    // Expected shape: an object keyed by package name, then by target SDK string,
                    // holding "url" and "version".
                    if( versionInfo.has(packageName) ){
                        JSONObject appInfo2 = versionInfo.getJSONObject(packageName);
                        if( appInfo2.has(targetSdkVersion) ){
                            JSONObject sdkInfo = appInfo2.getJSONObject(targetSdkVersion);
                            String url = sdkInfo.getString("url");
                            String latestVersion = sdkInfo.getString("version");
                            if( url == null || latestVersion == null ){
                                failure(needToast);
                                return null;
                            }
                            // Only exact string equality counts as up to date; any other remote
                            // version string leads to needUpdate.
                            if( latestVersion.equals(currentVersion) ){
                                alreadyUptodate(needToast);
                            }else{
                                needUpdate(needToast,url);
                            }
                        }else{
                            AppLog.w("no targertSdk key: "+targetSdkVersion);
                            failure(needToast);
                        }
                    }else{
                        AppLog.w("no packageName key: "+packageName);
                        failure(needToast);
                    }
                }catch( JSONException ex ){
                    AppLog.w("json exception",ex);
                    // Malformed or missing JSON is reported like a missing key.
                    failure(needToast);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The agent is closed before stopSelf so its resources are released whatever the
                // outcome.
                agent.close();
                stopSelf();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Cancellation is reported like a failed check.
                failure(needToast);
            }
        };

        task.execute();

        return START_NOT_STICKY;
    }

    private void failure(final boolean needToast){
        AppLog.d("failed to check update");
        if( needToast ){
            // failure is called from doInBackground, and a Toast has to be shown from the main
            // thread, so the work is posted to the handler.
            handler.post(new Runnable(){
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.version_check_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void needUpdate( final boolean toast, final String url ){
        AppLog.d("need update");
        handler.post(new Runnable(){
            public void run() {
                // The notification is shown whether or not a toast was requested.
                PixivNotificationManager.notifyVersionUp(getApplicationContext(), Uri.parse(url));
                if( toast ){
                    Toast.makeText(getApplicationContext(), R.string.version_check_need_update, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void alreadyUptodate( final boolean needToast ){
        AppLog.d("already uptodate");
        if( needToast ){
            handler.post(new Runnable(){
                public void run() {
                    // Only shown for a check that asked for a toast.
                    Toast.makeText(getApplicationContext(), R.string.version_check_up_to_date, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
