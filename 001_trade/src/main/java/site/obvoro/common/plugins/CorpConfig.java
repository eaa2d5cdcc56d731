package site.obvoro.common.plugins;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.options.CustomOption;

/**
 * Switches of a company's own way of working. Each is a row of the company settings
 * (s_corp_option, Code_ the name of the switch, e.g. showPartImage); it is on when its value is
 * "on", off when the row is missing.
 */
public class CorpConfig {

    /** The user may only use the warehouses granted to him. */
    public static boolean enableWHAccess(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "enableWHAccess");
    }

    /** Purchase and sales prints show the purchase order of each line. */
    public static boolean printABBCGetPurInfo(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "printABBCGetPurInfo");
    }

    /** A purchase receipt may not take in more than its purchase order. */
    public static boolean verifyABNumMoreDANum(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "verifyABNumMoreDANum");
    }

    /** Pages and prints show the product image. */
    public static boolean showPartImage(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "showPartImage");
    }

    /** Order prints write the remark after the specification. */
    public static boolean printODConcatRemarkSpec(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "printODConcatRemarkSpec");
    }

    /** A new order takes its number as its management number. */
    public static boolean createODTakeNoToManageNo(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "createODTakeNoToManageNo");
    }

    /** The purchase plan shows the quantities of statements not yet received. */
    public static boolean purPlanShowSANotFNum(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "purPlanShowSANotFNum");
    }

    /** PDF prints of the company show the remark in red. */
    public static boolean pdfRemarkShowRed(String corpNo) {
        // This switch takes a company number instead of a handle and queries through a new Handle
        // rather than the caller's session.
        return isOn(new Handle(), corpNo, "pdfRemarkShowRed");
    }

    /** Bill lines show the product's default warehouse. */
    public static boolean showPartDefaultCW(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "showPartDefaultCW");
    }

    /** The remark of an order is entered in a multi-line box. */
    public static boolean changeRemarkInputToTextArea(IHandle handle) {
        return isOn(handle, handle.getCorpNo(), "changeRemarkInputToTextArea");
    }

    /**
     * Only the first row is read. A missing row, or any value but exactly "on" (for example "ON"
     * or "true"), counts as off.
     */
    private static boolean isOn(IHandle handle, String corpNo, String code) {
        // Nothing is cached: every call queries the table, so a changed setting counts at once,
        // and calls inside a loop query each time.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", CustomOption.CORP_TABLE);
        // Both values pass through SqlWhere.quote before they go into the SQL text.
        query.add("where CorpNo_=%s and Code_=%s", SqlWhere.quote(corpNo), SqlWhere.quote(code));
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof() && "on".equals(query.getString("Value_"));
    }

}
