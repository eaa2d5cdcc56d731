/*
 * Sales-order service for the OrdH header table and the OrdB line table. It answers queries for
 * shipping, purchasing, production planning and printing, changes order state (closing lines,
 * delivery dates, unit prices, departments, remarks), and turns orders into other documents such
 * as production orders, outsourcing and purchase orders, shipments and change orders. Many service
 * methods read parameters from dataIn().head() or from the dataIn() rows, build SQL limited to
 * getCorpNo(), and fill dataOut() before returning true or fail(...). Writing methods open a
 * Transaction and commit only at the end. Stock-book effects are collected in an UpdateManager
 * with a StockTotalBook and applied by execute(). Header and line creation and status changes go
 * to the sibling beans TAppTranOD_append, TAppTranOD_modify and TAppTranOD_updateStatus0/1/3,
 * while some methods here reuse others: download inside deleteBody and importOne, and ODCopyToBC_1
 * inside createODToBC.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.ServiceState;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.local.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;
import cn.cerc.mis.message.MessageRecord;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.MaterialReplaceEntity;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ErrorListException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.pdm.services.SelectProduct_forOrd;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueChangeOrd;
import site.obvoro.common.queue.data.ChangeOrdEntity;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.MakeListBSecondaryEntity;
import site.obvoro.common.trade.purchase.CreatePur;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.api.ApiTranOD;

/**
 * Prototype scope gives every Application.getBean call its own instance, and each instance keeps
 * its own dataIn/dataOut. ODCopyToBC_1 depends on this: it takes a second instance to run
 * getCusOweAmount without overwriting its own output.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-09")
public class TAppTranOD extends CustomService implements ApiTranOD {
    /**
     * Injected currency helper. It supplies the default currency, the fallback DefaultCurrency()
     * and formatAmount for currency-specific rounding. createDB, changeOrdOriUP, copyTicket and
     * importOne read it, so those methods need an instance built by the container.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists confirmed OD lines that are not closed, for picking into a shipment. For each line it
     * adds stock in the line's warehouse, the quantity still waiting (WaitNum) and the
     * delivery-address name. Filters come from optional head fields, and the call stops with an
     * error when nothing matches.
     */
    public boolean SearchODToBC() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // The corp option decides whether Stock holds available stock (getAvaiNum) or physical
        // stock (getStockNum) for every row of this call.
        boolean available = AvailableStockOption.isOn(this);
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        // Only TBDate_From is tested, and TBDate_To is read as the upper bound together with it.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            f.byField("H.RecCode_", headIn.getString("RecCode_"));
        // The header type is limited to sales orders, so production orders sharing OrdH are left
        // out.
        f.byField("H.TB_", TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("H.Final_", 1);
        f.byField("B.Finish_", 0);
        // Num_-OutNum_+RetNum_ is the quantity still owed, with returned goods counted as owed
        // again. For example ordered 10, shipped 8, returned 1 gives 3 and the line is listed.
        // Corp 224005 skips this filter, so its unclosed lines appear even when fully shipped.
        if (!"224005".equals(this.getCorpNo())) { // 此帐套读取全部未完成的订单
            f.byParam("B.Num_-B.OutNum_+B.RetNum_ > 0");
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.ManageNo_", "H.Remark_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("partClass")) {
            // partClass is a path such as "A->B->C" that fills Class1_, Class2_ and Class3_ in
            // order. A shorter path such as "A->B" filters only the first two levels.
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
        // With user authorisation on, a part is kept only when some UserAccredit row of this user
        // has an ObjCode_ that is a prefix of the part's ObjType_.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // In the selected columns the B.Num_ and B.SpareNum_ originals are renamed OrdNum_ and
        // OrdSpareNum_. The names Num_ and SpareNum_ then hold the still-owed quantities computed
        // below, so callers must read them as remaining, not ordered, quantities.
        f.add("select H.TBDate_,H.TBNo_,H.WHCode_,H.CusOrdNo_,H.ManageNo_,H.SalesScale_,B.It_,B.PartCode_,B.Desc_,");
        f.add("B.Spec_,B.Unit_,H.Remark_ as HRemark,B.Remark_ as BRemark,b.CWCode_,b.Rate1_,B.BoxOriUP_,B.BoxOriAmount_,");
        f.add("B.Num_ as OrdNum_,B.SpareNum_ as OrdSpareNum_,B.GoodUP_,H.Currency_,B.CusPurNo_,B.CusPurIt_,B.Unit1_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.OutDate_,B.OutNum_,B.SpareOut_,B.SPNo_,B.Num1_,");
        f.add("(B.Num_-B.OutNum_+B.RetNum_) as Num_,(B.SpareNum_-B.SpareOut_) as SpareNum_,B.Remark_,H.RDCode_,");
        f.add("H.AddressCode_,pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B On H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // The results are ordered by order number and line; some corps re-sort them at the end.
        f.setOrderText("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // An empty result stops the call here with a "sales order not found" validation error,
        // before any stock lookups.
        DataValidateException.stopRun("找不到销售订单", cdsTmp.eof());

        // 批量缓存配送地址
        BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);

        boolean isStockEqZero = headIn.getBoolean("isStockEqZero");
        DataSet dataOut = this.dataOut();
        // The loop runs one stock query and one getWaitNum query per order line.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double stockNum = 0;
            // Stock is looked up in the line's own CWCode_, not in the header warehouse.
            if (available) {
                stockNum = GetStockDetail.getAvaiNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            } else {
                stockNum = GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            }
            // When the caller sets isStockEqZero, a line whose stock is exactly 0 is dropped
            // before it is copied to dataOut, so negative stock still shows.
            if (isStockEqZero && stockNum == 0) {
                continue;
            }
            // The whole query row is copied first and the computed columns are added after it, so
            // they sit beside the original fields.
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Stock", stockNum);
            // 计算待交数
            double num = cdsTmp.getDouble("OrdNum_");
            double outNum = cdsTmp.getDouble("OutNum_");
            // surPlus is the quantity already placed on draft shipments that are not yet confirmed
            // for this order line (see getWaitNum).
            double surPlus = this.getWaitNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"));
            // Example: ordered 100, shipped 40, 30 on draft shipments gives WaitNum 30. Unlike the
            // SQL filter, returns are not added back here.
            double waitNum = num - outNum - surPlus;
            dataOut.setValue("WaitNum", waitNum);
            // SpareNum_ here is the remaining gift quantity (SpareNum_-SpareOut_), so a line with
            // gift goods still to ship is flagged free.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);

            // The delivery-address code is resolved to its name through the batch cache built
            // before the loop; when no name is found the code itself is the default value.
            dataOut.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut.getString("RDCode_")));
        }
        // When the caller sends WaitNum, lines with nothing left to ship are removed. Corp 224005
        // keeps them, matching its wider SQL filter.
        if (headIn.hasValue("WaitNum")) {
            dataOut.first();
            if (!"224005".equals(this.getCorpNo())) { // 此帐套读取全部未完成的订单
                while (dataOut.fetch()) {
                    if (dataOut.getDouble("WaitNum") == 0) {
                        dataOut.delete();
                    }
                }
            }
        }

        // For corps 164003 and 214015 the output is re-sorted by line delivery date instead of by
        // order number.
        if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {// 按交货日期排序
            dataOut.setSort(new String[]{"OutDate_"});
        }

        return true;
    }

    // 销售订单结案&反结案
    public boolean update_finish() throws ServiceException, DataException {
        // Closes (Value=2) or reopens (Value=0) the order lines listed in dataIn, each row
        // carrying TBNo_, It_, Value and FinishRemark_. Line updates, MRP order-quantity changes,
        // FinishAmount_ totals, the ERP upload and header progress updates all happen inside this
        // transaction. Any fail(...) return leaves before tx.commit(). The change-order queue is
        // filled only after the commit.
        try (
                Transaction tx = new Transaction(this)) {

            // One permission covers the whole call in both directions. The finer checks,
            // passport.isFinish() and isCancel(), are made per line inside the loop.
            if (!SecurityPolice.check(this, "sell.report.process", "finish")) {
                throw new PassportCheckException("对不起，您的操作权限不足，无法进行此作业！");
            }

            // objUpdate collects the order number of every processed row, repeats included. After
            // the loop it drives countFinishAmount, updateProcess and updatePrepareStatus.
            TStringList objUpdate = new TStringList();
            MysqlQuery cdsOrdB = new MysqlQuery(this);
            // 加入库存总账更新功能
            UpdateManager um = new UpdateManager(this);
            // The book month is the current month. Each MrpNumStockData added in the loop is only
            // gathered here and is applied all at once by um.execute() after the loop.
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // The passport record for the report page answers the per-line isFinish and isCancel
            // checks below.
            PassportRecord passport = new PassportRecord(this, "sell.report.process");
            // 收集所有订单编号
            List<String> tbNos = this.dataIn()
                    .records()
                    .stream()
                    .map(item -> item.getString("TBNo_"))
                    .distinct()
                    .toList();

            // All involved headers are loaded in one query from the distinct order numbers, so the
            // loop finds each one with locate instead of a query per row.
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "OrdH");
            dsH.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();

            // 早于此日期的订单不再更新MRP订单数
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            // endDate is day 1 of the month six months back (nine for corp 131001). A run in month
            // M compares order dates with the first day of month M-6. Orders dated before that
            // month do not change the MRP order quantity.
            if ("131001".equals(this.getCorpNo())) { // 此帐套改为9个月
                endDate = new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toFastDate();
            }

            // The cursor is moved to the first row so that the status flag below reads the first
            // row's Value.
            dataIn().first();
            // map holds at most one ChangeOrdEntity per order number, for orders whose open/closed
            // line state actually changed.
            Map<String, ChangeOrdEntity> map = new HashMap<>();
            // status is true when the first input row is a reopen. It later picks which lines the
            // post-commit queue query looks for, so every row of one call is expected to have the
            // same direction.
            boolean status = dataIn().getInt("Value") == 0;
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                int finish = dataIn().getInt("Value");
                String finishRemark = dataIn().getString("FinishRemark_");
                // 检查订单是否存在
                if (!dsH.locate("TBNo_", tbNo)) {
                    // An unknown order number aborts the whole call; dsH stays positioned on the
                    // matched header for the TBDate_ read below.
                    throw new DataValidateException(String.format("订单 %s 不存在！", tbNo));
                }
                // tbDate is the header date, compared with endDate to decide whether MRP
                // quantities are adjusted.
                FastDate tbDate = dsH.getFastDate("TBDate_");
                // The number is recorded before the line is checked, so a missing line further
                // down still aborts the call through the exception.
                objUpdate.add(tbNo);

                // 写订单明细
                cdsOrdB.clear();
                // The query is rebuilt for each row with clear() above, so one query object serves
                // every line.
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsOrdB.open();
                // Stops with "order line not found" when TBNo_ and It_ match no body row.
                DataValidateException.stopRun(String.format("订单 %s-%s 不存在", tbNo, it), cdsOrdB.eof());

                // 草稿或作废状态不允许结案
                if (!cdsOrdB.getBoolean("Final_")) {
                    // The check uses the line's Final_ flag. Returning here skips tx.commit(), so
                    // lines already edited in this call are not committed.
                    return fail("草稿或作废状态的单据不允许结案");
                }

                // oldFinish is kept to tell whether Finish_ really changes, which decides whether
                // the order goes into the queue map.
                int oldFinish = cdsOrdB.getInt("Finish_");
                cdsOrdB.edit();
                cdsOrdB.setValue("Finish_", finish);
                cdsOrdB.setValue("FinishRemark_", finishRemark);
                // The entity carries a direction: -1 when a line is closed, 1 when a line with
                // open quantity is reopened. A new entity enters the map only through the put
                // below.
                ChangeOrdEntity entityOfB = map.getOrDefault(tbNo, new ChangeOrdEntity());
                // Closing stamps today's date as FinishDate_; reopening clears it further down.
                if (finish == 2) {
                    cdsOrdB.setValue("FinishDate_", new FastDate());
                    entityOfB.setNum(-1);
                } else if (finish == 0) {
                    // A fully shipped line (Num_ equal to OutNum_) cannot be reopened: it goes to
                    // Finish_=1 (0 for corp 224005) and the entity direction stays 0, so it is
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
                // An order is queued only when the line still had quantity owed, a direction was
                // set and Finish_ changed. Example: Num_ 10, OutNum_ 4, old 0, new 2 gives a
                // queued entity with -1. Re-sending the state a line already has changes nothing.
                if (cdsOrdB.getDouble("Num_") > cdsOrdB.getDouble("OutNum_") && entityOfB.getNum() != 0 && oldFinish != finish) {
                    map.put(tbNo, entityOfB);
                }
                // The line is posted before the permission checks below, so a refusal still
                // depends on the missing commit to undo it.
                cdsOrdB.post();

                String partCode = cdsOrdB.getString("PartCode_");
                String cwCode = cdsOrdB.getString("CWCode_");

                // One MRP record per line, dated today, for the line's part and warehouse. It
                // keeps a zero order quantity unless one of the branches below sets one.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // ordNum is the open quantity, not counting returns. Closing a line with Num_ 10
                // and OutNum_ 4 subtracts 6 from the MRP order quantity, and reopening adds 6
                // back.
                double ordNum = cdsOrdB.getDouble("Num_") - cdsOrdB.getDouble("OutNum_");
                if (finish == 2) {
                    // 结案动作有单独的权限控制
                    if (!passport.isFinish()) {
                        // The finish permission is checked per line, after the line has already
                        // been edited and posted.
                        return fail("您没有订单结案的权限");
                    }
                    // 未停用MRP且单据日期不早于截止日期时，扣减MRP订单数
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        // The MRP order quantity is reduced only when the line is not MRP-disabled
                        // and the order date is not before endDate.
                        data.setOrdNum(ordNum * -1);
                    }
                    // The audit text goes to the one-year history log, with user, time, order line
                    // and remark.
                    String tempStr = String.format("%s 在 %s 结案了订单 %s-%d，结案备注：%s", this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                    // Material-requirement rows under this order number mean production is
                    // involved. The app user of the first such row gets an internal message
                    // pointing to the production progress page.
                    EntityMany<Makelistb> makeListB = EntityMany.open(this, Makelistb.class, tbNo);
                    if (makeListB.isPresent()) {
                        String userCode = makeListB.get(0).getAppUser_();
                        new MVDefaultSender(userCode, "销售订单结案通知：", "")
                                .append("销售订单 %s-%s 结案通知，", tbNo, it)
                                .append("结案料品:%s %s %s，", partCode, cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_"))
                                .append("请前往【<a href=\"TFrmProProcess\">生产进度表</a>】进行处理")
                                .send(this);
                    }
                } else if (finish == 0) {
                    // Reopening needs its own permission, the cancel right on the same passport.
                    if (!passport.isCancel()) {
                        return fail("您没有订单反结案的权限");
                    }
                    // 未停用MRP且单据日期不早于截止日期时，恢复MRP订单数
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        // The restore mirrors the close: the same MRP-disabled and date
                        // conditions, with the open quantity added back.
                        data.setOrdNum(ordNum);
                    }
                    String tempStr = String.format("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s", this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return fail(String.format("订单 %s-%s 结案状态 %d 错误!", dataIn().getString("TBNo_"), dataIn().getInt("It_"), finish));
                }
            }

            // The MRP changes gathered in the loop are applied here in one go, still inside the
            // transaction.
            um.execute();
            // 合计结案金额
            countFinishAmount(objUpdate);

            // 同步到ERP
            SyncERP sync = new SyncERP(this);
            // ds and this.dataIn() are the same object. UpdateUser_ and UpdateDate_ are added to
            // the input rows themselves, and the same set is passed as both arguments of upload.
            DataSet ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            // Every input row is stamped with the current user and time before the upload.
            while (ds.fetch()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            }
            // The ERP upload runs before the commit. A failed first attempt triggers exactly one
            // retry, whose result is not checked.
            boolean success = sync.upload(this.dataIn(), "FinishOD", ds);
            // 如果失败，需要再试一次
            if (!success) {
                // This is the retry; whether it succeeds or fails, the method carries on to the
                // header updates.
                sync.upload(this.dataIn(), "FinishOD", ds);
            }

            // 更新主档的单据进展
            UpdateOrd.updateProcess(this, objUpdate);

            // 更新单据领料状况
            UpdateOrd.updatePrepareStatus(this, objUpdate);

            // Everything above is committed here; the queue step below runs outside the
            // transaction.
            tx.commit();

            // 将联动修改的行记录丢到队列里
            if (map.size() > 0) {
                // Headers whose open/closed state changed are pushed to the change-order queue
                // only if no line in the opposite state is still open.
                QueueChangeOrd queue = new QueueChangeOrd();
                // The cast picks the EntityMany.open overload that takes a where-clause builder.
                SqlQuery dataSet = EntityMany.open(this, Ordb.class, (Consumer<SqlWhere>) where -> {
                    // For a reopen call it looks for lines still closed with quantity owed; for a
                    // close call it looks for lines still open with quantity owed. An order with
                    // no such line has changed state as a whole.
                    if (status) {
                        where.in("TBNo_", map.keySet()).neq("Finish_", 0).gt("Num_-OutNum_", 0);
                    } else {
                        where.in("TBNo_", map.keySet()).eq("Finish_", 0).gt("Num_-OutNum_", 0);
                    }
                }).dataSet();
                // Each map entry is queued locally only when the query found no remaining
                // opposite-state line for that order.
                map.forEach((key, entity) -> {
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
        // Recomputes OrdH.FinishAmount_ for the given orders as the sum over closed lines
        // (Finish_=2) of (Num_-OutNum_)*OriUP_. Example: one closed line with Num_ 10, OutNum_ 4
        // and OriUP_ 2.5 gives 15. An empty list returns at once, and a header with no closed
        // lines is set to 0.
        if (OrdList.count() == 0) {
            return;
        }
        // The set removes the repeats that update_finish adds once per line.
        Set<String> items = new HashSet<>();
        for (String ord : OrdList) {
            items.add(ord);
        }
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", this.getCorpNo());
        // Only lines closed in full (Finish_=2) count toward the closing amount.
        f1.byField("b.Finish_", 2);
        f1.byRange("h.TBNo_", items.toArray(new String[0]));
        // Line values are not rounded before summing, so the stored amount carries full precision.
        f1.add("select b.TBNo_,sum((b.Num_-b.OutNum_)*b.OriUP_) as FinishAmount from %s h ", "OrdH");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='OD'", "OrdB");
        // The GROUP BY clause is passed through setOrderText, which places it after the generated
        // WHERE clause.
        f1.setOrderText("group by b.TBNo_");
        MysqlQuery dsB = f1.open();

        // A second query loads the headers themselves, so each can be edited and posted.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byRange("TBNo_", items.toArray(new String[0]));
        f2.add("select * from %s ", "OrdH");
        MysqlQuery dsH = f2.open();
        // Every loaded header is rewritten, including those whose amount does not change.
        while (dsH.fetch()) {
            dsH.edit();
            // locate moves dsB to that order's total when one exists.
            if (dsB.locate("TBNo_", dsH.getString("TBNo_"))) {
                dsH.setValue("FinishAmount_", dsB.getDouble("FinishAmount"));
            } else {
                // Orders with no closed lines have their amount reset to zero.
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
        // Deprecated dispatcher for header status. Status_ -1 voids, 1 confirms and 0 returns the
        // order to draft, each handled by its own bean. The result message is appended to this
        // service's message, and the return value is whether the bean's state is above 0.
        DataRow headIn = this.dataIn().head();

        // 更新单据状态 -1=作废，0=撤销，1=生效
        int Status = headIn.getInt("Status_");

        // The Redis lock is named after MRPAutoLocker and keyed by corp plus "OD", so only one
        // holder of that name and key runs at a time. try-with-resources releases it.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "OD")) {
            // Waits up to 3000 ms for the lock; a timeout throws with the lock's message.
            if (!lock.lock("销售订单生效/撤销/作废", 3000))
                throw new WorkingException(lock.getMessage());

            // Only -1, 1 and 0 are accepted; any other value throws.
            switch (Status) {
                case -1 -> {
                    // 销售订单作废
                    TAppTranOD_updateStatus3 service = Application.getBean(this, TAppTranOD_updateStatus3.class);
                    // The void bean receives this call's dataIn unchanged.
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    return status.state() > 0;
                }
                case 1 -> {
                    // 销售订单恢复生效
                    TAppTranOD_updateStatus1 service = Application.getBean(this, TAppTranOD_updateStatus1.class);
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    // Only the presence of WorkFlow_ is tested; the output flag is always set to
                    // true.
                    if (status.head().hasValue("WorkFlow_")) {
                        this.dataOut().head().setValue("WorkFlow_", true);
                    }
                    return status.state() > 0;
                }
                case 0 -> {
                    // 销售订单退回草稿
                    TAppTranOD_updateStatus0 service = Application.getBean(this, TAppTranOD_updateStatus0.class);
                    // Return to draft also receives the original dataIn.
                    DataSet status = service.execute(this, this.dataIn());
                    this.setMessage(this.message() + status.message());
                    return status.state() > 0;
                }
                default -> {
                    // The message shows the rejected status value as an integer string.
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
                }
            }
        }
    }

    // ---------- plugin points of download: attach data before the loop, add extra columns to each body line ----------
    public interface TAppTranOD_downloadImpl extends PluginsImpl {
        /**
         * Plugin hook called by download once per body line, after the built-in columns are set;
         * the plugin can add columns to curRecord.
         */
        void download_addBodyField(IHandle owner, DataRow curRecord);
        /**
         * Plugin hook called once by download before the body loop. It gets the order's distinct
         * part codes, its customer and a start date two years before now, and it is not called for
         * orders with no lines.
         */
        void download_attachBeforeWhile(Set<String> partCodes, String cusCode, Datetime startDate);
    }

    // ---------- revoke a work-flow approval ----------
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        // Cancels a workflow approval on an order and returns its header to Status_ 0. The
        // workflow step runs first, so it has already run when a missing header or an
        // already-effective order then throws.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty order number is rejected before any workflow or database call.
        if (Utils.isEmpty(tbNo))
            throw new WorkingException("单号不允许为空");
        // Workflow records are handled by WorkflowConfig before the header is checked.
        WorkflowConfig.updateFlowH_B(this, tbNo);

        // then reset the order header
        MysqlQuery dsH = new MysqlQuery(this);
        // The header is read after the workflow call, so the status check sees the state at that
        // moment.
        dsH.add("select * from %s", "OrdH");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        // An effective order cannot be sent back this way; the message tells the user to reload
        // because the state changed while the page was open.
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));

        // The header is stamped with the current user and time along with the status.
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // ---------- list the order lines whose price differs from the customer's price level ----------
    public DataSet CheckODUP(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists confirmed OD lines in a date range whose unit price differs from the reference
        // price of the customer's price level. OutUPLevel_ 0 uses OutUP_, 1 OutUP2_, 2 ListUP_,
        // any other value InUP_. Matching lines are removed. Kept lines have OutUP_ replaced by
        // the reference price, so callers compare OriUP_ with OutUP_. Example: level 1, OriUP_ 9,
        // OutUP2_ 10 keeps the line with OutUP_ 10.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.OriUP_,");
        cdsTmp.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,h.CusCode_,c.ShortName_ as CusName_,c.OutUPLevel_");
        cdsTmp.add("from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        cdsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // Both date bounds come from headIn without a presence check.
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.eq("h.TB_", TBType.OD.name()).eq("h.Status_", 1);

        // 如果是匹配单据是否将历史单据进行隐藏
        Variant ADay = new Variant();
        // With the hide-history option the range is further cut to the last ADay days before
        // today.
        if (HideHistory.isHideHistoryData(this, ADay))
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        where.build();
        // The result is opened read-only; the deletes and setValue calls below shape the returned
        // set in memory.
        cdsTmp.openReadonly().disableStorage();
        while (cdsTmp.fetch()) {
            // Prices are compared with exact double equality, so values that differ only by
            // rounding count as different.
            int upLevel = cdsTmp.getInt("OutUPLevel_");
            // Level 0 compares against OutUP_, and for kept rows OutUP_ already holds that price.
            if (upLevel == 0) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
            } else if (upLevel == 1) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP2_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP2_"));
            } else if (upLevel == 2) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("ListUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("ListUP_"));
            } else {
                // The fallback branch covers levels other than 0, 1 and 2 and compares against the
                // purchase price InUP_.
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_"))
                    cdsTmp.delete();
                else
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
            }
        }
        // State 1 marks the filtered query as the successful result.
        return cdsTmp.setState(1);
    }

    // ---------- list the body lines of an order ----------
    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Returns the OrdB lines of one order with PartInfo volume, weight and names. The head
        // holds the OrdH fields plus customer, receiver, freight, department and user names.
        // @DataValidate rejects an empty TBNo_. At most one download plugin is looked up and
        // applied.
        var plugins = PluginsFactory.getPluginsOne(this, TAppTranOD_downloadImpl.class);

        // download the body lines
        String tbNo = headIn.getString("TBNo_");
        // Body lines are read first; the header is read afterwards and copied into this same
        // result's head.
        var query = new MysqlQuery(this);
        query.add("select b.*,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_ from %s b", "OrdB");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        query.open();
        // IsFree_ is added as a field so every row carries it, even though it is only filled in
        // the loop.
        query.fields().add("IsFree_");

        // then fill the head-level information
        var head = query.head();
        // download the order head
        MysqlQuery tranh = new MysqlQuery(this);
        // The header comes from a separate query, and its absence throws even when lines exist.
        tranh.add("select * from %s", "OrdH");
        tranh.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        tranh.open();
        if (tranh.eof())
            throw new DataValidateException(String.format("找不到单据编号 %s", tbNo));
        head.copyValues(tranh.current());
        // RDName_ is always present in the head: the resolved name, or "" when there is no
        // RDCode_.
        if (head.hasValue("RDCode_")) {
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            head.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_,
                    head.getString("RDCode_")));
        } else
            head.setValue("RDName_", "");
        String cusCode = tranh.getString("CusCode_");
        var cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Customer, receiver and freight names all come from one CusInfoEntity cache keyed by
        // code, so FastCorpNo_ is looked up as a customer code.
        head.setValue("CusName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        head.setValue("RecName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("RecCode_")));
        head.setValue("FastName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("FastCorpNo_")));
        // The department name comes from the DeptEntity cache, defaulting to the code when no name
        // is found.
        var depts = EntityQuery.findBatch(this, DeptEntity.class);
        var deptName = depts.getOrDefault(DeptEntity::getName_, tranh.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);

        String salesCode = tranh.getString("SalesCode_");
        // SellsName_ and SalesName_ carry the same salesperson name.
        head.setValue("SellsName_", UserList.getName(salesCode));
        head.setValue("SalesName_", UserList.getName(salesCode));
        String appUser = tranh.getString("AppUser_");
        head.setValue("AppName", UserList.getName(appUser));
        String updateUser = tranh.getString("UpdateUser_");
        head.setValue("UpdateName", UserList.getName(updateUser));

        // 图片地址
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        // Part images are loaded only when the corp config enables them. partImage stays null
        // otherwise, and the loop tests the same flag before using it.
        if (showPartImage) {
            // Image lookups are prepared once for the distinct part codes of the order.
            List<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        MongoQuery ds = null;
        // Corp 224023 loads the customer's own part models and remarks from MongoDB for this
        // order's customer.
        if ("224023".equals(getCorpNo())) {
            ds = new MongoQuery(this);
            ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
            ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), tranh.getString("CusCode_"));
            ds.open();
        }
        // The set of part codes is also what the before-loop plugin receives.
        Set<String> partCodes = query.records().stream()
                .map(item -> item.getString("PartCode_"))
                .collect(Collectors.toSet());
        // With no lines the method returns here, so neither plugin hook runs.
        if (Utils.isEmpty(partCodes))
            return query.setOk();

        // 相关附加处理
        plugins.ifPresent(item -> item.download_attachBeforeWhile(partCodes, cusCode,
                new Datetime().inc(Datetime.DateType.Year, -2)));

        // The cursor is reset because the stream above walked the records.
        query.first();
        while (query.fetch()) {
            // Num1_ is filled only when it is 0 and Rate1_ is not, as Num_/Rate1_ rounded to 3
            // decimals. Example: 25/12 gives 2.083.
            if (query.getDouble("Num1_") == 0 && query.getDouble("Rate1_") != 0)
                query.setValue("Num1_", Utils.roundTo(query.getDouble("Num_") / query.getDouble("Rate1_"), -3));
            // A line counts as free when it has any gift quantity.
            query.setValue("IsFree_", query.getDouble("SpareNum_") > 0);
            if (showPartImage)
                query.setValue("ImgUrl_", partImage.getPartImage(query.getString("PartCode_")));
            String partCode = query.getString("PartCode_");
            // ds is non-null only for corp 224023; other corps skip the customer-part fields.
            if (ds != null) {
                if (ds.locate("partCode_", partCode)) {
                    query.setValue("cusModel_", ds.getString("cusModel_"));
                    query.setValue("remark_", ds.getString("remark_"));
                    query.setValue("CusPartCode_", ds.getString("CusPartCode_"));
                }
                // For corp 224023 the first line's part code, description and spec are copied into
                // the head, once.
                if (!head.hasValue("PartCode_")) {
                    head.setValue("PartCode_", partCode);
                    head.setValue("Desc_", query.getString("Desc_"));
                    head.setValue("Spec_", query.getString("Spec_"));
                }
            }
            // The per-line plugin runs last, so it sees and can override the built-in columns.
            plugins.ifPresent(item -> item.download_addBodyField(this, query.current()));
        }
        // State 1 marks success on the same query object that holds the lines.
        return query.setState(1).disableStorage();
    }

    // ---------- fetch the price level field of the customer ----------
    public static String GetUPFieldByCusCode(IHandle AOwner, String ACusCode, Variant ADiscount)
            throws CusNotFindException, DataValidateException {
        // Static helper that returns the name of the PartInfo price column chosen for the customer
        // and fills ADiscount with the customer's discount. The last-price flag computed alongside
        // is thrown away; callers needing it use SalesUnitPriceField directly.
        Variant GetLastUP = new Variant();
        SalesUnitPriceField upf = new SalesUnitPriceField(AOwner);
        return upf.GetUPFieldByCusCode(ACusCode, ADiscount, GetLastUP);
    }

    // ---------- fetch the last transaction price of the part for the customer ----------
    public boolean get_OriUP_OrdB() {
        // Returns in the head the OriUP_ of the latest confirmed line for this customer and part.
        // When TBNo_ is given, only orders numbered before it count.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        String APartCode = headIn.getString("PartCode_");
        String ACusCode = headIn.getString("CusCode_");
        // A non-empty TBNo_ limits the search to earlier orders so that editing an order does not
        // return its own price.
        if (!"".equals(ATBNo)) {
            f.byField("h.CorpNo_", this.getCorpNo());
            // Earlier means a smaller string compared with TBNo_. Quotes and backslashes are
            // doubled because the value is formatted into the clause.
            f.byParam(String.format("h.TBNo_<N'%s'", ATBNo.replace("\\", "\\\\").replace("'", "''")));
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            // One row is enough, since the descending order puts the latest order number first.
            f.setMaximum(1);
            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            // Latest is decided by order number, not by date.
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        } else {
            // Without TBNo_ the search covers all of the customer's orders.
            f.byField("h.CorpNo_", this.getCorpNo());
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            f.setMaximum(1);
            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        }
        // No earlier confirmed sale gives a failure asking whether this is the first transaction.
        if (f.dataSet().eof())
            return fail("上次交易价格未找到，请确认是否是第一次交易！");
        // The price is returned in the output head, not as a row.
        dataOut().head().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));

        return true;
    }

    // ---------- delete one body line ----------
    public boolean deleteBody() throws ServiceException, DataException {
        // Deletes one line by reloading the whole order with download, dropping the line with that
        // It_ and saving the remainder through TAppTranOD_modify. The commit happens only when
        // modify reports success.
        try (Transaction tx = new Transaction(this)) {
            // It_ is read as a string and an empty value fails before anything is loaded.
            String it = dataIn().head().getString("It_");
            if ("".equals(it))
                return this.fail("订单单单序不允许为空！");
            // download runs with this call's head, so TBNo_ must also be present.
            DataSet dataOut = download(this, dataIn().head());
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it))
                    dataOut.delete();
            }
            // modify receives the full remaining set; the deleted line is simply absent from it.
            TAppTranOD_modify modify = Application.getBean(this, TAppTranOD_modify.class);
            DataSet status = modify.execute(this, dataOut);
            // A failed modify closes the transaction without commit.
            if (status.state() > 0) {
                tx.commit();
            }
            return status.state() > 0;
        }
    }

    // ---------- import order lines from the customer's purchase order ----------
    public boolean ImportFromCusDA() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Builds sales-order lines from a customer's purchase order, as the supplier. It calls the
        // customer's linked corp remotely for the purchase lines, then prices each line from this
        // corp's parts, customer prices and stock. Disabled parts are collected during the loop
        // and reported together at the end.
        DataRow headIn = dataIn().head();
        Variant discount = new Variant();
        Variant getLastUP = new Variant();
        String cusCode = headIn.getString("CusCode_");
        // The customer code is required before the remote call or any price lookup.
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun("客户采购单号不允许为空", "".equals(cusTBNo));
        // The customer's linked corp is where the remote call below is sent.
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        // upField names the PartInfo column for GoodUP_; discount and getLastUP are filled but not
        // used further here.
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String upField = upf.GetUPFieldByCusCode(cusCode, discount, getLastUP);
        // 判断是否启用了客户的销售区域控制
        MysqlQuery cdsArea = new MysqlQuery(this);
        // When the customer has area control, cdsArea is left on the customer row holding
        // CusAreaControl_ and SalesArea_.
        boolean areaControl = GetCusAreaControl(cusCode, cdsArea);
        // 切换到远程连接，取得所有采购明细
        DataRow svrHeadIn = new DataRow();
        // The remote request carries the caller's head plus this corp number, the price column and
        // the area-control settings.
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("UPField", upField);
        svrHeadIn.setValue("AreaControl_", areaControl);
        // The area fields are sent only when area control applies.
        if (areaControl) {
            svrHeadIn.setValue("CusAreaControl_", cdsArea.getInt("CusAreaControl_"));
            svrHeadIn.setValue("SalesArea_", cdsArea.getString("SalesArea_"));
        }
        // The call is made with a token for the customer's corp, so the purchase lines are read
        // there.
        ServiceSign svr = TradeServices.ApiTranOD.ImportFromCusDA.callRemote(new RemoteToken(this, cusVineCorp),
                svrHeadIn);
        // A failed remote call stops with the remote message.
        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();

        // Customer prices fall back to the common customer when one is configured, otherwise to
        // the customer itself.
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        if (Utils.isEmpty(commonCusCode))
            commonCusCode = cusCode;
        var price = new GetCusProductPrice(this, cusCode, commonCusCode);
        // Every part code is prepared before the loop so the price.of lookups inside work on
        // prepared data.
        cdsTmp.forEach(row -> price.prepare(row.getString("Code_")));

        // 循环处理每一笔在途采购单的明细的单价
        StringBuilder msg = new StringBuilder();
        // Part data for each line comes from a batch cache keyed by part code.
        var part = EntityQuery.findBatch(this, PartinfoEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            // Without area control every line is allowed; with it, the remote AllowSale_ value 1
            // means allowed.
            if (areaControl)
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            else
                dataOut().setValue("AllowSale_", true);
            // The returned Code_ is assumed to exist in this corp's parts.
            PartinfoEntity entity = part.get(cdsTmp.getString("Code_")).get();
            // Used_ 2 marks a disabled part; its description, spec and code are added to the error
            // list.
            if (entity.getUsed_() == 2)
                msg.append(String.format("[%s，%s，%s]，", entity.getDesc_(), entity.getSpec_(),
                        cdsTmp.getString("Code_")));
            // GoodUP_ is the list price from the column chosen for the customer; any unrecognised
            // column name falls through to VipUP_.
            if ("InUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getInUP_());
            else if ("OutUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP_());
            else if ("OutUP2_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP2_());
            else if ("ListUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getListUP_());
            else
                dataOut().setValue("GoodUP_", entity.getVipUP_());
            // CusPurNo_ and CusPurIt_ link each new line back to the customer's purchase line.
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", entity.getDesc_());
            dataOut().setValue("Spec_", entity.getSpec_());
            dataOut().setValue("Unit_", entity.getUnit_());
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));

            // Price chain: customer price for this quantity, then common customer price, last
            // price, base price, and finally GoodUP_. Example: no contract prices and a last price
            // of 8.5 gives 8.5.
            double oriUP = price.of(cdsTmp.getString("Code_"))
                    .orGetCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetCommonCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .orElse(dataOut().getDouble("GoodUP_"));
            dataOut().setValue("OriUP_", oriUP);

            // Discount_ is OriUP_/GoodUP_ to 2 decimals, for example 8.5/10 gives 0.85. A zero
            // list price gives 1.
            if (dataOut().getDouble("GoodUP_") != 0)
                dataOut().setValue("Discount_", Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_"), -2));
            else
                dataOut().setValue("Discount_", 1);
            // The line delivery date is the customer's requested receive date.
            dataOut().setValue("OutDate_", cdsTmp.getFastDate("ReceiveDate_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0);
            // Warehouse is the part's default warehouse, and current stock is read there.
            dataOut().setValue("CWCode_", entity.getCWCode_());
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), dataOut().getString("CWCode_")));
        }
        // Any disabled part stops the whole import, after all lines were built, with every
        // offending part listed.
        DataValidateException.stopRun(String.format("商品 %s 已被停用，不允许导入采购单，请通知下游进行处理后，再执行此操作！", msg),
                !"".contentEquals(msg));
        return true;
    }

    /**
     * 根据在线订货单生成销售订单
     */
    public boolean importFromOE() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Prepares a sales order from an online order (TranDEH/TranDEB). It refuses if a non-void
        // OrdH already has CusOrdNo_ equal to this number, marks the online order Process_=1,
        // returns its head and lines with current stock, notifies the customer and logs to
        // MongoDB. It does not write OrdH or OrdB itself.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        // The online order number is required.
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));

        // The Process_ update, the message and the MongoDB log run before this commit; an
        // exception from a disabled part leaves before it.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp1 = new MysqlQuery(this);
            // The duplicate check treats CusOrdNo_ on OrdH as the online order number; void orders
            // (Status_ -1) do not block.
            cdsTmp1.add("select * from %s ", "OrdH");
            cdsTmp1.add("where CorpNo_='%s' and CusOrdNo_='%s' and Status_<>-1", this.getCorpNo(),
                    tbNo.replace("\\", "\\\\").replace("'", "''"));
            cdsTmp1.open();
            // A second conversion of the same online order is refused.
            if (!cdsTmp1.eof()) {
                return this.fail("此单已被抛转成销售订单，不允许重复操作！");
            }

            // The online order header is read from TranDEH by corp and number.
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("TBNo_", tbNo);
            f2.add("select * from %s ", "TranDEH");
            f2.open();

            // The header result used from here on is this second open() call.
            MysqlQuery cdsTranH = f2.open();
            DataValidateException.stopRun("在线订货单不存在！", cdsTranH.eof());
            this.dataOut().head().copyValues(cdsTranH.current());
            // Marks the online order as converted inside the same transaction.
            cdsTranH.edit();
            cdsTranH.setValue("Process_", 1); // 已生成销售订单
            cdsTranH.post();

            // Lines are joined to PartInfo for description, units, price control, Used_ status and
            // default warehouse.
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("b.CorpNo_", this.getCorpNo());
            f3.byField("b.TBNo_", tbNo);
            f3.add("select b.*,");
            f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_,pi.Used_,pi.CWCode_");
            f3.add("from %s b", "TranDEB");
            f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
            MysqlQuery cdsTranB = f3.open();
            // dataOut ends up with the online order's head values and its lines.
            this.dataOut().appendDataSet(cdsTranB);
            this.dataOut().first();

            // 取每个商品的当前库存量
            boolean available = AvailableStockOption.isOn(this);
            // Stock is read per line from the part's default warehouse, as available or physical
            // stock by corp option.
            while (this.dataOut().fetch()) {
                // 校验商品是否已被停用
                if (this.dataOut().getInt("Used_") == 2)
                    throw new DataValidateException(String.format("商品 %s[%s]已被停用，不允许生成销售订单！",
                            this.dataOut().getString("PartCode_"),
                            this.dataOut().getString("Desc_") + "," + this.dataOut().getString("Spec_")));

                // Available stock is used when the corp option is on.
                if (available) {
                    this.dataOut().setValue("Stock_", GetStockDetail.getAvaiNum(this, this.dataOut().getString("PartCode_"), this.dataOut().getString("CWCode_")));
                } else {
                    this.dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, this.dataOut().getString("PartCode_"), this.dataOut().getString("CWCode_")));
                }
            }

            // 发消息
            String corpNo, cusCorpNo;
            // The sender corp for the subject is the online order's own corp; the message is
            // delivered in the customer's corp.
            corpNo = cdsTranH.getString("CorpNo_");
            cusCorpNo = cdsTranH.getString("CusCorpNo_");
            String userCode = cdsTranH.getString("AppUser_");
            // The first six characters of the ordering user's code are taken as that user's corp
            // number.
            String tempCorp = userCode.substring(0, 6);
            // 下单账号属于本公司时，改为通知客户公司的管理员
            if (tempCorp.equals(getCorpNo())) {
                // When the order was keyed in by a user of this corp, the customer corp's admin is
                // notified instead.
                userCode = UserTool.getManageUserCode(this, cusCorpNo);
            }
            // The message is addressed to that user within the customer corp set just below.
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String shortName = OurInfoList.getShortName(corpNo);
            // The subject names the online order and this corp's short name.
            queue.setSubject("在线采购单【%s】已被上游【%s】接收", tbNo, shortName);
            queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append("订货单号：%s ", tbNo);
            queue.append("<br />");
            // The total amount is read with a -2 argument, the same rounding argument roundTo uses
            // elsewhere in this class.
            queue.append("总金额：%s ", cdsTranH.getDouble("TOriAmount_", -2));
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
            queue.append("<br />");
            // The link opens the online order's edit page with tbNo as a parameter.
            UrlRecord url = new UrlRecord();
            url.setName("点击查看").setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
            queue.append(
                    String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
            // The message is sent inside the transaction, before commit.
            queue.send(this);

            // 记录操作日志
            String tempStr = String.format("%s 将在线订货单【%s】生成销售订单", this.getUserCode(), tbNo);
            // The conversion is logged to the one-year history.
            HistoryLevel.Year1.append(this, tempStr);
            
            //添加日志信息
            String tranNo = cdsTranH.getString("TBNo_");
            // The online order's log document is found by corp and order number in MongoDB.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), tranNo);
            mongo.open();
            // dataLog gathers the existing message_ entries plus the new one, then replaces the
            // child set.
            DataSet dataLog = new DataSet();
            // A missing log document is created with its keys; an existing one is edited and its
            // messages carried over.
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", this.getCorpNo());
                mongo.setValue("tbNo_", tranNo);
            } else {
                mongo.edit();
                dataLog.appendDataSet(mongo.getChildDataSet("message_"));
            }
            // The new entry records time, user and a text saying the supplier has accepted and is
            // preparing goods.
            dataLog.append();
            dataLog.setValue("time_", new Datetime());
            dataLog.setValue("userCode_", this.getUserCode());
            // userName_ holds the user code, not a resolved name.
            dataLog.setValue("userName_", this.getUserCode());
            String bookName = OurInfoList.getShortName(corpNo);
            tempStr = String.format("供应商【%s】已接收您的订单，正在备货", bookName);
            dataLog.setValue("content_", tempStr);
            // The whole child set is written back, existing entries first and the new one last.
            mongo.setChildDataSet("message_", dataLog);
            mongo.post();

            tx.commit();
        }

        return true;
    }

    /**
     * 复制订单信息
     * in: CusCode_、CWCode_、TBNo_
     */
    public boolean CopyFromCusOD() throws CusNotFindException, DataValidateException, WorkingException {
        // Copies the lines of an existing order as new lines priced for the given customer. OriUP_
        // is the customer's price column times the discount, and GoodUP_ is the undiscounted
        // column value. Nothing is saved; the rows go to dataOut for the caller's form.
        DataRow headIn = this.dataIn().head();

        Variant Discount = new Variant();
        String CusCode = headIn.getString("CusCode_");
        String cwCode = headIn.getString("CWCode_");

        // 被复制的订货单
        String CopyODNo = headIn.getString("TBNo_");
        // Customer, warehouse and source order number are all required.
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(CusCode));
        DataValidateException.stopRun("仓别代码不允许为空！", Utils.isEmpty(cwCode));
        DataValidateException.stopRun("被复制的订单编号不允许为空！", Utils.isEmpty(CopyODNo));

        // With line-level warehouses on, stock is read in each part's default warehouse instead of
        // the input warehouse.
        boolean cwCtrl = EnableTranDetailCW.isOn(this);

        // 获取客户适用的单价字段
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        // A zero discount from the customer setup is treated as no discount (1.0).
        if (Discount.getDouble() == 0) {
            Discount.setValue(1.0);
        }

        // Only body columns are read; the source header plays no part.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyODNo);
        f.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,");
        // The price column is spliced in as an identifier, so only the names returned by
        // GetUPFieldByCusCode fit here.
        f.add("pi.%s as OriUP_,", UPField);
        f.add("pi.UPControl_ from %s b ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
                "PartInfo");
        MysqlQuery cdsTmp = f.open();

        // 将商品信息添加至当前dataOut中
        cdsTmp.first();
        // Each source line becomes one appended and posted row in dataOut.
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            // Example: list price 12.5 times discount 0.9 gives 11.25, rounded to 4 decimals.
            this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
            this.dataOut().setValue("Discount_", Discount.getDouble());
            this.dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            this.dataOut().setValue("BoxOriUP_", cdsTmp.getString("BoxOriUP_"));
            // GoodUP_ keeps the undiscounted price so Discount_ can be re-derived.
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // TODO 当前这里只处理一个仓别进行查询库存，无法满足多仓库存的获取，这里要改一种方式
            this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this,
                    cdsTmp.getString("PartCode_"), !cwCtrl ? cwCode : cdsTmp.getString("CWCode_")));

            // The output warehouse is always the part's default warehouse, whichever warehouse was
            // used for stock.
            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            this.dataOut().post();
        }

        return true;
    }

    /**
     * 条码录单
     * in: CusCode_、Barcode_、CWCode_(可选)
     */
    public boolean InputFromBarcode() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        // Looks up one product by barcode for order entry, matching IDCode_, BoxCode_, Barcode_ or
        // OldBarcode_ among parts that are not disabled. A single match yields one row priced for
        // the customer; no match or more than one leaves dataOut empty.
        Variant Discount = new Variant();
        Variant GetLastUP = new Variant();

        DataRow headIn = this.dataIn().head();
        String CusCode = headIn.getString("CusCode_");
        String Barcode = headIn.getString("Barcode_");

        // Only the customer code is required; an empty barcode reaches the query as an empty
        // literal.
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(CusCode));

        //获取客户适用的单价字段
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        // GetLastUP tells whether the customer's last sale price should replace the discount
        // price.
        String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);

        // 条码拼入查询条件前先转义
        String safeBarcode = Barcode.replace("\\", "\\\\").replace("'", "''");
        // Quotes and backslashes in the barcode are doubled above because it is formatted into the
        // clause.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // The four alternatives are joined with OR inside one condition string.
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'", safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        // Two rows are enough to tell one match from several.
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        //客户编码
        GetCusProductPrice price = new GetCusProductPrice(this, CusCode);
        //是否获取历史价格
        if (GetLastUP.getBoolean()) {
            // Last prices are prepared only when the customer uses them.
            cdsTmp.forEach((row) -> {
                //处理商品与历史价格的映射关系
                price.prepare(row.getString("Code_"));
            });
        }

        // 为只找到一条记录时处理
        if (cdsTmp.size() == 1) {
            // Only an exact single match is output; ambiguous or unknown barcodes add no row and
            // no message.
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));

            // 扫描的是箱码时，数量取每箱数量
            if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                // A scanned box code counts as one box, so Num_ is the box quantity; any other
                // code counts as one unit.
                this.dataOut().setValue("Num_", cdsTmp.getDouble("BoxNum_"));
            } else {
                this.dataOut().setValue("Num_", 1);
            }
            // Barcode entry never sets a gift quantity.
            this.dataOut().setValue("SpareNum_", 0);
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            if (GetLastUP.getBoolean()) {
                //获取该商品与客户相绑定的历史价格(上次售价)
                double LastUP = (price.of(cdsTmp.getString("Code_"))).orGetLastPrice().get();
                // With no last price the discount price is used, for example 12 times 0.9 gives
                // 10.8.
                if (LastUP == 0) {
                    this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    this.dataOut().setValue("Discount_", Discount.getDouble());
                } else {
                    this.dataOut().setValue("OriUP_", LastUP);
                    // Discount_ is the last price over the list price to 4 decimals, for example
                    // 9/12 gives 0.75; a zero list price keeps the customer discount.
                    if (this.dataOut().getDouble("GoodUP_") != 0) {
                        this.dataOut().setValue("Discount_", Utils.roundTo(LastUP / this.dataOut().getDouble("GoodUP_"), -4));
                    } else {
                        this.dataOut().setValue("Discount_", Discount.getDouble());
                    }
                }
            } else {
                // Without the last-price option the price is the list price times the customer
                // discount.
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                this.dataOut().setValue("Discount_", Discount.getDouble());
            }
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            //TODO 当前这里只处理一个仓别进行查询库存，无法满足多仓库存的获取，这里要改一种方式
            if (headIn.hasValue("CWCode_")) {
                // With CWCode_ stock is read in that warehouse, otherwise across the whole corp.
                this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
        }

        return true;
    }

    /**
     * 提供采购订单明细到采购入货服务
     */
    public boolean Search_ODToDA() throws SupNotFindException {
        // Lists OD lines, or MK lines when isMK is present, for purchase receiving, with stock and
        // purchase prices discounted by the supplier's rate. For production orders it also shows
        // what has already gone onto confirmed outsourcing purchase orders and what is left to
        // buy.
        DataRow headIn = this.dataIn().head();

        // 供应商
        String supCode = headIn.getString("SupCode_");
        // An unknown supplier throws before any query.
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                .orElseThrow(() -> new SupNotFindException(supCode));
        // The supplier discount is applied to each line's purchase price.
        double discount = supInfo.getDiscount_();
        // ReportOptions decides whether purchase prices may be shown to this user.
        ReportOptions app = new ReportOptions(this);

        // Optional head fields each add one condition; only confirmed headers (Final_=1) are
        // listed.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // isMK switches the header type from sales order to production order.
        if (headIn.hasValue("isMK")) {
            f.byField("H.TB_", TBType.MK.name());
        } else {
            f.byField("H.TB_", TBType.OD.name());
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("H.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("B.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.Remark_"},
                    headIn.getString("SearchText_"));
        f.byField("H.Final_", 1);
        // MaxRecord_ caps the row count only when given.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // PurNum_ starts as the line quantity and is recomputed for production orders.
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Remark_,B.OutNum_,B.CWCode_,B.OutDate_,");
        f.add("B.Unit_,B.Num_,B.SpareNum_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.InUP_,pi.UPControl_,");
        f.add("B.MakeNum_,B.Num_ as PurNum_,H.ManageNo_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdB");
        f.add("inner join %s pi on H.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        f.setOrder("order by B.TBNo_,B.It_,H.TBDate_");
        // Rows come ordered by order number and line.
        MysqlQuery cdsTmp = f.open();

        // 输出订单明细及库存、单价
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        // Each line is copied and given stock from its own warehouse.
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(cdsTmp.current());
            this.dataOut().setValue("Stock_",
                    GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
            // Visible prices: GoodUP_ is the purchase price, Discount_ the supplier rate and InUP_
            // their product.
            if (showInUP) {
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("InUP_"));
                this.dataOut().setValue("Discount_", discount);
                // Example: purchase price 20 and supplier rate 0.95 give 19, rounded to 4
                // decimals.
                this.dataOut().setValue("InUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * discount, -4));
            } else {
                // Hidden prices are zeroed rather than removed.
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("Discount_", 0);
                this.dataOut().setValue("InUP_", 0);
            }

            // 委外采购加工时，提供带出已委外采购的数量
            if (headIn.hasValue("isMK")) {
                // 已委外采购的数量
                MysqlQuery ds = new MysqlQuery(this);
                // The sum covers confirmed purchase lines linked to this order line and part, one
                // query per output row.
                ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
                SqlWhere where = ds.addWhere();
                where.eq("b.CorpNo_", this.getCorpNo());
                where.eq("b.ODNo_", cdsTmp.getString("TBNo_"));
                where.eq("b.ODIt_", cdsTmp.getString("It_"));
                where.eq("b.PartCode_", cdsTmp.getString("PartCode_"));
                where.eq("h.Status_", 1);
                where.build();
                // The sum query returns a single row, read directly below.
                ds.openReadonly();

                this.dataOut().setValue("DBNum_", ds.getDouble("Num_"));
                // Example: MakeNum_ 50 with 20 already on purchase orders gives PurNum_ 30.
                this.dataOut().setValue("PurNum_", cdsTmp.getDouble("MakeNum_") - ds.getDouble("Num_"));
            }
        }

        return true;
    }

    /**
     * 根据内部订货单单号，获取该单的(对方)客户订单号
     *
     * @throws TBNoNotFindException 如果内部订货单号没找到
     */
    public boolean Get_CusOrdNo() throws TBNoNotFindException {
        // Input key is TBNo (no underscore) and output key is CusOrdNo; other methods here use
        // underscored names.
        DataRow headIn = this.dataIn().head();

        // 取得传入的订货单号
        String TBNo = headIn.getString("TBNo");
        // Looks up only the customer order number column of the header.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select CusOrdNo_ from %s", "OrdH");
        MysqlQuery cdsTmp = f.open();
        // An unknown number throws TBNoNotFindException.
        if (cdsTmp.eof()) {
            throw new TBNoNotFindException(TBNo);
        }

        // 返回结果内容
        this.dataOut().head().setValue("CusOrdNo", cdsTmp.getString("CusOrdNo_"));
        return true;
    }

    /**
     * 查询销售订货单
     * <p>
     * 参数 CusCode_、TBNo_、CusOrdNo_、AppUser_、TBDate_From/TBDate_To、MaxRecord_：均可为空
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean Search_CusOD() throws DataValidateException {
        // Searches confirmed sales-order headers with the customer's short name and user names.
        // Without the show-all-customers option the results are held to orders entered by the
        // current user.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Only confirmed headers are listed.
        f.byField("h.Final_", true);
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusOrdNo_")) {
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_"));
        }
        // Without ShowAllCus the filter is the current user as AppUser_.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            int max = headIn.getInt("MaxRecord_");
            f.setMaximum(max);
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        // All header columns plus the customer's short name from cusinfo.
        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        // An empty result stops with "no matching data".
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());

        // Names are resolved per row from the user cache into AppName, UpdateName and SalesName.
        while (cdsTmp.fetch()) {
            // 补充申请人、更新人、业务员姓名
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", UserList.getName(salesCode));
        }

        // The enriched rows are appended to dataOut.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 根据订货单号检索详细
     * <p>
     * 参数<br>
     * TBNo_:订货单号
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean Download_ODDetail() throws DataValidateException {
        // Returns a fixed set of line columns for one order; no lines stops with "no matching
        // data".
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,OutDate_,Remark_ ");
        f.add("from %s ", "OrdB");
        MysqlQuery cdsTmp = f.open();
        // An empty result stops before anything is copied.
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 根据单号获得订单数据
     * <p>
     * 参数<br>
     * TBNo_:订货单号<br>
     * 结果 单头为订单及收货信息，单身为订单明细
     * </p>
     *
     * @throws WorkingException 读取业务员资料失败
     */
    public boolean getDetailData() throws WorkingException {
        // Builds print data for one order. The head gets order fields, receiver address and
        // contacts, report texts and user names; each line gets part columns, a gift marker, box
        // and volume totals and per-corp adjustments.
        DataRow headIn = this.dataIn().head();
        // ReportOptions supplies the corp name, header and footer texts and the price-visibility
        // setting.
        ReportOptions app = new ReportOptions(this);

        // cdsTranH is the output head and cdsTranB the output rows of this same dataOut.
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String tbNo = headIn.getString("TBNo_");

        BuildQuery fh = new BuildQuery(this);
        fh.byField("CorpNo_", this.getCorpNo());
        fh.byField("TBNo_", tbNo);
        fh.add("select TBDate_,TBNo_,CusCode_,Status_,ManageNo_,DeptCode_,");
        fh.add("OutDate_,AppUser_,SPCode_,Remark_,RecCode_,SalesCode_,ExRate_,Currency_");
        fh.add("from %s", "OrdH");
        // The header is opened read-only and only specific fields are copied.
        MysqlQuery cdsTmp = fh.openReadonly();

        // With no header the head stays empty but the lines are still read.
        if (!cdsTmp.eof()) {
            // The address comes from the receiver, or from the customer when no receiver is set.
            String recCode = "";
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("CusCode_");
            }
            // For corp 184023 with Quotation the address is the customer's own, and the
            // salesperson's name, remark and mobile come from the central user service.
            if ("184023".equals(this.getCorpNo()) && headIn.hasValue("Quotation")) {
                recCode = cdsTmp.getString("CusCode_");
                // A failed remote call throws with its message.
                var svr = AdminServices.ApiUserInfo.loadList.callRemote(new CenterToken(this),
                        DataRow.of("CorpNo_", "184023", "UserCode_", cdsTmp.getString("SalesCode_")));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet cdsUser = svr.dataOut();
                cdsTranH.setValue("Name_", cdsUser.getString("Name_"));
                cdsTranH.setValue("UserRemark_", cdsUser.getString("Remark_"));
                cdsTranH.setValue("UserMobile_", cdsUser.getString("Mobile_"));
            }

            // The address row comes from cusinfo by the chosen code; fields are copied into the
            // head below.
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Mobile_,Tel1_,Email_,Fax_,FreightWay_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(), recCode);
            cdsAddr.openReadonly();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
            // Customer short and full names come from the customer cache, defaulting to the code.
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            cdsTranH.setValue("CusFullName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));

            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            // ExRate_ is copied as a string.
            cdsTranH.setValue("ExRate_", cdsTmp.getString("ExRate_"));

            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("Email_", cdsAddr.getString("Email_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));
            // Corp 184022 prints the department name in the RecCode_ slot.
            if ("184022".equals(this.getCorpNo())) {
                var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                cdsTranH.setValue("RecCode_", deptName);
            } else {
                cdsTranH.setValue("RecCode_", recCode);
            }
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            // Tel1_ falls back to the mobile number when empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            // Corp name and the header and footer remarks come from ReportOptions.
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            // Date_ joins order date and delivery date with "/".
            cdsTranH.setValue("Date_", cdsTranH.getFastDate("TBDate_") + "/" + cdsTranH.getFastDate("OutDate_"));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            // 打印用户
            String userCode = this.getUserCode();
            // PrintUser_ is the name of the user printing.
            cdsTranH.setValue("PrintUser_", UserList.getName(userCode));
            // 订货人
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            // SalesCode_ is overwritten with the salesperson's name for printing.
            cdsTranH.setValue("SalesCode_", UserList.getName(salesCode));

            // 是否为促销订单
            String spcode = cdsTmp.getString("SPCode_");
            // Any promotion code is shown only as a promotion-order label.
            if ("".equals(spcode)) {
                cdsTranH.setValue("SPCode_", "");
            } else {
                cdsTranH.setValue("SPCode_", "促销订单");
            }
        }

        // Lines are joined to PartInfo for classes, options, box data, volume and brand.
        BuildQuery fb = new BuildQuery(this);
        fb.byField("b.CorpNo_", this.getCorpNo());
        fb.byField("b.TBNo_", tbNo);
        fb.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,pi.Class1_,pi.Class2_,b.CusPart_,b.Desc_,b.Spec_,");
        fb.add("b.Unit_,b.Num_,b.OutDate_,b.OutNum_,b.SpareOut_,b.RetNum_,b.OriUP_,b.OriAmount_,b.SpareNum_,");
        fb.add(
                "b.Remark_,b.CWCode_,b.CurStock_,b.CusPurNo_,b.CusPurIt_,b.MakeNum_,pi.Option_,b.Num1_,b.Rate1_,pi.Remark_ as PRemark,pi.BoxUnit_,pi.ListUP_,pi.BoxNum_,pi.Volume_,b.GoodUP_,pi.Brand_ from %s b",
                "OrdB");
        fb.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // cdsTmp is reused for the line query.
        cdsTmp = fb.openReadonly();

        // Image URLs are prepared once for all distinct parts when enabled.
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = cdsTmp.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        // The corp option to join spec and remark is read once for the loop.
        boolean concatRemarkSpec = CorpConfig.printODConcatRemarkSpec(this);
        // Only the listed fields are copied per line; the others are set below.
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            // 相同记录进行拷贝
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_", "Unit_", "Num_", "Num1_",
                    "Rate1_", "SpareNum_", "OutDate_", "Remark_", "CWCode_", "CurStock_", "CusPurNo_", "CusPurIt_",
                    "MakeNum_", "Option_", "ListUP_", "BoxNum_", "OriUP_", "OriAmount_", "BoxUnit_", "PRemark", "Brand_");
            // A line entirely of gift goods (SpareNum_ equal to Num_ and positive) has its remark
            // prefixed with the gift label.
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")
                    && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", "赠品：" + cdsTmp.getString("Remark_"));
            }
            // Hidden sale prices blank both unit price and amount.
            if (app.getShowOutUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // 以商品备注作为型号显示，且需要显示库存
            if ("184022".equals(this.getCorpNo())) {
                // Corp 184022 shows the part remark as the model in Class2_.
                cdsTranB.setValue("Class2_", cdsTmp.getString("PRemark"));
                cdsTranB.setValue("SpareNum_", cdsTmp.getDouble("Stock_"));
            }
            // Corps 181029 and 222012 append the part remark to the line remark.
            if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + cdsTmp.getString("PRemark"));
            }
            // PDFImageUrl_ is set only when images are enabled.
            if (showPartImage)
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));

            // The joined form "spec,remark" is built from the original remark, so it replaces any
            // gift prefix or appended part remark set above.
            if (concatRemarkSpec && !("".equals(cdsTmp.getString("Spec_")))) {
                cdsTranB.setValue("Remark_", cdsTmp.getString("Spec_") + "," + cdsTmp.getString("Remark_"));
            }

            // 专门定制，以现价字段的值显示在赠品数量栏
            if ("184002".equals(this.getCorpNo())) {
                // Corp 184002 shows GoodUP_ in the gift-quantity column.
                cdsTranB.setValue("SpareNum_", cdsTmp.getString("GoodUP_"));
            }

            // A zero box size counts as 1 so the division below stays defined.
            double boxNum = cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_");
            // Example: 25 units with 12 per box gives 2.083, printed as 3 boxes.
            double totalBoxNum = cdsTmp.getDouble("Num_") / boxNum;
            cdsTranB.setValue("TotalBoxNum_", Math.ceil(totalBoxNum));

            // Volume uses the unrounded box count, for example 2.083 times 0.5 gives 1.04, rounded
            // up to 2.
            double totalVolume = totalBoxNum * cdsTmp.getDouble("Volume_");
            cdsTranB.setValue("TotalVolume_", Math.ceil(totalVolume));

            // CorpNo_ is added to every line for the print template.
            cdsTranB.setValue("CorpNo_", this.getCorpNo());
            cdsTranB.post();
        }

        return true;
    }

    /**
     * 查询内部订货单详细信息表
     * <p>
     * 参数:TBDate_From/TBDate_To、CusCode_、WHCode_、TBNo_、SearchText_(品名/规格/料号)、ToMK_、MaxRecord_、
     * MakePlan、Finish_、MKNos_(true已转制令单,false未转)、filterReqNum_、ReqNum，均可为空
     * 结果 订单明细及库存信息，另计算 RemainNum:未转制令单数量 ReqNum_:需求量
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean SearchODInfo() throws DataValidateException {
        // Lists order lines with their part stock figures, the quantity not yet turned into
        // production orders (RemainNum) and a suggested requirement (ReqNum_). Lines can be
        // filtered out by a zero or a too-small requirement.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Sales orders only, confirmed headers only.
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ToMK_")) {
            f.byField("b.ToMK_", headIn.getInt("ToMK_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("MakePlan")) {
            // MakePlan excludes headers whose Process_ is 2.
            f.byParam("h.Process_<>2");
        }
        if (headIn.hasValue("Finish_")) {
            // Finish_ excludes lines closed for sales or for production.
            f.byParam("b.Finish_<>2 and b.MKFinish_<>2");
        }
        if (headIn.hasValue("MKNos_")) {
            if (headIn.getBoolean("MKNos_")) {
                // MKNos_ true lists lines fully converted to production; false lists those with
                // quantity left.
                f.byParam("b.Num_-b.ODToMKNum_<=0");
            } else {
                f.byParam("b.Num_-b.ODToMKNum_>0");
            }
        }
        // Stock, order, purchase, production, plan, maximum and warning figures come from
        // PartStock, box settings from PartInfo.
        f.add("select b.*,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_ as MakeNum,ps.PlanNum_,ps.MaxStock_,ps.WarnNum_,");
        f.add("pi.BoxPurchase_,pi.BoxNum_ from %s b", "OrdB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsODInfo = f.openReadonly();
        // An empty result stops with "no matching data".
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsODInfo.eof());
        // Rows are appended to dataOut, and the loop below edits and deletes there.
        this.dataOut().appendDataSet(cdsODInfo);

        while (dataOut().fetch()) {
            // 计算剩余未转制令单的数量
            dataOut().setValue("RemainNum", dataOut().getDouble("Num_") - dataOut().getDouble("ODToMKNum_"));

            // 计算需求量
            double num1 = dataOut().getDouble("Stock_") + dataOut().getDouble("PurNum_") + dataOut().getDouble("MakeNum");
            // num1 is supply (stock + purchasing + in production); num2 is demand (warning level +
            // ordered + planned).
            double num2 = dataOut().getDouble("WarnNum_") + dataOut().getDouble("OrdNum_") + dataOut().getDouble("PlanNum_");
            // A negative balance means demand exceeds supply.
            double balanceNum = num1 - num2;
            double reqNum = 0;
            if (balanceNum < 0) {
                // Example: supply 15, demand 50 gives balance -35; with MaxStock_ 100 and WarnNum_
                // 20 the requirement is 100-20+35 = 115.
                reqNum = dataOut().getDouble("MaxStock_") - dataOut().getDouble("WarnNum_") - balanceNum;
                if (dataOut().getBoolean("BoxPurchase_")) {
                    double boxNum = dataOut().getDouble("BoxNum_");
                    // Box rounding applies only to parts bought by the box with more than one per
                    // box.
                    if (boxNum > 1) {
                        // 设有最高库存时按整箱向下取整，否则向上取整
                        if (dataOut().getDouble("MaxStock_") != 0) {
                            // With a maximum stock the requirement rounds down to whole boxes, for
                            // example 115/12 gives 9 boxes, 108.
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            // Without a maximum it rounds up, for example 115/12 gives 10 boxes,
                            // 120.
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }
            // A non-negative balance leaves ReqNum_ at 0.
            dataOut().setValue("ReqNum_", reqNum);
            // filterReqNum_ removes lines with no requirement.
            if (headIn.exists("filterReqNum_") && headIn.getBoolean("filterReqNum_") && reqNum == 0) {
                dataOut().delete();
            }
            // 过滤掉需求量不大于参数 ReqNum 的商品
            else if (headIn.hasValue("ReqNum") && reqNum <= headIn.getDouble("ReqNum")) {
                // Otherwise ReqNum removes lines whose requirement is not above that threshold.
                dataOut().delete();
            }
        }
        return true;
    }

  /**
   * Builds backorder print data for one order. The head holds customer, receiver address, contacts
   * and names; the lines are the confirmed, unclosed lines with quantity still owed and their owed
   * quantities and amounts.
   */
  public boolean getDetailData_BackOD() {
    // ReportOptions supplies the corp name and the sale-price visibility.
    ReportOptions app = new ReportOptions(this);
    DataRow headIn = this.dataIn().head();
    MysqlQuery cdsTmp = new MysqlQuery(this), cdsAddr = new MysqlQuery(this);

    DataRow cdsTranH = this.dataOut().head();
    DataSet cdsTranB = this.dataOut();

    //拷贝ODH
    String ODNo = headIn.getString("TBNo_");
    cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
    cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_");
    cdsTmp.add("from %s h", "OrdH");
    cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
    // Customer short name comes from the inner join, so a header whose customer is missing yields
    // no head data.
    cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), escapeLiteral(ODNo));
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      String RecCode;
      // The receiver falls back to the customer when RecCode_ is empty.
      if (!"".equals(cdsTmp.getString("RecCode_"))) {
        RecCode = cdsTmp.getString("RecCode_");
      } else {
        RecCode = cdsTmp.getString("CusCode_");
      }
      //拷贝出货单地址
      cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
      // The receiver's address and phones come from cusinfo.
      cdsAddr.add("from %s", "cusinfo");
      cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), escapeLiteral(RecCode));
      cdsAddr.open();

      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
      cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
      
      cdsTranH.setValue("RecCode_", RecCode);
      // The receiver's name goes under RecName, without an underscore.
      cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
      
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
      cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
      // Tel1_ falls back to the mobile number.
      if (!"".equals(cdsAddr.getString("Tel1_"))) {
        cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
      } else {
        cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
      }
      // PrintUser_ is the user code here, not a resolved name.
      cdsTranH.setValue("PrintUser_", this.getUserCode());
      cdsTranH.setValue("CorpName_", app.getCorpName());
      String salesCode = cdsTmp.getString("SalesCode_");
      cdsTranH.setValue("SalesName", UserList.getName(salesCode));
      String appUser = cdsTmp.getString("AppUser_");
      cdsTranH.setValue("AppUser_", UserList.getName(appUser));
    }
    // The same query object is cleared and reused for the lines.
    cdsTmp.clear();
    //将订单资料，并加入到临时出货数据集中
    cdsTmp.add("select It_,PartCode_,Desc_,Spec_,Unit_,OriUP_,Remark_,");
    cdsTmp.add("SpareNum_,SpareOut_,OutNum_,Num_,Num1_,Unit1_,Rate1_");
    cdsTmp.add("from %s", "OrdB");
    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeLiteral(ODNo));
    // Only confirmed lines that are not closed and are not fully shipped are printed.
    cdsTmp.add("and OutNum_<Num_ and Finish_<2 and Final_=1");
    cdsTmp.open();

    // This loop moves with eof()/next() instead of fetch().
    while (!cdsTmp.eof()) {
      cdsTranB.append();
      cdsTranB.setValue("It_", cdsTmp.getInt("It_"));
      cdsTranB.setValue("TBNo_", ODNo);
      cdsTranB.setValue("PartCode_", cdsTmp.getString("PartCode_"));

      cdsTranB.setValue("Desc_", cdsTmp.getString("Desc_"));
      cdsTranB.setValue("Spec_", cdsTmp.getString("Spec_"));
      cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
      cdsTranB.setValue("Num1_", cdsTmp.getDouble("Num1_"));
      cdsTranB.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));

      // Gift quantities are printed in parentheses, and 0 prints as blank.
      if (cdsTmp.getDouble("SpareNum_") != 0) {
        cdsTranB.setValue("SpareNum_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareNum_")) + ")");
      } else {
        cdsTranB.setValue("SpareNum_", "");
      }
      if (cdsTmp.getDouble("SpareOut_") != 0) {
        cdsTranB.setValue("SpareOut_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareOut_")) + ")");
      } else {
        cdsTranB.setValue("SpareOut_", "");
      }

      cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));
      // A full-gift line that is not fully shipped gets the gift label before its remark.
      if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_"))//判断是不是赠品
          && (cdsTmp.getDouble("OutNum_") < cdsTmp.getDouble("Num_"))) {
        if (cdsTmp.getDouble("SpareNum_") > 0) {
          cdsTranB.setValue("Remark_","赠品  " + cdsTmp.getString("Remark_"));
        }
      }
 
      cdsTranB.setValue("Unit_", cdsTmp.getString("Unit_"));
      cdsTranB.setValue("Unit1_", cdsTmp.getString("Unit1_"));
      // OweNum_ is the ordered minus the shipped quantity.
      cdsTranB.setValue("OweNum_", cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
      // Example: Num1_ 10, OutNum_ 24, Rate1_ 12 gives 10 - 2 = 8 boxes owed.
      cdsTranB.setValue("OweNum1_", cdsTmp.getDouble("Num1_")
          - Utils.roundTo((cdsTmp.getDouble("OutNum_") / cdsTmp.getDouble("Rate1_")), -4));
      cdsTranB.setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
      // Only chargeable owed goods are priced. Example: Num_ 10, OutNum_ 2, SpareNum_ 2, SpareOut_
      // 0, OriUP_ 5 gives 6 × 5 = 30.
      cdsTranB.setValue("OweAmount_", (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")
          - cdsTmp.getDouble("SpareNum_") + cdsTmp.getDouble("SpareOut_"))
          * cdsTmp.getDouble("OriUP_"));
      // Hidden sale prices zero the price and the owed amount.
      if (app.getShowOutUP() == TUserUPControl.upHide) {
        cdsTranB.setValue("OriUP_", 0);
        cdsTranB.setValue("OweAmount_", 0);
      }

      // Moves to the next line at the end of the loop body.
      cdsTmp.next();
    } //ods循环结束

    return true;
  }

  /** 
   * 获取客户的所属区域
   *
   * @param ACusCode   客户编号
   * @param cdsArea    客户的区域信息
   */
  public boolean GetCusAreaControl(String ACusCode, MysqlQuery cdsArea) {
    // Fills the caller's cdsArea with the customer's CusAreaControl_ and SalesArea_ when control
    // is above 0, and returns whether such a row exists. The SQL is added onto cdsArea, so the
    // caller must pass a fresh query.
    boolean Result = false;
    cdsArea.add("select CusAreaControl_,SalesArea_");
    cdsArea.add("from %s", "cusinfo");
    // Customers with CusAreaControl_ 0 or below give no row, meaning no area control.
    cdsArea.add("where CorpNo_=N'%s' and Code_=N'%s' and CusAreaControl_>0", this.getCorpNo(),
        escapeLiteral(ACusCode));
    cdsArea.open();
    if (!cdsArea.eof()) {
      Result = true;
    }
    return Result;
  }

  /**
   * 获取订单明细信息
   */
  public boolean get_Ord_Detail() {
    // Returns the Detail_ text of one order line in the head, or fails when the line does not
    // exist.
    DataRow headIn = this.dataIn().head();

    BuildQuery f = new BuildQuery(this);
    f.byField("CorpNo_", this.getCorpNo());
    f.byField("TBNo_", headIn.getString("TBNo_"));
    f.byField("It_", headIn.getInt("It_"));
    // Only the Detail_ column is read.
    f.add("select Detail_ from %s", "OrdB");
    MysqlQuery cdsTmp = f.open();

    if (cdsTmp.eof()) {
      return fail(String.format("订单 %s-%s 不存在, 请确认!", headIn.getString("TBNo_"),
          headIn.getInt("It_")));
    }
    // The text is returned in the output head.
    dataOut().head().setValue("Detail_", cdsTmp.getString("Detail_"));
    return true;
  }

  /**
   * Overwrites Detail_ of one order line with the head value; fails when the line does not exist.
   */
  public boolean save_Ord_Detail() {
    DataRow headIn = this.dataIn().head();
    BuildQuery f = new BuildQuery(this);
    f.byField("CorpNo_", this.getCorpNo());
    f.byField("TBNo_", headIn.getString("TBNo_"));
    f.byField("It_", headIn.getInt("It_"));
    f.add("Select Detail_ from %s", "OrdB");
    MysqlQuery cdsTmp = f.open();

    if (cdsTmp.eof()) {
      return fail(String.format("订单 %s-%s 不存在, 请确认!", headIn.getString("TBNo_"),
          headIn.getInt("It_")));
    }
    cdsTmp.edit();
    cdsTmp.setValue("Detail_", headIn.getString("Detail_"));
    cdsTmp.post();

    return true;
  }

  /**
   * Returns ERPID_ of a confirmed order; unconfirmed or unknown orders fail with the same "not
   * found" message.
   */
  public boolean get_OrdH_ErpID() {
    DataRow headIn = this.dataIn().head();
    if ("".equals(headIn.getString("TBNo_"))) {
      return this.fail("订单单号不允许为空，请确认！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    cdsTmp.add("select ERPID_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
        "OrdH", this.getCorpNo(), escapeLiteral(headIn.getString("TBNo_")));
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      dataOut().head().setValue("ERPID_", cdsTmp.getString("ERPID_"));
      return true;
    } else {
      return this.fail("当前订单号不存在，请确认！");
    }
  }

  /**
   * 更新订单的ERP冲单状态、ERPID以及管理编号
   */
  public boolean Update_OrdH() {
    // Sets ERPControl_ on an order header. A value of 0 also assigns a new GUID as ERPID_, and
    // ManageNo_ is replaced whenever that key is present in the input, even when empty.
    DataRow headIn = this.dataIn().head();

    MysqlQuery cdsTmp = new MysqlQuery(this);
    String TBNo = headIn.getString("TBNo_");
    // A missing ERPControl_ reads as 0 and so also triggers a new ERPID_.
    int Status = headIn.getInt("ERPControl_");
    if ("".equals(TBNo)) {
      return this.fail("错误的调用方式：订单号不允许为空！");
    } else {
      cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdH",
          this.getCorpNo(), escapeLiteral(TBNo));
      cdsTmp.open();
      if (!cdsTmp.eof()) {
        cdsTmp.edit();
        // Non-zero values update only the control flag.
        if (Status != 0) {
          cdsTmp.setValue("ERPControl_", Status);
        } else {
          cdsTmp.setValue("ERPControl_", Status);
          // Resetting to 0 gives the order a fresh ERP identity.
          cdsTmp.setValue("ERPID_", Utils.newGuid()); //产生新的ERPID
        }
        //取单据的管理编号
        if (headIn.exists("ManageNo_")) {
          // exists tests the key, not the value, so an empty ManageNo_ clears the field.
          cdsTmp.setValue("ManageNo_", headIn.getString("ManageNo_"));
        }
        cdsTmp.post();
        return true;
      } else {
        return this.fail(String.format("单据%s未找到，同步失败，请确认！", TBNo));
      }
    }
  }

  /**
   * Sets WHCode_ on one order line with a direct UPDATE; values pass through Utils.safeString. No
   * existence check is made, so an unknown line changes nothing and still returns true.
   */
  public boolean Update_WHCode() {
    DataRow headIn = this.dataIn().head();

    if ("".equals(headIn.getString("TBNo_"))) {
      return this.fail("当前订单单号未找到，请确认！");
    }

    BatchScript bs = new BatchScript(this);
    bs.add("update OrdB set WHCode_=N'%s' where CorpNo_='%s' and TBNo_='%s' and It_=%d",
       Utils.safeString(headIn.getString("WHCode_")), Utils.safeString(this.getCorpNo()),
       Utils.safeString(headIn.getString("TBNo_")), headIn.getInt("It_"));
    bs.exec();
    return true;
  }

  /**
   * Recomputes OrdH.Process_ from its lines, counting only parts with UPControl_ 0 or above: 2
   * when every counted line is closed or none is counted, 1 when any quantity has shipped,
   * otherwise 0. Example: 3 lines, 1 closed, 5 units shipped gives 1.
   */
  public boolean UpdateODProcess() {
    int i = 0;
    DataRow headIn = this.dataIn().head();

    String corpNo = this.getCorpNo(), tbNo = headIn.getString("TBNo_");
    if ("".equals(tbNo)) {
      return this.fail("订单单号不允许为空，请确认！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    // Total_ counts lines with any non-zero Finish_.
    cdsTmp.add("select count(*) as Count_,");
    cdsTmp.add("sum(case Finish_ when 0 then 0 else 1 end) as Total_,sum(OutNum_) as OutNum_");
    cdsTmp.add("from %s b", "OrdB");
    cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s' and", corpNo, escapeLiteral(tbNo));
    // Parts with negative UPControl_ are left out of every count.
    cdsTmp.add("exists(select Code_ from %s where CorpNo_=N'%s' and b.PartCode_=Code_ and UPControl_>=0)", "PartInfo", corpNo);
    cdsTmp.open();

    // With counted lines, all closed wins over partly shipped.
    if (cdsTmp.getInt("Count_") > 0) {
      if (cdsTmp.getInt("Total_") == cdsTmp.getInt("Count_")) {
        i = 2;
      } else if (cdsTmp.getInt("OutNum_") > 0) {
        // Any shipped quantity marks the order as in progress.
        i = 1;
      }
    } else {
      // An order with no counted lines is treated as complete.
      i = 2;
    }
    BatchScript bs = new BatchScript(this);
    // The update runs only when the stored value differs.
    bs.add("update %s set Process_=%d where CorpNo_=N'%s' and TBNo_=N'%s' and Process_<>%d",
        "OrdH", i, Utils.safeString(corpNo), Utils.safeString(tbNo), i);
    bs.exec();
    return true;
  }

  /**
   * 从订单库拷贝到出货库以及出货档数据
   */
  public boolean ODCopyToBC_1()
      throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
    // Builds the header for a shipment from one order: the OrdH fields, receiver and freight
    // names, the salesperson's name and the receiver's contact data. Corp 212017 also gets
    // receivable, coupon and coupon-use amounts. Missing orders throw; createODToBC calls this for
    // its header.
    DataRow headIn = this.dataIn().head();
    String tbNo = headIn.getString("TBNo_");
    if ("".equals(tbNo)) {
      return this.fail("订单单号不允许为空！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    // PayType_, cash and bank fields, freight, warehouse and address codes are carried to the
    // shipment head.
    cdsTmp.add("select oh.CusCode_,oh.SalesCode_,oh.PayType_,oh.CashAmount_,oh.BankName_,oh.BankAmount_,");
    cdsTmp.add("oh.FastCorpNo_,oh.FastAmount_,oh.RecCode_,oh.FreightWay_,oh.WHCode_,oh.Logistics_,oh.FastMail_,");
    cdsTmp.add("ci.ShortName_ as RecName_,co.ShortName_ as FastName_,oh.Remark_,oh.ManageNo_,oh.Currency_,");
    cdsTmp.add("oh.Process_,ci.TaxRate_,oh.AddressCode_,oh.RDCode_ from %s oh", "OrdH");
    // The inner join on the receiver means an order whose RecCode_ has no cusinfo row is reported
    // as not found.
    cdsTmp.add("inner join %s ci on ci.CorpNo_=oh.CorpNo_ and ci.Code_=oh.RecCode_", "cusinfo");
    // Freight company name is optional; the left join adds no rows.
    cdsTmp.add("left join %s co on co.CorpNo_='%s' and co.CorpNo_=oh.CorpNo_ and co.Code_=oh.FastCorpNo_", "cusinfo",this.getCorpNo());
    cdsTmp.add("where oh.CorpNo_='%s' and oh.TBNo_='%s'", this.getCorpNo(), escapeLiteral(tbNo));
    cdsTmp.open();
    // Missing order or receiver throws TBNoNotFindException.
    if (cdsTmp.eof()) {
      throw new TBNoNotFindException(tbNo);
    }
    dataOut().head().copyValues(cdsTmp.current());
    // The salesperson's name comes from the user cache.
    dataOut().head().setValue("SalesName_", UserList.getName(cdsTmp.getString("SalesCode_")));

    // Corp 212017 adds receivable and coupon figures.
    if ("212017".equals(this.getCorpNo())) {
      //取应收账款余额，输出时取反
      double endAmount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"), cdsTmp.getString("Currency_"));

      //取本单已使用的优惠金额
      MysqlQuery ds = new MysqlQuery(this);
      // Coupon use is stored as negative-amount lines with part code {09}, so the sign is flipped.
      ds.add("select OriAmount_*-1 as Amount from %s", "OrdB");
      // Only the first matching coupon line is read below.
      ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), escapeLiteral(tbNo), "{09}");
      ds.open();
      
      //取优惠券余额
      TAppTranOD obj = Application.getBean(this, TAppTranOD.class);
      // A separate instance runs getCusOweAmount, so its output does not overwrite this call's
      // dataOut.
      obj.dataIn().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
      obj.getCusOweAmount();
      // Only the coupon balance is taken from that result.
      dataOut().head().setValue("CouponAmount_", obj.dataOut().head().getDouble("CouponAmount_"));

      // The balance is negated for display, and 0 stays 0 instead of becoming -0.0.
      dataOut().head().setValue("EndAmount_", endAmount == 0 ? 0: -endAmount);
      // No coupon line gives 0.
      dataOut().head().setValue("UseCoupon_", ds.eof() ? 0 : ds.getDouble("Amount"));
    }
          
    // Contact fields are added to the head last.
    getContactInfo(dataOut());

    return true;
  }

  /**
   * Writes the receiver's area, address, contact and phone into the head. It starts from the
   * cusinfo row of RecCode_ and, when the order has an AddressCode_, takes those fields from the
   * matching MongoDB receiving address instead.
   */
  private void getContactInfo(DataSet dataOut) throws DataValidateException {
    // 取收货客户的地区、地址与联系资料
    String cusCode = dataOut.head().getString("RecCode_");
    // A missing receiver stops with "customer data not found".
    MysqlQuery cdsCus = new MysqlQuery(this);
    cdsCus.add("select * from %s ", "cusinfo");
    cdsCus.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), cusCode);
    cdsCus.open();
    DataValidateException.stopRun("客户资料不存在", cdsCus.eof());
    DataRow row = new DataRow();
    // row is a working copy whose fields may be replaced by the MongoDB address.
    row.copyValues(cdsCus.current());

    // The MongoDB lookup runs only when the order has an address code.
    if (dataOut.head().hasValue("AddressCode_")) {
      MongoQuery mongo = new MongoQuery(this);
      mongo.add("select * from %s", MongoTable.getCusInfo());
      mongo.add("where corpNo_='%s'", this.getCorpNo());
      mongo.add("and cusCode_='%s'", cusCode);
      mongo.open();
      if (!mongo.eof()) {
        // The customer document must have a receiving_ child set for any override.
        if (mongo.current().hasValue("receiving_")) {
          DataSet childDataSet = mongo.getChildDataSet("receiving_");
          // The address is matched by code_ within the child set.
          if (childDataSet.locate("code_", dataOut.head().getString("AddressCode_"))) {
            row.setValue("Area1_", childDataSet.getString("Area1_"));
            row.setValue("Area2_", childDataSet.getString("Area2_"));
            row.setValue("Area3_", childDataSet.getString("Area3_"));
            row.setValue("Area4_", childDataSet.getString("Area4_"));
            row.setValue("Area5_", childDataSet.getString("Area5_"));
            row.setValue("Address_", childDataSet.getString("address_"));
            row.setValue("Contact_", childDataSet.getString("contact_"));
            row.setValue("Tel_", childDataSet.getString("mobile_"));
            // Tel1_ is cleared on the working row, so the phone logic below falls back to the
            // cusinfo mobile.
            row.setValue("Tel1_", null);
          }
        }
      }
    }

    // Area levels 1 to 5, address and contact go to the head from the working row.
    dataOut.head().setValue("Area1_", row.getString("Area1_"));
    dataOut.head().setValue("Area2_", row.getString("Area2_"));
    dataOut.head().setValue("Area3_", row.getString("Area3_"));
    dataOut.head().setValue("Area4_", row.getString("Area4_"));
    dataOut.head().setValue("Area5_", row.getString("Area5_"));
    dataOut.head().setValue("Address_", row.getString("Address_"));
    dataOut.head().setValue("Contact_", row.getString("Contact_"));

    // Tel_ takes Tel1_ when present, otherwise Mobile_.
    if (!"".equals(row.getString("Tel1_"))) {
      dataOut.head().setValue("Tel_", row.getString("Tel1_"));
    } else {
      dataOut.head().setValue("Tel_", row.getString("Mobile_"));
    }
    // With both present and different they are joined, for example "021-1234/138...". If they are
    // equal only Mobile_ is shown.
    if (!"".equals(row.getString("Tel1_")) && !"".equals(row.getString("Mobile_"))) {
      if (!row.getString("Tel1_").equals(row.getString("Mobile_"))) {
        dataOut.head().setValue("Tel_", row.getString("Tel1_") + "/" + row.getString("Mobile_"));
      } else {
        dataOut.head().setValue("Tel_", row.getString("Mobile_"));
      }
    }
    // Corp 181018 always shows the mobile number.
    if ("181018".equals(this.getCorpNo())) {
      dataOut.head().setValue("Tel_", row.getString("Mobile_"));
    }
  }

    /**
     * Imports scanned barcodes, one per dataIn row with Num_, into dataOut, merging repeated
     * parts. TB_ picks the lookup: AE expense documents need a department, AB receipts need a
     * supplier, anything else needs a customer and uses that customer's price column and discount.
     */
    public boolean T5ImportBarCode() throws CusNotFindException, DataValidateException {
        String UPField = "";
        Variant Discount = new Variant();
        /* 判断单据类别 */
        DataRow headIn = this.dataIn().head();
        // A missing TB_ reads as empty and so falls into the customer branch.
        String tb = headIn.getString("TB_");
        /* 若为费用单 */
        if (tb.equals(TBType.AE.name())) {
            // The expense branch only checks that DeptCode_ is present.
            String CusCode = headIn.getString("DeptCode_");
            if ("".equals(CusCode)) {
                return this.fail("部门代码不允许为空！");
            }
        } else if (tb.equals(TBType.AB.name())) {
            // The receipt branch only checks that SupCode_ is present.
            String CusCode = headIn.getString("SupCode_");
            if ("".equals(CusCode)) {
                return this.fail("供应商代码不允许为空！");
            }
        } else {
            // The price column and discount are computed once for all rows.
            String CusCode = headIn.getString("CusCode_");
            if ("".equals(CusCode)) {
                return this.fail("客户代码不允许为空！");
            }
            // 根据客户代码查找对应价格代码
            UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        }

        // Every input row is processed, including the first.
        dataIn().first();

        while (dataIn().fetch()) {
            // Each row is dispatched by the same TB_ test as above.
            if (tb.equals(TBType.AE.name())) {
                this.GetInputAEBarCode(dataIn().getString("Barcode_"), dataIn().getDouble("Num_"));
            } else if (tb.equals(TBType.AB.name())) {
                this.GetInputABBarCode(dataIn().getString("Barcode_"), dataIn().getDouble("Num_"));
            } else {
                // The discount is passed as a Double to the customer-price lookup.
                this.GetInputBarCode(dataIn().getString("Barcode_"), UPField, dataIn().getDouble("Num_"),
                        Discount.getDouble());
            }
        }
        return true;
    }

    /*
     * 调整手动修改制令数量值(MakeNum_) 与库存联动
     */
    public boolean Save_ODMakeNum() throws ServiceException, DataException {
        // Changes MakeNum_ of one confirmed order line and posts the difference to the MRP
        // production quantity. Lines with any received quantity cannot be changed. For OD orders
        // the new value must be 0 or the ordered quantity.
        ErrorListException err = new ErrorListException();
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_"); // 订单号
        int it = headIn.getInt("It_"); // 行号
        double newNum = headIn.getDouble("MakeNum_"); // 输入新的制令数量
        // PlanStatus_ is saved along with the new quantity.
        int planStatus = headIn.getInt("PlanStatus_"); // 保存行的作业状态

        MysqlQuery cdsTmp;
        // Only confirmed lines (Final_=1) are found.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo()); // 公司别
        f.byField("TBNo_", tbNo); // 订单号
        f.byField("It_", it); // 行号
        f.byField("Final_", 1); // 条件
        f.add("select * from %s", "OrdB"); // from的表
        cdsTmp = f.open(); // 打开查询

        // An unknown or unconfirmed line throws through err below.
        if (!cdsTmp.eof()) {
            // Any received quantity blocks the change.
            DataValidateException.stopRun("此制令存在入库数量，不允许变更制令数量", cdsTmp.getDouble("InNum_") != 0);
            String partCode = cdsTmp.getString("PartCode_");// 零件编号
            double oldNum = cdsTmp.getDouble("MakeNum_");// 制令数量
            double num = cdsTmp.getDouble("Num_");// 订单数量

            // Utils.copy(tbNo, 1, 2) takes the number's first two characters; an OD prefix allows
            // only 0 or Num_.
            if (TBType.OD.name().equals(Utils.copy(tbNo, 1, 2))) {
                /* 按订单生产时，制令数量只允许修改为订单数量，或修改为0！ */
                DataValidateException.stopRun("按订单生产时，制令数量只允许修改为订单数量，或修改为0！", newNum != num && newNum != 0);
            }

            /* 更新库存中的制令数量 */
            UpdateManager um = new UpdateManager(this);
            // The book month is the current month.
            um.setBookMonth(new Datetime().getYearMonth()); // 设置账套日期 now

            /* 记录库存变动 */
            um.addBook(new StockTotalBook());

            // The MRP record is for the line's part and warehouse, dated today.
            MrpNumStockData data = um.add(new MrpNumStockData());// 排产数量数据
            data.setDate(new FastDate()); // 设置日期
            data.setPartCode(partCode); // 零件编号
            data.setCwCode(cdsTmp.getString("CWCode_")); // 当前入库仓别字段

            // 计算出改变数量
            if (newNum > oldNum) {
                /* 新数量大于旧数量，为增加，所以为正数 */
                data.setMakeNum(newNum - oldNum);
            } else {
                /* 旧数量大于新数量，为减少，所以为负数 */
                data.setMakeNum((oldNum - newNum) * -1);
            }
            // Example: 30 to 50 posts +20, 50 to 30 posts -20. The book is applied before the line
            // itself is saved.
            um.execute();

            // 更新订单明细
            cdsTmp.edit();
            // The line keeps the new quantity and status.
            cdsTmp.setValue("MakeNum_", newNum);
            cdsTmp.setValue("PlanStatus_", planStatus);
            cdsTmp.post();

            // checkErrors finds no errors here, since none were added on this path.
            err.checkErrors();
            return true;
        }
        // Reached only when the line was not found.
        throw err.add("%s - %d 当前资料异常，请检查!", tbNo, it);
    }

    /*
     * 查询当前订单是否存在未审核的单据
     */
    public boolean search_ExistBC() {
        // Sets Exist in the head to whether any unconfirmed draft shipment line references this
        // order number.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            return this.fail("错误的调用方式，销售订单单号不允许为空，请确认！");
        }
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        // Draft lines on draft headers only.
        f.byParam("b.Final_=0"); // 条件
        f.byParam("h.Status_=0"); // 未审核

        f.add("select * from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.open();
        // Exist is true when at least one such line was found.
        this.dataOut().head().setValue("Exist", !f.dataSet().eof());
        return true;
    }
    
    /*
     * 选择采购进货单,导入销售订单
     */
    public boolean ImportFromAB() throws CusNotFindException, DataValidateException {
        // Turns the lines of a confirmed purchase receipt (TranA2B) into sales-order lines for a
        // customer, with the customer's price column and the area-control flag. Nothing is saved;
        // rows go to dataOut.
        DataRow headIn = this.dataIn().head();
        Variant Discount = new Variant();
        String SupCode = headIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            return this.fail("供应商代码不允许为空！");
        }
        // Warehouse and customer are required as well as the supplier.
        String CWCode = headIn.getString("CWCode_");
        String CusCode = headIn.getString("CusCode_");
        if ("".equals(CusCode)) {
            return this.fail("客户代码不允许为空！");
        }
        if ("".equals(CWCode)) {
            return this.fail("仓别代码不允许为空！");
        }
        String CusTBNo = headIn.getString("ABNo_");
        if ("".equals(CusTBNo)) {
            return this.fail("进货单单号不允许为空");
        }
        BuildQuery f = new BuildQuery(this);
        // cdsArea must be new, because GetCusAreaControl adds its SQL to it.
        MysqlQuery cdsTmp, cdsArea = new MysqlQuery(this);
        /* 根据客户代码取得该客户的价格代码 */
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        // 查询客户区域控制
        boolean AreaControl = this.GetCusAreaControl(CusCode, cdsArea);
        /* 查询进货单明细及零件资料 */
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,");
        // The customer's price column is read as OriUP_.
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.%s as OriUP_,", UPField);
        f.add("pb.Unit1_,pb.Rate1_,pb.Num1_,pi.CWCode_,");
        // 查询客户所在区域是否允许销售
        if (AreaControl) {
            // The SQL function GetAreaSaleNew returns per part whether the customer's area may buy
            // it, with 1 meaning allowed.
            f.add("GetAreaSaleNew(N'%s', N'%s', pi.Code_, null, %d, N'%s') as AllowSale_,", this.getCorpNo(),
                    CusCode.replace("\\", "\\\\").replace("'", "''"), cdsArea.getInt("CusAreaControl_"),
                    cdsArea.getString("SalesArea_").replace("\\", "\\\\").replace("'", "''"));
        }
        f.add("pb.Remark_ ");
        f.add("from %s pb", "TranA2B");
        f.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        f.byField("pb.CorpNo_", this.getCorpNo());
        f.byField("pb.TBNo_", CusTBNo);
        // Only confirmed receipt lines are imported.
        f.byParam("pb.Final_ = 1");
        cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            // Without area control every line is allowed.
            if (AreaControl) {
                this.dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            } else {
                this.dataOut().setValue("AllowSale_", true);
            }
            this.dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            // GoodUP_ and OriUP_ both hold the list price column value.
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            // Discount_ carries the customer's discount without changing OriUP_.
            this.dataOut().setValue("Discount_", Discount.getDouble());
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("UPControl_", 0);
            // 目前库存
            this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), CWCode));
            // Stock is read in the input warehouse, while the output warehouse is the part's
            // default.
            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
        }
        return true;
    }

    /**
     * 销售订单金额分析
     */
    public boolean OrdAmountAnalysis() {
        // Sums sales-order amounts per order from line rows. Each first row for an order is copied
        // and later rows add their shipped and closed amounts. NotFinishAmount_ is the header
        // total minus both. Example: total 1000, shipped 300+200, closed 100 gives 400.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // Only effective headers; no header-type filter is applied.
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // Each SQL row is one line, with the header total repeated on every row of the order.
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,ci.ShortName_ as CusName,h.SalesCode_,h.WHCode_,");
        // 销售额
        f.add("h.TOriAmount_ as OriAmount_,");
        // 出货(已出货)
        f.add("(b.OutNum_*b.OriUP_) as OutAmount_,");
        // 完成(未出货)
        f.add("(case when b.Finish_=2 then (b.Num_-b.OutNum_) else 0 end)*b.OriUP_ as FinishAmount_ ");
        // Rows are joined to the customer for its short name.
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        // 排序
        f.setOrderText("order by h.TBDate_ desc");
        // 打开查询
        f.open();

        // dataOut starts empty, so locate tells new orders from ones already seen.
        f.dataSet().first();
        while (f.dataSet().fetch()) {
            // locate leaves the cursor on the existing row for the sums below.
            if (!this.dataOut().locate("TBNo_", f.dataSet().getString("TBNo_"))) {
                // 订单不存在就新增一条
                this.dataOut().append().current().copyValues(f.dataSet().current());

                // 销售编码找销售名称
                String salesCode = f.dataSet().getString("SalesCode_");
                // New rows get the salesperson's name.
                this.dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else {
                // 累加并赋值
                this.dataOut().setValue("OutAmount_",
                        this.dataOut().getDouble("OutAmount_") + f.dataSet().getDouble("OutAmount_"));
                // Each later line adds its closed amount, and the open amount is recomputed after
                // every row.
                this.dataOut().setValue("FinishAmount_",
                        this.dataOut().getDouble("FinishAmount_") + f.dataSet().getDouble("FinishAmount_"));
            }
            // 等于销售额-已出货-未出货
            this.dataOut().setValue("NotFinishAmount_",
                    this.dataOut().getDouble("OriAmount_") - this.dataOut().getDouble("OutAmount_")
                            - this.dataOut().getDouble("FinishAmount_"));
        }
        return true;
    }

    /**
     * Groups the owed quantity of open, effective OD lines by part, with stock and the shortfall
     * OweNum_ = max(owed - stock, 0). Example: owed 120, stock 80 gives 40.
     */
    public boolean OrdOwnSearch() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // The upper bound is moved one day later so the whole TBDate_To day is included.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        // SearchText_ matches part fields, order number, customer code and customer short name.
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                            "c.ShortName_", },
                    headIn.getString("SearchText_"));
        // 模糊查询的输入需转义后再拼入语句
        if (headIn.hasValue("Desc_")) {
            // Desc_ and Spec_ are substring matches, with quotes and backslashes doubled before
            // formatting.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        // The OweDate_ range filters the header's last shipment date, with the same one-day
        // extension.
        if (headIn.hasValue("OweDate_From"))
            f.byBetween("h.LastOutDate_", headIn.getFastDate("OweDate_From"),
                    headIn.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        // The hide-history option limits to the last ADay days.
        Variant ADay = new Variant();
        // 是否验证隐藏历史预交数据
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // AppUser_ is applied only when show-all-customers is on.
        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }

        // 用户授权（客户）
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" + " left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        
        // CusPurNo_ is matched against the header's CusOrdNo_.
        if (headIn.hasValue("CusPurNo_")) {
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Process_")) {
            // Process_ 3 means "not completed": progress below 2 on non-void headers.
            if (headIn.getInt("Process_") == 3) {
                // 查询进度小于2的单据
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 用户授权（零件）
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" + " left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));

        // Open lines only, with quantity still owed.
        f.byParam("b.Finish_=0");
        f.byParam("b.Num_-b.OutNum_>0");
        // OweStatus_ compares stock with each line's Num_ before grouping: 0 keeps lines stock
        // could cover, anything else keeps those it could not.
        if (headIn.hasValue("OweStatus_"))
            if (headIn.getInt("OweStatus_") == 0)
                // 满足欠量
                f.byParam("ps.Stock_>=Num_");
            else
                // 不满足欠量
                f.byParam("ps.Stock_<Num_");

        // 显示字段
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,");
        // Sums are per part over all matching lines.
        f.add("sum(b.Num_) as ODNum_,sum(b.OutNum_) as OutNum_,sum(b.Num_-b.OutNum_) as Num_,");
        f.add("sum(b.RetNum_) as RetNum_,");
        // The shortfall is floored at 0 in SQL.
        f.add("(case when sum(b.Num_-b.OutNum_)-ps.Stock_<0 then 0 else sum(b.Num_-b.OutNum_)-ps.Stock_ end) as OweNum_");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        // GROUP BY and HAVING go through setOrderText so they follow the WHERE clause.
        f.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_ having sum(b.Num_-b.OutNum_)>0 order by b.PartCode_");
        // 打开查询
        MysqlQuery cdsTmp = f.openReadonly();

        while (cdsTmp.fetch()) {
            // 如果勾选不显示未欠量
            // 欠量不大于0的删除
            if (headIn.getBoolean("oweNumBeZero") && cdsTmp.getDouble("OweNum_") <= 0) {
                // oweNumBeZero removes parts with no shortfall.
                cdsTmp.delete();
            }
        }

        // The remaining rows are appended to dataOut.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 查询指定商品未结案的销售订单明细
    public boolean OrdOwnDetail() {
        // Lists open OD lines of one part with header and stock data, adding NotAmount_ and the
        // salesperson's name per row.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        // PartCode_ is always applied, even when empty.
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        // Only lines not closed.
        f.byParam("b.Finish_=0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                            "c.ShortName_" },
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("OweDate_From"))
            f.byBetween("h.LastOutDate_", headIn.getFastDate("OweDate_From"),
                    headIn.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));

        // The hide-history option limits to the last ADay days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) // 隐藏历史数据
            f.byParam(String.format("(h.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));

        // Customer authorisation matches the customer's ObjType_ prefix.
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        if (headIn.hasValue("CusPurNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Process_")) {
            if (headIn.getInt("Process_") == 3) {
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        // The numbered trailing comments count column positions in the select list.
        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,");// 0-3
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,");// 4-9
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,");// 10-15
        f.add("b.Num1_,b.Num_,b.SpareNum_,b.OutNum_,b.SpareOut_,ps.PurNum_,");// 16-21
        f.add("(b.Num_-b.OutNum_) as NotFNum_,h.CusOrdNo_ as CusPurNo_,b.CusPurIt_,");// 22-24
        f.add("b.Finish_,b.OriUP_,b.OriAmount_,h.AppUser_,ps.Stock_,ps.AvaiStock_,ps.OrdNum_ ");// 25-31
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        // Rows are opened read-only and edited in memory.
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // NotAmount_ is the owed quantity times unit price, for example 6 × 2.5 = 15.
            cdsTmp.setValue("NotAmount_", cdsTmp.getDouble("NotFNum_") * cdsTmp.getDouble("OriUP_"));// 金额重算
            // 根据员工编号返回员工名称
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
        }

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    /**
     * 获取商品的替用料
     */
    public boolean getPartCodeReplace() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Lists substitutes for a part: other parts that are not disabled and share its model
        // code. They get customer prices (when prices are visible) and stock. A part without a
        // model code stops with "no substitutes".
        DataRow headIn = this.dataIn().head();
        Variant Discount = new Variant();// 客户定价折扣
        Variant GetLastUP = new Variant();// 是否取客户最后成交价

        // ReportOptions decides whether sale prices are shown.
        final ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // 是否显示出货价
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        // 找出此料所对应的型号
        String PartCode = headIn.getString("PartCode_");
        // The model is the part's Marque_, matched against PartInfo.ModelCode_ below.
        String Model = getPartCodeToModel(PartCode);
        // An empty model means no substitutes.
        DataValidateException.stopRun(String.format("商品 %s 没有替用商品！", PartCode), "".equals(Model));

        // 客户代码
        String cusCode = headIn.getString("CusCode_");
        // A customer is needed for pricing.
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));

        // 客户定价类型
        SalesUnitPriceField upf = new SalesUnitPriceField(this);

        // GetLastUP tells whether last prices replace discount prices.
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Disabled parts (Used_ 2) are excluded.
        f.byParam("pi.Used_<2");
        f.byField("pi.ModelCode_", Model);
        // The part itself is excluded, with its code's quotes and backslashes doubled.
        f.byParam(String.format("pi.Code_<>'%s'",
                PartCode.replace("\\", "\\\\").replace("'", "''")));// 商品编号不包含
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");// 0-4
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");// 5-7
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");// 8-9
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);// 10-11
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");// 12-16
        f.add("from %s pi ", "PartInfo");
        // Converting to GBK makes Chinese text sort in GBK code order.
        f.setOrderText(
                "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();

        // Price data is for the given customer.
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Last prices are prepared only when they will be shown.
        if (ShowOutUP && GetLastUP.getBoolean()) {
            cdsTmp.forEach(row -> price.prepare(row.getString("Code_")));
        }

        // One output row per substitute.
        for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
            this.dataOut().append();
            dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            // 是否显示出货价
            if (ShowOutUP) {
                // GoodUP_ is the list price from the customer's price column.
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // 取客户最后一笔成交价，为0时按折扣计算
                if (GetLastUP.getBoolean()) {
                    // The customer's last price; 0 means none.
                    double LastUP = price.of(cdsTmp.getString("Code_")).orGetLastPrice().get();
                    // No last price means the list price times the discount.
                    if (LastUP == 0) {
                        dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));// 出货价
                        dataOut().setValue("OriUP_",
                                Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));// 给客户的折扣价
                        dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                    } else {
                        dataOut().setValue("OriUP_", LastUP);
                        // Discount_ is last/list to 2 decimals, for example 9/12 gives 0.75; a
                        // zero list price keeps the customer discount.
                        if (dataOut().getDouble("GoodUP_") != 0)
                            dataOut().setValue("Discount_", Utils.roundTo(LastUP / dataOut().getDouble("GoodUP_"), -2));// 折扣
                        else
                            dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                    }
                } else {
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));// 出货价
                    dataOut().setValue("OriUP_",
                            Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));// 给客户的折扣价
                    dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                }
            }
            // UPControl_ is output even when prices are hidden.
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // Stock comes from the given warehouse or from all warehouses.
            if (headIn.hasValue("CWCode_")) {
                // 指定仓库汇总
                dataOut().setValue("Stock_",
                        GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                // 全仓汇总
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("Code_")));
            }
        }

        return true;
    }

    /**
     * 找出此料所对应的型号
     *
     * @throws PartNotFindException
     */
    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        // Returns the part's Marque_, its model code. An unknown part throws PartNotFindException.
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getMarque_();
    }

    /**
     * Sets a new delivery date on each listed order line and on its header, rejecting dates
     * earlier than the order date. Each change is logged for three months, headers are marked for
     * re-sync, and the input is uploaded to the ERP before commit.
     */
    public boolean update_outdate() throws WorkingException {
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        MysqlQuery cdsOrdB = new MysqlQuery(this);

        // 启动事务，开始修改单据
        try (Transaction tx = new Transaction(this)) {
            // Each input row names TBNo_, It_ and OutDate_.
            dataIn().first();
            while (dataIn().fetch()) {
                // 修改订单交期
                cdsOrdB.clear();
                // Only confirmed lines are changed; an unknown line is skipped silently.
                cdsOrdB.add(
                        "select * from %s where CorpNo_='%s'and Final_=1 and TBNo_='%s' and It_=%d",
                        "OrdB", getCorpNo(), escapeLiteral(dataIn().getString("TBNo_")), dataIn().getInt("It_"));
                cdsOrdB.open();
                if (!cdsOrdB.eof()) {
                    cdsOrdB.edit();
                    cdsOrdB.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    cdsOrdB.post();
                    // The history entry records user, time and order line.
                    String tempStr = String.format("%s 在 %s 变更%s-%d交期 ", getUserCode(), new Datetime(),
                            dataIn().getString("TBNo_"), dataIn().getInt("It_"));
                    HistoryLevel.Month3.append(this, tempStr);
                }

                // 修改整单交期
                cdsOrdH.clear();
                // The header is updated even when the line was not found.
                cdsOrdH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ",
                        "OrdH", getCorpNo(), escapeLiteral(dataIn().getString("TBNo_")));
                cdsOrdH.open();
                if (!cdsOrdH.eof()) {
                    // An earlier date throws before commit, undoing every row.
                    if (dataIn().getFastDate("OutDate_").compareTo(cdsOrdH.getFastDate("TBDate_")) < 0)
                        throw new WorkingException("订单交期小于此单的单据日期，不允许执行！");
                    cdsOrdH.edit();
                    cdsOrdH.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    // SyncStatus_ 0 marks the header for re-sync.
                    cdsOrdH.setValue("SyncStatus_", 0);
                    cdsOrdH.post();
                }
            }

            // 上传ERP
            SyncERP sync = new SyncERP(this);
            // The upload result is not checked.
            sync.upload(dataIn(), "UpOutDate", dataIn());

            // The commit covers every line and header change.
            tx.commit(); // 提交所有修改
        }

        return true;
    }

    /**
     * Refreshes CurStock_ on every line of one order from current stock. A Redis lock keyed by
     * corp and order number is held while writing. If the lock is not obtained within 10 seconds
     * nothing is updated, yet the method still returns true.
     */
    public boolean updateOrdBCurStock() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty order number stops the call.
        DataValidateException.stopRun("单据编号不允许为空！", tbNo, "");

        // The corp option chooses available or physical stock.
        boolean stockOption = AvailableStockOption.isOn(this);
        // The lock key is "corp.order", so different orders do not wait for each other.
        final String key = String.join(".", getCorpNo(), tbNo);
        // 锁定此单，10秒内未取得锁则不更新
        try (Locker lock = new Locker("TAppTranOD.updateOrdBCurStock", key)) {
            // requestLock returns false on timeout, skipping the update.
            if (lock.requestLock("updateStock", 10000)) {
                // Lines are loaded as entities and posted one by one.
                EntityMany<Ordb> entityMany = EntityMany.open(this, Ordb.class, tbNo);
                entityMany.forEach(item -> {
                    // Stock is read in each line's own warehouse.
                    if (stockOption) {
                        item.setCurStock_(GetStockDetail.getAvaiNum(this, item.getPartCode_(), item.getCWCode_()));
                    } else {
                        item.setCurStock_(GetStockDetail.getStockNum(this, item.getPartCode_(), item.getCWCode_()));
                    }
                    // Each line is posted right after its value is set.
                    item.post();
                });
            }
        }
        // The same result is returned whether or not the lock was obtained.
        return true;
    }

    /**
     * Returns the full header and lines of one order, lines sorted by part classes, description
     * and spec in GBK order; a missing header throws.
     */
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // 取出表头数据
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "OrdH", getCorpNo(), escapeLiteral(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // The head gets every header column.
        dataOut().head().copyValues(cdsTranH.current());

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "OrdB");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeLiteral(tbNo));
        // Ordering follows the PartInfo classes, not the line numbers.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();

        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * 按客户商品价格重新取得单身各行的单价、标准价与折扣
     */
    public boolean RepairTranOD_OriUP()
            throws NumberFormatException, PartNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        // Returns a suggested OriUP_, GoodUP_ and Discount_ for each input line from the
        // customer's prices. Nothing is written to the order.
        DataRow headIn = this.dataIn().head();// 表头
        DataSet dataIn = this.dataIn();// 表体

        // 找出是否存在客户单价设置
        String cusCode = headIn.getString("CusCode_");

        // 取客户商品价格
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // All parts are prepared before the loop.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        dataIn.first();
        while (dataIn.fetch()) {
            // ProductPrice holds the customer's price data for this part.
            ProductPrice productPrice = price.of(dataIn.getString("PartCode_"));
            // Chain: customer price at quantity 0, then last price, then base price.
            double oriUP = productPrice.orGetCCPrice(0).orGetLastPrice().orGetBasePrice().get();

            dataOut().append();
            dataOut().setValue("It_", dataIn.getInt("It_"));// 行号
            dataOut().setValue("OriUP_", oriUP);
            // GoodUP_ is the price object's list price.
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());

            // With both prices non-zero Discount_ is their ratio formatted "0.##", for example
            // 8/12 gives "0.67"; otherwise 1.
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataOut().getDouble("GoodUP_")));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }

    /**
     * Saves the remark of each listed line and copies it to the MongoDB customer-part record for
     * the order's customer and that part, creating the record when missing. A missing line throws
     * after earlier rows were already written.
     */
    public boolean saveRemarkB() throws WorkingException {
        DataSet dataIn = this.dataIn();

        String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s ", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), escapeLiteral(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new WorkingException("未找到销售订单：" + tbNo);
        }
        // The customer comes from the header and is shared by all lines.
        String cusCode = dsH.getString("CusCode_");

        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            String remark = dataIn.getString("Remark_");

            // 保存单身的商品备注
            MysqlQuery dsB = new MysqlQuery(this);
            // It_ is formatted with %s.
            dsB.add("select * from %s ", "OrdB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s ", getCorpNo(), escapeLiteral(tbNo), it);
            dsB.open();

            // 找不到记录，跳出返回错误
            if (dsB.eof()) {
                // The error names the order and line.
                throw new WorkingException(String.format("订单 %s-%s 不存在，无法保存单身备注", tbNo, it));
            }
            // The part code keys the MongoDB record.
            String partCode = dsB.getString("PartCode_");

            dsB.edit();
            dsB.setValue("Remark_", remark);
            dsB.post();

            // 同步备注至客户商品备注
            MongoQuery dsMongo = new MongoQuery(this);
            // Customer-part records are keyed by corp, customer and part.
            dsMongo.add("select * from %s ", MongoTable.getCusPart());
            dsMongo.add("where corpNo_='%s' ", getCorpNo());
            dsMongo.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
            dsMongo.open();
            // A missing record is appended with its keys; an existing one is edited.
            if (dsMongo.eof()) {
                dsMongo.append();
                dsMongo.setValue("corpNo_", getCorpNo());
                dsMongo.setValue("cusCode_", cusCode);
                dsMongo.setValue("partCode_", partCode);
            } else {
                dsMongo.edit();
            }
            // Only remark_ is written to existing records.
            dsMongo.setValue("remark_", remark);
            dsMongo.post();
        }

        return true;
    }

    /**
     * Doubles backslashes and then single quotes for use inside a quoted SQL literal, for example
     * O'B\x becomes O''B\\x. A null value throws.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 把草稿单据的每个明细分成单独的单据，原单据作废
     */
    public boolean splitMK() throws ServiceException, DataException {
        // Splits a draft order with several lines into one new single-line MK order per line, each
        // created by TAppTranOD_append and confirmed by TAppTranOD_updateStatus1, then voids the
        // original. The checks run before the transaction.
        String tbNo = dataIn().head().getString("TBNo_");

        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        // Loads header and lines, throwing when the header is missing.
        this.OpenTranDetail(dsH, dsB, tbNo);

        // A draft with no lines cannot be split.
        DataValidateException.stopRun("单据还未添加商品明细，不允许执行分单操作！", dsB.eof());
        // A single-line order has nothing to split.
        DataValidateException.stopRun("单据只有一个商品，不需要执行分单操作！", dsB.size() == 1);
        // Only drafts (Status_ 0) can be split.
        DataValidateException.stopRun("单据不是草稿状态，不允许执行分单操作！", dsH.getInt("Status_") != 0);

        // All new orders and the voiding are committed together.
        try (Transaction tx = new Transaction(this)) {
            dsB.first();
            while (dsB.fetch()) {
                // Each line gets its own new MK number.
                String newMKNo = BuildTBNo.CreateOfTB(this, TBType.MK);
                DataSet dataSet = new DataSet();
                DataRow headIn = dataSet.head();
                // The new header starts as a copy of the original.
                headIn.copyValues(dsH.current());
                // Number and ID_ are new for each copy.
                headIn.setValue("TBNo_", newMKNo);
                headIn.setValue("ID_", Utils.newGuid());
                // ManageNo_ points back to the original order number.
                headIn.setValue("ManageNo_", tbNo);
                // The delivery date is three days from today.
                headIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                headIn.setValue("AppUser_", this.getUserCode());
                headIn.setValue("AppDate_", new Datetime());
                headIn.setValue("UpdateUser_", this.getUserCode());
                headIn.setValue("UpdateDate_", new Datetime());
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("TBNo_", newMKNo);
                // Each new order has its only line as It_ 1.
                dataSet.setValue("It_", 1);

                // append saves the header and its single line.
                TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
                od.execute(this, dataSet);

                TAppTranOD_updateStatus1 obj = Application.getBean(this, TAppTranOD_updateStatus1.class);
                // The same DataSet is cleared and reused to confirm the new order by number.
                dataSet.clear();
                dataSet.head().setValue("TBNo_", newMKNo);
                obj.execute(this, dataSet);
            }
            // 原来的单据作废
            dsH.edit();
            // The original is voided after all copies were created.
            dsH.setValue("Status_", -1);
            dsH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * Splits selected lines off a confirmed production order. If the selection covers as many rows
     * as the order has lines, it either creates outsourcing orders for the whole order (isDB) or
     * only reschedules the order to ReceiveDate_. Otherwise it moves the selected lines to a new
     * suffixed order number, renumbers both orders, re-confirms them and logs the change, creating
     * outsourcing orders for the new order when isDB.
     */
    public boolean splitMKDetail() throws ServiceException, DataException {
        // Everything below is one transaction.
        try (Transaction tx = new Transaction(this)) {
            var headIn = this.dataIn().head();
            var dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            var receiveDate = headIn.getDatetime("ReceiveDate_");
            var remark = headIn.getString("Remark_");
            // isDB switches from splitting to converting to outsourcing.
            var isDB = headIn.getBoolean("isDB");

            // A missing header throws TBNoNotFindException.
            var entityH = EntityOne.open(this, Ordh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // Only confirmed orders (Status_ 1) can be split or converted.
            if (entityH.get().getStatus_() != 1) {
                throw new DataValidateException(String.format("单据未确认，无法%s！", isDB ? "转委外订单" : "进行拆单"));
            }

            var entityB = EntityMany.open(this, Ordb.class, tbNo);
            var dataB = entityB.dataSet();
            var dsOP = new MysqlQuery(this);
            // Whole-order mode compares row counts, not which lines were sent.
            if (dataIn.size() == entityB.size()) {
                // Whole-order outsourcing skips the checks below.
                if (isDB) {
                    this.createDB(this, dataIn, tbNo);
                    tx.commit();
                    return true;
                }
                dataIn.first();
                while (dataIn.fetch()) {
                    // Each selected line must exist, not be finished and have no draft work
                    // report.
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        // Any non-zero MKFinish_ blocks splitting.
                        if (dataB.getInt("MKFinish_") != 0) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        // A draft work report on the line blocks splitting and is named in the
                        // error.
                        String opNo = existDraftOP(dsOP, tbNo, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                    }
                }
                // The old MakeDate_ is kept for the change log.
                var oldDate = entityH.get().getMakeDate_();
                // Lambda copy of the date.
                var receiveDate1 = receiveDate;
                // Whole-order reschedule: both dates move and the order is marked for re-sync.
                entityH.update(item -> {
                    item.setOutDate_(receiveDate1);
                    item.setMakeDate_(receiveDate1);
                    item.setSyncStatus_(0);
                });
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(entityH.dataSet().current());
                // ChangeOutDate tells the ERP upload that dates changed.
                ds.head().setValue("ChangeOutDate", true);
                ds.appendDataSet(dataB);
                // Header and lines are uploaded; the result is not checked.
                sync.upload(ds, "TranOD", ds);
                // The change log records the production date change on the whole order (It 0).
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setLog(remark);
                obj.setField("MakeDate_");
                obj.setFieldName("生产交期");
                obj.setOldValue(oldDate.getDate());
                obj.setNewValue(receiveDate.getDate());
                obj.save(this);
            } else {
                // The order is first returned to draft so its lines can be moved.
                if (entityH.get().getStatus_() == 1) {
                    // This bean is created with new and given this session.
                    var app1 = new TAppTranOD_updateStatus0();
                    app1.setSession(this.getSession());
                    var dataIn1 = new DataSet();
                    dataIn1.head().setValue("TBNo_", tbNo);
                    // isSplit is passed when converting part of the order to outsourcing.
                    if (isDB) {
                        dataIn1.head().setValue("isSplit", true);
                    }
                    app1.execute(this, dataIn1);
                }
                // Header and lines are reloaded after the status change.
                entityH = EntityOne.open(this, Ordh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                entityB = EntityMany.open(this, Ordb.class, tbNo);
                dataB = entityB.dataSet();
                // For outsourcing the new order keeps the original MakeDate_ instead of
                // ReceiveDate_.
                if (isDB) {
                    receiveDate = entityH.get().getMakeDate_();
                }
                // The new header copies the original.
                var newData = new DataSet();
                newData.head().copyValues(entityH.dataSet().current());
                // The new number is the original with a numeric suffix (see getNewTBNo).
                String newTBNo = getNewTBNo(tbNo);
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("OutDate_", receiveDate);
                newData.head().setValue("MakeDate_", receiveDate);
                newData.head().setValue("ID_", Utils.newGuid());
                // append creates only the new header.
                var app3 = Application.getBean(this, TAppTranOD_append.class);
                var dataIn3 = new DataSet();
                dataIn3.head().copyValues(newData.head());
                // Headers only; lines are moved below.
                app3.execute(this, dataIn3);

                // Each selected line is checked and moved.
                dataIn.first();
                while (dataIn.fetch()) {
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, tbNo, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {
                            throw new DataValidateException(
                                    String.format("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！", tbNo, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                        var dataFromNoFind = dataIn;
                        var newTBNo1 = newTBNo;
                        entityB.updateAll(item -> {
                            if (item.getIt_() == dataFromNoFind.getInt("It_")) {
                                item.setTBNo_(newTBNo1);
                                item.setIt_(dataFromNoFind.recNo());
                            }
                        });
                    }
                }
                // The lines left on the original are reloaded.
                entityB = EntityMany.open(this, Ordb.class, tbNo);
                // They are renumbered consecutively, for example 1, 3, 4 become 1, 2, 3.
                entityB.updateAll(item -> item.setIt_(item.findRecNo()));

                // Both orders are confirmed again.
                var app2 = Application.getBean(this, TAppTranOD_updateStatus1.class);
                var dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", tbNo);
                app2.execute(this, dataIn2);

                var app4 = Application.getBean(this, TAppTranOD_updateStatus1.class);
                var dataIn4 = new DataSet();
                dataIn4.head().setValue("TBNo_", newTBNo);
                app4.execute(this, dataIn4);
                // The new order number is returned.
                this.dataOut().head().setValue("TBNo_", newTBNo);

                // The log records the new production date on the new order, with no old value.
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(newTBNo);
                obj.setIt(0);
                obj.setLog(remark);
                obj.setField("MakeDate_");
                obj.setFieldName("生产交期");
                obj.setOldValue("");
                obj.setNewValue(receiveDate.getDate());
                obj.save(this);

                // For outsourcing, createDB reads the new order's lines while ordNo stays the
                // original number.
                if (isDB) {
                    dataIn.head().setValue("TBNo_", newTBNo);
                    this.createDB(this, dataIn, tbNo);
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Creates outsourcing purchase orders (DB) from a production order's lines for SupCode_. It
     * first removes the material requirements of ordNo and reverses their planned quantities, and
     * refuses lines already on a non-void purchase order. A new DB header starts whenever
     * PurFrontDay_ differs from the previous row's, and each DB number is output once.
     */
    private void createDB(IHandle handle, DataSet dataIn, String ordNo) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        String supCode = dataIn.head().getString("SupCode_");
        DataValidateException.stopRun("订单单号不能为空！", Utils.isEmpty(tbNo));
        DataValidateException.stopRun("供应商不能为空！", Utils.isEmpty(supCode));

        // The stock book collects the plan reversals of deleteMakelistb.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        // Runs before the checks below, so a later refusal relies on the caller's rollback.
        TAppTranOD.deleteMakelistb(handle, um, ordNo);

        // The lines of tbNo are read with each part's lead days and default warehouse.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,b.TBNo_,b.It_,b.MakeNum_,pi.PurFrontDay_,pi.CWCode_,h.ManageNo_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        // An order without lines stops here.
        DataValidateException.stopRun(String.format("订单 %s 单身记录为空！", tbNo), ds.eof());

        // Each input line is checked for existing purchase lines under ordNo.
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select b.TBNo_ from %s h", "PurH");
            mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
            mq.add("where h.CorpNo_='%s' and b.ODNo_='%s' and b.ODIt_='%s' and h.Status_<>-1",
                    handle.getCorpNo(), ordNo, dataIn.getString("It_"));
            mq.openReadonly();
            // An existing purchase throws, linking its number.
            if (!mq.eof()) {
                StringBuilder msg = new StringBuilder();
                msg.append(String.format("订单 %s 单序 %s 已生成如下委外采购订单，请先作废以下单据：", ordNo, dataIn.getString("It_")));
                String dbNo = mq.getString("TBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                throw new WorkingException(msg.toString());
            }
        }

        // The warehouse defaults to the corp default and is replaced by the user's inbound default
        // when set.
        String whCode = DefaultCWCode.getString(this);
        String temp = Application.getBean(LocalDefaultWHIn.class).getValue(handle, handle.getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }
        // lastPurFrontDay starts empty so the first row opens a header.
        String lastPurFrontDay = "";
        TBStore store = null;
        // This menu check switches on multi-currency handling.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double reqNum = ds.getDouble("MakeNum_");
            String cwCode = ds.getString("CWCode_");
            String purFrontDay = ds.getString("PurFrontDay_");
            String odNo = ds.getString("TBNo_");
            int odIt = ds.getInt("It_");
            // 确定币别
            String currency;
            // An unknown supplier throws.
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            // With multi-currency the supplier's currency is used, otherwise the default currency.
            if (isOrderMenu) {
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            // An empty currency falls back to DefaultCurrency().
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            // A supplier warehouse replaces whCode from this row on.
            if (supInfo.getCWCode_().isPresent()) {
                whCode = supInfo.getCWCode_().get();
            }

            // 确定汇率
            double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0);

            // CreatePur writes purchase headers and lines.
            CreatePur pur = new CreatePur(handle);
            // A new header starts when lead days change between rows in query order, so lead days
            // 5, 5, 7, 5 give three DB orders.
            if (!lastPurFrontDay.equals(purFrontDay)) {
                // The previous order is saved before a new one opens.
                if (store != null) {
                    store.save();
                }
                // The store holds header and lines of the current DB order.
                store = TBFactory.getBean(handle, TBType.DA);
                String corpCode = ObvoroCommon.getBelongCorpCode(handle);
                String newTBNo;
                // Corps without a belong-corp code use the plain number sequence.
                if ("".equals(corpCode)) {
                    newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
                } else {
                    newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB, corpCode);
                }
                store.open(newTBNo);
                var cdsTranH = store.getQuery(0);
                // The header links to tbNo and uses whCode.
                pur.appendPurH(cdsTranH, newTBNo, supCode, tbNo, whCode);
                cdsTranH.edit();
                // ReceiveDate_ is the order date plus the part's lead days, for example plus 7.
                cdsTranH.setValue("ReceiveDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate());
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate);
                cdsTranH.post();
            }
            // Remembers lead days for the next row.
            lastPurFrontDay = purFrontDay;
            double inUP = 0;

            // 获取供应商商品单价
            var price = new GetSupProductPrice(handle, supCode);
            // Supplier prices are prepared per part.
            price.prepare(partCode);
            // A non-default currency uses only the supplier's contract price in that currency for
            // the quantity.
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum, true).get();
            } else {
                // The default currency uses the contract price, then the base price, then 0.
                inUP = price.of(partCode).orGetCDPrice(reqNum, true).orGetBasePrice().orElse(inUP);
            }

            // Without multi-currency a zero price falls back to the part's purchase price.
            if (inUP == 0 && !isOrderMenu) {
                var part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }

            // Number and receive date come from the current store header.
            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);

            // 商品指定的仓别存在时入该仓别，否则入默认仓别
            Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            // The part's warehouse is used only when it exists in the warehouse list; otherwise
            // whCode.
            if ("".equals(cwCode) || entity.isEmpty()) {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, odNo, odIt, false);
            } else {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, odNo, odIt, false);
            }
            // 输出生成的单号
            if (!this.dataOut().locate("DBNo_", dbNo)) {
                // Each DB number appears once in dataOut.
                this.dataOut().append();
                this.dataOut().setValue("DBNo_", dbNo);
            }
        }
        // Saves the last open DB order.
        store.save();
    }

    // 删除订单的物料需求，并回冲计划数量
    public static void deleteMakelistb(IHandle handle, UpdateManager um,
                                       String ordNo) throws ServiceException, DataException {
        // Deletes an order's material requirements and reverses their planned quantities. Each
        // requirement adds PlanNum -NeedNum_ in the default warehouse, for example 40 gives -40.
        // Requirements already turned into purchases block the operation. Replacement logs and
        // secondary production lists under the same order are deleted too.
        EntityMany<Makelistb> orderB_mm =
                EntityMany.open(handle, Makelistb.class, ordNo);
        // 回冲计划数量
        for (var orderB : orderB_mm) {
            // A transferred requirement throws before um.execute, so no reversal from this call is
            // applied.
            if (orderB.getPurStatus_() == Makelistb.PurStatusEnum.已转采购) {
                throw new DataValidateException(String.format("订单 %s 存在已转采购明细，不允许转委外订单！", ordNo));
            }
            // One reversal record per requirement.
            MrpNumStockData opsTem = um.add(new MrpNumStockData());
            opsTem.setDate(new FastDate());
            opsTem.setPartCode(orderB.getPartCode_());
            opsTem.setCwCode(DefaultCWCode.getString(handle));
            opsTem.setPlanNum(-1 * orderB.getNeedNum_());
        }
        // The reversals are applied before the rows are deleted.
        um.execute();
        // 删物料需求
        orderB_mm.deleteAll();
        // 删产品替换单
        EntityMany<PartreplaceLogEntity> log_mm = EntityMany.open(handle, PartreplaceLogEntity.class,
                String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo);
        // Purchase-type replacement logs for the order are removed.
        log_mm.deleteAll();
        // 删除分装制造令
        EntityMany<MakeListBSecondaryEntity> log_mm_sec = EntityMany.open(handle, MakeListBSecondaryEntity.class, ordNo);
        // Secondary production lists for the order are removed.
        log_mm_sec.deleteAll();
    }

    // 查找订单明细对应的未审核生产单，返回其单号
    private String existDraftOP(MysqlQuery ds, String tbNo, int it) {
        // Returns the number of a draft work report (ProDayH/ProDayB, WorkType_ 2) on the order
        // line, or "" when there is none. The caller's query object is cleared and reused.
        ds.clear();
        ds.add("select b.TBNo_ from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "ProDayB");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s'",
                this.getCorpNo(), Utils.safeString(tbNo), it);
        // Both header and line must still be drafts.
        ds.add("and b.Final_=0 and h.Status_=0 and h.Final_=0 and h.WorkType_=2");
        ds.openReadonly();
        // The first matching report number is returned.
        return ds.eof() ? "" : ds.getString("TBNo_");
    }

    // 变更单价
    public boolean changeOrdOriUP() throws TBNoNotFindException,
            DataValidateException, WorkingException {
        // Sets one new unit price on each listed order line. It recalculates discount, box price
        // and (for non-gift lines) amounts, logs each change, then re-totals each header from all
        // its lines and marks it for re-sync. All in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            // A zero price is refused.
            DataValidateException.stopRun("变更单价不允许为0！", oriUP == 0);

            // 主表
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // 从表
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // Multi-currency switches rounding to the currency's own format.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Each input row names TBNo_ and It_.
            for (dataIn.first(); dataIn.fetch(); ) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");

                // Header and lines are reloaded for each row.
                cdsTranH.clear();
                cdsTranH.add("select * from %s ", "OrdH");
                cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
                cdsTranH.open();
                if (cdsTranH.eof()) {
                    throw new TBNoNotFindException(tbNo);
                }
                // The order currency drives amount formatting.
                String currency = cdsTranH.getString("Currency_");

                cdsTranB.clear();
                cdsTranB.add("select * from %s ", "OrdB");
                cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
                cdsTranB.open();
                // A line not found is skipped, but the header is still re-totalled.
                if (cdsTranB.locate("It_", it)) {
                    // The old price is kept for the log.
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    // Discount_ is new/list to 2 decimals, for example 9/12 gives 0.75; a zero
                    // list price gives 1.
                    if (cdsTranB.getDouble("GoodUP_") != 0) {
                        cdsTranB.setValue("Discount_", Utils.roundTo(oriUP
                                / cdsTranB.getDouble("GoodUP_"), -2));
                    } else {
                        cdsTranB.setValue("Discount_", 1);
                    }
                    // Box price is unit price times box rate, for example 9 × 12 = 108.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    // Gift lines keep their amounts.
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        // Multi-currency formats amounts per currency.
                        if (isOrderMenu) {
                            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    oriUP * cdsTranB.getDouble("Num_")));
                            cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                        } else {
                            // Otherwise amounts are rounded to 2 decimals.
                            cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * oriUP,
                                    -2));
                            cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_")
                                    * cdsTranB.getDouble("BoxOriUP_"), -2));
                        }
                    }
                    // The line is saved before the log entry.
                    cdsTranB.post();
                    // The log stores old and new price as strings.
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(TBType.OD.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(Integer.parseInt(it));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName("销售订单单价");
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
                double oriAmount = 0, boxOriAmount = 0;
                // Totals are summed over all lines of the order.
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                    boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                }
                cdsTranH.edit();
                // Single currency: both header amounts are the line total.
                if (!isOrderMenu) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    // Multi-currency: Amount_ in the order currency.
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                            cdsTranH.getString("Currency_"), oriAmount));
                    // TOriAmount_ is converted with ExRate_, for example 100 at 7.1 gives 710 in
                    // the default currency.
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                            currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("BoxAmount_", boxOriAmount);
                // SyncStatus_ 0 marks the header for re-sync.
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();
            }
            // 提交事务
            tx.commit();
        }
        return true;
    }

    /**
     * 将商品表中 品名及规格 更新至订单明细中
     */
    public boolean updateDescSpec() throws DataValidateException {
        // Copies the current PartInfo description and spec onto every line of one order.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        // 从表
        MysqlQuery ds = new MysqlQuery(this);
        // PDesc and PSpec hold the part's current values.
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
        ds.open();

        // Every line is rewritten, changed or not.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.post();
        }

        return true;

    }

    /**
     * 获取订单明细报表数据，并按规格1插入汇总行
     */
    public boolean getPTListData() throws DataValidateException, TBNoNotFindException {
        // 主表
        MysqlQuery dsH;
        // 从表
        MysqlQuery dsB;

        // Builds a production print list for one order. It returns the header, the lines with spec
        // values parsed from the part's Option_ JSON, the total MakeNum_, and subtotal rows
        // inserted whenever Spec1_ changes after sorting.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        // A missing header throws.
        dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(),
                Utils.safeString(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 填充主表数据
        this.dataOut().head().copyValues(dsH.current());
        // CusName_ comes from the customer cache.
        this.dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));

        // 填充从表数据
        dsB = new MysqlQuery(this);
        // Box_ is MakeNum_/Rate1_ to 1 decimal in SQL.
        dsB.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_,b.Rate1_,");
        dsB.add("round(b.MakeNum_/b.Rate1_,1) as Box_,pi.Barcode_,pi.OldBarcode_,pi.Option_");
        dsB.add("from %s b", "OrdB");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
        dsB.open();

        // totalNum sums MakeNum_ over all lines.
        double totalNum = 0;
        DataSet dataSet = null;
        while (dsB.fetch()) {
            totalNum += dsB.getDouble("MakeNum_");
            this.dataOut().append().copyRecord(dsB.current());
            // Barcode falls back to OldBarcode_ when Barcode_ is empty.
            this.dataOut().setValue("Barcode", !"".equals(dsB.getString("Barcode_")) ? dsB.getString("Barcode_")
                    : dsB.getString("OldBarcode_"));
            // 规格参数
            dataSet = new DataSet();
            // Option_ holds rows of Name_/Value_ pairs.
            dataSet.setJson(dsB.getString("Option_"));
            // SpecLen ends as the count from the last line parsed.
            this.dataOut().head().setValue("SpecLen", dataSet.size());
            while (dataSet.fetch()) {
                // Head NameN_ titles come from the spec names, numbered by position.
                this.dataOut().head().setValue(String.format("Name%s_", dataSet.recNo()), dataSet.getString("Name_"));
                // Line SpecN_ values use the same numbering.
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), dataSet.getString("Value_"));
            }
        }

        this.dataOut().head().setValue("TotalNum_", totalNum);
        // Sorting by Spec1_ then Spec2_ makes each Spec1_ group contiguous.
        this.dataOut().setSort("Spec1_", "Spec2_");
        // 插入汇总行
        String spec1 = "";
        // makeNum and box accumulate the current group.
        double makeNum = 0, box = 0;
        for (this.dataOut().first(); this.dataOut().fetch(); ) {
            // When Spec1_ changes a subtotal row is inserted before the current row.
            if (!"".equals(spec1) && !spec1.equals(this.dataOut().getString("Spec1_"))) {
                int recNo = this.dataOut().recNo();
                // insert(recNo - 1) places the new row ahead of the row that starts the next
                // group.
                this.dataOut().insert(recNo - 1);
                this.dataOut().setValue("It_", "");
                this.dataOut().setValue("Barcode_", "");
                this.dataOut().setValue("Desc_", "汇总：");
                // Spec columns of the subtotal are blanked using the last parsed spec list.
                for (dataSet.first(); dataSet.fetch(); ) {
                    this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
                }
                this.dataOut().setValue("Unit_", "");
                this.dataOut().setValue("MakeNum_", makeNum);
                this.dataOut().setValue("Rate1_", "");
                this.dataOut().setValue("Box_", box);
                this.dataOut().setValue("Remark_", "");
                // The group sums restart for the next group.
                makeNum = 0;
                box = 0;
                // fetch moves past the inserted row so the loop resumes on the new group's first
                // row.
                this.dataOut().fetch();
            }
            // Example: Spec1_ A(10), A(5), B(7) gives A, A, subtotal 15, B, subtotal 7.
            spec1 = this.dataOut().getString("Spec1_");
            makeNum += this.dataOut().getDouble("MakeNum_");
            box += this.dataOut().getDouble("Box_");
        }
        // 最后一组数据合计，要另判
        if (makeNum != 0) {
            // The last group's subtotal is appended only when its sum is non-zero.
            this.dataOut().append();
            this.dataOut().setValue("It_", "");
            this.dataOut().setValue("Barcode_", "");
            this.dataOut().setValue("Desc_", "汇总：");
            for (dataSet.first(); dataSet.fetch(); ) {
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
            }
            this.dataOut().setValue("Unit_", "");
            this.dataOut().setValue("MakeNum_", makeNum);
            this.dataOut().setValue("Rate1_", "");
            this.dataOut().setValue("Box_", box);
            this.dataOut().setValue("Remark_", "");
        }
        return true;
    }

    // 工程查询
    public boolean searchWorkDetail() {
        // Lists confirmed orders with their production lines and work plans, filtered by optional
        // fields. Adds department names, a main-material description for corp 194005, and the
        // outsourcing document number found for each work plan.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("WKNo_")) {
            f.byField("p.TBNo_", headIn.getString("WKNo_"));
        }
        // Only confirmed headers.
        f.byField("h.Final_", true); // 只显示已审核的记录
        // 计划开工日期
        if (headIn.hasValue("WKDate_From")) {
            // The WKDate range filters the work plan date.
            f.byBetween("p.TBDate_", headIn.getFastDate("WKDate_From"),
                    headIn.getFastDate("WKDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // A comma list becomes a regexp alternation, for example "A,B" gives 'A|B', which
            // matches substrings.
            if (headIn.getString("ManageNo_").contains(",")) {
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_")
                        .split(",")) {
                    build.append(str).append("|");
                }
                // The last "|" is cut before use.
                f.byParam(String.format("h.ManageNo_ regexp '%s'",
                        Utils.safeString(build.substring(0, build.toString().length() - 1))));
            } else {
                f.byLink(new String[]{"h.ManageNo_"},
                        headIn.getString("ManageNo_"));
            }
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MKFinish_")) {
            // MKFinish_ -1 means "not closed".
            if (headIn.getInt("MKFinish_") == -1) {
                f.byParam("b.MKFinish_<>2");
            } else {
                f.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        if (headIn.hasValue("ToMK_")) {
            f.byField("h.ToMK_", headIn.getInt("ToMK_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byLink(new String[]{"pi.PartType_"},
                    headIn.getString("PartType_"));
        }
        if (headIn.hasValue("ToBA_")) {
            f.byField("p.ToBA_", headIn.getInt("ToBA_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("p.AppUser_", headIn.getString("AppUser_"));
        }
        // Rows join header, line, part and work plan.
        f.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.PlanNum_,p.OriUP_,pi.PartType_,");
        f.add("p.TBNo_ as WKNo_,p.TBDate_ as WKDate_,p.ToBA_,p.Num_,p.DeptCode_,b.InNum_,pi.Remark_,p.PrintTimes_,p.Remark_ as WPRemark,p.PlanWorker_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_",
                "PartInfo");
        f.add(
                "inner join %s p on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_",
                "WorkPlan");
        // Corp 214021 sorts by ManageNo_.
        if ("214021".equals(this.getCorpNo())) {
            f.setOrderText("order by h.ManageNo_");
        } else {
            f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        }
        f.openReadonly();
        // dataOut holds the rows that are enriched below.
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());

        // tbNos collects work-plan numbers as a comma list.
        String tbNos = "";
        // Department names come from a cache, defaulting to the code.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        MysqlQuery ds = new MysqlQuery(this);
        for (DataRow rs : dataOut) {
            // 先查内存
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);
            // Corp 194005 adds the main-material description.
            if ("194005".equals(this.getCorpNo())) {
                rs.setValue("MainDescSpec", this.getMainMaterialDesc(ds, rs.getString("PartCode_")));
            }

            // Numbers are joined with commas.
            if (!"".equals(tbNos)) {
                tbNos += "," + rs.getString("WKNo_");
            } else {
                tbNos = rs.getString("WKNo_");
            }
        }
        // 查工程相关的外包单
        if (!"".equals(tbNos)) {
            // Outsourcing lines are found for all work plans in one query.
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("b.CorpNo_", this.getCorpNo());
            // The comma list is split back into values.
            f3.byRange("b.WKNo_", tbNos.split(",")); // 工程单号
            // Void documents are left out.
            f3.byParam("h.Status_<>-1");
            f3.add(
                    "select distinct b.TBNo_,b.WKNo_ from %s b",
                    "TranC2B");
            f3.add(
                    "inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'",
                    "TranC2H");
            DataSet ds3 = f3.openReadonly();
            for (DataRow rs : dataOut) {
                // The first match per work plan is recorded as BANo_.
                if (ds3.locate("WKNo_", rs.getString("WKNo_"))) {
                    rs.setValue("BANo_", ds3.getString("TBNo_"));
                }
            }
        }
        return true;
    }

    /**
     * Returns the description of a level-1 part flagged MainMaterial_ in the part's confirmed BOM,
     * or "" when there is none. The caller's query object is reused.
     */
    private String getMainMaterialDesc(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add(
                "select l1.PartCode_,p.Desc_ from %s l1",
                "BOML1");
        ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_",
                "BOMB");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_",
                "PartInfo");
        // Only confirmed BOMs and main-material rows count.
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and l1.MainMaterial_=1", this.getCorpNo(),
                Utils.safeString(partCode));
        ds.openReadonly();
        // The first row returned is used.
        if (!ds.eof()) {
            return ds.getString("Desc_");
        }
        return "";
    }

    /**
     * 标记订单允许MRP自动运算，并提交MRP自动计算的异步任务
     *
     * @return true
     */
    public boolean autoMRP() throws DataValidateException, WorkingException {
        // Marks an order for automatic MRP and queues the job. The order must have ToMK_ 1. The
        // flag is saved before the job is submitted, and both happen outside any transaction.
        var headIn = this.dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        // An empty number is refused.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeLiteral(tbNo));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("单号 %s 不存在！", tbNo));
        }
        // Only orders with ToMK_ 1 are accepted.
        if (ds.getInt("ToMK_") != 1) {
            throw new DataValidateException(String.format("当前单号 %s 不是已排产状态，不允许执行MRP自动计算！", tbNo));
        }

        // AutoMRP_ is set to true on the header.
        ds.edit();
        ds.setValue("AutoMRP_", true);
        ds.post();

        // The async service runs as this user.
        var app = new AsyncService(this);
        // The target is the production plan's automatic MRP method.
        app.setSign(ManufactureServices.SvrMakePlan.autoMRP);
        app.setUserCode(this.getUserCode());
        app.dataIn().head().setValue("TBNo_", tbNo);
        app.setSubject("MRP自动计算" + tbNo);
        app.exec();
        return true;
    }

    /**
     * 获取订单的加工通知数据（按BOM展开）
     *
     * @return true
     */
    public boolean getPTNoticeData() throws DataValidateException {
        // Builds processing-notice rows by expanding each line's BOM with expendBom. IsMaterial
        // picks semi-finished levels or leaf materials; lines without a BOM still get one row.
        var headIn = this.dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空", "".equals(tbNo));
        // IsMaterial is read as a boolean; a missing value reads as false.
        var isMaterial = headIn.getBoolean("IsMaterial");

        // All lines of the order are read.
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeLiteral(tbNo));
        ds.open();
        // Each line is expanded separately.
        while (ds.fetch()) {
            // _Exists_ starts false so each line adds at most one placeholder row.
            ds.setValue("_Exists_", false);
            // Expansion starts from the line's own part.
            expendBom(ds.current(), ds.getString("PartCode_"), isMaterial);
        }

        // 设置打印人表头信息
        this.dataOut().head().setValue("PrintUser", UserList.getName(this.getUserCode()));

        return true;
    }

    /**
     * 复制订单
     *
     * @return true
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException,
            PartNotFindException, WorkingException {
        // Copies the lines of a source sales order into a target draft sales order. Checks: both
        // orders share a currency and the target has none of the source's part codes. New lines
        // are priced for the target's customer and the header totals are increased by the added
        // amount, all in one transaction.
        try (Transaction tx = new Transaction(this)) {
            var dataIn = this.dataIn().head();
            var srcTB = dataIn.getString("srcTB");
            // srcTB must be a substring of "OD".
            DataValidateException.stopRun("暂只支持从OD单复制", !TBType.OD.name().contains(srcTB));
            var tarTB = dataIn.getString("targetTB");
            // The target type must be exactly OD.
            DataValidateException.stopRun("暂只支持复制到OD单", !TBType.OD.name().equals(tarTB));
            TBType type = TBType.OD;

            // 打开源单据
            var source = new CustomCredential(this, type);
            // The source is opened with its body.
            source.open(dataIn.getString("srcTBNo"), true);
            // An empty source stops the copy.
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()),
                    source.getBody().size() == 0);

            // 打开目标单据
            var target = new CustomCredential(this, TBType.OD);
            // The target is opened with its body.
            target.open(dataIn.getString("targetTBNo"), true);
            // Confirmed or final targets cannot be changed.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            // 准备数据集
            MysqlQuery cdsSrcH = source.head();
            // Source and target headers and bodies are used directly.
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            var tarCurrency = cdsTarH.getString("Currency_");
            var srcCurrency = cdsSrcH.getString("Currency_");
            // Different currencies stop the copy.
            DataValidateException.stopRun("调用错误，两张单据币别不同，不允许复制粘贴！", !tarCurrency.equals(srcCurrency));
            // Multi-currency changes pricing and rounding below.
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            var defCurrency = currencyRate.getDefaultCurrency(this);
            // The corp option picks available or physical stock.
            var avaiStockOption = AvailableStockOption.isOn(this);

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                var err = String.format("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                // Any part already on the target stops the copy before anything is added.
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // totalAmount collects the amounts of the added lines.
            double totalAmount = 0;
            var whCode = cdsTarH.getString("WHCode_");

            // With line warehouses on, each part's default warehouse replaces the header
            // warehouse.
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            // 取通用客户代码，没有则使用客户本身
            var cusCode = cdsTarH.getString("CusCode_");
            // Customer prices fall back to the common customer, or to the customer itself.
            var commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .map(CusInfoEntity::getCommonCusCode_)
                    .orElse("");
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // Every source part is prepared before the loop.
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 生产方式
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);

            // Second pass: copying.
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                // 跳过特殊品号 {09}
                if ("{09}".equals(partCode)) {
                    // Coupon lines (part code {09}) are not copied.
                    continue;
                }
                // New lines get corp, number and selected fields from the source.
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.copyRecord(cdsSrcB.current(), new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_",
                        "Unit1_", "Remark_", "CusPurNo_", "CusPurIt_"});
                // It_ is the new row's position, so numbering continues after the existing lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                // Shipment and production counters start from zero on a draft line.
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("OutNum_", 0);
                cdsTarB.setValue("SpareOut_", 0);
                cdsTarB.setValue("RetNum_", 0);
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Finish_", 0);
                cdsTarB.setValue("MKFinish_", 0);
                cdsTarB.setValue("ToMK_", 0);
                cdsTarB.setValue("MakeNum_", 0);
                cdsTarB.setValue("InNum_", 0);
                // Delivery date is three days from today.
                cdsTarB.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                // A zero rate becomes 1 and Num1_ equals Num_.
                if (cdsSrcB.getDouble("Rate1_") != 0) {
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }
                Variant Discount = new Variant();
                // The price column is looked up for each line.
                String UPField = GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);

                // 处理单价
                MysqlQuery cdsPart = new MysqlQuery(this);
                // The part must be active; its price column and default warehouse are read.
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                // A missing or disabled part stops the copy.
                DataValidateException.stopRun(String.format("没有找到商品编号 %s【%s,%s】的商品，无法添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_")), cdsPart.eof());

                // The assignment persists for later lines.
                if (cwCtrl) {
                    whCode = cdsPart.getString("CWCode_");
                }
                // The line warehouse is also where stock is read.
                cdsTarB.setValue("CWCode_", whCode);

                if (avaiStockOption) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                double oriUP;
                var productPrice = price.of(partCode);
                // A foreign currency under multi-currency accepts only contract prices in that
                // currency.
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    // 非默认币别时取对应币别的报价
                    oriUP = productPrice
                            .orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    var str = "商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！";
                    // Zero is refused except for corp 184009.
                    DataValidateException.stopRun(
                            String.format(str, cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            (oriUP == 0) && !"184009".equals(this.getCorpNo()));
                    // GoodUP_ equals OriUP_ in this branch.
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    // Otherwise the chain is customer, common customer, last and base price, then
                    // the list price.
                    oriUP = productPrice
                            .orGetCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(cdsPart.getDouble("OriUP_"));

                    // GoodUP_ is the list price here.
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }
                // Discount_ is formatted "0.##", or 1 when either price is 0.
                if (oriUP != 0 && cdsTarB.getDouble("GoodUP_") != 0) {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                } else {
                    cdsTarB.setValue("Discount_", 1);
                }

                // Amount is quantity times price, formatted for the currency or rounded to 2
                // decimals.
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }
                // The order-based production mode disables automatic MRP on the line.
                if (isOrderProduceMode) {
                    // 禁用订单MRP自动运算
                    cdsTarB.setValue("MRPDisable_", true);
                }
                // Each new line gets a fresh update key.
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                // The total sums the stored line amounts.
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            // 处理表头的总金额
            cdsTarH.edit();
            // Header totals increase by the copied amount.
            if (!isOrderMenu) {
                // Rounded to 4 decimals.
                cdsTarH.setValue("Amount_", Utils.roundTo(cdsTarH.getDouble("Amount_") + totalAmount, -4));
                cdsTarH.setValue("TOriAmount_", Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4));
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency,
                        Utils.roundTo(cdsTarH.getDouble("Amount_") + totalAmount, -4)));
                // TOriAmount_ is converted from the just-updated Amount_ with ExRate_.
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                        cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            // The source's customer order number is copied onto the target.
            cdsTarH.setValue("CusOrdNo_", cdsSrcH.getString("CusOrdNo_"));
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * 展开数据到dataOut
     *
     * @param isMaterial 是否展开到最底层物料
     */
    private void expendBom(DataRow record, String partCode, boolean isMaterial) {
        // Recursively expands the confirmed BOM of partCode into dataOut rows for one order line.
        // Without isMaterial only level-1 children with BomLevel_ above 0 are listed, each
        // recorded and then expanded further. With isMaterial, children with BomLevel_ above 0 are
        // expanded and only leaf materials are recorded.
        var ds = new MysqlQuery(this);
        ds.add("select l1.PartCode_ as L1Part,pi.Desc_ as L1Desc,pi.Spec_ as L1Spec,l1.AssNum_,pi.BomLevel_ from %s b",
                "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), partCode);
        // This restricts children to semi-finished parts.
        if (!isMaterial) {
            ds.add("and pi.BomLevel_>0");
        } else {
            // Children are sorted by level.
            ds.add("order by pi.BomLevel_");
        }
        ds.open();

        // No children: a placeholder is added only if this order line has no row yet.
        if (ds.eof()) {
            // At deeper levels the flag is usually set already, so no placeholder is added.
            if (!record.getBoolean("_Exists_")) {
                this.dataOut().append();
                this.dataOut().setValue("Remark_", record.getString("Remark_"));
                this.dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
                this.dataOut().setValue("MKNo_", record.getString("TBNo_"));
                this.dataOut().setValue("MKIt_", record.getString("It_"));
                this.dataOut().setValue("Desc_", record.getString("Desc_"));
                this.dataOut().setValue("Spec_", record.getString("Spec_"));
                this.dataOut().setValue("Num_", record.getDouble("MakeNum_"));
                this.dataOut().setValue("L1Part", "");
                this.dataOut().setValue("L1Desc", "");
                this.dataOut().setValue("L1Spec", "");
                this.dataOut().setValue("AssNum_", 0);
                this.dataOut().setValue("TotalAssNum_", 0);
                this.dataOut().setValue("FinishDate_", "");
                this.dataOut().setValue("ProcDate_", "");
                this.dataOut().setValue("HandOverDate_", "");
                this.dataOut().setValue("HandOverNum_", "");
                this.dataOut().setValue("TakeName", "");
                this.dataOut().setValue("Remark", "");
                // The flag lives on the line's in-memory row.
                record.setValue("_Exists_", true);
            }
        } else {
            while (ds.fetch()) {
                // Semi-finished mode records every child and then descends.
                if (!isMaterial) {
                    setData(record, ds);
                    // The recursion follows the child part code.
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else {
                    // Material mode descends through semi-finished parts and records only level-0
                    // parts.
                    if (ds.getInt("BomLevel_") > 0) {
                        expendBom(record, ds.getString("L1Part"), isMaterial);
                    } else {
                        setData(record, ds);
                    }
                }
            }
        }
    }

    /**
     * 新增或合并一行数据到dataOut中
     */
    private void setData(DataRow record, MysqlQuery ds) {
        // Adds one BOM component row for an order line or merges it into an existing one. The key
        // is component part plus line number and line. TotalAssNum_ is the usage per unit times
        // MakeNum_. Example: the same component met twice with usage 2 and 3 and MakeNum_ 10 gives
        // AssNum_ 5 and TotalAssNum_ 50.
        if (this.dataOut().locate("L1Part;MKNo_;MKIt_", ds.getString("L1Part"), record.getString("TBNo_"), record.getString("It_"))) {
            // Usage accumulates on repeat.
            this.dataOut().setValue("AssNum_", this.dataOut().getDouble("AssNum_") + ds.getDouble("AssNum_"));
            // The total is recomputed from the new usage.
            this.dataOut().setValue("TotalAssNum_", this.dataOut().getDouble("AssNum_") * record.getDouble("MakeNum_"));
        } else {
            // A new component row.
            this.dataOut().append();
            this.dataOut().setValue("Remark_", record.getString("Remark_"));
            this.dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
            this.dataOut().setValue("MKNo_", record.getString("TBNo_"));
            this.dataOut().setValue("MKIt_", record.getString("It_"));
            this.dataOut().setValue("Desc_", record.getString("Desc_"));
            this.dataOut().setValue("Spec_", record.getString("Spec_"));
            this.dataOut().setValue("Num_", record.getDouble("MakeNum_"));
            this.dataOut().setValue("L1Part", ds.getString("L1Part"));
            this.dataOut().setValue("L1Desc", ds.getString("L1Desc"));
            this.dataOut().setValue("L1Spec", ds.getString("L1Spec"));
            this.dataOut().setValue("AssNum_", ds.getDouble("AssNum_"));
            this.dataOut().setValue("TotalAssNum_", ds.getDouble("AssNum_") * record.getDouble("MakeNum_"));
            this.dataOut().setValue("FinishDate_", "");
            this.dataOut().setValue("ProcDate_", "");
            this.dataOut().setValue("HandOverDate_", "");
            this.dataOut().setValue("HandOverNum_", "");
            this.dataOut().setValue("TakeName", "");
            this.dataOut().setValue("Remark", "");
            // Marks the order line as having output.
            record.setValue("_Exists_", true);
        }
    }

    /**
     * 更改业务部门
     *
     * @return true
     */
    public boolean updateDept() throws DataValidateException {
        // Sets DeptCode_ on every order listed in dataIn with one batch of UPDATE statements.
        var dataIn = this.dataIn();
        // An empty input stops the call.
        DataValidateException.stopRun("传入数据为空，无法变更", dataIn.eof());
        var headIn = this.dataIn().head();
        var deptCode = headIn.getString("DeptCode_");
        // A missing department stops with an empty message.
        DataValidateException.stopRun("", Utils.isEmpty(deptCode));

        // All statements run in one exec call.
        var bs = new BatchScript(this);
        while (dataIn.fetch()) {
            var tbNo = dataIn.getString("TBNo_");
            // Values pass through Utils.safeString.
            bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH", Utils.safeString(deptCode),
                    Utils.safeString(this.getCorpNo()), Utils.safeString(tbNo));
            // Semicolons separate the statements.
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * 订单明细转生产订单
     *
     * @return true
     * @throws ServiceException 异常
     */
    public boolean createMKByOD() throws ServiceException, DataException {
        // Turns selected OD lines into one production order. The first pass reads each line and
        // caps the quantity at what is not yet converted; corp 214011 has no cap and keeps only
        // the first row per part. The second pass, in a transaction, creates the order and updates
        // each source line's MKNos_ and ODToMKNum_.
        final DataSet dataIn = this.dataIn();
        // An empty selection stops the call.
        DataValidateException.stopRun("转单记录不允许为空！", dataIn.eof());

        MysqlQuery dsB = new MysqlQuery(this);
        DataSet dataSet = new DataSet();
        // First pass builds the production lines.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            double num = dataIn.getDouble("Num_");

            dsB.clear();
            dsB.add("select * from %s", "OrdB");
            dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            dsB.openReadonly();

            if (dsB.eof()) {
                throw new WorkingException(String.format("订单 %s 序 %s 不存在", tbNo, it));
            }
            // Example: Num_ 100, converted 60, requested 50 gives 40.
            double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");

            //帐套 214011 不限制转单数量
            if (num >= waitNum && !"214011".equals(this.getCorpNo())) {
                // Other corps are capped; 214011 keeps the request.
                num = waitNum;
            }

            //帐套 214011：相同产品编码只加入一笔
            if ("214011".equals(this.getCorpNo())) {
                // Corp 214011 merges by part, keeping the first row's quantity.
                if (!dataSet.locate("PartCode_", dsB.getString("PartCode_"))) {
                    dataSet.append();
                    dataSet.copyRecord(dsB.current());
                    dataSet.setValue("Num", num);
                }
            } else {//其他帐套逐笔加入
                // Other corps add every row.
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("Num", num);
            }
        }

        // Creating the order and updating the sources commit together.
        try (Transaction tx = new Transaction(this)) {
            // createMK returns the new order number.
            String mkNo = this.createMK(dataSet);
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double num = dataIn.getDouble("Num_");

                dsB.clear();
                dsB.add("select * from %s", "OrdB");
                dsB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                dsB.open();

                // The cap is recomputed from the line as read now.
                double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");

                //帐套 214011 不限制转单数量
                if (num >= waitNum && !"214011".equals(this.getCorpNo())) {
                    num = waitNum;
                }

                dsB.edit();
                // MKNos_ is a comma list of production order numbers.
                if (!"".equals(dsB.getString("MKNos_"))) {
                    dsB.setValue("MKNos_", dsB.getString("MKNos_") + "," + mkNo);
                } else {
                    dsB.setValue("MKNos_", mkNo);
                }
                // For corp 214011 every input row adds its full quantity, even when merged.
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") + num);

                dsB.post();
            }
            tx.commit();
            // The new number is returned in the head.
            this.dataOut().head().setValue("MKNo_", mkNo);
        }
        return true;
    }

    /**
     * 待生产订单分析
     */
    public boolean searchODMakeAnalysis() throws DataException {
        // Fills dataOut with order lines needing production, then material-requirement rows, in
        // one list with aligned column names. searchOD validates the dates that searchMakelistB
        // also reads.
        searchOD();
        searchMakelistB();
        return true;
    }

    //复制销货订单
    public boolean copySaleOrder() throws ServiceException, DataException {
        // Copies selected order lines into a new draft sales order built from header TBNoH_, after
        // a permission check. The copy is made by createOD, which sets each line's quantity to 1.
        try (Transaction tx = new Transaction(this)) {
            //参数
            DataRow headIn = this.dataIn().head();
            String tbNoH = headIn.getString("TBNoH_");

            // Needs update permission on the wholesale order page.
            if (!SecurityPolice.check(this, "sell.order.wholesale", "update")) {
                throw new PassportCheckException("对不起，您的操作权限不足，无法进行此作业！");
            }

            //订单子表
            MysqlQuery cdsOrdB = new MysqlQuery(this);
            // dataSet gathers full copies of the selected lines.
            DataSet dataSet = new DataSet();
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                cdsOrdB.clear();
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                // Each selected line must exist.
                cdsOrdB.openReadonly();

                String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                DataValidateException.stopRun(errorMsg, cdsOrdB.eof());
                dataSet.append();
                dataSet.copyRecord(cdsOrdB.current());
            }

            //订单头表
            MysqlQuery cdsOrdH = new MysqlQuery(this);
            cdsOrdH.add("select * from %s", "OrdH");
            cdsOrdH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNoH).build();
            cdsOrdH.openReadonly();
            DataValidateException.stopRun(String.format("订单 %s 不存在", tbNoH), cdsOrdH.eof());
            DataRow head = cdsOrdH.current();

            //生成新订单
            String orderTBNo = this.createOD(this, dataSet, head);
            // The new number is returned in the head.
            this.dataOut().head().setValue("TBNo_", orderTBNo);
            tx.commit();
        }
        return true;
    }

    //查询待生产的订单明细
    private void searchOD() throws DataValidateException {
        // Appends OD lines that still need production (Num_ differs from MakeNum_ and ToMK_ above
        // 0) to dataOut, from effective headers in a required date range.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Dates are passed as strings.
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("ManageNo_")) {//订单号码
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {//产品编号，品名，规格
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_")) {//主类别
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {//次类别
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {//再次类别
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartSource_")) {//自制或委外
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        }
        // Only effective headers.
        f.byField("h.Status_", 1);//已审核
        f.byField("b.Final_", true);
        // Lines needing production that are not fully produced.
        f.byParam("b.Num_<>b.MakeNum_ and b.ToMK_>0");//未全部生产且需转生产

        //以条件筛选出符合条件的数据
        f.add("select h.TBNo_,h.ManageNo_,h.CusCode_,b.PartCode_,pi.Desc_,pi.Spec_,b.Num_,b.MakeNum_,");
        // Stock and BomLevel_ are included for the analysis view.
        f.add("c.ShortName_ as CusName_,ps.Stock_,pi.BomLevel_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
    }

    //得到待生产订单信息
    private void searchMakelistB() {
        // Appends material requirements with open quantity (NeedNum_ differs from ReqNum_,
        // PurStatus_ above 0) to dataOut. Columns are renamed to match searchOD's rows, and the
        // dates were already checked there.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        // The range uses the requirement's date.
        f.byBetween("ml.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        // Only requirements with open quantity and a purchase status.
        f.byParam("ml.NeedNum_<>ml.ReqNum_ and ml.PurStatus_>0");
        if (headIn.hasValue("ManageNo_")) {//订单号码
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {//产品编号，品名，规格
            f.byLink(new String[]{"ml.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_")) {//主类别
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {//次类别
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {//再次类别
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartSource_")) {//自制或委外
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        }

        //以条件筛选出符合条件的数据
        f.add("select ml.OrdNo_ as TBNo_,ml.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,ml.NeedNum_ as Num_,");
        // NeedNum_ becomes Num_ and ReqNum_ becomes MakeNum_, matching searchOD.
        f.add("ml.ReqNum_ as MakeNum_,c.ShortName_ as CusName_,h.CusCode_,h.ManageNo_,pi.BomLevel_");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=ml.CorpNo_ and ps.Code_=ml.PartCode_", "PartStock");
        f.setOrderText("order by ml.TBDate_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
    }

    //生成生产订单，返回单号
    private String createMK(final DataSet dataSet) throws ServiceException, DataException {
        // Creates a production order from the prepared lines. Plugins may set the customer and
        // adjust the header; TAppTranOD_append saves it and the new number is returned.
        List<TAppTranOD_createMKImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranOD_createMKImpl.class);

        // dataIn here is a local set, not this service's input.
        DataSet dataIn = new DataSet();
        createMKH(dataIn, dataSet, pluginsList);
        createMKB(dataIn, dataSet);
        // append saves header and lines together.
        TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
        DataSet dataOut = od.execute(this, dataIn);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * Fills the header of a new production order: customer, department, salesperson and fixed
     * defaults. Plugins supply the customer when present and may change the header at the end.
     */
    private void createMKH(DataSet dataIn, DataSet dataSet, List<TAppTranOD_createMKImpl> pluginsList) throws ServiceExecuteException, WorkingException, DataException {
        // The warehouse is the corp default.
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();

        // Both stay empty if a plugin returns no values.
        String cusCode = "";
        String cusName = "";
        //无插件时使用默认生产客户
        if (pluginsList.isEmpty()) {
            // Without plugins the default production customer is fetched or created under the name
            // 生产客户.
            TAppCusInfo cusInfo = Application.getBean(this, TAppCusInfo.class);
            cusInfo.dataIn().head().setValue("CusName_", "生产客户");
            cusInfo.CusMKDefault();
            cusCode = cusInfo.dataOut().head().getString("CusCode_");
            cusName = cusInfo.dataOut().head().getString("CusName_");
        } else {
            // With several plugins the last one's customer wins.
            for (TAppTranOD_createMKImpl plugin : pluginsList) {
                DataRow dataRow = plugin.createMKH_attachCusInfo(this, dataSet);
                cusCode = dataRow.getString("cusCode");
                cusName = dataRow.getString("cusName");
            }
        }


        // Receiver equals customer.
        head.setValue("CusCode_", cusCode);
        head.setValue("CusName_", cusName);
        head.setValue("RecCode_", cusCode);
        head.setValue("RecName_", cusName);
        // Delivery date is three days from today.
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        // 默认负责部门
        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单")
        ).getHeadOutElseThrow();

        // The department comes from the default for production orders; a failure throws.
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        // The salesperson defaults to the current user.
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("SellsName_", this.getSession().getUserName());

        // 获取业务员职员号是否启用按客户
        if (SalesValueByCusInfo.isOn(this)) {
            // With the option on, the customer's salesperson replaces the user when set; an
            // unknown customer throws.
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusInfoCode = cusCode;
            var code = cus.get(cusCode).orElseThrow(() -> new DataQueryException("没有找到客户代码：%s", cusInfoCode)).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", UserList.getName(code));
            }
        }

        //单头默认值
        head.setValue("ID_", Utils.newGuid());
        // Fixed defaults: MK type, pay type 1, rate 1, no tax, draft status.
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        // Currency is fixed to CNY.
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        // Plugins run after the defaults so they can override them.
        pluginsList.forEach(item -> {
            item.createMKH_attachHead(head, dataSet);
        });
    }

    /**
     * Copies source lines into production lines. The source order number and line become CusPurNo_
     * and CusPurIt_, the quantity becomes MakeNum_, and prices and counters start at zero.
     */
    private void createMKB(DataSet dataIn, DataSet dataSet) {
        // Source and target arrays are matched by position.
        String[] sourceFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_"};
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_"};
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Fields are copied pairwise.
            dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
            // MakeNum_ is the capped quantity Num.
            dataIn.setValue("MakeNum_", dataSet.getDouble("Num"));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("GoodUP_", 0);
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("InNum_", 0);
            // Lines are numbered from 1.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
        }
    }

    /**
     * Returns the next suffixed number for an order. It takes the latest OrdH (by UID_) whose
     * number starts with tbNo: a "-n" suffix becomes n+1, otherwise "-1" is added. Example: latest
     * MK001-2 gives MK001-3, only MK001 gives MK001-1.
     */
    private String getNewTBNo(String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        // Only the latest match is needed.
        ds.setMaximum(1);
        ds.add("select * from %s ", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", this.getCorpNo(), tbNo);
        // UID_ descending picks the most recent row.
        ds.add("order by UID_ desc ");
        ds.open();

        // No match throws.
        if (ds.eof()) {
            throw new WorkingException("找不到单据编号：" + tbNo);
        }
        // Only the part after the first dash is read as the counter.
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        }
        return tbNo + "-1";
    }

    /**
     * Returns the summed Num_ of draft shipment lines (header Status_ 0 and Final_ 0) linked to
     * one order line.
     */
    private double getWaitNum(String tbNo, int it) {
        double result = 0;
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        f.byField("b.OrdIt_", it);
        // Only draft shipment headers count.
        f.byParam("h.Status_=0 and h.Final_=0");
        f.add("select sum(b.Num_) as Num_ from %s b ", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        MysqlQuery ds = f.open();
        // The aggregate query returns one row; its sum is the result.
        if (!ds.eof()) {
            result = ds.getDouble("Num_");
        }
        return result;
    }

    /**
     * Loads the header and lines of one order into the caller's queries. Both are cleared first,
     * and a missing header throws.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        //打开订单头表
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeLiteral(ATBNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        //打开订单明细表
        cdsTranB.clear();
        // Lines use the header's own CorpNo_.
        cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdB", cdsTranH.getString("CorpNo_"), escapeLiteral(ATBNo));
        cdsTranB.open();
    }

    /**
     * Plugin hooks for production-order headers used by createMKH.
     */
    public static interface TAppTranOD_createMKImpl extends PluginsImpl {
        /**
         * Called after the defaults, with the header and the source lines.
         */
        void createMKH_attachHead(DataRow head, DataSet dataSet);

        /**
         * Returns a row with cusCode and cusName keys for the new order's customer.
         */
        DataRow createMKH_attachCusInfo(IHandle handle, DataSet dataSet) throws DataException;
    }

    /**
     * Adds one scanned barcode for a customer-priced document into dataOut, merging by part code.
     * A new row takes the list price times the discount; a repeated part only adds Num to its
     * Num_. No match or two matches set a message instead.
     */
    private void GetInputBarCode(String Barcode, String UPField, Double Num,
            Double Discount) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        // The match covers ID, box, current and old barcodes.
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                + "pi.Barcode_='%s' or pi.OldBarcode_='%s'", sqlBarcode, sqlBarcode,
                sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        // Two rows are enough to detect ambiguity.
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        // Only a single match changes dataOut.
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                // A new part gets a row with prices and stock.
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                // A new row starts at 0, so both branches give Num.
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_", Num);
                }
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // Example: 12 times 0.9 gives 10.8, rounded to 4 decimals.
                this.dataOut().setValue("OriUP_", Utils.roundTo(
                        cdsTmp.getDouble("OriUP_") * Discount, -4));
                this.dataOut().setValue("Discount_", Discount);
                this.dataOut().setValue("UPControl_",
                        cdsTmp.getInt("UPControl_"));
                // Stock is read in the input warehouse or across the corp.
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
            } else {
                // Repeated scans add Num whatever kind of code was scanned.
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                }
            }
        } else if (cdsTmp.size() == 0) {
            // The message reads Barcode_ from the current dataOut row.
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else if (cdsTmp.size() == 2) {
            // Ambiguity is reported only for exactly two matches.
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }

    /**
     * Like GetInputBarCode for receipts: the price is the part's purchase price with no discount,
     * and no discount field is set.
     */
    private void GetInputABBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                        + "pi.Barcode_='%s' or pi.OldBarcode_='%s'", sqlBarcode,
                sqlBarcode,
                sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        // InUP_ is read as OriUP_.
        f.add("pi.InUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        // Only a single match changes dataOut.
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));

                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_", Num);
                }
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // Multiplying by 1 keeps the purchase price unchanged.
                this.dataOut().setValue("OriUP_", Utils.roundTo(
                        cdsTmp.getDouble("OriUP_") * 1, -4));
                this.dataOut().setValue("UPControl_",
                        cdsTmp.getInt("UPControl_"));
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
            } else {
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                }
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else {
            // Any count other than 0 or 1 is reported as shared.
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }


    /**
     * Adds a scanned barcode for an expense document. Quantities go to NewStock_ rather than Num_,
     * the part code itself also matches, and the purchase price is shown only when visible to the
     * user.
     */
    private void GetInputAEBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // ReportOptions decides whether purchase prices are visible.
        boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;//是否显示进价
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        // The part code is a fifth matching field here.
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                        + "pi.Barcode_='%s' or pi.OldBarcode_='%s' or pi.code_='%s'", sqlBarcode,
                sqlBarcode,
                sqlBarcode, sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        // Only the purchase price is read.
        f.add("pi.InUP_ as OriUP_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                // 判断，扫描的是大包装还是普通标签的


                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    // A new row starts at 0, so both branches give Num.
                    this.dataOut().setValue("NewStock_",
                            Num + this.dataOut().getDouble("NewStock_"));
                } else {
                    this.dataOut().setValue("NewStock_", Num);
                }

                if (headIn.hasValue("CWCode_")) {
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                } else {
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
                }

                // Hidden prices are 0.
                if (ShowInUP) {
                    this.dataOut().setValue("OriUP_",
                            cdsTmp.getDouble("OriUP_"));
                } else {
                    this.dataOut().setValue("OriUP_", 0);
                }
            } else {
                // Repeated scans add to NewStock_.
                this.dataOut().setValue("NewStock_",
                        Num + this.dataOut().getDouble("NewStock_"));
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }

    /**
     * Resets the copied header and lines to a fresh draft and creates a new sales order with
     * TAppTranOD_append, returning its number. Every line quantity becomes 1.
     */
    private String createOD(CustomService handle, DataSet dataSet, DataRow headIn)
            throws ServiceException, DataException {
        // Number and dates are cleared on the header.
        headIn.setValue("Final_", false);
        headIn.setValue("TBNo_", null);
        headIn.setValue("TBDate_", null);
        headIn.setValue("OutDate_", null);
        // Conversion and picking flags restart at 0.
        headIn.setValue("ToMK_", 0);
        headIn.setValue("ToDA_", 0);
        headIn.setValue("ToWK_", 0);
        headIn.setValue("ToAB_", 0);
        headIn.setValue("PrepareStatus_", 0);
        // 自动需求运算
        headIn.setValue("AutoMRP_", false);
        headIn.setValue("AutoMRPStatus_", null);

        // Iteration starts from the set's current cursor position.
        while (dataSet.fetch()) {
            dataSet.setValue("MakeNum_", 0);
            dataSet.setValue("InNum_", 0);
            dataSet.setValue("PlanNum_", 0);
            dataSet.setValue("PlanStatus_", 0);
            dataSet.setValue("PrepareNum_", 0);
            dataSet.setValue("Final_", false);
            // 单身数量统一设为1
            dataSet.setValue("Num_",1);
        }

        // The prepared header becomes the set's head.
        dataSet.head().copyValues(headIn);

        // append saves the new order and returns its number.
        TAppTranOD_append obj = Application.getBean(handle, TAppTranOD_append.class);
        var dataOut = obj.execute(this, dataSet);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 拿客户未结算应收款额度、优惠券
     *
     * @throws DataValidateException
     */
    public boolean getCusOweAmount() throws DataValidateException {
        // Returns three customer figures in the head. OweAmount: open value of unclosed,
        // confirmed, non-gift lines. CouponAmount_: summed value of coupons valid today.
        // ARAmount_: sum of effective receipts marked as offsets, not yet offset and without a
        // bill number.
        String cusCode = this.dataIn().head().getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        // 转义客户代码中的引号与反斜杠，防止拼接SQL注入
        String sqlCusCode = cusCode.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery ds = new MysqlQuery(this);
        // The owed value is Σ (Num_-OutNum_) × OriUP_.
        ds.add("select sum((b.Num_-b.OutNum_)*b.OriUP_) as OweAmount from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Gift lines (SpareNum_ not 0) are left out.
        ds.add("where h.CorpNo_='%s' and h.CusCode_='%s' and b.Finish_=0 and b.Final_=1 and SpareNum_=0", this.getCorpNo(), sqlCusCode);
        ds.openReadonly();

        // No matching lines gives the result of getDouble on the empty sum.
        this.dataOut().head().setValue("OweAmount", ds.getDouble("OweAmount"));

        ds.clear();
        // The coupon value is the text after the last colon in Config_ with its last two
        // characters removed.
        ds.add("select left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2) as CouponAmount_");
        ds.add("from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.add("where b.CorpNo_='%s' and b.CusCode_='%s'", this.getCorpNo(), sqlCusCode);
        // Only coupons valid today, on confirmed coupon heads, with status 0.
        ds.add("and '%s' between h.BeginDate_ and h.EndDate_ and h.Final_=1 and b.Status_=0", new Datetime().getDate());
        ds.openReadonly();

        // Coupon values are summed in Java.
        double amount = 0;
        while (ds.fetch()) {
            amount += ds.getDouble("CouponAmount_");
        }
        this.dataOut().head().setValue("CouponAmount_", amount);

        ds.clear();
        ds.add("select sum(OriAmount_) as ARAmount_ from %s", "ARCashH");
        // Receipts are filtered by customer, effective status and offset flags, with BillNo_ empty
        // or null.
        ds.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("ObjCode_", cusCode)
                .eq("Status_", TBStatusEnum.已生效)
                .eq("OffsetStatus_", false)
                .eq("Offset_", true)
                .AND()
                .or().eq("BillNo_", "").isNull("BillNo_", true)
                .build();
        ds.openReadonly();
        // Null sums read through getDouble.
        this.dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));

        return true;
    }

    /**
     * 用于拿某个成品的所使用的原材料
     *
     * @param handle
     * @param headIn
     * @throws DataValidateException
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, PartNotFindException {

        // Returns the BOM materials of a part for a quantity, after checking that the part exists.
        // Materials come from openBomList, merged by part code.
        String partCode = headIn.getString("PartCode_");
        double num = headIn.getDouble("Num_");
        boolean isPhone = headIn.getBoolean("IsPhone_");
        String cusCode = headIn.getString("CusCode_");

        // An empty part code stops the call.
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        // An unknown part throws.
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new WorkingException("该商品编号不存在"));
        DataSet dataSet = new DataSet();
        // dataSet gathers the materials.
        openBomList(handle, partCode, num, dataSet, isPhone, cusCode);
        // State 1 marks success.
        return dataSet.setState(1);
    }

    /**
     * Adds the BOM materials of partCode to dataSet for quantity num. The customer-specific BOM is
     * tried first, then the generic one. Quantities merge by part code, and isPhone expands every
     * level recursively; otherwise components with their own BOM are flagged in IsPartCode_.
     */
    private void openBomList(IHandle handle, String partCode, double num, DataSet dataSet, boolean isPhone, String cusCode) throws PartNotFindException {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        // The customer BOM comes first.
        openBomListLower(handle, cdsBomlist, partCode, cusCode);
        if (cdsBomlist.eof())
            openBomListLower(handle, cdsBomlist, partCode, "");
        // Neither BOM found means nothing is added.
        if (!cdsBomlist.eof()) {
            // MRP figures are looked up per material.
            GetMrpNum mrp = new GetMrpNum(handle);
            while (cdsBomlist.fetch()) {
                // Example: num 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05, FixedLoss_ 3 gives 100
                // × 2 × 1.05 + 3 = 213.
                double needNum = num * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                String partCodeBom = cdsBomlist.getString("PartCode_");
                // A repeated material adds to NeedNum_.
                if (dataSet.locate("PartCode_", partCodeBom)) {
                    dataSet.edit();
                    dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") + needNum);
                } else {
                    dataSet.append();
                    dataSet.setValue("PartCode_", partCodeBom);
                    dataSet.setValue("Desc_", cdsBomlist.getString("Desc_"));
                    dataSet.setValue("Spec_", cdsBomlist.getString("Spec_"));
                    dataSet.setValue("Unit_", cdsBomlist.getString("Unit_"));
                    dataSet.setValue("Class1_", cdsBomlist.getString("Class1_"));
                    dataSet.setValue("Class2_", cdsBomlist.getString("Class2_"));
                    dataSet.setValue("Class3_", cdsBomlist.getString("Class3_"));
                    dataSet.setValue("Brand_", cdsBomlist.getString("Brand_"));
                    dataSet.setValue("NeedNum_", needNum);
                    // Stock, plan, purchase and production figures come from the MRP lookup.
                    DataRow rs = mrp.lookup(partCodeBom);
                    dataSet.setValue("Stock_", rs.getDouble("Stock_"));
                    dataSet.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                    dataSet.setValue("PurNum_", rs.getDouble("PurNum_"));
                    dataSet.setValue("MakeNum_", rs.getDouble("MakeNum_"));
                    // 剩余需求数
                    double balanceNum = mrp.getBalanceNum(partCodeBom);
                    // balanceNum is the MRP balance.
                    dataSet.setValue("balanceNum", balanceNum);
                    // Cost falls back to the purchase price when it is 0.
                    double costUp = cdsBomlist.getDouble("CostUP_") == 0 ? cdsBomlist.getDouble("InUP_") : cdsBomlist.getDouble("CostUP_");
                    dataSet.setValue("CostUP_", costUp);
                    // Outside isPhone mode, components with their own BOM are flagged for later
                    // drilling.
                    if (!isPhone) {
                        boolean exist = existBomListLower(handle, partCodeBom, cusCode);
                        if (exist)
                            dataSet.setValue("IsPartCode_", partCodeBom);
                    }
                }
                // isPhone expands the child with its own need quantity.
                if (isPhone) {
                    openBomList(handle, partCodeBom, needNum, dataSet, isPhone, cusCode);
                }
            }
        }
    }

    /**
     * Tells whether a confirmed BOM exists for the part that is generic or specific to the
     * customer.
     */
    private boolean existBomListLower(IHandle handle, String partCode, String cusCode) {
        // 转义引号与反斜杠，防止拼接SQL注入
        String sqlPartCode = partCode == null ? null : partCode.replace("\\", "\\\\").replace("'", "''");
        String sqlCusCode = cusCode == null ? null : cusCode.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select h.TBNo_ from %s h", "BOMH");
        cdsListLower.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsListLower.add("where h.CorpNo_='%s' and h.Final_=1 and b.PartCode_='%s'", handle.getCorpNo(), sqlPartCode);
        // Generic means CusCode_ empty or null.
        cdsListLower.add("and (h.CusCode_='' or h.CusCode_ is null or h.CusCode_='%s')", sqlCusCode);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    /**
     * Loads the confirmed BOM children of a part into the caller's query. An empty cusCode selects
     * generic BOMs only; otherwise only that customer's BOM.
     */
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode, String cusCode) {
        // 转义引号与反斜杠，防止拼接SQL注入
        String sqlPartCode = partCode == null ? null : partCode.replace("\\", "\\\\").replace("'", "''");
        cdsBomlist.clear();
        cdsBomlist.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.Remark_,pi.Brand_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsBomlist.add("where h.CorpNo_='%s' and h.Final_=1 and b.PartCode_='%s'", handle.getCorpNo(), sqlPartCode);
        // Generic and customer BOMs are never mixed in one load.
        if (Utils.isEmpty(cusCode))
            cdsBomlist.add("and (h.CusCode_='' or h.CusCode_ is null)");
        else
            cdsBomlist.add("and h.CusCode_='%s'", cusCode.replace("\\", "\\\\").replace("'", "''"));
        cdsBomlist.openReadonly();
    }

    /**
     * Product lookup for order entry, delegated to SelectProduct_forOrd.
     */
    @WebMethod(value = "商品料号查询，订单专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return new SelectProduct_forOrd().execute(handle, dataIn);
    }

    //服务："查询销售订单(派工、采购、排产进度)单身"
    @WebMethod(value = "查询销售订单(派工、采购、排产进度)单身")
    public DataSet search_ODPlan(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Plan body search, delegated to its own class.
        return new TAppTranOD_serachPlanBody(handle).execute(dataIn);
    }

    /**
     * Plan header search, delegated.
     */
    @WebMethod("查询销售订单(派工、采购、排产进度)单头")
    public DataSet search_od(IHandle handle, DataSet dataIn) throws ServiceException {
        return new TAppTranOD_serachPlanHead(handle).execute(dataIn);
    }

    /**
     * Saves new sales or production orders through TAppTranOD_append.
     */
    @WebMethod("增加：销售订单、生产订单")
    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataIn);
    }

    /**
     * Saves changes through TAppTranOD_modify.
     */
    @WebMethod("修改：销售订单、生产订单")
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return Application.getBean(handle, TAppTranOD_modify.class).execute(handle, dataIn);
    }

    /**
     * Imports spreadsheet rows as sales-order lines, one importOne call and one transaction per
     * row. Rows without ManageNo_ are skipped. Failures are listed in an HTML table sent as an
     * internal message to the user, and the method returns true either way.
     */
    public boolean importExcel222019(IHandle handle, DataSet dataIn) throws ServiceException {
        // str holds the message body.
        StringBuffer str = new StringBuffer();
        str.append("数据导入完成，其中以下OD导入失败，请检查：").append("<br/>");
        // Grid columns: sequence, manage number, reason.
        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol("序").setWidth(50).setAlign("center");
        row.addCol("管理编号").setWidth(200).setAlign("center");
        row.addCol("失败原因").setWidth(600).setAlign("center");
        int i = 0;
        // Rows are processed in input order.
        while (dataIn.fetch()) {
            if (Utils.isEmpty(dataIn.getString("ManageNo_")))
                continue;
            // Each row commits or fails on its own.
            DataSet data = importOne(handle, dataIn.current());
            // Any state other than OK counts as a failure.
            if (data.state() != ServiceState.OK) {
                i++;
                row = grid.addRow();
                row.addCol("" + i).setStyle("text-align:center;");
                row.addCol().append(dataIn.getString("ManageNo_"));
                row.addCol().append(data.message());
            }
        }
        // A message is sent only when something failed.
        if (i > 0) {
            grid.getHtml(str);
            var message = new MessageRecord(handle.getUserCode(), "批次导入销售订单执行结果");
            message.setCorpNo(handle.getCorpNo());
            message.setContent(str.toString());
            message.setUiClass("MVSubscribe");
            message.send(handle);
        }
        return true;
    }

    /**
     * Imports one spreadsheet row. It validates the fields, reuses a draft header with the same
     * manage number, delivery date and customer or creates one, then appends one line priced from
     * the row and saves through TAppTranOD_modify. Any exception becomes a DataSet carrying the
     * message; success returns state OK.
     */
    private DataSet importOne(IHandle handle, DataRow dataIn) {
        // The transaction covers header creation and line save.
        try (Transaction tx = new Transaction(handle)) {
            String manageNo = dataIn.getString("ManageNo_");
            if (Utils.isEmpty(manageNo))
                throw new DataValidateException("管理编号不能为空！");
            // Manage numbers over 30 characters are refused.
            if (manageNo.length() > 30) {
                throw new DataValidateException("管理编号过长,长度不允许超过30！");
            }
            // The delivery date is required.
            if (!dataIn.hasValue("OutDate_"))
                throw new DataValidateException("订单交期不能为空！");
            Datetime outDate = dataIn.getDatetime("OutDate_");
            String partCode = dataIn.getString("PartCode_");
            if (Utils.isEmpty(partCode))
                throw new DataValidateException("商品编号不能为空！");

            String cusCode = dataIn.getString("CusCode_");
            if (Utils.isEmpty(cusCode))
                throw new DataValidateException("客户代码不能为空！");

            // The option decides whether the salesperson comes from the customer.
            var salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // An unknown customer throws.
            var cusInfo = EntityOne.open(handle, CusInfoEntity.class, cusCode)
                    .getElseThrow(() -> new WorkingException(String.format("客户 %s 不存在，请先建立", cusCode)));
            // Disabled customers are refused.
            if (cusInfo.getDisable_())
                throw new DataValidateException(String.format("客户 %s 已停用", cusCode));

            String tbNo;
            //判断是否已存在
            MysqlQuery ordH = new MysqlQuery(this);
            // Reuse needs a non-void draft header with the same manage number, delivery date and
            // customer.
            ordH.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and OutDate_='%s' and CusCode_='%s' and Status_ > -1 and Final_=0",
                    "OrdH", getCorpNo(), Utils.safeString(manageNo), outDate, Utils.safeString(cusCode));
            ordH.open();
            // An existing draft receives the new line.
            if (!ordH.eof()) {
                tbNo = ordH.getString("TBNo_");
            } else {
                // The warehouse must exist and be enabled, or the corp default is used.
                String whCode = dataIn.getString("WHCode_").trim();
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select WHCode_ from %s where CorpNo_='%s' and WHCode_='%s' and Disable_=0", "stockcwlist", getCorpNo(), Utils.safeString(whCode));
                ds.openReadonly();
                if (ds.eof()) {
                    whCode = DefaultCWCode.getString(this);
                }
                // An empty order date means today.
                String tbDate = dataIn.getString("TBDate_");
                tbDate = Utils.isEmpty(tbDate) ? new FastDate().toString() : tbDate;
                String cusName = cusInfo.getShortName_();
                String salesCode = cusInfo.getSalesCode_();
                String freightWay = cusInfo.getFreightWay_();
                // The department comes from the default for sales orders.
                ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"));
                if (svr3.isFail())
                    throw new WorkingException(svr3.message());
                String deptCode = svr3.dataOut().head().getString("DeptCode_");
                DataRow head = new DataRow();
                head.setValue("ID_", Utils.newGuid());
                head.setValue("TB_", TBType.OD.name());
                head.setValue("ManageNo_", manageNo);
                head.setValue("OutDate_", outDate);
                head.setValue("WHCode_", whCode);
                head.setValue("CusCode_", cusCode);
                head.setValue("CusName_", cusName);
                head.setValue("RecCode_", cusCode);
                head.setValue("RecName_", cusName);
                head.setValue("FreightWay_", freightWay);
                // The salesperson is the customer's or the current user.
                if (salesValueByCusInfo) {
                    head.setValue("SalesCode_", salesCode);
                } else {
                    head.setValue("SalesCode_", getUserCode());
                }
                // The cost corp is derived from the salesperson.
                head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
                head.setValue("PayType_", 1);
                head.setValue("Tax_", 0);
                head.setValue("Status_", 0);
                head.setValue("TBDate_", tbDate);
                head.setValue("DeptCode_", deptCode);

                // The imported currency is checked against the setup.
                String currency = dataIn.getString("Currency_");
                // With multi-currency it must match the customer's currency.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    if (!currency.equals(cusInfo.getCurrency_())) {
                        throw new DataValidateException(String.format("导入的币别与客户 %s 的币别不一致", cusCode));
                    }
                    head.setValue("Currency_", currency);
                } else {
                    // Otherwise it must be the default currency.
                    if (!currency.equals(currencyRate.getDefaultCurrency(this)))
                        throw new DataValidateException("导入的币别与默认币别不一致");
                    head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                // The rate comes from the currency's NewRate_, or 1.
                head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1D));
                head.setValue("Final_", false);
                head.setValue("MakeToMK_", false);
                var dataSet = new DataSet();
                dataSet.head().copyValues(head);
                // append creates the header and returns its number.
                var dataH = Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataSet);
                if (dataH.state() != ServiceState.OK)
                    throw new WorkingException(dataH.message());
                tbNo = dataH.head().getString("TBNo_");
            }

            // The full order is reloaded so the new line is appended after existing ones.
            DataSet ord = download(handle, DataRow.of("TBNo_", tbNo));

            //查找商品资料数据
            DataSet product = new DataSet();
            // The part is looked up by old barcode first, then by code.
            product.head().setValue("OldBarcode_", partCode).setValue("CusCode_", cusCode);
            product = SelectProduct(this, product);
            if (product.eof()) {
                product.clear();
                product.head().setValue("Code_", partCode).setValue("CusCode_", cusCode);
                product = SelectProduct(this, product);
            }
            if (product.state() != ServiceState.OK)
                throw new WorkingException(product.message());

            // IsFree_ "Y" marks a gift line.
            boolean spareStatus = "Y".equals(dataIn.getString("IsFree_"));
            double num = dataIn.getDouble("Num_");
            double oriUP = dataIn.getDouble("OriUP_");
            // Zero or negative quantities are refused.
            if (num <= 0)
                throw new DataValidateException("excel中存在数量小于或等于0的商品，不允许导入！");
            // Zero or negative prices are refused.
            if (oriUP <= 0)
                throw new DataValidateException("excel中存在单价小于或等于0得商品，不允许导入！");
            // The new line starts from the product's prices and units.
            ord.append();
            ord.copyRecord(product.current(),
                    "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_");
            // Example: imported price 10 with customer discount 0.9 gives 9.
            ord.setValue("OriUP_", oriUP * cusInfo.getDiscount_());
            // 计算折扣率
            if (ord.getDouble("OriUP_") != 0 && ord.getDouble("GoodUP_") != 0)
                ord.setValue("Discount_", Utils.formatFloat("0.##", ord.getDouble("OriUP_")
                        / ord.getDouble("GoodUP_")));
            else
                ord.setValue("Discount_", 1);
            // The quantity comes from the spreadsheet.
            ord.setValue("Num_", num);
            ord.setValue("MakeNum_", 0);
            ord.setValue("InNum_", 0);
            ord.setValue("CorpNo_", ord.head().getString("CorpNo_"));
            // It_ continues after existing lines.
            ord.setValue("It_", ord.recNo());
            ord.setValue("TBNo_", tbNo);
            ord.setValue("PartCode_", product.getString("Code_"));
            // The warehouse is the part's or the header's, by corp option.
            if (EnableTranDetailCW.isOn(this))
                ord.setValue("CWCode_", product.getString("CWCode_"));
            else
                ord.setValue("CWCode_", ord.head().getString("WHCode_"));
            ord.setValue("Final_", false);
            ord.setValue("IsFree_", ord.getDouble("SpareNum_") > 0);
            // The line delivery date is the order date plus three days.
            ord.setValue("OutDate_", ord.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            ord.setValue("CurStock_", product.getDouble("Stock_"));
            ord.setValue("Remark_", ord.getString("Remark_"));
            // A zero rate becomes 1.
            if (ord.getDouble("Rate1_") == 0) {
                ord.setValue("Rate1_", 1);
            }
            // Num1_ is Num_/Rate1_, for example 24/12 gives 2.
            ord.setValue("Num1_", ord.getDouble("Num_") / ord.getDouble("Rate1_"));
            // A gift line has its whole quantity as gift.
            ord.setValue("SpareNum_", spareStatus ? ord.getDouble("Num_") : 0);
            // Gift lines carry no amount.
            if (spareStatus) {// 赠品，金额为0
                ord.setValue("OriAmount_", 0);
            } else {
                ord.setValue("OriAmount_", ord.getDouble("OriUP_") * ord.getDouble("Num_"));
            }
            // proof_num_ is passed in the head to modify.
            ord.head().setValue("proof_num_", dataIn.getString("proof_num_"));
            // modify saves the whole order including the new line.
            var dataOut = Application.getBean(handle, TAppTranOD_modify.class).execute(handle, ord);
            if (dataOut.state() != ServiceState.OK)
                throw new WorkingException(dataOut.message());
            // Commit only after a successful save.
            tx.commit();
        } catch (Exception e) {
            // Exceptions become a failed result with the message.
            return new DataSet().setMessage(e.getMessage());
        }
        // Success state OK.
        return new DataSet().setState(ServiceState.OK);
    }

    /**
     * Sets many orders to draft (status "0") or confirmed (any other value) in one transaction,
     * calling the status bean per order. The beans' results are not checked.
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // An empty input stops the call.
        DataValidateException.stopRun("没有可生效的销售订单！", dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            // One status applies to every listed order.
            String status = dataIn.head().getString("status");
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                var ds = new DataSet();
                ds.head().setValue("TBNo_", tbNo);
                // "0" means back to draft.
                if ("0".equals(status)) {
                    var service = Application.getBean(this, TAppTranOD_updateStatus0.class);
                    service.execute(this, ds);
                } else {
                    var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
                    service.execute(this, ds);
                }
            }
            tx.commit();
            return new DataSet().setState(ServiceState.OK);
        }
    }

    /**
     * Merges selected production lines from at least two orders of one customer into a new
     * production order. Remaining quantity (MakeNum_-InNum_) is summed per part, the new order is
     * confirmed, the source lines are closed with Value 2, and each source line is logged. One
     * transaction covers creation and closing.
     */
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        // 记录所有的MergeMKDetail
        List<MergeMKDetail> detailList = new ArrayList<>();
        // 用于滤重
        Map<String, MergeMKDetail> items = new HashMap<>();
        // cusCode is the first order's customer.
        String cusCode = null;
        // Input rows name TBNo_ and It_.
        for (DataRow rs : dataIn) {
            // items removes repeat orders.
            MergeMKDetail obj = items.get(rs.getString("TBNo_"));
            if (obj == null) {
                obj = new MergeMKDetail();
                // init loads the order's header and lines.
                obj.init(this, rs.getString("TBNo_"));// 提取用于合并的MKDetail基本信息
                items.put(rs.getString("TBNo_"), obj);
                // 先判断所选择的TBNo_是否所属于同一个客户，不同客户报错
                if (Utils.isEmpty(cusCode)) {
                    cusCode = obj.getTranH().getString("CusCode_");
                } else {
                    if (!cusCode.equals(obj.getTranH().getString("CusCode_")))
                        throw new DataValidateException("请选择同一客户进行合并");
                }
                // detailList keeps the orders in first-seen order.
                detailList.add(obj);
            }
            // Selected line numbers are collected per order.
            obj.addIt(rs.getInt("It_"));// 合并商品明细的序号
        }
        // Lines from a single order cannot be merged.
        if (items.size() == 1)
            throw new DataValidateException("选择的单据是同一张单据，无法合并！");

        // The merge is one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataOut = new DataSet();
            if (detailList.isEmpty()) {
                throw new DataValidateException("调用错误, 单号列表不应为空");
            }
            // The new header copies customer, receiver, department, warehouse and cost corp from
            // the first order.
            MergeMKDetail firstMK = detailList.get(0);// 获取第一张合并的工单明细
            DataSet appendIn = new DataSet();
            DataRow head = appendIn.head();
            head.setValue("CusCode_", firstMK.getTranH().getValue("CusCode_"));
            head.setValue("CusName_", firstMK.getTranH().getValue("CusName_"));
            head.setValue("RecCode_", firstMK.getTranH().getValue("RecCode_"));
            head.setValue("RecName_", firstMK.getTranH().getValue("RecName_"));
            head.setValue("DeptCode_", firstMK.getTranH().getValue("DeptCode_"));
            // The salesperson is the current user.
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            head.setValue("ID_", Utils.newGuid());// 生成一个新的凭证号
            head.setValue("TB_", TBType.MK.name());// 单据类型MK
            head.setValue("WHCode_", firstMK.getTranH().getValue("WHCode_"));// 出库仓
            head.setValue("PayType_", 1);// 收款方式
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);// 工单状态为未生效
            head.setValue("TBDate_", new FastDate());
            // Currency is fixed to CNY.
            head.setValue("Currency_", "CNY");// 默认币别
            head.setValue("Final_", false);// 未结束
            head.setValue("MakeToMK_", false);// 未生成订单
            head.setValue("CostCorpNo_", firstMK.getTranH().getValue("CostCorpNo_"));
            // The map keys "order-line" in insertion order for the logs.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // finishDataIn lists the source lines to close.
            DataSet finishDataIn = new DataSet();
            for (var item : detailList) {
                for (var rs : item.getItems()) {
                    // 累加商品合计生产数量
                    if (appendIn.locate("PartCode_", rs.getString("PartCode_"))) {
                        // Example: Make 50 with In 10, plus Make 30 with In 0, gives 70 for the
                        // part.
                        appendIn.setValue("MakeNum_", appendIn.getDouble("MakeNum_") + rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                    } else {
                        // The first line of a part sets its fields.
                        appendIn.append();
                        // 将rs对应的行数值拷贝到appendIn对应的行去
                        appendIn.copyRecord(rs, "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "CusPurNo_", "CusPurIt_", "CurStock_", "UPControl_", "GoodUP_",
                                "Discount_", "OriUP_", "OriAmount_", "BoxOriUP_", "BoxOriAmount_", "Remark_", "CWCode_");
                        // Received quantity is excluded.
                        appendIn.setValue("MakeNum_", rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                        appendIn.setValue("InNum_", 0);
                    }

                    finishDataIn.append();
                    finishDataIn.setValue("TBNo_", rs.getString("TBNo_"));
                    finishDataIn.setValue("It_", rs.getInt("It_"));
                    finishDataIn.setValue("PartCode_", rs.getString("PartCode_"));
                    // Value 2 closes the line.
                    finishDataIn.setValue("Value", 2);
                    map.put(rs.getString("TBNo_") + "-" + rs.getInt("It_"), rs.getString("TBNo_"));
                }
            }
            // The new order is saved through append.
            var append = append(handle, appendIn);
            // It is confirmed straight away.
            var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
            var dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", append.head().getValue("TBNo_"));
            service.execute(this, dataSet);
            // Source lines are closed through the production service.
            ManufactureServices.TAppODToTB.update_finish.callLocal(this, finishDataIn);

            // One change-log entry per source line.
            map.forEach((k, v) -> {
                var obj = new TBChangeLog();
                obj.setTb(TBType.MK.name());
                obj.setTbNo(append.head().getString("TBNo_"));
                obj.setIt(0);
                obj.setLog(String.format("合并生产订单后结案 %s 订单明细", k));
                obj.setField("TBNo_");
                obj.setFieldName("生产单号");
                obj.setOldValue(k);
                obj.setNewValue(append.head().getString("TBNo_"));
                obj.save(this);
            });

            // The new number is returned as a row.
            dataOut.append();
            dataOut.setValue("TBNo_", append.head().getString("TBNo_"));
            tx.commit();
            return dataOut.setState(ServiceState.OK);
        }
    }

    /**
     * Saves line remarks from rows keyed "order-line" in TBNo_, returning JSON lists of saved and
     * failed keys. Missing lines and unchanged remarks are skipped without being listed.
     */
    public DataSet saveRemark(IHandle handle, DataSet dataIn) {
        List<String> success = new ArrayList<>();
        List<String> error = new ArrayList<>();
        while (dataIn.fetch()) {
            // The key is split on "-" and the first two parts are used.
            String[] split = dataIn.getString("TBNo_").split("-");
            // Keys without a dash are skipped.
            if (split.length < 2)
                continue;
            String tbNo = split[0];
            String it = split[1];

            try {
                String remark = dataIn.getString("Remark_");
                // The line is found by order and line number.
                EntityOne<Ordb> open = EntityOne.open(handle, Ordb.class, new String[]{tbNo, it});
                // Missing lines and unchanged remarks are skipped.
                if (open.isEmpty() || remark.equals(open.get().getRemark_())){
                    continue;
                }
                // The remark is updated on the entity.
                open.update(item -> item.setRemark_(remark));
                String tempStr = String.format(
                        "%s 在 %s 修改了订单[%s-%s]备注：%s",
                        this.getUserCode(), new Datetime(), tbNo, it, remark
                );
                // Each change goes to the one-year history.
                HistoryLevel.Year1.append(this, tempStr);
                success.add(tbNo + "-" + it);
            } catch (Exception e) {
                // Any exception lists the key as failed.
                error.add(tbNo + "-" + it);
            }
        }
        DataSet dataOut = new DataSet();
        // success is always present; error only when non-empty.
        dataOut.head().setValue("success", JsonTool.toJson(success));
        if (!error.isEmpty()) {
            dataOut.head().setValue("error", JsonTool.toJson(error));
        }
        return dataOut.setOk();
    }


    /**
     * Changes delivery dates on lines linked to outsourcing lines OWNo_/OWIt_ through
     * CusPurNo_/CusPurIt_, and on their headers, rejecting dates before the order date. Then
     * uploads the input to the ERP and commits.
     */
    public boolean updateOutdateCsm() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            dataIn().first();
            while (dataIn().fetch()) {
                // Each input row names the outsourcing document and line.
                String woNo = dataIn().getString("OWNo_");
                String woIt = dataIn().getString("OWIt_");
                Set<String> set = new HashSet<>();
                // Only confirmed lines with this link are updated.
                EntityMany.open(this, Ordb.class, (Consumer<SqlWhere>) where -> {
                    where.eq("CusPurNo_", woNo).eq("CusPurIt_",woIt).eq("Final_", 1);
                }).updateAll(item -> {
                    // Each line gets the row's date and a history entry.
                    item.setOutDate_(dataIn().getFastDate("OutDate_"));
                    String tempStr = String.format(
                            "%s 在 %s 变更%s-%d交期 ",
                            this.getUserCode(),
                            new Datetime(),
                            item.getTBNo_(),
                            item.getIt_()
                    );
                    HistoryLevel.Month3.append(this, tempStr);
                    // set collects the affected orders.
                    set.add(item.getTBNo_());
                    // The input row records the last line changed, for the ERP upload.
                    dataIn().setValue("TBNo_", item.getTBNo_());
                    dataIn().setValue("It_", item.getIt_());
                });
                // The headers of the affected orders are loaded.
                EntityMany<Ordh> open = EntityMany.open(this, Ordh.class, (Consumer<SqlWhere>) where -> {
                   where.in("TBNo_", set);
                });

                for (Ordh item : open) {
                    // An earlier date throws before commit.
                    if (dataIn().getFastDate("OutDate_").compareTo(item.getTBDate_()) < 0) {
                        throw new WorkingException("订单交期小于此单的单据日期，不允许执行！");
                    }
                    // Headers are marked for re-sync.
                    item.setOutDate_(dataIn().getDatetime("OutDate_"));
                    item.setSyncStatus_(0);
                    item.post();
                }
            }
            // The input rows are uploaded; the result is not checked.
            SyncERP sync = new SyncERP(this);
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }

    /** 订单（TBNo_）的草稿（0）或签核中（2）的ECN变更单 */
    public DataSet searchECN(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select tb_no_ from %s", "t_ecn_h");
        // Status values 0 and 2 select the change orders still open; the rows carry only their
        // numbers.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ord_no_", headIn.getString("TBNo_")).in("status_", List.of(0, 2)).build();
        query.openReadonly();
        return query.setOk();
    }

    /**
     * tbNos is a comma-separated list of orders to export.
     */
    @DataValidate(value = "tbNos", name = "单据编号")
    public DataSet makePlanExport(IHandle handle, DataRow headIn) {
        // The list is split on commas with no trimming.
        List<String> tbNoList = Arrays.asList(headIn.getString("tbNos").split(","));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select c.ShortName_ as CusName_,p.Desc_,b.Num_,b.MakeNum_,b.Unit_,b.Remark_,p.Class2_,");
        query.add("h.UpdateDate_,b.OutDate_,h.TBNo_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", tbNoList).build();
        query.openReadonly();
        return query.setOk();
    }

    /**
     * Lists the materials of an order's lines from each line's customer BOM, with alternatives
     * from BOM-specific replacement rules and from general replacement rules that are not
     * disabled. Main rows have OldPartCode_ "". The sort key It is part+"0" for a material and
     * part+"1" for its alternatives, so alternatives follow their material.
     */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet selectMaterial(IHandle handle, DataRow headIn) throws DataException {
        // A missing order throws.
        String tbNo = headIn.getString("TBNo_");
        Ordh headEntity = EntityQuery.findOne(handle, Ordh.class, tbNo)
                .orElseThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // The lines become entities.
        Set<Ordb> bodySet = EntityQuery.findMany(handle, Ordb.class, tbNo);
        DataSet dataOut = new DataSet();
        // Part and stock caches serve setPartInfo.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<Partstock> stockList = EntityQuery.findBatch(handle, Partstock.class);
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, headEntity.getCusCode_())
                .orElseThrow(() -> new DataQueryException("找不到客户代码：%s", headEntity.getCusCode_()));
        // materialMap keeps one usage per material, the last one computed.
        HashMap<String, Double> materialMap = new HashMap<>();
        // Each line's BOM is read.
        for (Ordb entity : bodySet) {
            // The BOM is chosen by the order's customer and the line's part.
            DataSet cdsTmp = Ordh.getBOML1(handle, headEntity.getCusCode_(), entity.getPartCode_());
            // Lines without a BOM are skipped.
            if (cdsTmp.eof())
                continue;
            // BOM-specific replacements are grouped by original part.
            Map<String, List<MaterialReplaceEntity>> replaceMap = EntityQuery.findMany(handle, MaterialReplaceEntity.class, cdsTmp.getString("TBNo_")).stream().collect(Collectors.groupingBy(MaterialReplaceEntity::getPart_code_));
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                // Usage is AssNum_/BaseNum_ × (1 + LoseRate_), for example 3/2 × 1.1 = 1.65; fixed
                // loss is not added here.
                double assNum = cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_"));
                // The map is filled for the general replacement lookup below.
                materialMap.put(partCode, assNum);
                // A material is listed once as a main row.
                if (!dataOut.locate("OldPartCode_;PartCode_", "", partCode)) {
                    dataOut.append();
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("OldPartCode_", "");
                    setPartInfo(dataOut, partList, stockList, cusInfo, null, partCode);
                    dataOut.setValue("AssNum_", assNum);
                    dataOut.setValue("Select_", cdsTmp.getBoolean("Select_"));
                    // The main row sorts first within its group.
                    dataOut.setValue("It", String.format("%s0", partCode));
                    dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
                }
                // BOM-specific alternatives are added after their material.
                if (replaceMap.containsKey(partCode)) {
                    for (MaterialReplaceEntity replaceEntity : replaceMap.get(partCode)) {
                        if (!dataOut.locate("OldPartCode_;PartCode_", partCode, replaceEntity.getRepart_code_())) {
                            dataOut.append()
                                    .setValue("OldPartCode_", partCode)
                                    .setValue("PartCode_", replaceEntity.getRepart_code_());
                            setPartInfo(dataOut, partList, stockList, cusInfo, partCode, replaceEntity.getRepart_code_());
                            dataOut.setValue("AssNum_", assNum);
                            // Alternatives sort right after the material.
                            dataOut.setValue("It", String.format("%s1", partCode));
                        }
                    }
                }
            }
        }

        // General replacements cover all materials seen.
        if (!Utils.isEmpty(materialMap)) {
            // Disabled rules are excluded.
            Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class, where -> {
                where.in("PartCode_", materialMap.keySet()).eq("Disable_", false);
            });
            for (PartreplaceEntity entity : replaceSet) {
                // Pairs already added are not repeated.
                if (!dataOut.locate("OldPartCode_;PartCode_", entity.getPartCode_(), entity.getRePartCode_())) {
                    dataOut.append()
                            .setValue("OldPartCode_", entity.getPartCode_())
                            .setValue("PartCode_", entity.getRePartCode_());
                    setPartInfo(dataOut, partList, stockList, cusInfo, entity.getPartCode_(), entity.getRePartCode_());
                    // The alternative gets its original material's usage.
                    dataOut.setValue("AssNum_", materialMap.get(entity.getPartCode_()));
                    dataOut.setValue("It", String.format("%s1", entity.getPartCode_()));
                }
            }
        }

        // The search text is applied in memory.
        String searchText = headIn.getString("SearchText_");

        dataOut.first();
        // Rows not matching are deleted.
        while (dataOut.fetch()) {
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            String oldDesc = dataOut.getString("OldDesc_");
            String oldSpec = dataOut.getString("OldSpec_");
            String partCode = dataOut.getString("PartCode_");
            String oldPartCode = dataOut.getString("OldPartCode_");
            // The text is matched against new and old part code, description and spec.
            if (headIn.hasValue("SearchText_") && !(desc.contains(searchText) || spec.contains(searchText) || partCode.contains(searchText) || oldDesc.contains(searchText) || oldSpec.contains(searchText) || oldPartCode.contains(searchText))) {
                dataOut.delete();
            }
        }

        // The final order is by sort key, then part code.
        dataOut.setSort(new String[]{"It", "PartCode_"});

        return dataOut.setOk();
    }

    /**
     * Sets a row's part details, the list price for the customer's price level, current stock and,
     * for alternatives, the original part's description and spec.
     */
    private void setPartInfo(DataSet dataOut, BatchCache<PartinfoEntity> partList, BatchCache<Partstock> stockList, CusInfoEntity cusInfo, String oldPartCode, String partCode) {
        partList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Desc_", item.getDesc_());
            dataOut.setValue("Spec_", item.getSpec_());
            dataOut.setValue("Unit_", item.getUnit_());
            dataOut.setValue("Class1_", item.getClass1_());
            dataOut.setValue("Class2_", item.getClass2_());
            dataOut.setValue("Class3_", item.getClass3_());
            dataOut.setValue("Brand_", item.getBrand_());
            dataOut.setValue("Unit1_", item.getBoxUnit_());
            // GoodUP_ follows the customer's OutUPLevel_.
            dataOut.setValue("GoodUP_", item.getGoodUP(cusInfo.getOutUPLevel_()));
            dataOut.setValue("Rate1_", item.getBoxNum_());
        });
        // Stock is set only when a stock row exists.
        stockList.get(partCode).ifPresent(item -> dataOut.setValue("Stock_", item.getStock_()));
        // Only alternatives get the old details.
        if (!Utils.isEmpty(oldPartCode)) {
            partList.get(oldPartCode).ifPresent(item -> {
                dataOut.setValue("OldDesc_", item.getDesc_());
                dataOut.setValue("OldSpec_", item.getSpec_());
            });
        }
    }

    /**
     * Runs ServiceSign.buildSourceCode for this class; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranOD.class);
    }

    /**
     * 销售订单单头：item 的 TBNo_ 为订单号
     */
    @Override
    public DataSet getOrdH(IHandle handle, DataRow item) {
        // An empty DataSet with state 0 and a message means not found.
        String tbNo = item.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.*,c.ShortName_ as CusName_ from %s h", "OrdH");
        // The left join keeps the header even when its customer is missing.
        ds.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
        ds.openReadonly();
        // Not found returns state 0.
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到销售订单 %s！", tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * 销售订单明细：item 的 TBNo_ 为订单号
     */
    @Override
    public DataSet getOrdB(IHandle handle, DataRow item) {
        // All lines of the order, ordered by line number.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", Utils.safeString(handle.getCorpNo()),
                Utils.safeString(item.getString("TBNo_")));
        ds.add("order by It_");
        ds.openReadonly();
        // State OK on the query itself.
        return ds.setOk().disableStorage();
    }

    /**
     * 在客户帐套（本帐套）中取出发给供应商 SupCorpNo_ 的已生效采购单 CusPurNo_ 的明细，供供应商导入销售订单：
     * Code_ 为供应商的料号；AreaControl_ 为真时按供应商的区域控制给出 AllowSale_
     */
    @Override
    public DataSet ImportFromCusDA2(IHandle handle, DataSet head) throws DataValidateException {
        // The purchase order must be confirmed and belong to a supplier whose linked corp is
        // SupCorpNo_.
        DataRow headIn = head.head();
        String tbNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun("客户采购单号不允许为空", "".equals(tbNo));
        String corpNo = Utils.safeString(handle.getCorpNo());
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.TBNo_ from %s h", "PurH");
        dsH.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        // Only confirmed purchase orders are found.
        dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1", corpNo, Utils.safeString(tbNo));
        // The supplier's VineCorp_ must match the caller's corp.
        dsH.add("and s.VineCorp_='%s'", supCorpNo);
        dsH.openReadonly();
        DataValidateException.stopRun(String.format("没有找到发给您的采购单 %s！", tbNo), dsH.eof());

        MysqlQuery ds = new MysqlQuery(handle);
        // Code_ takes the supplier's mapped part code for this customer, or the same code in the
        // supplier's parts, or null.
        ds.add("select b.TBNo_,b.It_,b.PartCode_ as CusPart_,coalesce(pc.PartCode_,pi.Code_) as Code_,");
        ds.add("b.Unit1_,b.Rate1_,b.Num1_,b.SpareNum_,b.Num_,b.ReceiveDate_,b.Remark_,");
        // AllowSale_ is computed only with area control.
        if (headIn.getBoolean("AreaControl_")) {
            ds.add("GetAreaSaleNew('%s','%s',coalesce(pc.PartCode_,pi.Code_),null,%d,'%s') as AllowSale_,", supCorpNo,
                    Utils.safeString(headIn.getString("CusCode_")), headIn.getInt("CusAreaControl_"),
                    Utils.safeString(headIn.getString("SalesArea_")));
        }
        ds.add("b.Desc_,b.Spec_ from %s b", "PurB");
        // part_cus maps the customer's part code to the supplier's code.
        ds.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_=b.CorpNo_ and pc.CusPart_=b.PartCode_",
                "part_cus", supCorpNo);
        // The supplier must have the same code for the fallback to work.
        ds.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=b.PartCode_", "PartInfo", supCorpNo);
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", corpNo, Utils.safeString(tbNo));
        ds.add("order by b.It_");
        ds.openReadonly();
        // 供应商没有对应商品的明细无法导入
        StringBuilder msg = new StringBuilder();
        // Lines with no mapping are listed.
        while (ds.fetch()) {
            // A null Code_ means no match in either place.
            if (ds.isNull("Code_"))
                msg.append(String.format("[%s，%s，%s]", ds.getString("Desc_"), ds.getString("Spec_"),
                        ds.getString("CusPart_")));
        }
        // Any unmatched line stops the call with the list.
        DataValidateException.stopRun(String.format("客户料号 %s 没有对照到您的商品，请先登记对照关系！", msg),
                msg.length() > 0);
        return ds.setOk().disableStorage();
    }

    /**
     * 生产订单转委外采购单时，委外方（客户帐套）中代表本帐套的厂商代码：item 的 TBNo_ 为销售订单号，
     * 返回单头 CusCode_、CusCorpNo_（客户帐套）与 SupCode_
     */
    @Override
    public DataSet getMKToDBSupCode(IHandle handle, DataRow item) {
        // A missing order or a customer without a linked corp gives state 0 with a message.
        String tbNo = item.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.CusCode_,c.VineCorp_ from %s h", "OrdH");
        ds.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到销售订单 %s！", tbNo));
        String cusCorpNo = ds.getString("VineCorp_");
        // An empty VineCorp_ means no linked corp.
        if ("".equals(cusCorpNo))
            return new DataSet().setState(0).setMessage(String.format("客户 %s 没有关联帐套！", ds.getString("CusCode_")));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("CusCode_", ds.getString("CusCode_"));
        dataOut.head().setValue("CusCorpNo_", cusCorpNo);
        // The supplier code is this corp's code inside the customer's corp.
        dataOut.head().setValue("SupCode_", TAppCusShareBrand.GetMySupCode(handle, cusCorpNo));
        return dataOut.setOk();
    }

    /**
     * 依已生效的销售订单 TBNo_ 生成采购订单（草稿）：item 的 SupCode_ 为厂商，采购未出货的数量；返回单头 TBNo_
     */
    @Override
    public DataSet createODToDA(IHandle handle, DataRow item) {
        // Creates a draft purchase order from a confirmed sales order for SupCode_. It covers the
        // unshipped quantity of each line at the part's purchase price and returns the new number.
        // Validation failures and DataException give state 0 with a message.
        String tbNo = item.getString("TBNo_");
        String supCode = item.getString("SupCode_");
        // An empty supplier is refused.
        if ("".equals(supCode))
            return new DataSet().setState(0).setMessage("厂商代码不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery odH = new MysqlQuery(handle);
            odH.add("select TBNo_,WHCode_,Final_ from %s", "OrdH");
            odH.add("where CorpNo_='%s' and TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
            odH.openReadonly();
            if (odH.eof())
                return new DataSet().setState(0).setMessage(String.format("没有找到销售订单 %s！", tbNo));
            // The sales order must be confirmed.
            if (!odH.getBoolean("Final_"))
                return new DataSet().setState(0).setMessage(String.format("销售订单 %s 尚未生效！", tbNo));
            MysqlQuery odB = new MysqlQuery(handle);
            // Num_ is the unshipped quantity.
            odB.add("select b.It_,b.PartCode_,b.Num_-b.OutNum_ as Num_,b.CWCode_,b.OutDate_,b.Remark_,pi.InUP_");
            odB.add("from %s b", "OrdB");
            odB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
            // Only lines with quantity left are read.
            odB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.Num_>b.OutNum_", Utils.safeString(handle.getCorpNo()),
                    Utils.safeString(tbNo));
            odB.add("order by b.It_");
            odB.openReadonly();
            if (odB.eof())
                return new DataSet().setState(0).setMessage(String.format("销售订单 %s 没有需要采购的商品！", tbNo));

            String daNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
            CreatePur pur = new CreatePur(handle);
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            // A zero row limit opens an empty table that serves only as the target for new rows.
            cdsTranH.setMaximum(0);
            cdsTranH.add("select * from %s", "PurH");
            cdsTranH.open();
            // The header links to the sales order and its warehouse.
            pur.appendPurH(cdsTranH, daNo, supCode, tbNo, odH.getString("WHCode_"));
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s", "PurB");
            cdsTranB.open();
            double total = 0;
            while (odB.fetch()) {
                // The stock manager argument is null here.
                pur.appendPurB(cdsTranB, null, daNo, odB.getString("PartCode_"), odB.getDouble("Num_"),
                        odB.getDouble("InUP_"), false, odB.getFastDate("OutDate_"), odB.getString("Remark_"),
                        odB.getString("CWCode_"), tbNo, odB.getInt("It_"), false);
                // The total sums each new line's amount.
                total += cdsTranB.getDouble("OriAmount_");
            }
            // The header total is written at the end.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", daNo);
            return dataOut.setOk();
        } catch (DataException e) {
            // DataException leaves the transaction without commit.
            return new DataSet().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 依已生效的销售订单 TBNo_ 生成销售单（草稿），出未出货的数量；单头取自 ODCopyToBC_1，返回单头 TBNo_
     */
    @Override
    public DataSet createODToBC(IHandle handle, DataRow item) {
        // Creates a draft shipment from a confirmed sales order. It reuses ODCopyToBC_1 for header
        // data and ships the owed quantity of each line (Num_-OutNum_+RetNum_). The new shipment
        // number is returned.
        String tbNo = item.getString("TBNo_");
        // This instance's session and input are replaced before ODCopyToBC_1 runs.
        this.setSession(handle.getSession());
        this.setDataIn(new DataSet());
        this.dataIn().head().setValue("TBNo_", tbNo);
        this.setDataOut(new DataSet());
        try (Transaction tx = new Transaction(handle)) {
            // ODCopyToBC_1 fills dataOut's head with the order header data.
            if (!this.ODCopyToBC_1())
                return new DataSet().setState(0).setMessage(this.message());
            // odHead is that output head.
            DataRow odHead = this.dataOut().head();
            MysqlQuery odH = new MysqlQuery(handle);
            // Final_ and ExRate_ come from a separate header read.
            odH.add("select Final_,ExRate_ from %s", "OrdH");
            odH.add("where CorpNo_='%s' and TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
            odH.openReadonly();
            // The order must be confirmed.
            if (!odH.getBoolean("Final_"))
                return new DataSet().setState(0).setMessage(String.format("销售订单 %s 尚未生效！", tbNo));
            MysqlQuery odB = new MysqlQuery(handle);
            odB.add("select * from %s", "OrdB");
            // Lines with owed quantity only.
            odB.add("where CorpNo_='%s' and TBNo_='%s' and Num_-OutNum_+RetNum_>0", Utils.safeString(handle.getCorpNo()),
                    Utils.safeString(tbNo));
            odB.add("order by It_");
            odB.openReadonly();
            if (odB.eof())
                return new DataSet().setState(0).setMessage(String.format("销售订单 %s 已全部出货！", tbNo));

            // A new shipment number is issued.
            String bcNo = BuildTBNo.CreateOfTB(handle, TBType.BC);
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            // Zero rows: an empty target table.
            cdsTranH.setMaximum(0);
            cdsTranH.add("select * from %s", "TranB1H");
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", handle.getCorpNo());
            cdsTranH.setValue("TBNo_", bcNo);
            cdsTranH.setValue("TB_", TBType.BC.name());
            cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("CusCode_", odHead.getString("CusCode_"));
            cdsTranH.setValue("RecCode_", odHead.getString("RecCode_"));
            cdsTranH.setValue("SalesCode_", odHead.getString("SalesCode_"));
            cdsTranH.setValue("WHCode_", odHead.getString("WHCode_"));
            cdsTranH.setValue("Currency_", odHead.getString("Currency_"));
            // ExRate_ comes from the direct header read.
            cdsTranH.setValue("ExRate_", odH.getDouble("ExRate_"));
            cdsTranH.setValue("PayType_", odHead.getInt("PayType_"));
            cdsTranH.setValue("FreightWay_", odHead.getString("FreightWay_"));
            cdsTranH.setValue("ManageNo_", odHead.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", odHead.getString("Remark_"));
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", handle.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s", "TranB1B");
            cdsTranB.open();
            double total = 0;
            int it = 0;
            while (odB.fetch()) {
                // Example: Num_ 10, OutNum_ 4, RetNum_ 1 gives 7.
                double num = odB.getDouble("Num_") - odB.getDouble("OutNum_") + odB.getDouble("RetNum_");
                // A zero rate is treated as 1.
                double rate1 = odB.getDouble("Rate1_") != 0 ? odB.getDouble("Rate1_") : 1;
                // Remaining gift quantity, never below 0; for example gift 2 with 1 shipped gives
                // 1.
                double spareNum = Math.max(odB.getDouble("SpareNum_") - odB.getDouble("SpareOut_"), 0);
                // Only non-gift units are charged, for example (7-1) × 3 = 18.
                double amount = Utils.roundTo((num - spareNum) * odB.getDouble("OriUP_"), -2);
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", bcNo);
                // Lines are numbered from 1.
                cdsTranB.setValue("It_", ++it);
                // Names, prices, warehouse and customer references are copied.
                cdsTranB.copyRecord(odB.current(), new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "CWCode_", "CusPurNo_", "CusPurIt_", "Remark_" });
                cdsTranB.setValue("Num_", num);
                cdsTranB.setValue("SpareNum_", spareNum);
                cdsTranB.setValue("Rate1_", rate1);
                // Num1_ is num/rate1.
                cdsTranB.setValue("Num1_", num / rate1);
                cdsTranB.setValue("OriAmount_", amount);
                // OrdNo_ and OrdIt_ link back to the order line.
                cdsTranB.setValue("OrdNo_", tbNo);
                cdsTranB.setValue("OrdIt_", odB.getInt("It_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                total += amount;
            }
            // The header total is written at the end.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", bcNo);
            return dataOut.setOk();
        } catch (TBNoNotFindException | DataValidateException | ServiceExecuteException e) {
            // These exceptions give state 0 without commit.
            return new DataSet().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 依已生效的销售订单变更单（UO）TBNo_，在客户帐套中生成对应的采购订单变更单（UD，沿用同一单号，草稿）
     */
    @Override
    public DataSet createUOToUD(IHandle handle, DataRow item) {
        // Creates, in the customer's corp, a draft purchase change order (UD) from a confirmed
        // sales change order (UO), with the same number. Each change line maps to the customer's
        // purchase line through the sales line's CusPurNo_/CusPurIt_. An existing UD with that
        // number is refused.
        String tbNo = item.getString("TBNo_");
        String corpNo = Utils.safeString(handle.getCorpNo());
        MysqlQuery uoH = new MysqlQuery(handle);
        // VineCorp_ is the customer's linked corp.
        uoH.add("select h.*,c.VineCorp_ from %s h", "t_ord_change_h");
        uoH.add("inner join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        uoH.add("where h.corp_no_='%s' and h.tb_no_='%s'", corpNo, Utils.safeString(tbNo));
        uoH.openReadonly();
        if (uoH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到销售订单变更单 %s！", tbNo));
        // The change order must be confirmed.
        if (!uoH.getBoolean("final_"))
            return new DataSet().setState(0).setMessage(String.format("销售订单变更单 %s 尚未生效！", tbNo));
        // A customer without a linked corp is refused.
        String cusCorpNo = uoH.getString("VineCorp_");
        if ("".equals(cusCorpNo))
            return new DataSet().setState(0).setMessage(String.format("客户 %s 没有关联帐套！", uoH.getString("cus_code_")));
        // This corp must be a supplier in the customer's corp.
        String supCode = TAppCusShareBrand.GetMySupCode(handle, cusCorpNo);
        if ("".equals(supCode))
            return new DataSet().setState(0).setMessage("客户帐套中没有登记本公司的厂商资料！");

        MysqlQuery uoB = new MysqlQuery(handle);
        // Each change line joins its sales line and the customer's purchase line.
        uoB.add("select cb.*,ob.CusPurNo_,ob.CusPurIt_,pb.PartCode_ as CusPart_ from %s cb", "t_ord_change_b");
        uoB.add("inner join %s ob on ob.CorpNo_=cb.corp_no_ and ob.TBNo_=cb.order_no_ and ob.It_=cb.order_it_", "OrdB");
        // The purchase line is read from the customer's corp.
        uoB.add("inner join %s pb on pb.CorpNo_='%s' and pb.TBNo_=ob.CusPurNo_ and pb.It_=ob.CusPurIt_", "PurB",
                Utils.safeString(cusCorpNo));
        uoB.add("where cb.corp_no_='%s' and cb.tb_no_='%s'", corpNo, Utils.safeString(tbNo));
        uoB.add("order by cb.it_");
        uoB.openReadonly();
        if (uoB.eof())
            return new DataSet().setState(0).setMessage(String.format("变更单 %s 没有来自客户采购订单的明细！", tbNo));

        // The existence check and the inserts share one transaction.
        try (Transaction tx = new Transaction(handle)) {
            // The UD header is looked up in the customer's corp.
            MysqlQuery udH = new MysqlQuery(handle);
            udH.add("select * from %s", "t_pur_change_h");
            udH.add("where corp_no_='%s' and tb_no_='%s'", Utils.safeString(cusCorpNo), Utils.safeString(tbNo));
            udH.open();
            // An existing UD is refused.
            if (!udH.eof())
                return new DataSet().setState(0).setMessage(String.format("客户已有采购订单变更单 %s！", tbNo));
            udH.append();
            udH.setValue("corp_no_", cusCorpNo);
            udH.setValue("tb_no_", tbNo);
            udH.setValue("tb_date_", new FastDate());
            udH.setValue("sup_code_", supCode);
            // uo_no_ links back to the sales change order.
            udH.setValue("uo_no_", tbNo);
            udH.setValue("status_", 0);
            udH.setValue("final_", false);
            udH.setValue("remark_", uoH.getString("remark_"));
            udH.setValue("app_user_", handle.getUserCode());
            udH.setValue("app_date_", new Datetime());
            udH.setValue("update_user_", handle.getUserCode());
            udH.setValue("update_date_", new Datetime());
            udH.post();

            MysqlQuery udB = new MysqlQuery(handle);
            udB.setMaximum(0);
            udB.add("select * from %s", "t_pur_change_b");
            udB.open();
            while (uoB.fetch()) {
                udB.append();
                udB.setValue("corp_no_", cusCorpNo);
                udB.setValue("tb_no_", tbNo);
                // Line numbers follow the change order.
                udB.setValue("it_", uoB.getInt("it_"));
                // The customer's own part code is used.
                udB.setValue("part_code_", uoB.getString("CusPart_"));
                udB.setValue("pur_no_", uoB.getString("CusPurNo_"));
                udB.setValue("pur_it_", uoB.getInt("CusPurIt_"));
                udB.setValue("final_", false);
                // New and original quantities and prices are copied.
                udB.setValue("num_", uoB.getDouble("num_"));
                udB.setValue("price_", uoB.getDouble("price_"));
                udB.setValue("ori_num_", uoB.getDouble("ori_num_"));
                udB.setValue("ori_price_", uoB.getDouble("ori_price_"));
                udB.setValue("remark_", uoB.getString("remark_"));
                udB.post();
            }
            // Commit after all lines.
            tx.commit();
        }
        // Returns the number and the customer's corp.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        dataOut.head().setValue("CusCorpNo_", cusCorpNo);
        return dataOut.setOk();
    }
}
