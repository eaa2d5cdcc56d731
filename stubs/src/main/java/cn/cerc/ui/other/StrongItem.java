package cn.cerc.ui.other;

import java.text.DecimalFormat;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's StrongItem (outside code): a caption with a bold number, as in the totals of a page ("销售金额：1,234.5"). */
public class StrongItem extends UIComponent {
    private String name;
    private double value;
    private String unit;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public String getName() {
        return name;
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public double getValue() {
        return value;
    }

    public StrongItem setValue(double value) {
        this.value = value;
        return this;
    }

    public String getUnit() {
        return unit;
    }

    public StrongItem setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<span class=\"strongItem\">%s：<strong", escape(name));
        outputPropertys(html);
        html.print(">%s</strong>%s</span>", new DecimalFormat("#,##0.####").format(value), unit == null ? "" : escape(unit));
    }
}
