/*
 * Collects named front-end component mounts, each with its own property row, and renders them
 * inside one container div whose id is given at construction. Each mount becomes a div with the
 * react class that carries the component name and the row's JSON as data attributes.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 前端组件的挂载点：输出容器及交给各组件的参数（JSON）
 */
public class UIVersionReact extends UIComponent {
    /**
     * Insertion-ordered, so mounts print in the order they were added. Adding a name again
     * replaces its props but keeps its first position.
     */
    private final Map<String, DataRow> reacts = new LinkedHashMap<>();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setId(id);
    }

    /**
     * 挂载所给名称的组件及其参数
     */
    public UIVersionReact addReact(String name, DataRow props) {
        reacts.put(name, props);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">");
        for (Map.Entry<String, DataRow> item : reacts.entrySet()) {
            html.println("<div class=\"react\" data-component=\"%s\" data-props=\"%s\"></div>", escape(item.getKey()),
                    escape(item.getValue().json()));
        }
        html.println("</div>");
    }

}
