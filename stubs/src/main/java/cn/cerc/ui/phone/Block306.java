package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block306 (outside code): a title with lines of text. */
public class Block306 extends UIComponent {
    private final UISpan title = new UISpan();
    private final List<String> items = new ArrayList<>();

    public Block306(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public Block306 addItem(String format, Object... args) {
        items.add(String.format(format, args));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block306\"");
        outputPropertys(html);
        html.print(">");
        title.output(html);
        for (String item : items)
            html.print("<div>%s</div>", escape(item));
        html.print("</div>");
    }
}
