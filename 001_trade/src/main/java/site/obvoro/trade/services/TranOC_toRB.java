/*
 * Turns an online order's margin amounts into a receivable reduction document (RB) and makes it
 * effective. execute checks the order number and the TossAcc_ flag. When TOriAmount_ is positive,
 * createRB builds the head with createRBH and the lines with createRBB, appends the document
 * through the local finance service, then sets it to effective. TossAcc_ is set afterwards. An
 * order with zero or negative total returns only state 1, with no document created and TossAcc_
 * left unset.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;

// 将网单金额抛转生成应收减少单并生效
public class TranOC_toRB extends Handle {

    public TranOC_toRB(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("网单单号为空，无法生成应收减少单", "".equals(tbNo));
        // Backslashes and single quotes in the order number are doubled so the value can sit
        // inside the quoted SQL literals below.
        String sqlTbNo = tbNo.replace("\\", "\\\\").replace("'", "''");
        // 查询网单数据
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), sqlTbNo);
        cdsTranH.open();
        DataValidateException.stopRun("网单单号不存在，请确认", cdsTranH.eof());
        DataValidateException.stopRun("不可以重复抛转单据", cdsTranH.getBoolean("TossAcc_"));

        DataSet dataOut = new DataSet();
        // Only orders with a positive total produce an RB; otherwise nothing is written.
        if (cdsTranH.getDouble("TOriAmount_") > 0) {
            // 读取网单子表
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s b ", "TranOCB");
            cdsTranB.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), sqlTbNo);
            cdsTranB.open();
            this.createRB(dataOut, cdsTranH, cdsTranB);
            cdsTranH.edit();
            cdsTranH.setValue("TossAcc_", true);
            cdsTranH.post();
        }
        return dataOut.setState(1);
    }

    /**
     * 建立复制到应收减少单
     */
    private void createRB(DataSet dataOut, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws ServiceException, DataException {
        DataSet dataIn = new DataSet();
        this.createRBH(dataIn, cdsTranH);
        this.createRBB(dataIn, cdsTranB);
        // Append must come first, since the status change needs the TBNo_ that the append returns;
        // either call throws on failure.
        var cdsHeadOut = FinanceServices.TAppTranFY.append.callLocal(this, dataIn).getHeadOutElseThrow();
        var tbNo = cdsHeadOut.getString("TBNo_");
        // 审核
        FinanceServices.TAppTranFY.update_status
                .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效))
                .isOkElseThrow();
        dataOut.head().setValue("TB_", TBType.RB.name());
        dataOut.head().setValue("TBNo_", tbNo);
    }

    /**
     * Free lines are skipped, and each remaining line's MarginAmount_ becomes its amount and adds
     * to the head's OriAmount_, replacing the 0 set by createRBH.
     */
    private void createRBB(DataSet dataIn, MysqlQuery cdsTranB) throws DataValidateException {
        cdsTranB.first();
        double toriAmount = 0;
        while (cdsTranB.fetch()) {
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            if (isFree) {
                continue;
            }
            double oriAmount = cdsTranB.getDouble("MarginAmount_");
            dataIn.append();
            // It_ takes the source row number, so skipped free lines leave gaps; e.g. rows 1
            // (free) and 2 yield a single line with It_ 2.
            dataIn.setValue("It_", cdsTranB.recNo());
            dataIn.setValue("Subject_", String.format("店家代发（%s）", cdsTranB.getString("TBNo_")));
            dataIn.setValue("OriAmount_", oriAmount);
            dataIn.setValue("Remark_", cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_"));
            dataIn.setValue("Final_", false);
            toriAmount += oriAmount;
        }
        dataIn.head().setValue("OriAmount_", toriAmount);
    }

    private void createRBH(DataSet dataIn, MysqlQuery cdsTranH) throws CusNotFindException, WorkingException {
        // 取业务员代码
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String deptCode = cdsTranH.getString("ProxyCusCode_"); // 上家客户代码
        String manageNo = cdsTranH.getString("TBNo_");
        // The salesman is taken from the upstream customer in ProxyCusCode_; an unknown code
        // raises CusNotFindException, and an empty salesman falls back to the current user.
        String salesCode = cl.get(deptCode).orElseThrow(() -> new CusNotFindException(deptCode)).getSalesCode_();
        DataRow headIn = dataIn.head();
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("TB_", TBType.RB.name());
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("SalesCode_", "".equals(salesCode) ? this.getUserCode() : salesCode);
        headIn.setValue("SellsName_", this.getSession().getUserName());
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("Final_", false);
        headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
        headIn.setValue("AccName_", "营业收入-主营业务外收入");
        headIn.setValue("IsBE_", false);
        headIn.setValue("UpdateUser_", this.getUserCode());
        headIn.setValue("UpdateDate_", new Datetime().toString());
        headIn.setValue("AppUser_", this.getUserCode());
        headIn.setValue("AppDate_", new Datetime().toString());
        headIn.setValue("UpdateKey_", Utils.newGuid());
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("OriAmount_", 0);
        // ManageNo_ stores the online order's own number, which ties the RB back to its source
        // order.
        headIn.setValue("ManageNo_", manageNo);
    }
}
