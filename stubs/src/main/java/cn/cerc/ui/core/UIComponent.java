package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;

/**
 * Stand-in for the framework's UIComponent (outside code): a node of a tree of page components.
 * Each component is added to its owner; output writes the component and its children as HTML.
 */
public class UIComponent implements Iterable<UIComponent> {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, String> cssProperty = new LinkedHashMap<>();
    private String rootLabel;
    private String id;
    private String cssClass;
    private String cssStyle;
    private boolean visible = true;
    private Object origin;

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner == owner)
            return this;
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent addComponent(UIComponent component) {
        if (component == null)
            return this;
        if (!components.contains(component))
            components.add(component);
        if (component.owner != this) {
            if (component.owner != null)
                component.owner.components.remove(component);
            component.owner = this;
        }
        return this;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public int getComponentCount() {
        return components.size();
    }

    @Override
    public Iterator<UIComponent> iterator() {
        return components.iterator();
    }

    /** The tag that wraps the children; none when empty. */
    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    public UIComponent setCssProperty(String key, String value) {
        cssProperty.put(key, value);
        return this;
    }

    public String getCssProperty(String key) {
        return cssProperty.get(key);
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** The object (usually the page's form) that this tree serves; looked up through the owners. */
    public Object getOrigin() {
        UIComponent item = this;
        while (item != null) {
            if (item.origin != null)
                return item.origin;
            item = item.owner;
        }
        return null;
    }

    public UIComponent setOrigin(Object origin) {
        this.origin = origin;
        return this;
    }

    /** The request being answered: the origin form's, else the one Spring holds for this thread. */
    public HttpServletRequest getRequest() {
        Object origin = getOrigin();
        if (origin instanceof IForm && ((IForm) origin).getRequest() != null)
            return ((IForm) origin).getRequest();
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs instanceof ServletRequestAttributes)
            return ((ServletRequestAttributes) attrs).getRequest();
        return null;
    }

    /** Writes id, class, style and the other properties of the opening tag. */
    protected void outputPropertys(HtmlWriter html) {
        if (id != null && !id.isEmpty())
            html.print(" id=\"%s\"", id);
        if (cssClass != null && !cssClass.isEmpty())
            html.print(" class=\"%s\"", cssClass);
        if (cssStyle != null && !cssStyle.isEmpty())
            html.print(" style=\"%s\"", cssStyle);
        for (Map.Entry<String, String> item : cssProperty.entrySet()) {
            if (item.getValue() == null)
                html.print(" %s", item.getKey());
            else
                html.print(" %s=\"%s\"", item.getKey(), escape(item.getValue()));
        }
    }

    protected void beginOutput(HtmlWriter html) {
        if (rootLabel != null && !rootLabel.isEmpty()) {
            html.print("<%s", rootLabel);
            outputPropertys(html);
            html.print(">");
        }
    }

    protected void endOutput(HtmlWriter html) {
        if (rootLabel != null && !rootLabel.isEmpty())
            html.print("</%s>", rootLabel);
    }

    public void output(HtmlWriter html) {
        if (!visible)
            return;
        beginOutput(html);
        for (UIComponent item : components)
            item.output(html);
        endOutput(html);
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    /** Escapes a text for an HTML attribute or body. */
    public static String escape(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
