/*
 * Sends requests to a server base URL made from the qtec.server system property plus "/dgc/",
 * appends the app code as a query parameter, and reports the reply to the caller's Handler. send
 * stores the handler and message code on the instance, then starts an HttpTask that reads one line
 * of the response in the background. On success the handler gets a message with what set to the
 * caller's code and obj set to that line. After five failed tries, or for a malformed URL, it gets
 * an empty message 2001.
 */
package qtec.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class QHttpManager{

	private static String TAG = QHttpManager.class.getSimpleName();
	private static String URL = System.getProperty("qtec.server", "https://service.example") + "/dgc/";
	public static String APP_CODE = "YOUR_APP_CODE";
	private static final String strAppCode = "&appcode=" + APP_CODE;
	
	private Handler m_Handler = null;
	private int mWhat = 0;
	
	private class HttpTask extends AsyncTask<URL, Integer, String> {
		@Override
		protected String doInBackground(URL... urls) {
			String value = "";
			int nCount = 0;
			// nCount++ < 5 allows at most five attempts (nCount 0 to 4), with a 2 s pause after
			// each failure, including the last.
			while(nCount++ < 5) {
				try{
					HttpURLConnection http = (HttpURLConnection) urls[0].openConnection();
					http.setDoOutput(true);
					http.setConnectTimeout(10000); // 10초로 연결 타임아웃
					http.setReadTimeout(5000); // 5초로 읽기 타임아웃
					http.connect();

					BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
					// Only the first line of the body is kept. An empty body makes readLine return
					// null, and onPostExecute treats that as a failure.
					value = br.readLine();
					br.close();
					
					return value;
				}catch(IOException e){
					android.util.Log.e(TAG, "================> IOException : " + value + ", Error : " + e.getMessage());
				}catch(Exception e){
					android.util.Log.e(TAG, "================> Exception : " + value + ", Error : " + e.getMessage());
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(m_Handler != null) {
				if(result != null){
					Message msg = new Message();
					// mWhat is read when the task finishes, not when it started, so it holds the
					// code from the latest send on this instance.
					msg.what = mWhat;
					msg.obj = result;
					
					m_Handler.sendMessage(msg);	
				}else{
					m_Handler.sendEmptyMessage(2001);	
				}
			}
		}
	}

	/**
	 * 서버로 송신 수행
	 * @param _handler
	 * @param _url
	 * @param _what
	 */
	public void send(Handler _handler, String _url, int _what) {
		mWhat = _what;
		m_Handler = _handler;

		try{
			// strAppCode starts with '&', so _url must already carry the path and the '?' of its
			// query.
			String msg = URL + _url + strAppCode;
			new HttpTask().execute(new URL(msg));
		}catch (MalformedURLException e){
			m_Handler.sendEmptyMessage(2001);
		}
	}
}
