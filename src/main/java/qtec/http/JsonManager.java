/*
 * Parses JSON arrays from response text and copies JSON values onto an object's public fields by
 * matching names through reflection.
 */
package qtec.http;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManager {

    /**
     * The text must be an object holding an array under name; otherwise JSONException is thrown.
     */
    public static JSONArray get(String json, String name) throws JSONException {
        JSONObject jsonData = new JSONObject(json);
        return jsonData.getJSONArray(name);
    }

    public static JSONArray get(String json) throws JSONException {
        // An empty object "{}" is read as an empty array, so callers that iterate it see zero
        // rows.
        if( json.equalsIgnoreCase("{}") ){
            json = "[]";
        }
        return new JSONArray(json);
    }

    /**
     * Returns without change for null arguments or when either side is empty. It loops over the
     * smaller side: the JSON keys when there are no more keys than public fields, otherwise every
     * public field. Keys that have no public field of that name are skipped. The object's monitor
     * is held during the writes.
     */
    public static void copy(JSONObject json, Object object){
        if(json == null || object == null) return;

        Class<?> type = object.getClass();
        int jsonNum = json.length();
        int fieldNum = type.getFields().length;

        if(jsonNum == 0 || fieldNum == 0) return;

        synchronized (object){
            if( jsonNum <= fieldNum ){
                Iterator<?> iter = json.keys();
                while( iter.hasNext() ){
                    Object key = iter.next();
                    if(key == null || !(key instanceof String)) continue;
                    try {
                        Field field = type.getField((String)key);
                        set(json, object, field);
                    }
                    catch (NoSuchFieldException ex){
                        continue;
                    }
                }
            }
            else{
                Field[] fields = type.getFields();
                for(Field field:fields){
                    set(json, object, field);
                }
            }
        }
    }

    /**
     * Chooses the JSON getter from the field type: String, int, long, boolean or double, primitive
     * or boxed. Fields of any other type, a missing key or a failed conversion leave the field as
     * it was.
     */
    private static void set(JSONObject json, Object object, Field field){

        String key = field.getName();
        Class<?> type = field.getType();

        try{
            field.setAccessible(true);
            if( type.equals(String.class) ){
                String v = json.getString(key);
                field.set(object, v);
            }
            else if( type.equals(int.class) || type.equals(Integer.class) ){
                int v = json.getInt(key);
                field.set(object, v);
            }
            else if( type.equals(long.class) || type.equals(Long.class) ){
                long v = json.getLong(key);
                field.set(object, v);
            }
            else if( type.equals(boolean.class) || type.equals(Boolean.class) ){
                boolean v = json.getBoolean(key);
                field.set(object, v);
            }
            else if( type.equals(double.class) || type.equals(Double.class) ){
                double v = json.getDouble(key);
                field.set(object, v);
            }
        }
        catch (Exception e){
        }
    }
}
