package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UILabel;

/** Stand-in for the framework's Block109 (outside code): a labelled input with a button that opens a chooser (getSelect). */
public class Block109 extends UIComponent {
    private final UILabel label = new UILabel();
    private final PhoneInput input = new PhoneInput();
    private final UIButton select = new UIButton();

    public Block109(UIComponent owner) {
        super(owner);
        select.setType("button").setText("选择");
    }

    public UILabel getLabel() {
        return label;
    }

    public PhoneInput getInput() {
        return input;
    }

    public UIButton getSelect() {
        return select;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block109\"");
        outputPropertys(html);
        html.print(">");
        label.output(html);
        input.output(html);
        select.output(html);
        html.print("</div>");
    }
}
