package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.queue.QueueChangeOrd;
import site.obvoro.common.queue.data.ChangeOrdEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-09")
public class TAppTranOD extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists open, confirmed sales order lines for this account, with current stock and the
     * quantity still to deliver, for building a delivery slip. Filters come from the input head.
     * It stops with a validation error when no line matches.
     */
    public boolean SearchODToBC() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        boolean available = AvailableStockOption.isOn(this);
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            f.byField("H.RecCode_", headIn.getString("RecCode_"));
        f.byField("H.TB_", TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("H.Final_", 1);
        f.byField("B.Finish_", 0);
        if (!"224005".equals(this.getCorpNo())) { // 此帐套读取全部未完成的订单
            // Keeps only lines with an undelivered quantity left (ordered minus shipped plus
            // returned). Account 224005 skips this filter and gets every unfinished line.
            f.byParam("B.Num_-B.OutNum_+B.RetNum_ > 0");
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.ManageNo_", "H.Remark_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("partClass")) {
            // The class path is split on "->". Up to three levels filter Class1_ to Class3_, and
            // any further levels are ignored.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                f.byField("pi.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                f.byField("pi.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                f.byField("pi.Class3_", partClass[2]);
            }
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Applies only when user accreditation is on. A part passes if any accredited ObjCode_
            // of this user is a prefix of its ObjType_.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select H.TBDate_,H.TBNo_,H.WHCode_,H.CusOrdNo_,H.ManageNo_,H.SalesScale_,B.It_,B.PartCode_,B.Desc_,");
        f.add("B.Spec_,B.Unit_,H.Remark_ as HRemark,B.Remark_ as BRemark,b.CWCode_,b.Rate1_,B.BoxOriUP_,B.BoxOriAmount_,");
        f.add("B.Num_ as OrdNum_,B.SpareNum_ as OrdSpareNum_,B.GoodUP_,H.Currency_,B.CusPurNo_,B.CusPurIt_,B.Unit1_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.OutDate_,B.OutNum_,B.SpareOut_,B.SPNo_,B.Num1_,");
        f.add("(B.Num_-B.OutNum_+B.RetNum_) as Num_,(B.SpareNum_-B.SpareOut_) as SpareNum_,B.Remark_,H.RDCode_,");
        f.add("H.AddressCode_,pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B On H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("找不到销售订单", cdsTmp.eof());

        // 批量缓存配送地址
        BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);

        boolean isStockEqZero = headIn.getBoolean("isStockEqZero");
        DataSet dataOut = this.dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double stockNum = 0;
            if (available) {
                stockNum = GetStockDetail.getAvaiNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            } else {
                stockNum = GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            }
            // With isStockEqZero set, lines whose stock (available or on hand, depending on the
            // option) is exactly zero are left out of the output.
            if (isStockEqZero && stockNum == 0) {
                continue;
            }
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Stock", stockNum);
            // 计算待交数
            double num = cdsTmp.getDouble("OrdNum_");
            double outNum = cdsTmp.getDouble("OutNum_");
            double surPlus = this.getWaitNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"));
            // Quantity still to deliver is ordered minus shipped minus the amount from getWaitNum.
            // For example, 10 ordered, 4 shipped and 3 from getWaitNum gives 3.
            double waitNum = num - outNum - surPlus;
            dataOut.setValue("WaitNum", waitNum);
            // A line is marked free when spare quantity is still outstanding.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);

            dataOut.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut.getString("RDCode_")));
        }
        if (headIn.hasValue("WaitNum")) {
            dataOut.first();
            if (!"224005".equals(this.getCorpNo())) { // 此帐套读取全部未完成的订单
                while (dataOut.fetch()) {
                    // When the caller asks for WaitNum filtering, lines with nothing left to
                    // deliver are removed, except for account 224005.
                    if (dataOut.getDouble("WaitNum") == 0) {
                        dataOut.delete();
                    }
                }
            }
        }

        if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {// 按交货日期排序
            dataOut.setSort(new String[]{"OutDate_"});
        }

        return true;
    }

    // 销售订单结案&反结案
    public boolean update_finish() throws ServiceException, DataException {
        try (
                Transaction tx = new Transaction(this)) {

            if (!SecurityPolice.check(this, "sell.report.process", "finish")) {
                throw new PassportCheckException("对不起，您的操作权限不足，无法进行此作业！");
            }

            TStringList objUpdate = new TStringList();
            MysqlQuery cdsOrdB = new MysqlQuery(this);
            // 加入库存总账更新功能
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            PassportRecord passport = new PassportRecord(this, "sell.report.process");
            // 收集所有订单编号
            List<String> tbNos = this.dataIn()
                    .records()
                    .stream()
                    .map(item -> item.getString("TBNo_"))
                    .distinct()
                    .toList();

            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "OrdH");
            // All order heads are loaded once. Each line's head is then found with locate instead
            // of a query per row.
            dsH.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();

            // 早于此日期的订单不再更新MRP订单数
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            if ("131001".equals(this.getCorpNo())) { // 此帐套改为9个月
                endDate = new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toFastDate();
            }

            dataIn().first();
            Map<String, ChangeOrdEntity> map = new HashMap<>();
            // Only the first input row's Value sets the direction. After commit, this decides
            // which opposite-state lines count as still blocking the queue entry.
            boolean status = dataIn().getInt("Value") == 0;
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                int finish = dataIn().getInt("Value");
                String finishRemark = dataIn().getString("FinishRemark_");
                // 检查订单是否存在
                if (!dsH.locate("TBNo_", tbNo)) {
                    throw new DataValidateException(String.format("订单 %s 不存在！", tbNo));
                }
                FastDate tbDate = dsH.getFastDate("TBDate_");
                objUpdate.add(tbNo);

                // 写订单明细
                cdsOrdB.clear();
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsOrdB.open();
                DataValidateException.stopRun(String.format("订单 %s-%s 不存在", tbNo, it), cdsOrdB.eof());

                // 草稿或作废状态不允许结案
                if (!cdsOrdB.getBoolean("Final_")) {
                    // Returning here skips tx.commit(), so earlier posts in this loop are not
                    // committed. The same holds for the other fail returns below.
                    return fail("草稿或作废状态的单据不允许结案");
                }

                int oldFinish = cdsOrdB.getInt("Finish_");
                cdsOrdB.edit();
                cdsOrdB.setValue("Finish_", finish);
                cdsOrdB.setValue("FinishRemark_", finishRemark);
                // The entity is stored in the map only when the condition below holds. Lines of
                // the same order share one entry keyed by order number.
                ChangeOrdEntity entityOfB = map.getOrDefault(tbNo, new ChangeOrdEntity());
                if (finish == 2) {
                    cdsOrdB.setValue("FinishDate_", new FastDate());
                    entityOfB.setNum(-1);
                } else if (finish == 0) {
                    // When a fully shipped line is reopened, it is set to shipped-finished (1)
                    // instead of open, except for account 224005. Its entity num stays 0, so it is
                    // never queued.
                    if (cdsOrdB.getDouble("Num_") == cdsOrdB.getDouble("OutNum_")) {
                        if ("224005".equals(this.getCorpNo())) { // 此帐套出货完成后仍为未完成状态
                            cdsOrdB.setValue("Finish_", 0);
                        } else {
                            cdsOrdB.setValue("Finish_", 1);
                        }
                    } else {
                        entityOfB.setNum(1);
                    }
                    cdsOrdB.setValue("FinishDate_", null);
                }
                // Queued only when something is left to ship, the line gets a nonzero change, and
                // the finish state really changed.
                if (cdsOrdB.getDouble("Num_") > cdsOrdB.getDouble("OutNum_") && entityOfB.getNum() != 0 && oldFinish != finish) {
                    map.put(tbNo, entityOfB);
                }
                cdsOrdB.post();

                String partCode = cdsOrdB.getString("PartCode_");
                String cwCode = cdsOrdB.getString("CWCode_");

                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // The remaining quantity is what MRP counts. Finishing subtracts it and reopening
                // adds it back. For example, Num_ 10 and OutNum_ 4 changes MRP by ∓6.
                double ordNum = cdsOrdB.getDouble("Num_") - cdsOrdB.getDouble("OutNum_");
                if (finish == 2) {
                    // 结案动作有单独的权限控制
                    if (!passport.isFinish()) {
                        return fail("您没有订单结案的权限");
                    }
                    // 未停用MRP且单据日期不早于截止日期时，扣减MRP订单数
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum * -1);
                    }
                    String tempStr = String.format("%s 在 %s 结案了订单 %s-%d，结案备注：%s", this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                    EntityMany<Makelistb> makeListB = EntityMany.open(this, Makelistb.class, tbNo);
                    // The production plan's owner is told only when a Makelistb record exists for
                    // this order number.
                    if (makeListB.isPresent()) {
                        String userCode = makeListB.get(0).getAppUser_();
                        new MVDefaultSender(userCode, "销售订单结案通知：", "")
                                .append("销售订单 %s-%s 结案通知，", tbNo, it)
                                .append("结案料品:%s %s %s，", partCode, cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_"))
                                .append("请前往【<a href=\"TFrmProProcess\">生产进度表</a>】进行处理")
                                .send(this);
                    }
                } else if (finish == 0) {
                    if (!passport.isCancel()) {
                        return fail("您没有订单反结案的权限");
                    }
                    // 未停用MRP且单据日期不早于截止日期时，恢复MRP订单数
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum);
                    }
                    String tempStr = String.format("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s", this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return fail(String.format("订单 %s-%s 结案状态 %d 错误!", dataIn().getString("TBNo_"), dataIn().getInt("It_"), finish));
                }
            }

            // Stock book and MRP changes are applied before the amounts and process state are
            // recalculated. All of this happens inside the same transaction.
            um.execute();
            // 合计结案金额
            countFinishAmount(objUpdate);

            // 同步到ERP
            SyncERP sync = new SyncERP(this);
            DataSet ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (ds.fetch()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            }
            // A failed upload is tried once more. The result of the second try is not checked.
            boolean success = sync.upload(this.dataIn(), "FinishOD", ds);
            // 如果失败，需要再试一次
            if (!success) {
                sync.upload(this.dataIn(), "FinishOD", ds);
            }

            // 更新主档的单据进展
            UpdateOrd.updateProcess(this, objUpdate);

            // 更新单据领料状况
            UpdateOrd.updatePrepareStatus(this, objUpdate);

            // Queue work runs after commit, so the query below sees the committed finish states.
            tx.commit();

            // 将联动修改的行记录丢到队列里
            if (map.size() > 0) {
                QueueChangeOrd queue = new QueueChangeOrd();
                SqlQuery dataSet = EntityMany.open(this, Ordb.class, (Consumer<SqlWhere>) where -> {
                    if (status) {
                        where.in("TBNo_", map.keySet()).neq("Finish_", 0).gt("Num_-OutNum_", 0);
                    } else {
                        where.in("TBNo_", map.keySet()).eq("Finish_", 0).gt("Num_-OutNum_", 0);
                    }
                }).dataSet();
                map.forEach((key, entity) -> {
                    // An order is queued only when none of its lines with quantity left remain in
                    // the opposite finish state. That means the whole order has changed over.
                    if (!dataSet.locate("TBNo_", key)) {
                        queue.appendToLocal(this, entity);
                    }
                });
            }
            return true;
        }
    }

    /**
     * 合计结案金额
     */
    private void countFinishAmount(TStringList OrdList) {
        // An empty list does nothing, so no query is run with an empty range.
        if (OrdList.count() == 0) {
            return;
        }
        Set<String> items = new HashSet<>();
        for (String ord : OrdList) {
            items.add(ord);
        }
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", this.getCorpNo());
        f1.byField("b.Finish_", 2);
        f1.byRange("h.TBNo_", items.toArray(new String[0]));
        // Finished amount is the unshipped quantity times the original unit price, summed over
        // finished lines. For example, (10-4)*2.5 gives 15.
        f1.add("select b.TBNo_,sum((b.Num_-b.OutNum_)*b.OriUP_) as FinishAmount from %s h ", "OrdH");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='OD'", "OrdB");
        f1.setOrderText("group by b.TBNo_");
        MysqlQuery dsB = f1.open();

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byRange("TBNo_", items.toArray(new String[0]));
        f2.add("select * from %s ", "OrdH");
        MysqlQuery dsH = f2.open();
        while (dsH.fetch()) {
            dsH.edit();
            if (dsB.locate("TBNo_", dsH.getString("TBNo_"))) {
                dsH.setValue("FinishAmount_", dsB.getDouble("FinishAmount"));
            } else {
                // Orders with no finished lines get their amount reset to 0, so an earlier total
                // does not stay behind.
                dsH.setValue("FinishAmount_", 0);
            }
            dsH.post();
        }
    }

    /**
     * 更新订单状态
     */
    @Deprecated
    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();

        // 更新单据状态 -1=作废，0=撤销，1=生效
        int Status = headIn.getInt("Status_");

        // One lock per account covers all order status changes. It waits up to 3000 ms and then
        // fails with the lock's message.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "OD")) {
            if (!lock.lock("销售订单生效/撤销/作废", 3000))
                throw new WorkingException(lock.getMessage());

            switch (Status) {
                case -1 -> {
                    // 销售订单作废
                    TAppTranOD_updateStatus3 service = Application.getBean(this, TAppTranOD_updateStatus3.class);
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    // The sub-service reports success through a positive state. Its message is
                    // appended to this service's message.
                    return status.state() > 0;
                }
                case 1 -> {
                    // 销售订单恢复生效
                    TAppTranOD_updateStatus1 service = Application.getBean(this, TAppTranOD_updateStatus1.class);
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    if (status.head().hasValue("WorkFlow_")) {
                        this.dataOut().head().setValue("WorkFlow_", true);
                    }
                    return status.state() > 0;
                }
                case 0 -> {
                    // 销售订单退回草稿
                    TAppTranOD_updateStatus0 service = Application.getBean(this, TAppTranOD_updateStatus0.class);
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    return status.state() > 0;
                }
                default -> {
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
                }
            }
        }
    }


}
