/*
 * Builds a sales-order print set for this corp: the TranB1H header with the customer short name
 * goes into the head, and the TranB1B lines go into the rows, each with its quantity split into
 * whole packs and a remainder.
 */
package site.obvoro.custom.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 帐套 164003 的销售单打印资料
 */
@Component
@Scope("prototype")
public class TApp164003Print extends CustomService {

    /**
     * 销售单 TBNo_：单头带客户简称 ShortName_，单身带件数 Num1_、每件数量 Rate1_ 与尾数 Remainder_（不足一件的数量）
     */
    public boolean getReportData() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("销售单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select h.*,c.ShortName_ from %s h", "TranB1H");
        // A left join keeps the header even when no customer row matches.
        cdsTranH.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        cdsTranH.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataRow head = dataOut().head();
        head.copyValues(cdsTranH.current());

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join adds the header's ManageNo_ to every line.
        cdsTranB.add("select b.*,h.ManageNo_ from %s b", "TranB1B");
        cdsTranB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        cdsTranB.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.add("order by b.It_");
        cdsTranB.openReadonly();
        while (cdsTranB.fetch()) {
            double num = cdsTranB.getDouble("Num_");
            double rate = cdsTranB.getDouble("Rate1_");
            // With a positive pack size, 25 units at 12 per pack give 2 packs and a remainder of
            // 1. Without one, the stored Num1_ is kept and the remainder is 0.
            double boxes = rate > 0 ? Math.floor(num / rate) : cdsTranB.getDouble("Num1_");
            cdsTranB.setValue("Num1_", boxes);
            cdsTranB.setValue("Remainder_", rate > 0 ? num - boxes * rate : 0);
        }
        dataOut().appendDataSet(cdsTranB);
        return true;
    }
}
