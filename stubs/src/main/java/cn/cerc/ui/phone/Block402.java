package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block402 (outside code): a product line: picture, title, quantity input with plus and minus buttons, stock and price text. */
public class Block402 extends UIComponent {
    private final UIImage product = new UIImage();
    private String title = "";
    private final PhoneInput input = new PhoneInput();
    private final UIButton add = new UIButton();
    private final UIButton diff = new UIButton();
    private final UISpan describe = new UISpan();
    private final UISpan remark = new UISpan();

    public Block402(UIComponent owner) {
        super(owner);
        add.setType("button").setText("+");
        diff.setType("button").setText("-");
    }

    public Block402 setTitle(String title) {
        this.title = title;
        return this;
    }

    /** The role of the block, written as its role attribute. */
    public Block402 setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    /** The name of the data the page's script reads (data-name). */
    public Block402 setDataName(String name) {
        setCssProperty("data-name", name);
        return this;
    }

    /** The JSON the page's script reads (data-json). */
    public Block402 setDataJson(String json) {
        setCssProperty("data-json", json);
        return this;
    }

    public UIImage getProduct() {
        return product;
    }

    public PhoneInput getInput() {
        return input;
    }

    public UIButton getAdd() {
        return add;
    }

    public UIButton getDiff() {
        return diff;
    }

    public UISpan getDescribe() {
        return describe;
    }

    public UISpan getRemark() {
        return remark;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block402\"");
        outputPropertys(html);
        html.print(">");
        product.output(html);
        html.print("<div class=\"title\">%s</div>", escape(title));
        diff.output(html);
        input.output(html);
        add.output(html);
        describe.output(html);
        remark.output(html);
        html.print("</div>");
    }
}
