package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

/** Stand-in for the framework's ResultMessage (outside code): the JSON answer of an ajax call, {"result":..,"message":..}. */
public class ResultMessage {
    private boolean result;
    private String message;
    private String url;
    private String data;

    public boolean getResult() {
        return result;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ResultMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getData() {
        return data;
    }

    public ResultMessage setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("result", result);
        items.put("message", message);
        if (url != null)
            items.put("url", url);
        if (data != null)
            items.put("data", data);
        return new Gson().toJson(items);
    }
}
