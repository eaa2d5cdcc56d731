package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.csm.queue.AbstractObjectSyncQueue;
import site.obvoro.common.csm.queue.QueueAsyncTranIW;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.queue.QueueAP;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "王强", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    public boolean easyDAToAB() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            //读取采购单
            String tbNo = dataIn().head().getString("TBNo_");
            DataSet ds = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            ds.first();
            if (ds.eof()) {
                throw new DataValidateException(String.format("采购单%s不存在，请核查！", tbNo));
            }
            // 判断采购单是否已入库
            String supCode = ds.head().getString("SupCode_");
            DataSet tarAppOut = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo)).getDataOutElseThrow();
            tarAppOut.first();
            if (tarAppOut.eof()) {
                throw new DataValidateException(String.format("采购单%s已入库，不允许重复入库。", tbNo));
            }
            dataIn().head().copyValues(ds.head());
            dataIn().head().setValue("Status_", 0);
            dataIn().head().setValue("Final_", false);
            dataIn().head().setValue("SupBCNo_", "");
            dataIn().head().setValue("FastMail_", "");
            dataIn().head().setValue("Logistics_", "");
            dataIn().head().setValue("CashAmount_", 0d);
            dataIn().head().setValue("TBDate_", new FastDate());

            //创建进货单抬头
            this.appendTranABH();
            // 把采购单的单身导入
            while (ds.fetch()) {
                dataIn().append();
                dataIn().copyRecord(ds.current());
                dataIn().setValue("PurNo_", dataIn().head().getString("TBNo_"));
                dataIn().setValue("TBNo_", dataOut().head().getString("TBNo_"));
                dataIn().setValue("PurIt_", ds.getInt("It_"));
            }
            dataIn().head().setValue("TBNo_", dataOut().head().getString("TBNo_"));
            this.appendTranABB();
            dataIn().head().setValue("Status_", 1);
            dataIn().head().setValue("Flag", true);
            this.update_status();
            tx.commit();
            return true;
        }
    }

    //创建进货单抬头
    public boolean appendTranABH() {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(0);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();
        DataRow Head = dataIn().head();
        String TBNo = BuildTBNo.CreateOfTB(this, TBType.AB);
        TWHControl whs = TWHControl.getWHControl(this);
        ds.append();
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.copyRecord(Head, new String[]{"TBDate_", "SupCode_", "SalesCode_", "ManageNo_", "Remark_", "Status_", "Currency_", "ExRate_", "TOriAmount_", "RecCode_", "Final_", "Tax_", "IsReturn_", "PayType_", "SupBCNo_", "FastMail_", "Logistics_"});
        ds.setValue("BankName_", Head.getString("BankName_")); // 银行户口名称
        ds.setValue("CashAmount_", Head.getDouble("CashAmount_")); // 预付款金额
        ds.setValue("TB_", TBType.AB.name());
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("TBNo_", TBNo);
        if ("".equals(Utils.trim(ds.getString("RecCode_")))) {
            ds.setValue("RecCode_", ds.getString("SupCode_"));
        }
        ds.setValue("ERPControl_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());
        if (Head.exists("WHCode_")) {
            ds.setValue("WHCode_", Head.getString("WHCode_"));
        }
        if (whs.equals(TWHControl.whcNone)) {
            ds.setValue("WHCode_", "仓库");
        }
        ds.post();
        dataOut().head().copyValues(ds.current());
        return true;
    }

    //写进货单单身
    public boolean appendTranABB() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f = new BuildQuery(this);
            f.setMaximum(0);
            f.add("select * from %s", "TranA2B");
            MysqlQuery ds = f.open();
            dataIn().first();
            while (!dataIn().eof()) {
                ds.append();
                ds.copyRecord(dataIn().current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Num_", "SpareNum_", "OriUP_", "OriAmount_", "Final_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_", "Remark_", "Final_", "UPControl_"});
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("TBNo_", dataIn().head().getString("TBNo_"));
                if (dataIn().getDouble("Rate1_") != 0) {
                    ds.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                    ds.setValue("Num1_", dataIn().getDouble("Num1_"));
                } else {
                    ds.setValue("Rate1_", 1);
                    ds.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                if (dataIn().current().exists("GoodUP_")) {
                    ds.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                } else {
                    ds.setValue("GoodUP_", 0);
                }
                if (dataIn().current().exists("Discount_")) {
                    ds.setValue("Discount_", dataIn().getDouble("Discount_"));
                } else {
                    ds.setValue("Discount_", 1);
                }

                if (ds.isNull("OriUP_")) {
                    ds.setValue("OriUP_", 0);
                }
                if ("".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                    throw new DataValidateException("单身仓别不允许为空");
                } else ds.setValue("CWCode_", dataIn().getString("CWCode_"));
                ds.setValue("UpdateKey_", Utils.newGuid());
                ds.post();
                dataIn().next();
            }
            tx.commit();
            return true;
        }
    }

    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    // 查询进货单
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_='AB'");
        int total = 0;
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else
            f.byField("h.AppUser_", getUserCode());
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else
                f.byParam("h.Status_>-1");
        }
        if (headIn.hasValue("PayType_")) {
            f.byField("h.PayType_", headIn.getInt("PayType_"));
            total++;
        }
        if (headIn.hasValue("PartCode_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PartCode_='%s')", "TranA2B", getCorpNo(), Utils.safeString(headIn.getString("PartCode_"))));
            total++;
        }
        if (headIn.hasValue("PurNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')", "TranA2B", getCorpNo(), Utils.safeString(headIn.getString("PurNo_"))));
            total++;
        }
        if (headIn.hasValue("SupBCNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.SupBCNo_='%s')", "TranA2B", getCorpNo(), Utils.safeString(headIn.getString("SupBCNo_"))));
            total++;
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.SupBCNo_", "h.Remark_", "h.TBNo_", "h.ManageNo_", "h.Logistics_", "h.FastMail_"}, headIn.getString("SearchText_"));
            total++;
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        //用户是否开启小组管理
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        if (total == 0) {
            f.setMaximum(100);
            dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }

        f.add("select h.* from %s h ", "TranA2H");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // 加入供应商信息
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            //获取供应商与收货方简称
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("RecCode_")));
            //获取用户名
            String updateUser = dataOut.getString("UpdateUser_");
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
            dataOut.setValue("AppName", UserList.getName(appUser));

            if (dataOut().getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of(
                                "TBNo_", dataOut().getString("TBNo_"),
                                "data", "")).getHeadOutElseThrow().getString("result");
                dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }


    //通过供应商代码与本公司代码查询采购的供应商供应单号，更新退货信息
    public void UpdateSupBC(String supCode, String SupBCNo, boolean IsReturn) throws SupNotFindException, DataValidateException {
        String SupVineCorp = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        MysqlQuery cdsAABC = new MysqlQuery(this);
        cdsAABC.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranB1H", SupVineCorp, SupBCNo);
        cdsAABC.open();
        if (!cdsAABC.eof()) {
            cdsAABC.edit();
            cdsAABC.setValue("IsReturn_", IsReturn);
            cdsAABC.post();
        } else {
            dataOut().head().setValue("Errors", String.format("供应商已将销售单号 %s 状态变更，请及时与供应商联系！", SupBCNo));
        }

    }

    // 变更进货单状态
    public boolean update_status() throws ServiceException, DataException {
        int status = dataIn().head().getInt("Status_");
        String tbNo = dataIn().head().getString("TBNo_");
        String key = String.join(".", getCorpNo(), tbNo);
        DataRow row = dataOut().head();
        boolean result;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("进货单生效/撤销/作废作业", 3000)) {
                throw new DataValidateException(lock.message());
            }
            switch (status) {
                case 0:
                    result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    TranABProcess obj = (TranABProcess) Application.getBean(this, TranABProcess.class);
                    boolean isSrcIS = dataIn().head().getBoolean("isSrcIS");
                    obj.dataIn().head().setValue("isSrcIS", isSrcIS);
                    obj.dataIn().head().setValue("isAsync", dataIn().head().getBoolean("isAsync"));
                    result = obj.updateFinal(cdsTranH, cdsTranB, tbNo);
                    //工作流存在 增加标识
                    if (obj.dataOut().head().hasValue("WorkFlow_")) {
                        dataOut().head().setValue("WorkFlow_", true);
                    }
                    row = obj.dataOut().head();
                    dataOut().setMessage(obj.dataOut().message());
                    break;
                case -1:
                    result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
        }
        if (result) {
            //判断应付款金额不为零，是否走付款报表
            boolean isPay = row.getDouble("PayAmount_") != 0;
            //作废
            if (status == 0) {
                boolean isAsyncTranIW = cdsTranH.head().getBoolean("isAsyncTranIW");
                if (!isAsyncTranIW) {
                    var createType = row.getEnum("createType", FinanceTools.CreateType.class);
                    if ( createType != FinanceTools.CreateType.手动建立 || isPay) {
                        if (createType == FinanceTools.CreateType.手动建立 && isPay) {
                            new QueueAP().request_作废(this, row);
                        } else {
                            new QueueCP().request_作废(this, row);
                        }
                    }

                } else {
                    String csmCorpNo = cdsTranH.head().getString("csmCorpNo");
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, item -> {
                        item.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
                        item.setData(cdsTranH).setSrcTB(TBType.AB);
                    });
                }
                //生效
            } else if (status == 1) {
                Boolean isAsyncTranIW = cdsTranB.head().getBoolean("isAsyncTranIW");
                if (!row.hasValue("WorkFlow_") && !isAsyncTranIW) {
                    //是指应付款在供应商是否进货即确认支出，还是付款才确认支出
                    boolean bool = (FinanceTools.getSupIncome(this, row.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出);
                    if (bool || isPay) {
                        if (!bool && isPay) {
                            new QueueAP().request_创建(this, row);
                        } else {
                            new QueueCP().request_创建(this, row);
                        }
                    }
                }
                if (isAsyncTranIW) {
                    String csmCorpNo = cdsTranB.head().getString("csmCorpNo");
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, item -> {
                        item.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
                        item.setData(cdsTranB).setSrcTB(TBType.AB);
                    });
                }
            }
            // 移动加权平均时更新成本单价
            if (status == 0 || status == 1) {
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = new QueueCostPrice();
                    queue.appendToLocal(this, data);
                }
            }
        }
        return result;
    }

    //更新锁定状态
    public boolean updateLock() throws DataValidateException {

        DataRow head = dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));
        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "TranA2H",
                    status,
                    Utils.safeString(getCorpNo()),
                    Utils.safeString(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }
}
