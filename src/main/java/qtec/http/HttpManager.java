/*
 * Singleton front end for web requests. send builds URLs through SendManager and runs them on a
 * new TaskManager. TaskManager posts the body to the internal handler, which passes it to
 * ReceiveManager with the matching Procedure.
 */
package qtec.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.net.URL;

@SuppressLint("HandlerLeak")
public class HttpManager {

    private static HttpManager instance;

    private SendManager send;
    private ReceiveManager receive;

    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // msg.what is the ordinal that TaskManager set from the same Procedure, so indexing
            // values() recovers it.
            Procedure proc = Procedure.values()[msg.what];
            receive.recv(proc, (String)msg.obj);
        }
    };

    public static HttpManager getInstance(){
        if(instance == null){
            instance = new HttpManager();
            instance.init();
        }
        return instance;
    }

    private void init(){
        receive = ReceiveManager.getInstance();
        send = SendManager.getInstance();
    }

    public URL get(Procedure proc, String... params){
        return send.get(proc, params);
    }

    /**
     * Sends the bare procedure URL with repeat off, so failed requests are retried.
     */
    public void send(Procedure proc){
        exec(proc, false, get(proc));
    }

    public void send(Procedure proc, boolean repeat, String... params){
        exec(proc, repeat, get(proc, params));
    }

    public void send(Procedure proc, URL... urls){
        exec(proc, false, urls);
    }

    private void exec(Procedure proc, boolean repeat, URL... urls){
        TaskManager task = new TaskManager(proc,repeat, handler);
        task.execute(urls);
    }
}
