/*
 * Background fetch that downloads each given URL in turn and posts the last body to a handler,
 * tagged with a Procedure. doInBackground reads each response in full, one character at a time.
 * Any exception restarts the whole batch after a 2 s pause, for up to eleven passes, after which
 * an empty string is returned. onPostExecute sends a message whose what is the Procedure's ordinal
 * and whose obj is the text; QAppMgr.onReceive reads that same ordinal form back into a Procedure.
 */
package qtec.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import qtec.http.Procedure;

public class GoogleTaskManager extends AsyncTask<URL, Integer, String> {

	private static final int TIMEOUT_CONNECT = 10000;
	private static final int TIMEOUT_READ = 5000;
	private static final int RECONNECT_COUNT = 10;
	private static final int RECONNECT_SLEEP = 2000;
	private static final String CHARSET_NAME = "UTF-8";
	private static final String TAG = GoogleTaskManager.class.getSimpleName(); 
	
	Procedure mEvent;
	Handler mHandler;
	Handler mProgress;
	
	public GoogleTaskManager(Procedure event, Handler handler)
	{
		mEvent = event;
		mHandler = handler;
	}
	
	public GoogleTaskManager(Procedure event, Handler handler, Handler progress)
	{
		mEvent = event;
		mHandler = handler;
		mProgress = progress;
	}

	@Override
	protected String doInBackground(URL... params) {
	    int nCount = 0;
        String value = "";

        URL exUrl = null;
		int progress = 0;
        // one first attempt plus RECONNECT_COUNT retries
        while(nCount++ <= RECONNECT_COUNT){
            try {
            	log("Event => " + mEvent.name());
            	for(URL url : params) {
            		exUrl = url;
            		HttpURLConnection http = (HttpURLConnection)url.openConnection();
                	http.setDoOutput(false);
                	http.setConnectTimeout(TIMEOUT_CONNECT);
                	http.setReadTimeout(TIMEOUT_READ);
                    http.connect();

                    InputStream is = http.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, CHARSET_NAME);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuilder builder = new StringBuilder();
                    for (int ch = br.read(); ch > -1; ch = br.read()) {
                        builder.append((char) ch);
                    }
                    value = builder.toString();
                    br.close();           
            		// Called directly on this background thread rather than through
            		// publishProgress, so it does not run on the UI thread.
            		onProgressUpdate(++progress, params.length);
            	}
                // When several URLs are passed, only the last one's body is returned.
                return value;
            } catch (Exception e) {
            	// A failure on any URL discards the whole pass; the next attempt starts again from
            	// the first URL.
            	log("Event => " + mEvent.name() + ", URL => " + exUrl, e.getCause());
            }

            try {
                Thread.sleep(RECONNECT_SLEEP);
            } catch (InterruptedException e) {
            }
        }
        // After every attempt fails, the result is an empty string rather than null, so
        // onPostExecute still posts a message, with empty text.
        return "";
	}

	@Override
	protected void onPostExecute(String result) {
        if(result != null && mHandler != null){
        	log("Post Execute Message.");
            // obtainMessage takes a pooled Message with what set to the event's ordinal.
            Message msg = mHandler.obtainMessage(mEvent.ordinal());
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
	}
	
	private void log(String msg)
	{
		Log.i(TAG, msg);
	}
	
	private void log(String msg, Throwable th)
	{
		Log.e(TAG, msg, th);
	}
}
