/*
 * Renders one post form holding a single text input whose id defaults to "barcode". setAction and
 * setWidth return this, so the calls can be chained.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 页脚的条码扫描输入框：输入条码后提交到 action
 */
public class BarcodeScan extends UIComponent {
    private String action = "";
    private double width = 8;

    public BarcodeScan() {
        super();
        setId("barcode");
    }

    /**
     * 条码提交的地址，未设置时提交到当前页面
     */
    public BarcodeScan setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * 输入框宽度（em）
     */
    public BarcodeScan setWidth(double width) {
        this.width = width;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // An empty action attribute makes the browser post the form back to the page's own URL.
        html.print("<form method=\"post\" action=\"%s\" class=\"barcodeScan\">", escape(action));
        html.print("<input type=\"text\" id=\"%s\" name=\"barcode\" placeholder=\"扫描条码\" autocomplete=\"off\""
                + " style=\"width:%sem\"/>", escape(getId()), width);
        html.print("</form>");
    }
}
