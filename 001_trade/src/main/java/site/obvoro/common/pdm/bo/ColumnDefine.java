/*
 * Immutable record of one grid column as stored for a user: its field key, display name and
 * whether it is shown. GridColumnsManager fills a list of these.
 */
package site.obvoro.common.pdm.bo;

/**
 * 表格中一个栏位的自定义设置
 */
public class ColumnDefine {
    private final String field;
    private final String name;
    private final boolean visible;

    public ColumnDefine(String field, String name, boolean visible) {
        this.field = field;
        this.name = name;
        this.visible = visible;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
