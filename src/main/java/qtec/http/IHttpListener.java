/*
 * One callback that hands a listener each reply message together with the Procedure it belongs to.
 */
package qtec.http;

import android.os.Message;

/**
 * Receives the replies that QAppMgr.onReceive routes to the screen registered with
 * setHttpListener.
 */
public interface IHttpListener {

    void onReceive(Message msg, Procedure proc);
}
