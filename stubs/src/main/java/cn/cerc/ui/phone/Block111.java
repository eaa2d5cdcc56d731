package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UILabel;

/** Stand-in for the framework's Block111 (outside code): a labelled text area with its submit button (getSearch). */
public class Block111 extends UIComponent {
    private final UILabel label = new UILabel();
    private final PhoneInput input = new PhoneInput();
    private final UIButton search = new UIButton();

    public Block111(UIComponent owner) {
        super(owner);
        search.setType("submit").setText("修改");
    }

    public UILabel getLabel() {
        return label;
    }

    public PhoneInput getInput() {
        return input;
    }

    public UIButton getSearch() {
        return search;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block111\"");
        outputPropertys(html);
        html.print(">");
        label.output(html);
        input.output(html);
        search.output(html);
        html.print("</div>");
    }
}
