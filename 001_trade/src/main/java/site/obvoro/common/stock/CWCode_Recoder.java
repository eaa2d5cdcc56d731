/*
 * Holds one warehouse option for a list. The code and display name are fixed at construction, and
 * the selected flag starts false until setSelected changes it.
 */
package site.obvoro.common.stock;

/**
 * 仓别选项：代码与显示名称
 */
public class CWCode_Recoder {
    private final String code;
    private final String name;
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 是否为预设选中的仓别
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
