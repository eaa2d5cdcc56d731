/*
 * A text field for a product's class that opens the product-class dialog for picking a value. When
 * shown, it joins the bound field's value with Class2_ and Class3_.
 */
package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import site.obvoro.common.core.DialogConfig;

/**
 * 商品类别栏位：显示大类、中类、小类（Class1_、Class2_、Class3_），可开窗选择
 */
public class PartClassField extends StringField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        this.setDialog(DialogConfig.showPartClassDialog());
    }

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        this.setDialog(DialogConfig.showPartClassDialog());
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        // A null row shows as an empty string. Otherwise the text starts from the bound field. For
        // example, Class1_ "A", Class2_ "B" and an empty Class3_ give "A-B".
        StringBuilder text = new StringBuilder(record.getString(getField()));
        for (String field : new String[] { "Class2_", "Class3_" }) {
            // Skipping the bound field keeps its value from showing twice. Bound to Class3_, the
            // field shows Class3_ and then Class2_.
            if (!field.equals(getField()) && !record.getString(field).isEmpty())
                text.append("-").append(record.getString(field));
        }
        return text.toString();
    }
}
