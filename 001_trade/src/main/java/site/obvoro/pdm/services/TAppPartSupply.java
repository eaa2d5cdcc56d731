/*
 * Records supplier quotations of document type CD as one header row in PartSupplyH plus detail
 * rows in PartSupplyB, all tied together by company and document number. append() picks one of two
 * paths from the shape of the input. With detail rows, it creates a new document in one
 * transaction and returns its number. With no rows but a TBNo_, it hands off to updateFinal(),
 * which turns an existing status-0 document to status 1 and flags every detail row Final_.
 */
package site.obvoro.pdm.services;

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

/**
 * 供应商报价单（PartSupplyH/PartSupplyB，单别 CD）
 */
@Component
@Scope("prototype")
public class TAppPartSupply extends CustomService {

    /**
     * 有单身时新增报价单（单头取自 dataIn 的 head），回传单号 TBNo_；仅有单号与 Status_=1 时将该单生效
     */
    public boolean append() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        // Only an empty body plus a present TBNo_ decide this branch; the input Status_ is not
        // read here.
        if (dataIn.eof() && headIn.hasValue("TBNo_"))
            return updateFinal(headIn.getString("TBNo_"));
        // An empty body reaches this point only when TBNo_ was missing, so such a request is
        // rejected.
        DataValidateException.stopRun("报价单身不允许为空！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            // The header and every detail row get this same number, which is what ties them
            // together and what updateFinal later filters on.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.CD);
            MysqlQuery cdsH = new MysqlQuery(this);
            cdsH.add("select * from %s", "PartSupplyH");
            // setMaximum(0) opens the table with no rows loaded, giving an empty buffer used only
            // for appending.
            cdsH.setMaximum(0);
            cdsH.open();
            cdsH.append();
            // Only these header fields come from the caller; company, number and audit fields are
            // set by the server just below.
            cdsH.copyRecord(headIn, "TB_", "Status_", "SupCode_", "Final_", "TBDate_", "TaxType_", "TaxRate_", "Remark_");
            cdsH.setValue("CorpNo_", getCorpNo());
            cdsH.setValue("TBNo_", tbNo);
            cdsH.setValue("AppUser_", getUserCode());
            cdsH.setValue("AppDate_", new Datetime());
            cdsH.setValue("UpdateUser_", getUserCode());
            cdsH.setValue("UpdateDate_", new Datetime());
            cdsH.post();

            MysqlQuery cdsB = new MysqlQuery(this);
            cdsB.add("select * from %s", "PartSupplyB");
            cdsB.setMaximum(0);
            cdsB.open();
            dataIn.first();
            while (dataIn.fetch()) {
                cdsB.append();
                // Line numbers It_ are taken from the input as given, not generated here.
                cdsB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "MinNum_", "ExUP_", "TaxUP_", "Final_");
                cdsB.setValue("CorpNo_", getCorpNo());
                cdsB.setValue("TBNo_", tbNo);
                cdsB.post();
            }
            // TBNo_ is returned only after commit; if any post fails, the try block exits without
            // commit and no number is set.
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    private boolean updateFinal(String tbNo) throws DataValidateException {
        MysqlQuery cdsH = new MysqlQuery(this);
        cdsH.add("select * from %s", "PartSupplyH");
        cdsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsH.open();
        DataValidateException.stopRun(String.format("报价单 %s 不存在！", tbNo), cdsH.eof());
        // Only status 0 may be confirmed, so confirming the same number a second time is refused
        // because the header is then 1.
        DataValidateException.stopRun(String.format("报价单 %s 不是草稿状态！", tbNo), cdsH.getInt("Status_") != 0);
        cdsH.edit();
        cdsH.setValue("Status_", 1);
        cdsH.setValue("Final_", true);
        cdsH.setValue("UpdateUser_", getUserCode());
        cdsH.setValue("UpdateDate_", new Datetime());
        cdsH.post();

        MysqlQuery cdsB = new MysqlQuery(this);
        cdsB.add("select * from %s", "PartSupplyB");
        cdsB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsB.open();
        // Every detail row of the document is flagged, whatever its own prior Final_ value.
        while (cdsB.fetch()) {
            cdsB.edit();
            cdsB.setValue("Final_", true);
            cdsB.post();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }
}
