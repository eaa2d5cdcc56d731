package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block604 (outside code): a card: a title and caption-value lines. */
public class Block604 extends UIComponent {
    private final UISpan title = new UISpan();
    private final List<String[]> items = new ArrayList<>();

    public Block604(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public Block604 addItem(String caption, String value) {
        items.add(new String[] { caption, value });
        return this;
    }

    public Block604 addItem(String caption, double value) {
        items.add(new String[] { caption, new java.text.DecimalFormat("0.##").format(value) });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block604\"");
        outputPropertys(html);
        html.print(">");
        title.output(html);
        for (String[] item : items)
            html.print("<div>%s：%s</div>", escape(item[0]), escape(item[1]));
        html.print("</div>");
    }
}
