package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;

/** Stand-in for the framework's Block104 (outside code): a search bar: an input and its submit button. */
public class Block104 extends UIComponent {
    private final PhoneInput input = new PhoneInput();
    private final UIButton submit = new UIButton();

    public Block104(UIComponent owner) {
        super(owner);
        submit.setType("submit").setText("查询");
    }

    public PhoneInput getInput() {
        return input;
    }

    public UIButton getSubmit() {
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block104\"");
        outputPropertys(html);
        html.print(">");
        input.output(html);
        submit.output(html);
        html.print("</div>");
    }
}
