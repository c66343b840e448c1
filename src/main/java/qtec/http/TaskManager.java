/*
 * Background HTTP GET task. It fetches each URL in turn with 4-second connect and read timeouts,
 * retries after a 2-second pause on failure, and posts the body to the given handler with the
 * Procedure ordinal as msg.what.
 */
package qtec.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskManager extends AsyncTask<URL, Integer, String> {

    private static final String CHARSET_NAME = "UTF-8";
    private static final int RECONNECT_COUNT = 10;
    private static final int RECONNECT_SLEEP = 2 * 1000;
    private static final int TIMEOUT_CONNECT = 4 * 1000;
    private static final int TIMEOUT_READ = 4 * 1000;

    private boolean  repeat;

    private Procedure proc;
    private Handler post;

    public TaskManager(Procedure proc, boolean repeat, Handler post){
        this.proc = proc;
        this.post = post;
        this.repeat = repeat;
    }

    /**
     * Returns the body of the last non-null URL, with line breaks dropped because lines are
     * appended without separators. A failure restarts the loop from the first URL. With no URLs,
     * or only null ones, the result is "".
     */
    protected String doInBackground(URL... urls) {

        HttpURLConnection http = null;

        String value = "";
        int count = 0;

        while (true) {
            try {

                for (URL url : urls) {

                    if (url == null) {
                        continue;
                    }

                    http = (HttpURLConnection) url.openConnection();
                    http.setConnectTimeout(TIMEOUT_CONNECT);
                    http.setReadTimeout(TIMEOUT_READ);
                    http.connect();

                    InputStream is = http.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, CHARSET_NAME);
                    BufferedReader br = new BufferedReader(isr);

                    StringBuffer sb = new StringBuffer();
                    String str;
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                    value = sb.toString();
                }
                break;
            }
            catch (Exception ex) {
                // With repeat off, count is tested before it grows, so the test first passes on
                // the eleventh failure: the first attempt plus ten retries, each after a
                // two-second sleep, before an empty body is returned.
                try {Thread.sleep(RECONNECT_SLEEP);}
                catch (InterruptedException e) {}
                // retried only when repeat is off, up to RECONNECT_COUNT times
                if(repeat || count++ >= RECONNECT_COUNT ){
                    value = "";
                    break;
                }
            }
        }

        return value;
    }

    protected void onPostExecute(String result) {

        // doInBackground never returns null, so a message is posted whenever a handler was
        // supplied, even when the body is empty after giving up.
        if (result != null && post != null) {
            Message msg = new Message();
            msg.what = proc.ordinal();
            msg.obj = result;
            post.sendMessage(msg);
        }
    }
}
