package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王一", name = "赵二", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    // 结案反结案
    public boolean update_finish() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            PassportRecord passport = new PassportRecord(this, "purchase.report.process");

            // 取出与本次查询单号相关的数据
            List<String> tbNos = this.dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "PurH");
            dsH.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();

            // 取当前时间的前6个月的1日
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            // This company keeps a nine-month window instead of six.
            if ("131001".equals(this.getCorpNo())) {
                endDate = new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toFastDate();
            }

            // 2表示结案，0表示反结案
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                String finishRemark = this.dataIn().getString("FinishRemark_");

                // 通过上面单号与《单据序号》查询出用户所需的数据
                MysqlQuery cdsPurB = new MysqlQuery(this);
                cdsPurB.add("select * from %s", "PurB");
                cdsPurB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsPurB.open();
                // The header check runs before the status checks, and it also moves dsH onto the
                // header used for TBDate_ and MakeToDA_ below.
                DataValidateException.stopRun(String.format("订单 %s 不存在", tbNo), !dsH.locate("TBNo_", tbNo));
                DataValidateException.stopRun(String.format("订单 %s-%s 不存在", tbNo, it), cdsPurB.eof());
                // Draft and voided lines (Final_ false) can be neither closed nor reopened.
                DataValidateException.stopRun("草稿或作废状态的单据不允许结案", !cdsPurB.getBoolean("Final_"));

                // 如果结案状态没变化，则略过不处理
                if (cdsPurB.getInt("Finish_") == finish) {
                    continue;
                }
                FastDate tbDate = dsH.getFastDate("TBDate_");

                String tempStr;
                // 更新本次操作后的 结案状态 数据
                switch (finish) {
                    case 2: // 结案
                        // Returning fail() leaves the try block without commit, so the rows
                        // already edited in this batch are not committed and the whole request has
                        // no effect.
                        if (!passport.isFinish()) {
                            return this.fail("您没有订单结案的权限");
                        }

                        cdsPurB.edit();
                        cdsPurB.setValue("Finish_", 2);
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();
                        if (tbNo.startsWith(TBType.DA.name()))
                            PurLog.SavePurLog(this, PurLogType.采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), "采购单结案");
                        else
                            PurLog.SavePurLog(this, PurLogType.委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), "委外单结案");
                        // 扣减汇总结存的采购数量
                        if (tbNo.startsWith(TBType.DA.name())
                                || (tbNo.startsWith(TBType.DB.name())
                                && dsH.getBoolean("MakeToDA_"))) {
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // Only the open quantity (Num_ minus InNum_) of orders dated on or
                            // after endDate moves the MRP purchase balance. Older orders are
                            // assumed to be outside that balance already, so adjusting them would
                            // make it wrong.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(-num);
                            }
                        }
                        tempStr = String.format("%s 在 %s 结案了订单 %s-%d，结案备注：%s", this.getUserCode(), new Datetime(),
                                tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr);
                        break;
                    case 0: // 反结案
                        if (!passport.isCancel()) {
                            return this.fail("您没有订单反结案的权限");
                        }
                        cdsPurB.edit();
                        // Reopening an order with every unit received sets Finish_ to 1 rather
                        // than 0, so the line is not shown as still awaiting delivery. For
                        // example, Num_ 10 with InNum_ 10 gives 1, and InNum_ 6 gives 0.
                        if (cdsPurB.getDouble("Num_") == cdsPurB.getDouble("InNum_")) {
                            cdsPurB.setValue("Finish_", 1);
                        } else {
                            cdsPurB.setValue("Finish_", 0);
                        }
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();

                        if (tbNo.startsWith(TBType.DA.name()))
                            PurLog.SavePurLog(this, PurLogType.取消采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), "取消采购单结案");
                        else
                            PurLog.SavePurLog(this, PurLogType.取消委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), "取消委外单结案");

                        // 增加汇总结存数量
                        if (tbNo.startsWith(TBType.DA.name())
                                || (tbNo.startsWith(TBType.DB.name())
                                && dsH.getBoolean("MakeToDA_"))) {
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // This mirrors the closing branch with the opposite sign. Both must
                            // use the same date cutoff and open-quantity rule, or repeated
                            // close/reopen cycles drift the balance.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(num);
                            }
                        }
                        tempStr = String.format("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s", this.getUserCode(), new Datetime(),
                                tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr);
                        break;
                    // Only 2 (close) and 0 (reopen) are accepted; the throw also leaves the
                    // transaction uncommitted.
                    default:
                        throw new DataQueryException("非法的状态变更!");
                }

                // An outsourced order that was not converted into a purchase order (MakeToDA_ off)
                // mirrors its Finish_ onto the linked production order line, so the production
                // order number and line number must both be present, or the whole batch stops.
                if (tbNo.startsWith(TBType.DB.name()) && !dsH.getBoolean("MakeToDA_")) {
                    String ordNo = cdsPurB.getString("ODNo_");
                    String ordIt = cdsPurB.getString("ODIt_");
                    DataValidateException.stopRun(String.format("生产订单为空！"), Utils.isEmpty(ordNo) || Utils.isEmpty(ordIt));

                    MysqlQuery mq = new MysqlQuery(this);
                    mq.add("select * from %s b", "OrdB");
                    mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
                    SqlWhere where = mq.addWhere();
                    where.eq("b.CorpNo_", this.getCorpNo());
                    where.eq("b.TBNo_", ordNo);
                    where.eq("b.It_", ordIt);
                    where.eq("b.PartCode_", cdsPurB.getString("PartCode_"));
                    where.eq("h.Status_", 1);
                    where.build();
                    mq.open();
                    DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), mq.eof());

                    int oldMKFinish = mq.getInt("MKFinish_");
                    mq.edit();
                    mq.setValue("MKFinish_", cdsPurB.getInt("Finish_"));
                    mq.post();
                    // 结案状态有变化时同步更新工作令需求表
                    if (oldMKFinish != cdsPurB.getInt("Finish_") && "224023".equals(this.getCorpNo())) {
                        TAppTranAB.updateMakeListB(this, um, ordNo, cdsPurB.getString("PartCode_"),
                                mq.getString("CWCode_"), cdsPurB.getInt("Finish_"));
                    }
                }
            }
            // MRP balance changes are queued in um during the loop and applied once here, inside
            // the same transaction as the line edits.
            um.execute();
            // 创建上传ERP的记录，并指定执行上传操作
            SyncERP sync = new SyncERP(this);
            // ds is the same DataSet as dataIn(), so the upload gets the input rows with the
            // update user and time added.
            DataSet ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishDA", ds);
            tx.commit();
            return true;
        }
    }

    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // All status changes of purchase orders for one company go through a single lock. Only one
        // can run at a time; a request that cannot get the lock within 3000 ms fails.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA");
                Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("采购订单生效/撤销/作废", 3000)) {
                throw new WorkingException(lock.message());
            }
            int status = headIn.getInt("Status_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            boolean result = false;
            switch (status) {
                case -1: // 作废
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 撤销
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1: // 生效
                    result = UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // Only -1 (void), 0 (undo) and 1 (take effect) are valid status values.
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // The transaction commits only when the chosen update returns true; otherwise it
            // closes without commit. The method still returns true in both cases.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }

    public boolean search() throws ServiceExecuteException, DataException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("ph.TB_", headIn.getString("TB_"));
        }
        // 是否查询部份审核或已审核完成的单据
        // 部份审核或审核完成的单据在"采购明细"中都有审核人员
        if (headIn.getBoolean("Approval_")) {
            f.byParam(String.format("exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ "
                            + "and Approval_=1)",
                    "PurB", this.getCorpNo()));
        } else {
            f.byParam(String.format("not exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ "
                            + "and Approval_=1)",
                    "PurB", this.getCorpNo()));
        }
        // 单号+供应商+日期段
        if (headIn.hasValue("TBNo_")) {
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        }

        // Without the ShowAllCus option, users only see orders they entered themselves; with it,
        // the AppUser_ sent in is used.
        if (ShowAllCus.isOn(this)) {
            f.byField("ph.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("ph.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("ph.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // 传入-2，表示未审核才不包含作废，传入具体-1，表示放行作废
            if (headIn.getInt("Status_") > -2)
                f.byField("ph.Status_", headIn.getInt("Status_"));
            else
                f.byParam("ph.Status_>-1");
        }

        // 系统是否配置了历史数据隐藏，以及隐藏的日期
        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with a day count, and orders older than today
        // minus that many days are left out. For example, ADay 90 keeps orders from the last 90
        // days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(ph.TBDate_>='%s')", new FastDate()
                    .inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        FastDate startDate = headIn.getFastDate("TBDate_From");
        FastDate endDate = headIn.getFastDate("TBDate_To");

        // The one-year limit only applies when the caller asks for it and sends both dates.
        if (headIn.hasValue("notGtOneYear") && headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            // A range ending exactly one year after the start is still allowed; a range ending
            // even one day later is rejected.
            if (endDate.after(startDate.inc(Datetime.DateType.Year, 1)))
                throw new DataValidateException("查询日期不允许大于1年");
        }

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ph.TBDate_", startDate, endDate);
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"ph.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("IsReturn_")) {
            f.byField("ph.IsReturn_", headIn.getBoolean("IsReturn_"));
        }
        // 多维成本权限管理 供应商类别
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and "
                            + "left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Only the presence of ERPControl_ matters here. It keeps orders that still have at least
        // one line with Finish_=0.
        if (headIn.hasValue("ERPControl_")) {
            f.byParam(String.format("exists(select Finish_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ " +
                            "and Finish_=0)",
                    "PurB", this.getCorpNo()));
        }
        // 最大限制查询数量，最多50000条
        if (headIn.hasValue("MaxRecord_")) {
            final int maxRecord = headIn.getInt("MaxRecord_");
            // Values above 50000 are capped at 50000. Without MaxRecord_, BuildQuery's default
            // limit applies.
            f.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        }
        f.add("select ph.ID_,ph.TBNo_,ph.TBDate_,ph.Status_,ph.TOriAmount_,ph.Tax_,ph.PrintTimes_,ph.RecCode_,");
        f.add("ph.Currency_,ph.ExRate_,ph.SalesCode_,ph.ManageNo_,ph.Remark_,ph.Final_,ph.TB_,ph.ReceiveDate_,ph.UpdateDate_,");
        f.add("ph.SupCode_,ph.ERPControl_,ph.AppUser_,ph.IsReturn_,ph.SumNum_,ph.PayRemark_,ph.WHCode_");
        f.add("from %s ph ", "PurH");
        f.add("inner join %s si on ph.CorpNo_=si.CorpNo_ and ph.SupCode_=si.Code_ ", "supinfo");
        f.setOrderText("order by ph.TBNo_ desc");
        var cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 判断是否应用了工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.DA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("RecName_", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("RecCode_")));
            this.dataOut().setValue("ShortName", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));
            // 业务员名称
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", UserList.getName(salesCode));
            // The audit record is fetched once per order with Status_ 2, and line breaks are
            // replaced so it fits on one line.
            if (this.dataOut().getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                                DataRow.of("TBNo_", this.dataOut().getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                this.dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
            String tbNo = this.dataOut().getString("TBNo_");
            int status = this.dataOut().getInt("Status_");
            // 只有未审核且启用了工作流时才取驳回审核备注
            if (workFlowEnabled && status == 0) {
                ObvoroCommon.getRejectCheckRemark(this, tbNo)
                        .ifPresent(item -> this.dataOut().setValue("check_remark_", item));
            }
        }
        return true;
    }

    // 下达采购后,采购订单的相关需求表修改
    public boolean ModifyMakelistB() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String AOrdNo = headIn.getString("OrdNo_"); // 工作令单
            // An empty work order number is treated as having nothing to update, so the call
            // returns success.
            if ("".equals(AOrdNo)) {
                tx.commit();
                return true;
            }
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("OrdNo_", AOrdNo);
            f.add("select * from %s", "MakeListB");
            f.open();
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                // Lines are matched on PartCode_ alone within the work order. When the same part
                // appears twice in the input, the second row edits the row appended for the first
                // one instead of adding a new one.
                if (f.dataSet().locate("PartCode_", this.dataIn().getString("PartCode_"))) {
                    f.dataSet().edit();
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("DullAdd_", this.dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                } else {
                    // 增加结存数
                    MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(this.dataIn().getString("PartCode_"));
                    data.setCwCode("仓库");
                    data.setPlanNum(this.dataIn().getDouble("NeedNum_"));

                    f.dataSet().append();
                    f.dataSet().setValue("CorpNo_", this.getCorpNo());
                    f.dataSet().setValue("OrdNo_", AOrdNo); // 工作令单号
                    f.dataSet().setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    f.dataSet().setValue("NeedNum_", this.dataIn().getDouble("NeedNum_"));
                    f.dataSet().setValue("TakeNum_", 0.0);
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
                    f.dataSet().setValue("DullAdd_", this.dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                    f.dataSet().setValue("AppUser_", this.getCorpNo());
                    f.dataSet().setValue("AppDate_", new Datetime());
                    f.dataSet().setValue("TBDate_", new Datetime().getDate());
                }
                // post() runs for both branches, covering the edit and the append.
                f.dataSet().post();
                this.dataIn().next();
            }
            um.execute();
            tx.commit();
            return true;
        }
    }

    private String getExistsPurNo(String supCode) {
        MakeList_toDA obj = new MakeList_toDA(this);
        return obj.getExistsPurNo(supCode, "");
    }
}
