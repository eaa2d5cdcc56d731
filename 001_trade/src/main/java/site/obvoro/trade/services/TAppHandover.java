/*
 * Reports in the output head whether this corp has any finalized cash-duty handover whose
 * UpdateDate_ is later than the input updateDate.
 */
package site.obvoro.trade.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 收银员交接（交接单 CashDutyH）
 */
@Component
@Scope("prototype")
public class TAppHandover extends CustomService {

    /** 是否有已生效的交接单，其承接（确认）时间晚于 updateDate；回传于 head 的 result */
    public boolean existFinalHandoverRecord() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Num_ from %s", "CashDutyH");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Final_", true).gt("UpdateDate_", dataIn().head().getDatetime("updateDate")).build();
        ds.openReadonly();
        // Any count above zero makes result true; the method itself always returns true, so
        // callers read result instead.
        dataOut().head().setValue("result", ds.getInt("Num_") > 0);
        return true;
    }
}
