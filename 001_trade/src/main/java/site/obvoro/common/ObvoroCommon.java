package site.obvoro.common;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.entity.WorkflowBodyEntity;
import site.obvoro.common.ui.UICustomPage;

/** Helpers shared by the bill services. */
public class ObvoroCommon {

    /** The cost company code of the signed-in user (BelongCorpCode_ of the user); empty when none is set. */
    public static String getBelongCorpCode(IHandle handle) {
        return getBelongCorpCode(handle, handle.getUserCode());
    }

    /** The cost company code of the given user of the signed-in company; empty when none is set. */
    public static String getBelongCorpCode(IHandle handle, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select BelongCorpCode_ from %s", UserInfoEntity.TABLE);
        // Both values are quoted with SqlWhere.quote before going into the text of the query.
        query.add("where CorpNo_=%s and Code_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(userCode));
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("BelongCorpCode_");
    }

    /** The remark of the latest rejection of the bill's approval (a step with Status_ 2); empty when none. */
    public static Optional<String> getRejectCheckRemark(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CheckRemark_ from %s", WorkflowBodyEntity.TABLE);
        // Status_ 2 marks a rejected step. Newest first, so with one row kept the latest rejection
        // wins.
        query.add("where CorpNo_=%s and TBNo_=%s and Status_=2", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(tbNo));
        query.add("order by UpdateDate_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // Present whenever a rejected step exists, whatever its remark holds.
        return query.eof() ? Optional.empty() : Optional.of(query.getString("CheckRemark_"));
    }

    /**
     * When the page's buffer holds a workflow notice (field workFlowAlert, left by a step that sent
     * the bill for approval), shows it on the page, clears it and returns the page, which is then
     * shown as it is; null when there is no notice.
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // A null return tells the caller to go on building the page normally.
        String alert = buff.getString("workFlowAlert");
        if (alert == null || alert.isEmpty())
            return null;
        // Cleared before it is shown, so the notice appears only once.
        buff.setValue("workFlowAlert", "");
        page.setMessage(alert);
        return page;
    }

    /** True when the warehouse of the signed-in company is kept by a cloud warehouse (CSM). */
    public static boolean checkCwCodeRepair(IHandle handle, String cwCode) {
        return CsmCommonTools.getContrastCW(handle, cwCode).isPresent();
    }

    /**
     * The codes of a search text that lists several codes, separated by commas, semicolons, spaces
     * or line breaks; empty when the text holds one word or none, which is then searched as it is.
     */
    public static List<String> stringAsList(String text) {
        if (text == null)
            return List.of();
        // Splits on runs of ASCII or full-width commas and semicolons and on whitespace. "A01,
        // B02；C03" gives [A01, B02, C03], while "A01" gives an empty list.
        List<String> items = Arrays.stream(text.trim().split("[,，;；\\s]+")).filter(s -> !s.isEmpty()).toList();
        return items.size() > 1 ? items : List.of();
    }

}
