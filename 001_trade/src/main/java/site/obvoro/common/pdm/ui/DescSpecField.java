/*
 * A read-only string field whose text joins a record's description and specification, falling back
 * to the part code when both are empty. The source columns default to Desc_ and Spec_ and can be
 * changed with the chained setters.
 */
package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * 品名规格栏位：显示记录中的品名与规格（预设取 Desc_、Spec_）
 */
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";
    private final String partCodeField;

    /**
     * @param field 商品编号栏位
     */
    public DescSpecField(UIComponent owner, String name, String field) {
        // With a single field name, the same column serves both as the field and as the part-code
        // fallback.
        this(owner, name, field, field);
    }

    /**
     * @param field         栏位名称
     * @param partCodeField 商品编号栏位
     */
    public DescSpecField(UIComponent owner, String name, String field, String partCodeField) {
        super(owner, name, field, 8);
        this.partCodeField = partCodeField;
        this.setReadonly(true);
    }

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    public String getText(DataRow record) {
        // A null record shows as an empty string.
        if (record == null)
            return "";
        String desc = record.getString(descField);
        String spec = record.getString(specField);
        if (desc.isEmpty() && spec.isEmpty())
            return record.getString(partCodeField);
        // For example, Bolt and M6 give "Bolt，M6"; an empty spec gives "Bolt"; an empty desc with
        // spec M6 gives "，M6".
        return spec.isEmpty() ? desc : desc + "，" + spec;
    }
}
