/*
 * Voids a draft purchase return. run checks the recycle right and refuses bills that are already
 * voided (-1) or in effect (1), then clears Final_ on the body rows. It then marks the head
 * Status_ -1 with the updating user and time, and writes a one-year history entry. The head and
 * body queries come already opened from the credential, and no stock table is touched.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 作废进货退回单（BG）：只有草稿单据可以作废，单头单身置为作废，不影响库存
 */
public class AbandonBG extends Handle {

    public AbandonBG(IHandle handle) {
        super(handle);
    }

    public boolean run(CustomCredential credential) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        DataValidateException.stopRun("您没有进货退回单作废权限，不允许作废单据！", !ps.isRecycle());

        MysqlQuery cdsTranH = credential.head();
        MysqlQuery cdsTranB = credential.getBody();
        // Any status other than -1 and 1 passes both checks and is treated as a draft.
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException("此单据已生效，请先撤销再作废！");

        // Rewind first, so the fetch loop starts from the top wherever the credential left the
        // cursor.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // The history text names the session user and the bill number taken from the credential.
        String tempStr = String.format("%s 作废了草稿状态的进货退回单 %s", this.getSession().getUserName(),
                credential.getTbNo());
        HistoryLevel.Year1.append(this, tempStr);
        // Always true; every refusal surfaces as an exception instead.
        return true;
    }
}
