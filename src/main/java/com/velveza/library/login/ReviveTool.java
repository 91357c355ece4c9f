/*
 * Sends a revive POST for the current session to a server's login CGI, at most once every three
 * minutes when started through launchRevive. launchRevive and the TaskRevive task both end in
 * doRevive. doRevive records the time, builds the act and sid parameters and passes them to
 * cgi_return_msg. That calls sendPostDataToInternet, which encodes the form body, posts it with a
 * new HTTP client and re-posts on a 301 reply. The one shared instance holds the only state: the
 * time of the last attempt.
 */
package com.velveza.library.login;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ReviveTool {

    /**
     * Volatile, so a thread that sees a non-null instance also sees it fully constructed.
     */
    private static volatile ReviveTool instance;
    /**
     * Epoch milliseconds of the last doRevive call. Starting at 0 lets the first launchRevive pass
     * the three-minute check.
     */
    private long lastExeTime = 0;

    /**
     * Checks once without the lock and again inside it, so only one instance is created and later
     * calls take no lock.
     */
    public static ReviveTool getInstance(){
        if(instance == null){
            synchronized (ReviveTool.class){
                if(instance == null){
                    instance = new ReviveTool();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the response body. It returns "" for any final status other than 200, and for any
     * exception, which is only printed. Callers can't tell a failure from an empty body.
     */
    public String cgi_return_msg(Context context, String sURL, Map<String, String> params) {
        String result = "";
        try {
            result = sendPostDataToInternet(context, sURL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new connection manager and client on every call, including each redirect hop, so no
     * connection is reused. A null map, key or value throws.
     */
    public String sendPostDataToInternet(Context context, String strURL, Map<String ,String> paramMap) throws Exception {
        String strResult = "";

        HttpParams httpParameters = new BasicHttpParams();
        // 設定連線超時挖秒
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // 設定socket超時挖秒
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // Set the default HTTP version.
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", new PlainSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParameters);

        // With automatic redirects off, a 301 comes back to the branch below instead of being
        // followed by the client.
        HttpClientParams.setRedirecting(httpParameters, false);
        HttpPost httpPost = new HttpPost(strURL);
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();

        for (Map.Entry<String, String> entry : paramMap.entrySet())
        {
        	String key = entry.getKey().toString();
            // Values are UTF-8 form-encoded, then each '+' becomes %20, so "a b&c" is sent as
            // "a%20b%26c". Keys are sent as they are.
            String value = URLEncoder.encode(entry.getValue().toString(), "UTF-8").replace("+", "%20");
            nvps.add(new BasicNameValuePair(key, value));
        }

        // Each pair prints as key=value and the pairs are joined with '&', e.g. "k1=v1&k2=v2". The
        // order follows the map's iteration order.
        StringBuilder builder = new StringBuilder();
        Iterator<NameValuePair> iterator = nvps.iterator();
        while(iterator.hasNext()){
            builder.append(iterator.next().toString());
            if(iterator.hasNext()){
                builder.append("&");
            }
        }

        httpPost.setEntity(new StringEntity(builder.toString()));

        CgiCaller.InterruptThread interrupter = new CgiCaller.InterruptThread(Thread.currentThread(), httpPost, httpClient);
        new Thread(interrupter).start();

        //取得HTTP response
        HttpResponse getResponse = httpClient.execute(httpPost);

        //get 回來的字串資料
        if(getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            strResult = EntityUtils.toString(getResponse.getEntity());
        }else if(getResponse.getStatusLine().getStatusCode() == 301){
            // The last Location header wins; with none, strURL stays as it was. The recursive call
            // re-posts the same parameters, and its result is returned.
            Header[] headers = getResponse.getHeaders("Location");
            for(Header header:headers){
                strURL = header.getValue();
            }
            strResult = sendPostDataToInternet(context, strURL, paramMap);
        }
        return strResult;
    }

    public void launchRevive(Context context, String ipAddress) {
        // 假如距離上次執行3分鐘          180000
        // 限制3分鐘執行一次 revive
        if(System.currentTimeMillis() - lastExeTime >= 180000){
            doRevive(context, ipAddress + "/portal/apis/login.cgi");
        }

    }

    private String doRevive(Context context, String url){
        // Stamped before sending, so a failed or slow attempt also starts the three-minute wait.
        lastExeTime = System.currentTimeMillis();
        Map<String,String> params = new HashMap<String, String>();
        params.put("act", Define.actType.revive.name());
        params.put("sid", User.sid);
        String result = cgi_return_msg(context, url, params);
        Log.v("TaskRevive", "result : " + result);
        return result;
    }

    /**
     * Calls doRevive directly from doInBackground, so it skips launchRevive's three-minute check
     * but still updates lastExeTime.
     */
    private class TaskRevive extends AbstractAsyncTask<Void, Void, Void>{

        String mUrl; Context context;
        public TaskRevive(Context context, String url){
            this.mUrl = url + "/portal/apis/login.cgi";
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            doRevive(context, mUrl);
            return null;
        }
    }

}
