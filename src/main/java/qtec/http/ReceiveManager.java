/*
 * Turns a response body into a Message for QAppMgr.onReceive. The body is parsed as a JSON array,
 * handling specific to the procedure fills msg.obj, and msg.what carries the Procedure ordinal.
 */
package qtec.http;

import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QAppMgr;
import qtec.manager.QObjMgr;

public class ReceiveManager {

    private static ReceiveManager instance;

    private QAppMgr mApp;
    private QObjMgr mData;

    public static ReceiveManager getInstance(){
        if(instance == null){
            instance = new ReceiveManager();
            instance.init();
        }
        return instance;
    }

    public void init(){
        mApp = QAppMgr.getInstance();
        mData = QObjMgr.getInstance();
    }

    /**
     * Only ie_OrderInsert2 fills msg.obj; every other procedure is forwarded with a null obj. Any
     * failure is reported as EXCEPTION with a null obj. This includes the empty body TaskManager
     * returns after giving up, which is not valid JSON.
     */
    public void recv(Procedure proc, String json){

        Message msg = new Message();
        msg.what = proc.ordinal();

        try {
            JSONArray arr = JsonManager.get(json);
            switch (proc) {
                case IE_GETAPPVERSION:
                    break;
                case PROC_LOCATION_UPDATE:
                    break;
                case PROC_LOCATION_ADDRESS:
                    break;
                case PROC_FIRST_LOCATION:
                    break;
                case PROC_GEOCODE_ADDRESS:
                    break;
                case APP_TEST_GPSLOG:
                    break;
                case PSH_APPPUSHCHECK:
                    break;
                case ie_OrderInsert2:
                    onRecvOrderGet(arr, msg);
                    break;
                case EXCEPTION:
                    break;
            }

            sendMessage(msg);
        } catch (Exception e) {
            msg.what = Procedure.EXCEPTION.ordinal();
            msg.obj = null;
            sendMessage(msg);
        }
    }

    private void sendMessage(Message msg){
        mApp.onReceive(msg);
    }

    // 웹콜 응답 확인
    private void onRecvOrderGet(JSONArray arr, Message msg) throws JSONException{
        // Each record overwrites msg.obj, so the "Order" of the last record is sent. An empty
        // array leaves obj null.
        for (int i = 0; i < arr.length(); i++ ) {
            JSONObject rec = arr.getJSONObject(i);
            String str = rec.getString("Order");
            msg.obj = str;
        }
    }
}
