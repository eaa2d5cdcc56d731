/*
 * Tells virtual parts apart by their code.
 */
package site.obvoro.common.pdm.bo;

/**
 * 虚拟商品：编号以大括号括住的商品（如 {03}、{09}），不计库存
 */
public class TVirtualProduct {

    /**
     * True only for a non-null code of at least three characters that starts with "{" and ends
     * with "}": "{03}" passes, "{}" and null do not.
     */
    public boolean IsVirtual(String partCode) {
        return partCode != null && partCode.length() > 2 && partCode.startsWith("{") && partCode.endsWith("}");
    }
}
