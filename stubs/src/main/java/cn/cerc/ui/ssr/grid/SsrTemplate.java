package cn.cerc.ui.ssr.grid;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the framework's grid template (outside code): the layout of a VuiGrid under its template id, with its properties (such as the icon of its settings link). */
public class SsrTemplate {
    private final String id;
    private final Map<String, String> items = new LinkedHashMap<>();

    public SsrTemplate(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public SsrTemplate toMap(String key, String value) {
        items.put(key, value);
        return this;
    }

    public Map<String, String> getMap() {
        return items;
    }
}
