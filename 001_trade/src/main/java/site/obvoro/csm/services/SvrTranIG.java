/*
 * Builds print data for a consigned purchase-return document: one header row from TranA2H with
 * supplier details joined from supinfo, plus its lines from TranA2B in line order.
 */
package site.obvoro.csm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 委托进货退回单（TB_ 为 IG，存于 TranA2H/TranA2B）
 */
@Component
public class SvrTranIG implements IService {

    /**
     * 打印用的单据资料：单头带供应商简称 SupName_ 与收货资料（RecName_、ConTact_、Tel1_、Address_），单身为各笔明细
     */
    public DataSet getDetailData1(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        // Supplier fields are aliased to the names the printout expects; the supplier address
        // comes back as SupAddress_ so it cannot overwrite the document's own Address_.
        cdsTranH.add("select h.*,s.ShortName_ as SupName_,s.Name_ as RecName_,s.Contact_ as ConTact_,");
        cdsTranH.add("s.Tel1_,s.Address_ as SupAddress_ from %s h", "TranA2H");
        cdsTranH.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        cdsTranH.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        // An unknown document number throws TBNoNotFindException rather than returning an empty
        // set.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(cdsTranH.current());
        // The supplier's address is used only when the document has no address of its own.
        if (!dataOut.head().hasValue("Address_"))
            dataOut.head().setValue("Address_", cdsTranH.getString("SupAddress_"));

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranA2B");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }
}
