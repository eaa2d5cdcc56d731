/*
 * A Spring component that hooks into TAppTranDA's status-1 update for the single corp code
 * "240001". Its validation hook adds no checks. Its message hook turns the document head row into
 * an HTML notice and sends it to the user code stored in the head's UpdateUser_. The supplier code
 * is looked up in a batch cache of SupInfoEntity to get a short name. Each text value that goes
 * into the markup, other than the date, is first passed through htmlEscape.
 */
package site.obvoro.trade.custom.book240001;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.trade.services.TAppTranDA;

@Component
public class TAppTranDA_240001_new implements TAppTranDA.TAppTranDA_UpdateStatus1Impl {
    /**
     * Names the corp codes this implementation serves, here only "240001".
     */
    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    /**
     * Leaves the validation step empty, so this corp gets no extra checks before the status
     * update.
     */
    @Override
    public void UpdateStatus1_validate(IHandle handle, String tbNo) throws DataValidateException {

    }
    @Override
    public void UpdateStatus1_sendMessage(IHandle handle, MysqlQuery cdsTranH) throws UserNotFindException {
        String tbNo = cdsTranH.getString("TBNo_");
        String msg = String.format("采购订单 %s 已经审核通过", tbNo);
        // Looks up the supplier in the cached SupInfoEntity batch using the head's SupCode_ and
        // reads its short name.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String supName = supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_"));
        // Sends the notice to the head's UpdateUser_, and the method declares UserNotFindException
        // on this path.
        MVDefaultSender sender = new MVDefaultSender(cdsTranH.getString("UpdateUser_"), "采购订单审核结果通知", msg);
        // tbNo is written twice: as the tbNo link parameter and as the link text. Both copies are
        // escaped so quotes or angle brackets cannot break the href attribute, for example a'b
        // becomes a&#39;b.
        sender.append("<br/>")
                .append("单据日期：%s，采购单号：<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>，供应商：%s，币别：%s，金额：%s，管理编号：%s，备注：%s，印数：%s",
                        cdsTranH.getString("TBDate_"),
                        htmlEscape(tbNo), htmlEscape(tbNo),
                        htmlEscape(supName),
                        htmlEscape(cdsTranH.getString("Currency_")), cdsTranH.getDouble("Amount_"),
                        htmlEscape(cdsTranH.getString("ManageNo_")),
                        htmlEscape(cdsTranH.getString("Remark_")), cdsTranH.getInt("PrintTimes_")
                );
        // Sends only after the whole body has been appended.
        sender.send(handle);

    }

    /**
     * Escapes the five HTML-significant characters, for example a&b<c becomes a&amp;b&lt;c. A null
     * input returns null rather than an empty string.
     */
    private static String htmlEscape(String text) {
        // Because null passes straight through, a %s slot in the caller's String.format prints the
        // word null for a missing field.
        if (text == null)
            return null;
        // The builder starts at the input length and grows when entities lengthen the text, since
        // "&" alone becomes five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
