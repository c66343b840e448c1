/*
 * Builds request URLs from three parts: the server base taken from the qtec.server system property
 * or a default, a proc query naming the Procedure, and each "key=value" parameter with its value
 * URL-encoded in UTF-8.
 */
package qtec.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SendManager {

    private static SendManager instance;

    private static final String CHARSET_NAME = "UTF-8";
    private static final String HTTP_URL = System.getProperty("qtec.server", "https://service.example") + "/app/version_2";

    public static SendManager getInstance(){
        if(instance == null){
            instance = new SendManager();
            instance.init();
        }
        return instance;
    }

    private void init(){
    }

    /**
     * Returns null when the built string is not a valid URL; TaskManager skips null URLs.
     */
    public URL get(Procedure proc, String... params){

        URL url = null;
        String str = format(proc, params);

        try {
            url = new URL(str);
        }
        catch (MalformedURLException ex){
        }

        return url;
    }

    private String format(Procedure proc, String[] params){

        // For example, PROC_LOCATION_UPDATE with "lat=1 2" gives base +
        // "?proc=PROC_LOCATION_UPDATE&lat=1+2".
        String def = String.format("?proc=%s", proc.name());
        String url = "";

        for(String param:params){
            url += "&" + encode(param);
        }

        return HTTP_URL + def + url;
    }

    private String encode(String param){

        // Only a split into exactly two parts is encoded. "a=b=c" gives three parts and "key="
        // gives one, since split drops trailing empty strings, so both pass through unchanged.
        String[] datas = param.split("=");

        if(datas.length == 2){
            try {
                param = String.format("%s=%s", datas[0],  URLEncoder.encode(datas[1], CHARSET_NAME));
            }
            catch (UnsupportedEncodingException ex){
            }
        }

        return param;
    }
}
