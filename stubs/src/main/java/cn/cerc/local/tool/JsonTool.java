package cn.cerc.local.tool;

import com.google.gson.Gson;

/** Stand-in for the framework's JsonTool (outside code): turns an object into JSON text with gson. */
public class JsonTool {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

}
