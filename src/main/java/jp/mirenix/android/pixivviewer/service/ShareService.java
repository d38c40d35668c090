/*
 * Shares a message and a URL as plain text through ACTION_SEND, shortening the URL first when the
 * preference asks for it. The shortening runs in an AsyncTask whose onPostExecute shares on the
 * main thread. Any failure of the shortener falls back to the original URL, and share() stops the
 * service once the activity is started.
 */
package jp.mirenix.android.pixivviewer.service;

import android.app.Service;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.IBinder;

import java.net.URLEncoder;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.preference.PixivPreference;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareService extends Service{

    private static final String API_KEY = "YOUR_API_KEY";

    @Override
    public IBinder onBind(Intent intent ){
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ){
        super.onStartCommand(intent, flags, startId);
        AppLog.i("ShareService started! "+flags+", "+startId);

        final String message = intent.getStringExtra( "jp.mirenix.android.pixivviewer.message" );
        final String url = intent.getStringExtra( "jp.mirenix.android.pixivviewer.url" );

        PixivPreference pref = new PixivPreference(this);
        if( pref.getShortenUrl() ){

            AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>(){
                protected String doInBackground(String... params) {
                    try {
                        // A null result leaves the original URL in place.
                        String u = shortenUrl(params[0]);
                        if( u == null ){
                            return params[0];
                        }
                        return u;
                    }catch( Exception ex ){
                        // Any exception, whether network, JSON or a cast, is logged and the
                        // original URL is shared instead.
                        AppLog.w("exception while shorten url",ex);
                        return params[0];
                    }
                }

                // Runs on the main thread, where startActivity can be called.
                protected void onPostExecute(String url){
                    share(message, url);
                }
            };
            // The URL becomes params[0] in doInBackground.
            task.execute(url);

        }else{
            share(message, url);
        }

        return START_NOT_STICKY;
    }

    private String shortenUrl(String url) throws Exception{

        AndroidHttpClient client = null;
        try{
            client = AndroidHttpClient.newInstance(Util.getUserAgentName(this));

            // The long URL is percent-encoded so it can travel as a single query parameter.
            HttpGet get = new HttpGet( "http://p.tl/api/api_simple.php?key="+API_KEY+"&url="+ URLEncoder.encode(url) );
            HttpResponse res = client.execute( get );
            // A status other than 200 falls through to returning the original URL.
            if( res.getStatusLine().getStatusCode() == 200 ){
                String json = EntityUtils.toString(res.getEntity(),"UTF-8");
                AppLog.d("get shorten result:"+json);

                JSONTokener eater = new JSONTokener(json);
                // The cast assumes a top-level JSON object; any other shape throws, and the caller
                // treats that as a failure.
                JSONObject entity = (JSONObject)eater.nextValue();
                // The status is compared without regard to case; a missing key throws
                // JSONException, which the caller also handles.
                if( "ok".equals(entity.getString("status").toLowerCase()) ){
                    return entity.getString("short_url");
                }
            }
            return url;
        }finally{
            if( client != null ){
                client.close();
            }
        }
    }

    private void share(String message, String url){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Needed because the activity is started from a Service context, not from an Activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // The text is the message, a space, then the URL, so "Look" and "X" become "Look X".
        intent.putExtra(Intent.EXTRA_TEXT, message+" "+url);
        startActivity(intent);

        stopSelf();
    }
}
