/*
 * Writes loss bills and supplies lines for them. append stores one TranC2H head and one TranC2B
 * row per input line inside a single transaction, under a new BR number, and totals the line
 * amounts into the head. importFromAG reads one bill's TranB2B lines and adds each product's cost
 * price and its current stock in the line's warehouse.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 库存报损单（BR，单头 TranC2H、单身 TranC2B）
 */
@Component
@Scope("prototype")
public class TAppTranBR extends CustomService {

    /** 新增草稿报损单：单头取自 head，单身为各笔；回传单号 TBNo_ */
    public boolean append() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        // Stops with a message before a number is taken or any row is written when no lines were
        // sent.
        DataValidateException.stopRun("报损单身不允许为空！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.BR);
            MysqlQuery cdsH = new MysqlQuery(this);
            cdsH.add("select * from %s", "TranC2H");
            // A maximum of 0 opens the table with no rows, which is only needed to get its fields
            // for appending.
            cdsH.setMaximum(0);
            cdsH.open();
            cdsH.append();
            cdsH.copyRecord(headIn, "ID_", "DeptCode_", "TBDate_", "Currency_", "ExRate_", "Tax_", "Status_", "Final_", "PayType_", "WHCode_",
                    "ManageNo_");
            cdsH.setValue("CorpNo_", getCorpNo());
            cdsH.setValue("TB_", TBType.BR.name());
            cdsH.setValue("TBNo_", tbNo);
            MysqlQuery cdsB = new MysqlQuery(this);
            cdsB.add("select * from %s", "TranC2B");
            cdsB.setMaximum(0);
            cdsB.open();
            double total = 0;
            // Rewinds so that every input line is copied and its OriAmount_ is added to total,
            // which becomes the head's TOriAmount_.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsB.append();
                cdsB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "CostUP_", "OriUP_", "CWCode_", "Num_",
                        "OriAmount_", "CurStock_", "Remark_");
                cdsB.setValue("CorpNo_", getCorpNo());
                cdsB.setValue("TBNo_", tbNo);
                // Every line takes the head's date rather than a date of its own.
                cdsB.setValue("TBDate_", headIn.getFastDate("TBDate_"));
                cdsB.post();
                total += dataIn.getDouble("OriAmount_");
            }
            cdsH.setValue("TOriAmount_", total);
            cdsH.setValue("AppUser_", getUserCode());
            cdsH.setValue("AppDate_", new Datetime());
            cdsH.setValue("UpdateUser_", getUserCode());
            cdsH.setValue("UpdateDate_", new Datetime());
            cdsH.post();
            // The commit comes after the head and all lines are posted, and the new number is
            // returned only after the commit.
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /** 销售退货单（TBNo_）的单身，附商品成本价 CostUP_ 与其仓别库存 CurStock_，供转为报损单 */
    public boolean importFromAG() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.CostUP_ from %s b", "TranB2B");
        // The left join keeps lines whose product has no PartInfo row.
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", dataIn().head().getString("TBNo_")).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        // Fills CurStock_ on each read row with the stock of that row's product in that row's
        // warehouse, and then the rows are appended to the output.
        while (ds.fetch())
            ds.setValue("CurStock_", GetStockDetail.getStockNum(this, ds.getString("PartCode_"), ds.getString("CWCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }
}
