package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * Stand-in for the framework's JsonPage (outside code): answers the request with JSON, either the
 * object given to setData or the items put (result and message by setResultMessage).
 */
public class JsonPage implements IPage {
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    public String getJson() {
        Object value = data != null ? data : items;
        if (value instanceof DataSet)
            return ((DataSet) value).json();
        if (value instanceof DataRow)
            return ((DataRow) value).json();
        return gson.toJson(value);
    }

    @Override
    public String execute() throws ServletException, IOException {
        HttpServletResponse response = form.getResponse();
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().print(getJson());
        return null;
    }
}
