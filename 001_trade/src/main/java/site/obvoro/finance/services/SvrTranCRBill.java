/*
 * Reports how much a customer still owes on statements. getUnCollectAmount sums the line amounts
 * of crbillb lines still awaiting offset, under crbillh heads with Status_ 1, for the calling
 * company and one customer. It returns that sum with the customer code.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.finance.entity.CRBillBEntity;

/**
 * 应收对账单（crbillh/crbillb）
 */
@Component
public class SvrTranCRBill implements IService {

    /**
     * 客户 CusCode_ 已生效对账单中尚未冲账的金额合计 TAmount
     */
    public DataSet getUnCollectAmount(IHandle handle, DataRow headIn) throws DataValidateException {
        // The customer code is required, because it is the only filter on the statement heads
        // besides company and status.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(b.Amount_) as TAmount from %s h", "crbillh");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", CRBillBEntity.TABLE);
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.ObjCode_", headIn.getString("CusCode_"))
                .eq("h.Status_", 1).eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账).build();
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        // A single output row holds the echoed customer code and the sum rounded to two decimals.
        dataOut.append().setValue("CusCode_", headIn.getString("CusCode_"))
                .setValue("TAmount", Utils.roundTo(ds.getDouble("TAmount"), -2));
        return dataOut.setOk();
    }
}
