/*
 * Serves purchase (DA) and outsourcing (DB) orders, each stored as a PurH head with PurB lines. It
 * saves drafts, confirms, revokes and voids orders, closes and reopens lines, changes quantity,
 * price and delivery date, splits orders, keeps lot-number details, and feeds many searches,
 * reports and print layouts. Most public methods read parameters from dataIn's head and rows, work
 * through MysqlQuery or BuildQuery record sets, and answer through dataOut or a new DataSet.
 * Quantity effects on stock planning are collected as MrpNumStockData entries in an UpdateManager
 * holding a StockTotalBook, and execute() applies them before the transaction commits. append,
 * modify and update_status share one per-corp Locker key, so for one account set these writes run
 * one at a time, and confirmed orders are pushed to ERP through SyncERP.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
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
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableAutoFinishDA;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.admin.options.corp.OrdToPurFinal;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.AllowChangeNumOriUPFree;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.MsgSubManageImpl;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.trade.purchase.PurLog;
import site.obvoro.common.trade.purchase.PurLogType;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.task.vine.queue.CheckPartMRPData;
import site.obvoro.task.vine.queue.QueueCheckPartMRPNum;
import site.obvoro.trade.api.ApiTranDA;

/**
 * Prototype scope means every Application.getBean lookup returns a fresh instance with its own
 * dataIn and dataOut. UpdateStatus1 and splitDADetail rely on this: they obtain a second service
 * object, fill its input and call it without disturbing the caller's own input and output.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈刚", date = "2024-04-15")
public class TAppTranDA extends CustomService implements ApiTranDA {

    /**
     * Injected helper used wherever the FrmCurrencyRate menu is ordered. It rounds amounts to a
     * currency's format through formatAmount and names the base currency through
     * getDefaultCurrency, which is how head TOriAmount_ becomes an amount in the base currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Creates one new order, head plus all lines, from dataIn inside a single transaction, and
     * returns the stored head and lines in dataOut. The insert permission is skipped when the head
     * flag isAsync is set, so internal asynchronous callers can create orders without a user
     * grant.
     */
    @Description("添加采购订单单身记录")
    public boolean append() throws ServiceException, DataException {
        // Both conditions must hold to refuse: the user lacks purchase.order insert and the call
        // is not asynchronous. fail() returns false with the message instead of throwing.
        if (!SecurityPolice.check(this, "purchase.order", "insert")
                && !dataIn().head().getBoolean("isAsync"))
            return this.fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));

        // The lock key is the corp number plus "DA" under the MRPAutoLocker group, which is the
        // same key modify and update_status use. Saves, edits and status changes of one account
        // set's orders therefore cannot interleave their MRP quantity updates.
        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
            // 保存前自动核定锁
            if (!lock.requestLock("采购订单添加单身", 3000))
                throw new WorkingException(lock.message());

            // A new order is always written as a draft, so input that claims to be already in
            // force is rejected before anything is stored.
            DataRow headIn = this.dataIn().head();
            if(headIn.getBoolean("Final_")){
                throw new DataQueryException("调用错误，不能保存已生效的数据！");
            }

            // Only PayType_ 1 is accepted; any other value, including a missing one that reads as
            // 0, stops the save.
            if(headIn.getInt("PayType_") != 1){
                throw new DataQueryException("收款方式错误，系统只支持月结收款方式！");
            }

            // Read once; the warehouse control mode decides below whether the head warehouse is
            // forced and where each line's CWCode_ comes from.
            TWHControl whs = TWHControl.getWHControl(this);
            // The cost corp is the given CostCorpNo_ or else the corp this user belongs to. It is
            // used both to build the order number and to fill the head's CostCorpNo_, so the two
            // always agree.
            String corpNo = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            // An unknown or missing TB_ falls back to DA, so a caller that omits the type gets a
            // purchase order rather than an error.
            TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.DA);
            // 保存前检查是否有单号，没有则自动生产
            if ("".equals(tbNo)) {
                if ("".equals(corpNo)) {
                    tbNo = BuildTBNo.CreateOfTB(this, tb);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, tb, corpNo);
                }
            }
            // setMaximum(0) keeps the select from loading stored rows, so the query serves only as
            // an empty, writable PurH record set for the append below.
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.setMaximum(0);
            headQuery.add("select * ");
            headQuery.add("from %s ", "PurH");
            headQuery.open();

            // Same zero-row technique for PurB; lines appended to this set become the new order's
            // lines.
            BuildQuery bodyQuery = new BuildQuery(this);
            bodyQuery.setMaximum(0);
            bodyQuery.add("select * ");
            bodyQuery.add("from %s ", "PurB");
            bodyQuery.open();

            MysqlQuery dsH = headQuery.dataSet();
            dsH.append();
            // A new GUID per head keeps ID_ unique even though TBNo_ can be supplied by the
            // caller.
            dsH.setValue("ID_", Utils.newGuid());
            dsH.setValue("CorpNo_", this.getCorpNo());
            dsH.setValue("TB_", tb.name());
            dsH.setValue("TBNo_", tbNo);
            // exists() tests for the field, not for a value, so a TBDate_ field that is present
            // but empty is still copied; only an absent field means today.
            dsH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            dsH.setValue("PayType_", headIn.getInt("PayType_"));
            dsH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            dsH.setValue("Tax_", headIn.getDouble("Tax_"));
            dsH.setValue("SupCode_", headIn.getString("SupCode_"));
            // RecCode_ is copied only when the field is present; a blank receiver then falls back
            // to the supplier so prints and searches always have a receiver to show.
            if (headIn.exists("RecCode_")) {
                headQuery.dataSet().copyRecord(headIn, new String[]{"RecCode_"});
                if ("".equals(Utils.trim(dsH.getString("RecCode_"))))
                    dsH.setValue("RecCode_", dsH.getString("SupCode_"));
            }
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            dsH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            dsH.setValue("Remark_", headIn.getString("Remark_"));
            dsH.setValue("Currency_", headIn.getString("Currency_"));
            dsH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            // Status_ 0 with Final_ false marks the head as a draft; only UpdateStatus1 later sets
            // 1 and true.
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            // Without an input delivery date the head gets the order date plus seven days, e.g. an
            // order dated day 10 is due on day 17. Lines without their own date inherit this
            // value.
            dsH.setValue("ReceiveDate_", headIn.hasValue("ReceiveDate_") ? headIn.getFastDate("ReceiveDate_")
                        : dsH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 7));
            dsH.setValue("IsReturn_", false);

            // ERPControl_ starts at 0, the same value the confirm and void paths reset it to when
            // the order changes state.
            dsH.setValue("ERPControl_", 0);
            dsH.setValue("UpdateUser_", getUserCode())
                    .setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : getUserCode())
                    .setValue("AppDate_", new Datetime());
            // UpdateKey_ gets a fresh GUID on every insert; body rows get their own through
            // initPurB.
            dsH.setValue("UpdateKey_", Utils.newGuid());
            dsH.setValue("WHCode_", headIn.getString("WHCode_"));//所有单据均要自带仓别进来，不局限于母件或单身仓库管控
            dsH.setValue("MakeToDA_", headIn.getBoolean("MakeToDA_"));
            
            if(headIn.hasValue("MakeNo_")){
                dsH.setValue("MakeNo_", headIn.getString("MakeNo_"));
            }
            
            // Stored after the optional fields so the resolved cost corp, not the raw input, ends
            // up on the head.
            dsH.setValue("CostCorpNo_", corpNo);

            // With no warehouse control the head always carries a fixed default warehouse name, so
            // the empty-warehouse check below can only fail under head or body control.
            if (whs == TWHControl.whcNone)
                dsH.setValue("WHCode_", "仓库");

            // The check runs after all field copies so it sees the final warehouse, including the
            // forced default; throwing here leaves the method before the transaction commits.
            String whCode = dsH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }
            // The head is posted before the lines are written, so the Purh entity lookup further
            // down can find this order by number inside the same transaction.
            dsH.post();

            // Walks the body set and deletes whatever rows it holds, so only rows appended from
            // dataIn exist in it afterwards.
            MysqlQuery dsB = bodyQuery.dataSet();
            dsB.first();
            while (!dsB.eof()){
                dsB.delete();
            }

            // Stock changes are booked in the month of the order date; each line adds an
            // MrpNumStockData entry, and execute() after the loop applies them all at once.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            //检测数据
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            //需要服务端重新对采购订单单身单价和采购单位率进行赋值已免出错

            //优化每笔记录都要搜索一次保存或回写的情况
            String supCode = headIn.getString("SupCode_");
            // Input is limited to 500 lines just above. Prices for every part are prepared in one
            // pass here, so price.of inside the loop reads prepared data instead of querying per
            // line.
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Only part codes are needed at this stage; quantities are passed later when the
            // tiered price is chosen.
            this.dataIn().forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 单头金额合计
            double toriAmount = 0;
            // Running totals of line amounts, used after the loop to set the head's Amount_,
            // TOriAmount_ and BoxAmount_.
            double tboxAmount = 0;
            // The for loop uses first() then fetch() as its test, so the body runs once per dataIn
            // row and stops after the last one.
            for (dataIn().first(); dataIn().fetch(); ) {
                DataRow dataRow = this.dataIn().current();
                dsB.append();
                // Sets receipt counters, finish and approval flags to their starting values before
                // the caller-supplied fields are copied over them.
                this.initPurB(dsB);
                dsB.setValue("CorpNo_", getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                // Without an It_ field the line number is the row's position in the body set, e.g.
                // the third appended line gets It_ 3.
                dsB.setValue("It_", dataRow.exists("It_") ? dataRow.getInt("It_") : dsB.recNo());
                dsB.setValue("PartCode_", dataRow.getString("PartCode_"));
                dsB.setValue("Desc_", dataRow.getString("Desc_"));
                dsB.setValue("Spec_", dataRow.getString("Spec_"));
                dsB.setValue("Num_", dataRow.getDouble("Num_"));
                dsB.setValue("Unit1_", dataRow.getString("Unit1_"));
                dsB.setValue("Rate1_", dataRow.getDouble("Rate1_"));
                dsB.setValue("Num1_", dataRow.getDouble("Num1_"));
                // Missing requested and spare quantities default to 0. SpareNum_ above 0 later
                // marks the line as a free item with a zero amount.
                dsB.setValue("ReqNum_", dataRow.exists("ReqNum_") ? dataRow.getDouble("ReqNum_") : 0);
                dsB.setValue("SpareNum_", dataRow.exists("SpareNum_") ? dataRow.getDouble("SpareNum_") : 0);
                dsB.setValue("ODNo_", dataRow.getString("ODNo_"));//跟踪单号
                dsB.setValue("ODIt_", dataRow.getInt("ODIt_"));
                dsB.setValue("Unit_", dataRow.getString("Unit_"));
                dsB.setValue("OriUP_", dataRow.getDouble("OriUP_"));
                // A missing list price (GoodUP_) is taken to equal the unit price, which makes the
                // default discount 1 consistent with it.
                dsB.setValue("GoodUP_", dataRow.exists("GoodUP_") ? dataRow.getDouble("GoodUP_") : dataRow.getDouble("OriUP_"));
                dsB.setValue("Discount_", dataRow.exists("Discount_") ? dataRow.getDouble("Discount_") : 1);
                // An amount supplied by the caller wins; otherwise it is unit price times quantity
                // passed through roundTo, e.g. 12.5 × 4 = 50.
                if (dataRow.exists("OriAmount_"))
                    dsB.setValue("OriAmount_", dataRow.getDouble("OriAmount_"));
                else
                    dsB.setValue("OriAmount_", Utils.roundTo(dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
                // The box amount follows the same rule with the box quantity Num1_ and the line's
                // BoxOriUP_ value.
                if (dataRow.exists("BoxOriAmount_"))
                    dsB.setValue("BoxOriAmount_", dataRow.getDouble("BoxOriAmount_"));
                else
                    dsB.setValue("BoxOriAmount_", Utils.roundTo(dsB.getDouble("Num1_") * dsB.getDouble("BoxOriUP_"), -2));
                dsB.setValue("Remark_", dataRow.getString("Remark_"));
                // A line counts as approved unless the caller sends Approval_ explicitly false.
                dsB.setValue("Approval_", !dataRow.exists("Approval_") || dataRow.getBoolean("Approval_"));
                // A line's own delivery date is used for that line. When the first input row has
                // one, it is also copied to the head, so the head shows the first line's date.
                if (dataRow.exists("ReceiveDate_")) {
                    dsB.setValue("ReceiveDate_", dataRow.getFastDate("ReceiveDate_"));
                    if (dataIn().recNo() == 1) {
                        dsH.edit();
                        dsH.setValue("ReceiveDate_", dataRow.getFastDate("ReceiveDate_"));
                        dsH.post();
                    }
                } else
                    dsB.setValue("ReceiveDate_", dsH.getFastDate("ReceiveDate_"));
                // A negative quantity stops the whole save; the message names purchase or
                // outsourcing according to the order type.
                if (dsB.getDouble("Num_") < 0)
                    throw new DataValidateException(String.format("%s数量不允许小于0", tb.equals(TBType.DA) ? "采购" : "委外"));

                // 修正采购率及数量
                if (dataRow.getDouble("Rate1_") == 0)
                    dsB.setValue("Rate1_", 1.0).setValue("Num1_", dataRow.getDouble("Num_"));
                // 修正单身折扣及货品单价
                if (dsB.getDouble("Discount_") == 0)
                    dsB.setValue("Discount_", 1.0).setValue("GoodUP_", dataRow.getDouble("OriUP_"));
                // 自动将货品单价修正为阶梯报价金额
                if(SupplyQuotationGrade.isOn(this) && !this.dataIn().head().getBoolean("isAsync")){
                    String partCode = this.dataIn().getString("PartCode_");
                    double oriUP = 0;
                    oriUP = price.of(partCode)
                            .orGetCDPrice(this.dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                            .orGetBasePrice()
                            .orElse(this.dataIn().getDouble("OriUP_"));
                    // Discount is the new price over the list price, formatted to at most two
                    // decimals, e.g. 9 over 10 gives 0.9; if either value is zero it is 1. A spare
                    // line keeps a zero amount, otherwise the amount is quantity times the new
                    // price.
                    double goodUP = dsB.getDouble("GoodUP_");
                    dsB.setValue("OriUP_", Utils.formatFloat("0.##", oriUP));
                    if (oriUP != 0 && goodUP != 0) {
                        dsB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    } else {
                        dsB.setValue("Discount_", 1);
                    }
                    dsB.setValue("OriAmount_", dsB.getDouble("SpareNum_") > 0 ? 0 : (dsB.getDouble("Num_") * dsB.getDouble("OriUP_")));
                }

                //根据当前营运组织仓库操控方式，给CWCode_赋值
                switch (whs) {
                    case whcNone: //没有启动仓别管理，单身使用母件仓别
                    case whcHead: //按单头仓别管控
                        dsB.setValue("CWCode_", whCode);
                        break;
                    // Under body control each line must carry its own warehouse; one blank line
                    // stops the save.
                    case whcBody: //按单身仓别管控
                        if (!"".equals(Utils.trim(dataRow.getString("CWCode_"))))
                            dsB.setValue("CWCode_", dataRow.getString("CWCode_"));
                        else
                            throw new DataValidateException("单身仓别不允许为空");
                        break;
                }

                // Only purchase orders (DA) register their quantity as incoming purchase in the
                // stock summary; outsourcing lines added here are not booked.
                if (tb.equals(TBType.DA)) {
                    // 登记MRP采购数量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(dsH.getFastDate("TBDate_"));
                    data.setCwCode(dsB.getString("CWCode_"));
                    data.setPartCode(dsB.getString("PartCode_"));
                    data.setPurNum(dsB.getDouble("Num_"));
                }

                // Totals are added after post so they use the final stored amounts, including any
                // repricing above.
                dsB.post();
                //计算单身金额合计
                toriAmount += dsB.getDouble("OriAmount_");
                //计算单身箱装金额合计
                tboxAmount += dsB.getDouble("BoxOriAmount_");
                // Each new line is logged with old quantity 0 and the new quantity, under the
                // purchase or the outsourcing log type.
                if (tb.equals(TBType.DA))
                    PurLog.SavePurLog(this, PurLogType.采购单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"),
                            "增加采购明细");
                else
                    PurLog.SavePurLog(this, PurLogType.委外采购订单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"),
                            "增加委外明细");
            }
            // Applies all collected MRP purchase quantities before the head totals are written and
            // before commit.
            um.execute();

            // Head totals are rewritten only when the lines add up to more than zero; otherwise
            // the head keeps the TOriAmount_ copied from input.
            if(toriAmount > 0){
                // 保存采购单主档的订单金额（原币）
                String daNo = tbNo;
                // The head just posted in this transaction is reopened as an entity by number; a
                // missing order raises DataQueryException.
                EntityOne<Purh> one = EntityOne.open(this, Purh.class, new String[]{daNo}).isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", new Object[]{daNo}));
                Purh item = one.get();
                // Without the currency-rate menu both amounts are the plain line total. With it,
                // Amount_ is formatted in the order currency and TOriAmount_ is total × ExRate_
                // formatted in the base currency, e.g. total 100 at rate 7 gives 700.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    item.setAmount_(toriAmount);
                    item.setTOriAmount_(toriAmount);
                } else {
                    item.setAmount_(currencyRate.formatAmount(this, dsH.getString("Currency_"), toriAmount));
                    item.setTOriAmount_(currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount*dsH.getDouble("ExRate_")));
                }
                item.setBoxAmount_(tboxAmount);
                one.post(item);
            }
            // The caller gets the new head, including any generated TBNo_, plus every stored line.
            this.dataOut().head().copyValues(headQuery.dataSet().current());
            this.dataOut().appendDataSet(bodyQuery.dataSet());

            // 提交事务
            tx.commit();
            return true;
        }
    }

    /**
     * 将当前的dataIn保存到数据库但不过帐
     */
    public boolean modify() throws ServiceException, DataException {
        // Editing requires purchase.order update; unlike append there is no asynchronous bypass
        // for this check.
        if (!SecurityPolice.check(this, "purchase.order", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));

        DataRow headIn = this.dataIn().head();
        // The order number is required, because the method edits an existing order and never
        // creates one.
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataQueryException("单据编号不允许为空！");
        }
        // Input flagged as final is refused unless the head also carries isAync, the flag this
        // method checks for asynchronous callers.
        if (headIn.getBoolean("Final_") && !headIn.getBoolean("isAync")) {
            throw new DataQueryException("调用错误，不能保存已生效的数据！");
        }
        // Collects parts whose line was added or whose quantity changed; after commit they are
        // queued for an MRP check for one account set.
        Set<String> partCodes = new HashSet<>();

        TWHControl whs = TWHControl.getWHControl(this);
        // Same per-corp DA lock as append and update_status, so concurrent saves of one account
        // set's orders are serialized.
        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
            if (!lock.requestLock("采购订单增加/修改/删除", 3000)) {
                throw new WorkingException(lock.message());
            }

            // The stored head is loaded by corp and number; a missing order raises
            // TBNoNotFindException.
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", this.getCorpNo(), escapeText(tbNo));
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            // 判断状态，若已经确认则不让保存
            if (!cdsTranH.eof()) {
                if (!headIn.getBoolean("isAync")) {
                    if (cdsTranH.getInt("Status_") == 1) {
                        throw new DataQueryException("已确认的单据不可以进行修改保存！");
                    } else if (cdsTranH.getInt("Status_") == 2) {
                        throw new DataQueryException("该单据在签核中，不允许修改，请刷新页面");
                    }
                }
            }
            // Lines are loaded in It_ order using the stored head's corp, so locate by It_ below
            // matches input rows to stored lines.
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurB", cdsTranH.getString("CorpNo_"), escapeText(tbNo));
            cdsTranB.add("order by It_");
            cdsTranB.open();
            cdsTranH.edit();
            // The order date changes only when a non-empty TBDate_ is sent.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }

            // Head amounts are first copied from input and then overwritten by the recomputed
            // totals at the end of the method.
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));

            // A blank receiver falls back to the supplier, the same rule as in append.
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, "RecCode_");
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
                }
            }
            // A head delivery date earlier than the order date is rejected. Without one, the head
            // gets the input order date plus three days.
            if (headIn.hasValue("ReceiveDate_")) {
                if (headIn.getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0) {
                    throw new DataValidateException("订单交期小于此单的单据日期，不允许执行！");
                }
                cdsTranH.setValue("ReceiveDate_", headIn.getString("ReceiveDate_"));
            } else {
                cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            }
            // ManageNo_ longer than 30 characters is rejected; otherwise it is copied, which also
            // allows clearing it.
            if (headIn.hasValue("ManageNo_") && headIn.getString("ManageNo_").length() > 30) {
                throw new DataValidateException("管理编号长度不允许超过30！");
            } else {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            // With no warehouse control the head is forced to the fixed default warehouse, as in
            // append.
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            cdsTranH.post();

            // The head is already posted, but this check still runs before commit, so a blank
            // warehouse aborts the whole edit.
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }

            // Stock effects are booked in the month of the stored order date, which may just have
            // been changed above.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook()); // 预计增加对应的仓库的新增数量

            // 决定写入到分类日志中的分类编号
            PurLogType logType = tbNo.startsWith(TBType.DA.name()) ? PurLogType.采购单 : PurLogType.委外采购订单;

            //如果单身记录不在dataIn，就删除单身记录
            cdsTranB.first();
            // Stored lines whose It_ is missing from input are removed. For DA orders their
            // quantity is booked back as negative purchase, and each removal is logged as old
            // quantity to 0.
            dataIn().first();
            while (cdsTranB.fetch()) {
                if (!dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    if (tbNo.startsWith(TBType.DA.name())) {
                        // 处理库存变化
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setPurNum(cdsTranB.getDouble("Num_") * -1d);
                    }
                    PurLog.SavePurLog(this, logType, tbNo, cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), 0, String.format("修改时删除%s明细", logType.name()));

                    cdsTranB.delete();
                }
            }

            // 检查单身记录数量
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // More than 500 lines is rejected unless CustomerList allows this account set to skip
            // the limit.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500
                    && !CustomerList.skip500BodyVerify(this));
            //批量获取供应商价格
            String supCode = headIn.getString("SupCode_");
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));
            double toriAmount = 0, tboxAmount = 0;

            // Each input row either updates the stored line with the same It_ or appends a new
            // line under that number.
            dataIn().first();
            while (dataIn().fetch()) {
                double num = dataIn().getDouble("Num_");
                int it = dataIn().getInt("It_");
                // For an existing line, num becomes the change rather than the new total, e.g. 10
                // stored and 15 sent gives +5. That difference is what is booked to MRP further
                // down.
                if (cdsTranB.locate("It_", it)) {
                    // Only real quantity changes are logged and queued for the MRP check; edits to
                    // other fields are not.
                    if (num != cdsTranB.getDouble("Num_")) {
                        PurLog.SavePurLog(this, logType, tbNo, dataIn().getString("PartCode_"),
                                cdsTranB.getDouble("Num_"), dataIn().getDouble("Num_"),
                                String.format("修改%s明细", logType.name()));
                        partCodes.add(dataIn().getString("PartCode_"));
                    }
                    // 补库存时-变量里面记录差值
                    num -= cdsTranB.getDouble("Num_");
                    cdsTranB.edit();
                } else {
                    // A new line takes corp, order number and Final_ from the head, gets a fresh
                    // UpdateKey_, and num keeps the full new quantity for booking.
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.setValue("SupAccept_", dataIn().getInt("SupAccept_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());

                    PurLog.SavePurLog(this, logType, tbNo, dataIn().getString("PartCode_"), 0,
                            dataIn().getDouble("Num_"), String.format("修改时增加%s明细", logType.name()));
                    partCodes.add(dataIn().getString("PartCode_"));
                }

                // Tiered repricing runs only when the stored quantity differs from the input
                // (always true for a new line with a nonzero quantity) and no currency menu is
                // ordered. The price chain is quantity tier, then base price, then input price.
                if (SupplyQuotationGrade.isOn(this) && cdsTranB.getDouble("Num_") != dataIn().getDouble("Num_") && !isOrderMenu) {
                    String partCode = dataIn().getString("PartCode_");
                    double oriUP = 0;
                    oriUP = price.of(partCode)
                            .orGetCDPrice(dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                            .orGetBasePrice()
                            .orElse(dataIn().getDouble("OriUP_"));
                    // The new price and discount are written back into the input row, so the field
                    // copies below store them. Discount is rounded to two places, e.g. 9 over 12
                    // gives 0.75.
                    double goodUP = dataIn().getDouble("GoodUP_");
                    dataIn().setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    if (oriUP == 0 || goodUP == 0) {
                        dataIn().setValue("Discount_", 1);
                    } else {
                        dataIn().setValue("Discount_", Utils.roundTo(oriUP / goodUP, -2));
                    }
                    dataIn().setValue("OriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : dataIn().getDouble("Num_") * dataIn().getDouble("OriUP_"));
                }

                // From here the input row overwrites the line's descriptive, quantity and price
                // fields, whether the line is new or existing.
                cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("Unit1_", dataIn().getString("Unit1_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn().getDouble("SpareNum_"));
                //原材料0元 增值0元
                if ((dataIn().getDouble("OriUP_") == 0) && ("204017".equals(this.getCorpNo()))) {
                    cdsTranB.setValue("GoodUP_", 0);
                } else {
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                }
                cdsTranB.setValue("Discount_", dataIn().getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn().getDouble("BoxOriUP_"));

                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("ODNo_", dataIn().getString("ODNo_"));
                cdsTranB.setValue("ODIt_", dataIn().getInt("ODIt_"));

                // A head delivery date overrides every line. Otherwise a line's own date must not
                // be earlier than the order date. Without either, the line gets today plus three
                // days.
                if (headIn.hasValue("ReceiveDate_")) {
                    cdsTranB.setValue("ReceiveDate_", cdsTranH.getFastDate("ReceiveDate_"));
                } else if (dataIn().fields().exists("ReceiveDate_")) {
                    if (dataIn().getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0) {
                        throw new DataValidateException("订单交期小于此单的单据日期，不允许执行！");
                    }
                    cdsTranB.setValue("ReceiveDate_", dataIn().getFastDate("ReceiveDate_"));
                } else {
                    cdsTranB.setValue("ReceiveDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                }
                if (headIn.hasValue("ReceiveDate_")) {
                    cdsTranB.setValue("ReceiveDate_", cdsTranH.getDatetime("ReceiveDate_"));
                }
                // Approval changes only when the input carries an Approval_ field; otherwise an
                // existing line keeps its approval.
                if (dataIn().fields().exists("Approval_")) {
                    cdsTranB.setValue("Approval_", dataIn().getBoolean("Approval_"));
                }
                // The negative check runs on the stored value after the copy, so it covers new and
                // existing lines alike.
                if (cdsTranB.getDouble("Num_") < 0) {
                    throw new DataValidateException(String.format("%s数量不允许小于0", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                }

                // Received, spare-received and returned quantities come from input, while finish,
                // final and price-control flags are reset to the values of a draft line.
                cdsTranB.setValue("InNum_", dataIn().getDouble("InNum_"));
                cdsTranB.setValue("SpareIn_", dataIn().getDouble("SpareIn_"));
                cdsTranB.setValue("RetNum_", dataIn().getDouble("RetNum_"));
                cdsTranB.setValue("Finish_", 0);
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", 0);
                cdsTranB.setValue("ODManageNo_", dataIn().getString("ODManageNo_"));
                // A zero conversion rate means one unit per box, so Num1_ becomes the plain
                // quantity.
                if (dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                // The box amount is always recomputed from the box quantity and box price, even
                // when input sent a box amount.
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                // A zero discount is forced to 1 and the list price to the unit price, as in
                // append.
                if (cdsTranB.getDouble("Discount_") == 0) {
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("OriUP_"));
                }
                // The warehouse rule matches append: head warehouse for none or head control, the
                // line's own non-blank warehouse for body control.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }
                // 若是采购单（DA开头）则需要返写到物料需求表中
                if (tbNo.startsWith(TBType.DA.name())) {
                    // 处理库存变化
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(num); // 修改后与修改前之间的差额
                }
                // Totals are taken from the stored line values after all adjustments, before the
                // line is posted.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");

                cdsTranB.post();
            }
            // Applies the line removals, additions and changes to the stock summary before the
            // head is finalized.
            um.execute();
            // 给表头交期赋值为第一笔单身的交期
            cdsTranB.first();
            // When no head date was sent, the head follows the first line's delivery date if the
            // two differ.
            if (!headIn.hasValue("ReceiveDate_") && !cdsTranB.eof()
                    && cdsTranH.getDatetime("ReceiveDate_").compareTo(cdsTranB.getDatetime("ReceiveDate_")) != 0) {
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", cdsTranB.getString("ReceiveDate_"));
                cdsTranH.post();
            }

            // Head amounts are recomputed from line totals; with the currency menu TOriAmount_ is
            // total × ExRate_ in the base currency.
            cdsTranH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", tboxAmount);
            cdsTranH.post();
            // After removals the line numbers are made consecutive again before the lines are
            // returned.
            setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }

        // Runs only after the transaction block has finished without an exception. For one account
        // set, each changed part is queued locally for an MRP quantity check against this order.
        if ("240001".equals(this.getCorpNo())) {
            partCodes.forEach(code -> new QueueCheckPartMRPNum()
                    .appendToLocal(this, new CheckPartMRPData(code, tbNo)));
        }

        return true;
    }

    // 给单身的It_序号重新进行赋值
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * 从采购单指定明细中拆分出指定数量，另存为一笔新的明细
     */
    @Deprecated
    public boolean Split_DA() throws DataQueryException {
        // Works on one line given in the head by TBNo_ and It_: it lowers that line by Num_ and
        // appends a new line with Num_, in one transaction and without the order lock.
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            String ACWCode = "";
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");
            double ANum = headIn.getDouble("Num_");
            boolean Approval = headIn.getBoolean("Approval_");

            cdsTranB.clear();
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "PurB", this.getCorpNo(), escapeText(ATBNo));
            cdsTranB.open();

            // A wrong It_ skips all changes, and the method still commits and returns true.
            if (cdsTranB.locate("It_", AIt)) {
                // Logged as old quantity to old minus the split, e.g. 10 split by 4 logs 10 to 6.
                PurLog.SavePurLog(this, PurLogType.拆分采购单, ATBNo, cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"), cdsTranB.getDouble("Num_") - ANum, "拆分采购明细修改采购明细");
                // The requested quantity is reduced only while it stays above zero; the original
                // value is passed on so the new line gets the remainder.
                double reqNum = cdsTranB.getDouble("ReqNum_");
                cdsTranB.edit();
                if ((cdsTranB.getDouble("ReqNum_") - ANum) > 0) {
                    cdsTranB.setValue("ReqNum_", (cdsTranB.getDouble("ReqNum_") - ANum));
                }
                cdsTranB.setValue("Num_", (cdsTranB.getDouble("Num_") - ANum));
                cdsTranB.post();

                // The new line's warehouse is the original line's warehouse, or the head warehouse
                // when the line has none.
                if (!"".equals(cdsTranB.getString("CWCode_"))) {
                    ACWCode = cdsTranB.getString("CWCode_");
                } else {
                    MysqlQuery cdsTranH = new MysqlQuery(this);
                    cdsTranH.clear();
                    cdsTranH.add("select WHCode_ from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", this.getCorpNo(), escapeText(ATBNo));
                    cdsTranH.open();
                    if (!cdsTranH.eof()) {
                        ACWCode = cdsTranH.getString("WHCode_");
                    }
                }

                // The new line reuses the original line's part, unit price and order number with
                // the split quantity.
                AppendPurB1(cdsTranB, cdsTranB.getString("TBNo_"), cdsTranB.getString("PartCode_"), ANum,
                        cdsTranB.getDouble("OriUp_"), Approval, ACWCode, reqNum);
            }

            tx.commit();
        }
        return true;
    }

    // 结案反结案
    public boolean update_finish() throws ServiceException, DataException {
        // Closes (Value 2) or reopens (Value 0) each order line given in dataIn and adjusts the
        // open purchase quantity booked for stock planning, then uploads the change to ERP.
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // Close and reopen are granted separately on the purchase.report.process passport and
            // checked per row below.
            PassportRecord passport = new PassportRecord(this, "purchase.report.process");

            // 取出与本次查询单号相关的数据
            List<String> tbNos = this.dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "PurH");
            dsH.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();

            // 取当前时间的前6个月的1日
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            if ("131001".equals(this.getCorpNo())) {
                endDate = new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toFastDate();
            }

            // 2表示结案，0表示反结案
            this.dataIn().first();
            // Each row gives TBNo_, It_, the target state in Value and a remark stored as
            // FinishRemark_.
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
                // The head and the line must exist, and the line must already be confirmed; drafts
                // and voided orders cannot be closed.
                DataValidateException.stopRun(String.format("订单 %s 不存在", tbNo), !dsH.locate("TBNo_", tbNo));
                DataValidateException.stopRun(String.format("订单 %s-%s 不存在", tbNo, it), cdsPurB.eof());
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
                        // A user without close rights gets fail() in the middle of the loop; the
                        // method returns before commit, so earlier rows are not committed.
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
                            // Nothing is booked when the open quantity is zero or negative, or
                            // when the order date falls before the cut-off month.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                MrpNumStockData data = um.add(new MrpNumStockData());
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
                        // A user without reopen rights gets the same failure path as for closing,
                        // before commit.
                        if (!passport.isCancel()) {
                            return this.fail("您没有订单反结案的权限");
                        }
                        cdsPurB.edit();
                        // A fully received line reopens as finished (1); otherwise it reopens as
                        // open (0).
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
                            // Reopening books the still-open quantity back, mirroring the
                            // reduction made when the line was closed.
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                MrpNumStockData data = um.add(new MrpNumStockData());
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
                    default:
                        throw new DataQueryException("非法的状态变更!");
                }

                // For an outsourcing order that is not MakeToDA_, the line's finish state is
                // copied to the confirmed production order line it points at.
                if (tbNo.startsWith(TBType.DB.name()) && !dsH.getBoolean("MakeToDA_")) {
                    String ordNo = cdsPurB.getString("ODNo_");
                    String ordIt = cdsPurB.getString("ODIt_");
                    // The line must reference a production order and line; the referenced line
                    // must exist under a confirmed head with the same part.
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
            // All queued stock changes of every row are applied together.
            um.execute();
            // 创建上传ERP的记录，并指定执行上传操作
            SyncERP sync = new SyncERP(this);
            DataSet ds = this.dataIn();
            // dataIn itself gets the operator and time added to every row before it is uploaded as
            // the FinishDA record.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishDA", ds);
            // Committed only after the ERP upload has been created, so a failure there leaves
            // nothing committed.
            tx.commit();
            return true;
        }
    }

    /**
     * Dispatches on the head's Status_: -1 voids, 0 revokes and 1 confirms the order TBNo_; any
     * other value is rejected.
     */
    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Same per-corp DA lock as append and modify, so status changes cannot overlap saves of
        // the same account set.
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
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // Committed only when the chosen routine returns true; each routine otherwise throws,
            // which leaves the method before commit.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }

    /**
     * Lists order heads with filters taken from dataIn's head and fills supplier names, salesman
     * name, workflow record and rejection remark for each result row.
     */
    public boolean search() throws ServiceExecuteException, DataException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        // Filters on the order type only when TB_ has a value.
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

        // With ShowAllCus on, the AppUser_ filter comes from input; otherwise users only see
        // orders they created themselves.
        if (ShowAllCus.isOn(this)) {
            f.byField("ph.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("ph.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("ph.SupCode_", headIn.getString("SupCode_"));
        }
        // A Status_ above -2 matches exactly, including -1 for void. A value of -2 or below
        // returns every non-void order.
        if (headIn.hasValue("Status_")) {
            // 传入-2，表示未审核才不包含作废，传入具体-1，表示放行作废
            if (headIn.getInt("Status_") > -2)
                f.byField("ph.Status_", headIn.getInt("Status_"));
            else
                f.byParam("ph.Status_>-1");
        }

        // 系统是否配置了历史数据隐藏，以及隐藏的日期
        Variant ADay = new Variant();
        // When hiding history is configured, orders older than today minus the configured number
        // of days are excluded, e.g. 90 days hides anything earlier than 90 days ago.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(ph.TBDate_>='%s')", new FastDate()
                    .inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        FastDate startDate = headIn.getFastDate("TBDate_From");
        FastDate endDate = headIn.getFastDate("TBDate_To");

        // With notGtOneYear and both bounds set, a To date later than From plus one year is
        // rejected.
        if (headIn.hasValue("notGtOneYear") && headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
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
        // Any value in ERPControl_ restricts the list to orders that still have an open line
        // (Finish_ 0).
        if (headIn.hasValue("ERPControl_")) {
            f.byParam(String.format("exists(select Finish_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ " +
                            "and Finish_=0)",
                    "PurB", this.getCorpNo()));
        }
        // 最大限制查询数量，最多50000条
        if (headIn.hasValue("MaxRecord_")) {
            // The caller may lower the row limit, but never raise it above 50000.
            final int maxRecord = headIn.getInt("MaxRecord_");
            f.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        }
        f.add("select ph.ID_,ph.TBNo_,ph.TBDate_,ph.Status_,ph.TOriAmount_,ph.Tax_,ph.PrintTimes_,ph.RecCode_,");
        f.add("ph.Currency_,ph.ExRate_,ph.SalesCode_,ph.ManageNo_,ph.Remark_,ph.Final_,ph.TB_,ph.ReceiveDate_,ph.UpdateDate_,");
        f.add("ph.SupCode_,ph.ERPControl_,ph.AppUser_,ph.IsReturn_,ph.SumNum_,ph.PayRemark_,ph.WHCode_");
        f.add("from %s ph ", "PurH");
        // The inner join drops orders whose supplier record is missing.
        f.add("inner join %s si on ph.CorpNo_=si.CorpNo_ and ph.SupCode_=si.Code_ ", "supinfo");
        f.setOrderText("order by ph.TBNo_ desc");
        var cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        // Supplier names come from a batch cache rather than a per-row query.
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
            // Orders under review (Status_ 2) get their workflow audit record, with HTML line
            // breaks turned into spaces.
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
        // Updates the material list of the work order OrdNo_ after purchasing, one row per input
        // part.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String AOrdNo = headIn.getString("OrdNo_"); // 工作令单
            // Without a work order there is nothing to update, so it commits and succeeds at once.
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
                // A part already on the list gets new requested and dull quantities; a part not on
                // it is added as a new row and its NeedNum_ is booked as planned quantity in the
                // default warehouse.
                if (f.dataSet().locate("PartCode_", this.dataIn().getString("PartCode_"))) {
                    f.dataSet().edit();
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("DullAdd_", this.dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                } else {
                    // 增加结存数
                    MrpNumStockData data = um.add(new MrpNumStockData());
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
                f.dataSet().post();
                this.dataIn().next();
            }
            // Planned quantities are applied before commit, in the same transaction as the list
            // rows.
            um.execute();
            tx.commit();
            return true;
        }
    }

    private String getExistsPurNo(String supCode) {
        // Returns the existing draft order for this supplier as found by MakeList_toDA, with an
        // empty second argument; an empty result means there is no cart.
        MakeList_toDA obj = new MakeList_toDA(this);
        return obj.getExistsPurNo(supCode, "");
    }

    /**
     * Loads one order's head and lines into dataOut with names, stock, lead-time flags and
     * optional images. A missing order returns false with a message instead of throwing.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ATBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("错误的调用，%s单单号不允许为空！",
                ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外"), Utils.isEmpty(ATBNo));

        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("CorpNo_", this.getCorpNo());
        headQuery.byField("TBNo_", ATBNo);
        headQuery.add("select * From %s", "PurH");
        MysqlQuery cdsPurH = headQuery.open();
        if (cdsPurH.eof()) {
            this.setMessage(String.format("没有找到%s单 %s", ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外", ATBNo));
            return false;
        }

        MysqlQuery mq = null;
        // Only two account sets load the work-order material remarks, which later feed UseNum and
        // MakeNum.
        if ("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())) {
            mq = new MysqlQuery(this);
            mq.add("select PartCode_,Remark_ from %s", "MakeListB");
            mq.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", cdsPurH.getString("MakeNo_")).build();
            mq.openReadonly();
        }

        dataOut().head().copyValues(cdsPurH.current());
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // Receiver and supplier names are both short names from one supplier batch cache.
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("RecCode_")));

        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("SupCode_")));
        String appUser = cdsPurH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsPurH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String salesCode = cdsPurH.getString("SalesCode_");
        dataOut().head().setValue("SalesName", UserList.getName(salesCode));

        BuildQuery bodyQuery = new BuildQuery(this);
        bodyQuery.byField("b.CorpNo_", this.getCorpNo());
        bodyQuery.byField("b.TBNo_", ATBNo);
        // An optional Finish_ filter limits the lines to one finish state.
        if (headIn.hasValue("Finish_")) {
            bodyQuery.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        bodyQuery.add("select b.*,pi.PurFrontDay_,pi.Unit_,pi.Volume_,s.PlanNum_,pi.FileNum_,s.Stock_");
        bodyQuery.add("from %s b ", "PurB");
        // Inner joins with PartInfo and PartStock drop lines whose part or stock record is
        // missing.
        bodyQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        bodyQuery.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.PartCode_=s.Code_ ", "PartStock");
        bodyQuery.setOrder("order by b.It_");
        MysqlQuery cdsPurB = bodyQuery.open();
        dataOut().appendDataSet(cdsPurB);

        dataOut().fields().add("IsFree_");
        // Head dates are read once for the lead-time test inside the loop.
        Datetime tbDate = dataOut().head().getFastDate("TBDate_");
        Datetime receiveDate = dataOut().head().getFastDate("ReceiveDate_");

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Images are loaded once for all distinct parts on the order.
            List<String> partCodes = dataOut().records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        for (dataOut().first(); dataOut().fetch(); ) {
            // A missing box quantity is derived from the quantity and a nonzero rate, rounded by
            // roundTo, e.g. 12 at rate 4 gives 3.
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            int purFrontDay = dataOut().getInt("PurFrontDay_");
            // The head is tagged PurFrontTag when any line's order date plus its purchase lead
            // days is still before the head delivery date, e.g. day 1 plus 5 lead days is before
            // day 10.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                dataOut().head().setValue("PurFrontTag", true);
            }

            if (showPartImage) {
                dataOut().setValue("ImgUrl_", partImage.getPartImage(dataOut().getString("PartCode_")));
            }

            // Price per volume unit, 0 when the part has no volume, e.g. price 20 and volume 4
            // give 5.
            dataOut().setValue("AreaOriUP", dataOut().getDouble("Volume_") == 0 ? 0 : Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("Volume_"), -4));

            // The matching material remark is split on a backtick: the first part becomes UseNum
            // and the second MakeNum, e.g. "3`5" gives 3 and 5. An empty remark sets both to 0.
            if (mq != null && mq.locate("PartCode_", dataOut().getString("PartCode_"))) {
                if (Utils.isEmpty(mq.getString("Remark_"))) {
                    dataOut().setValue("UseNum", 0);
                    dataOut().setValue("MakeNum", 0);
                    continue;
                }
                String[] arr = mq.getString("Remark_").split("`");
                String useNum = arr[0];
                String makeNum = arr[1];
                dataOut().setValue("UseNum", useNum);
                dataOut().setValue("MakeNum", makeNum);
            }
        }
        return true;
    }

    /**
     * Plugin hook for OrdPlanDetail: attachTotalData sees the whole result before the row loop,
     * attachField sees each row afterwards.
     */
    public interface TAppTranDA_OrdPlanDetailImpl extends PluginsImpl {

        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery cdsTranB);

        void OrdPlanDetail_attachField(DataRow dataRow);

    }

    /**
     * Plugin hook for confirmation: validate runs before any line is changed and may stop it;
     * sendMessage runs only under a workflow, after all lines are processed.
     */
    public interface TAppTranDA_UpdateStatus1Impl extends PluginsImpl {

        void UpdateStatus1_validate(IHandle handle, String tbNo) throws DataValidateException;

        default void UpdateStatus1_sendMessage(IHandle handle, MysqlQuery cdsTranH) throws UserNotFindException {

        }
    }

    /**
     * Plugin hook that lets GetDetailData and GetDetailDatas add fields to each printed body row.
     */
    public interface TAppTranDA_GetDetailDataImpl extends PluginsImpl {

        void addBodyField(IHandle handle, DataSet headDs, DataSet dataOut);

    }

    /**
     * Plugin hook run after a void so extensions can remove planning rows tied to the order.
     */
    public interface TAppTranDA_UpdateStatus3Impl extends PluginsImpl {

        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);

    }

    /**
     * Confirms the order tbNo: checks permission, workflow, prices, duplicates and limits, marks
     * every line and the head final, recomputes amounts, then notifies and uploads to ERP. It
     * returns true without confirming when a workflow still needs approvers.
     */
    private boolean UpdateStatus1(CustomService owner, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        String isDA = tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外";
        // Asynchronous calls skip the permission check and the workflow branch. SplitDA suppresses
        // the history entry when splitDADetail confirms its new order.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        boolean isSplitDA = dataIn().head().getBoolean("SplitDA");
        PassportRecord ps = new PassportRecord(owner, "purchase.order");
        DataValidateException.stopRun(String.format("您没有%s订单生效权限，不允许生效单据！", isDA), !ps.isFinish() && !isAsync);

        // 查询该用户是否拥有多币种岗位，有则存在开单货币，无则统一为本位币
        boolean isOrderMenu = CusMenus.isOrderMenu(owner, "FrmCurrencyRate");
        // A second prototype instance opens the order and later updates last suppliers. Both query
        // objects are filled by this call, so the rest of the method works on them.
        TAppTranDA app = Application.getBean(owner, TAppTranDA.class);
        //打开单据
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        //查询原币单价公式
        GetSupProductPrice price = new GetSupProductPrice(this, cdsTranH.getString("SupCode_"));
        cdsTranB.forEach(row -> {
            price.prepare(row.getString("PartCode_"));
        });
        // The stored TB_ must be a known type here; an unknown value throws.
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        //查看是否启用多单位报价功能
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        //---审核流程---//
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                "tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        //审核开关开-》审核流程开且下单状态时
        if (workFlowEnabled && !isAsync) {
            //判断是否全部项目都审核生效 否抛出异常
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!cdsTranB.getBoolean("Approval_"))
                    throw new DataQueryException(String.format("%s清单中包含了未审核的商品, 不允许生效！", isDA));
                validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);
            }
        }
        // When the flow engine reports the flow as not finished, the order moves to review
        // (Status_ 2) and dataOut carries WorkFlow_. The caller then commits that state instead of
        // a confirmation.
        if (workFlowEnabled && !isAsync) {
            //初始化流程引擎处理类
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            //启动流程引擎进行审核
            boolean isEnd = obj.check(cdsTranH.current());//流程结束
            //流程未结束，则调出使其余人审核
            if (!isEnd) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);//复核态
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // Two account sets require a management number before an order can be confirmed.
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            if (Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
                throw new DataValidateException("管理编号不允许为空！");
            }
        }
        // Already confirmed and voided orders cannot be confirmed again.
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataQueryException("不可以重复确认单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException("不可以确认已作废单据！");
        }
        // The body was just opened, so eof here means the order has no lines.
        if (cdsTranB.eof()) {
            throw new DataQueryException("单身记录为空，不允许确认单据！");
        }

        // 调实现类进行单据判断
        List<TAppTranDA_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranDA_UpdateStatus1Impl.class);
        // Each registered plugin may reject the confirmation before any line is changed.
        for (TAppTranDA_UpdateStatus1Impl plugins : pluginsList) {
            plugins.UpdateStatus1_validate(this, tbNo);
        }
        //判断是否存在禁止采购商品，若有禁采商品则不允许单据生效
        validateForbidPur(owner, cdsTranB);
        double fOriAmount = 0, //原币金额
                fBoxOriAmount = 0;//原币箱额
        //原币单价精度
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.DA);
        //保存已经查询过的料号，作为校验单据商品是否重复用
        List<String> items = new ArrayList<>();
        double sum = 0;
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // The duplicate key is part code, free flag and ODManageNo_, e.g. "P1`0`M1". The same
            // part may therefore appear once as paid and once as free, or under different
            // management numbers.
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("ODManageNo_");
            if (items.contains(partCodeFree)) {
                throw new DataQueryException(String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！", cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }
            cdsTranB.edit();
            // Fills zero prices from supplier quotes and rejects lines that remain at zero unless
            // they are free or customer-supplied.
            validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);

            DataValidateException.stopRun(String.format("%s清单中包含了未审核的商品, 不允许生效！", isDA), !cdsTranB.getBoolean("Approval_"));
            // Line quantities are summed into the head's SumNum_.
            sum += cdsTranB.getDouble("Num_");
            cdsTranB.setValue("Final_", true);   //更新单身 Final_ 字段 判断是否生效

            // Amounts are recomputed as quantity × price, except one account set that keeps stored
            // amounts. With the currency menu they are formatted in the order currency.
            if (!isOrderMenu) {
                // 该帐套不重算原币金额
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                // 该帐套不重算原币金额
                if (!"224023".equals(getCorpNo())) {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }

            // 未开启多单位报价 原币箱额=原币金额
            if (!multiQuote) {
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0) {
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                }
            }

            // Any spare quantity makes the line free, so both amounts become zero.
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OriAmount_", 0);
                //原币箱额也要改
                cdsTranB.setValue("BoxOriAmount_", 0);
            }
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
            //判断是否是委外，若是委外则检查委外数量是否大于生产数量
            if (tb.equals(TBType.DB) && !cdsTranH.getBoolean("MakeToDA_") && !Utils.isEmpty(cdsTranB.getString("ODNo_"))) {
                EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                        .isEmptyThrow(() -> new DataQueryException("供应商不存在！"));
                if (!entity.get().getDepute_()) {
                    throw new DataQueryException("不是委外供应商,不允许生效！");
                }
                String ordNo = cdsTranB.getString("ODNo_");
                String ordIt = cdsTranB.getString("ODIt_");
                String partCode = cdsTranB.getString("PartCode_");
                DataRow dataRow = new DataRow();
                searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                if (cdsTranB.getDouble("Num_") + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_")) {
                    throw new DataQueryException(String.format("商品 %s[%s] 的委外数量大于生产数量，不允许生效！", partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                }
            }
            cdsTranB.post();
        }

        // 调实现类发送提醒消息
        if (workFlowEnabled) {
            for (TAppTranDA_UpdateStatus1Impl plugins : pluginsList) {
                plugins.UpdateStatus1_sendMessage(this, cdsTranH);
            }
        }

        // The head becomes confirmed and final, is marked for resync, and keeps the summed
        // quantity. With UpdateTBDateToEffectiveDate on, the order date moves to today.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("SumNum_", sum);
        cdsTranH.setValue("Final_", true);  //更新单头 Final_ 字段 判断是否生效
        cdsTranH.setValue("SyncStatus_", 0);
        if (UpdateTBDateToEffectiveDate.isOn(owner)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        //指定人员
        cdsTranH.setValue("UpdateUser_", dataIn().head().hasValue("UpdateUser_") ? dataIn().head().getString("UpdateUser_") : app.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        // Head amounts use the totals computed above, with TOriAmount_ converted through ExRate_
        // when the currency menu is ordered.
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), fOriAmount));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(owner, currencyRate.getDefaultCurrency(owner), fOriAmount * cdsTranH.getDouble("ExRate_")));
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        cdsTranH.post();

        //写入料件档中的主推供应商字段
        String ASupCode = cdsTranH.getString("SupCode_");
        // Runs after the head is posted as final, because the update only touches parts on final
        // orders.
        app.UpdatePartInfoSupCode(tbNo, ASupCode);
        //推送消息
        if (tb.equals(TBType.DA)) {
            sendPushMsg(owner, cdsTranH);
        }
        //---同步---//
        SyncERP sync = new SyncERP(owner);
        // ERP receives the head and all lines as one TranDA record.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(ds, "TranDA", ds);
        if (!isSplitDA) {
            // 订单确认日志
            String tempStr = String.format("%s 确认了草稿状态的%s订单 %s", owner.getUserCode(), isDA, tbNo);
            HistoryLevel.Year1.append(owner, tempStr);
        }

        //发送确认消息
        Application.getBean(owner, MsgSubManageImpl.class).setTbNo(tbNo).send("finalDA");
        WorkflowConfig.notifyUsers(obj, tbNo, getUserCode());
        return true;
    }

    private void validateOriUP(MysqlQuery cdsTranB, GetSupProductPrice price, String currency,
                               boolean isOrderMenu, boolean multiQuote)
            throws ServiceException, DataValidateException {
        // Customer-supplied parts may keep a zero price, so they are exempt from the zero checks.
        boolean isPartSource3 = cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.客供件;
        // 判断商品单价是否为空，源头来自于：采购费CD价格
        double oriUP = cdsTranB.getDouble("OriUP_");
        // A zero price is looked up: with the currency menu, the quote in the order currency for
        // the quantity; otherwise the quantity tier, then the base price.
        if (oriUP == 0) {
            if (isOrderMenu) {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(currency, cdsTranB.getDouble("Num_")).get();
            } else {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(cdsTranB.getDouble("Num_")).orGetBasePrice().get();
            }
        }
        // With multi-unit quoting the box price is checked as well. At rate 1 it equals the unit
        // price; otherwise it comes from a quote for Unit1_ or falls back to unit price × rate,
        // e.g. 2 × 12 = 24.
        if (multiQuote) {
            double boxOriUP = cdsTranB.getDouble("BoxOriUP_");
            if (boxOriUP == 0 && cdsTranB.getDouble("Rate1_") == 1) {
                boxOriUP = oriUP;
            }
            if (boxOriUP == 0) {
                if (isOrderMenu) {
                    boxOriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(currency, cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                } else {
                    boxOriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                }
            }
            // A zero box price fails unless the line is free or customer-supplied.
            DataValidateException.stopRun("订单清单中包含了单价为零的商品，不允许生效！",
                    boxOriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
            cdsTranB.setValue("BoxOriUP_", boxOriUP);
        }
        // 单价等于0的客供件可以生效,意思是就是不校验客供件的单价是否为零
        DataValidateException.stopRun("订单清单中包含了单价为零的商品，不允许生效！",
                oriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
        // The unit price, looked up or not, is written back to the line being confirmed.
        cdsTranB.setValue("OriUP_", oriUP);
    }

    private void validateForbidPur(IHandle handle, MysqlQuery cdsTranB) throws DataValidateException {
        // Nothing is checked for an empty order.
        cdsTranB.first();
        if (!cdsTranB.eof()) {
            List<String> partCode = new ArrayList<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                partCode.add(cdsTranB.getString("PartCode_"));
            }
            BuildQuery bq = new BuildQuery(handle);
            bq.byField("CorpNo_", getCorpNo());
            // All parts of the order are read in one query, then each line is matched by code.
            bq.byRange("Code_", partCode.toArray(new String[]{}));
            bq.add("select * from %s", "PartInfo");
            MysqlQuery cdsTmp = bq.open();
            StringBuilder msg = new StringBuilder();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (cdsTmp.locate("Code_", cdsTranB.getString("PartCode_"))) {
                    if (cdsTmp.getBoolean("ForbidPur_"))
                        msg.append(String.format("商品[%s,%s]已禁止采购，不允许生效！<br/>", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
            }
            // All blocked parts are reported together in one message, separated by HTML breaks.
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
        }
    }

    /**
     * 我的订货清单
     *
     * @param handle 上下文
     * @param headIn 参数列表：
     *               TBDate_From,TBDate_To,Status0_,NotZero_,TBNo_,CusCode_,RecCode_,SearchText_,Desc_,Spec_,
     *               Class1_,Class2_,Class3_,OutDate_From,OutDate_To,AppUser_,CusPurNo_,SalesCode_,Finish_,
     *               Process_,CWCode_,MaxRecord_,It_,_Export_;
     * @return 订货清单列表
     */
    public DataSet OrdPlanDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取插件列表
        List<TAppTranDA_OrdPlanDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranDA_OrdPlanDetailImpl.class);

        // Builds a detail report of customer order lines (OD) with stock and customer data; prices
        // are selected only when the user may see outgoing prices.
        ReportOptions report = new ReportOptions(this);
        // 查询权限
        boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;

        BuildQuery build = new BuildQuery(this);
        build.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Only sales orders are listed, regardless of other filters.
        build.byField("h.TB_", TBType.OD.name());
        // Status0_ also includes drafts and orders under review; otherwise only confirmed orders
        // are listed.
        if (headIn.getBoolean("Status0_")) {
            build.byRange("h.Status_", new int[]{0, 1, 2});
        } else {
            build.byField("h.Status_", 1);
        }
        if (headIn.getBoolean("NotZero_")) {
            build.byParam("ps.Stock_ > 0");
        }
        if (headIn.hasValue("TBNo_")) {
            build.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            build.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            build.byField("h.RecCode_", headIn.getString("RecCode_"));
        }
        // When ObvoroCommon.stringAsList yields items, they are matched exactly as part codes;
        // otherwise the text is searched across part, description, customer and number fields.
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                build.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                build.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                        "c.ShortName_", "h.ManageNo_", "b.Remark_"}, headIn.getString("SearchText_"));
            }
        }
        // Quotes and backslashes are escaped before the text is placed inside the like pattern.
        if (headIn.hasValue("Desc_")) {
            build.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            build.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Class1_")) {
            build.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            build.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            build.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            build.byBetween("b.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            build.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // With ShowAllCus on, the creator filter is optional; otherwise users see orders they
        // created or are salesman for.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                build.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            build.byParam(String.format("h.AppUser_='%s' or h.SalesCode_='%s'", getUserCode(), getUserCode()));
        }

        // With authorization on, both the customer type and the part type must match one of the
        // user's ObjCode_ prefixes.
        if (PdmTools.enableUserAccredit(this)) {
            build.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            build.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        if (headIn.hasValue("CusPurNo_")) {
            build.byField("b.CusPurNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            build.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            build.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        // Process_ 3 means any non-void order with Process_ below 2; other non-negative values
        // match exactly.
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") >= 0) {
            if (headIn.getInt("Process_") == 3)
                build.byParam("(h.Process_<2) and (h.Status_>=0)");
            else
                build.byField("h.Process_", headIn.getInt("Process_"));
        }
        if (headIn.hasValue("CWCode_")) {
            build.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            build.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("It_")) {
            build.byField("b.It_", headIn.getInt("It_"));
        }
        build.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,c.Name_,h.RecCode_,pi.Brand_,");
        build.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,h.ManageNo_,h.Remark_ as RemarkH,");
        build.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,b.CWCode_,pi.SalesStatus_,");
        build.add("b.Num1_,b.Num_,b.Rate1_,b.SpareNum_,b.OutNum_,b.SpareOut_,b.InNum_ as ADNum_,b.MKFinish_,");
        build.add("(b.MakeNum_-b.InNum_) as NotFMakeNum,(b.Num_-b.OutNum_) as NotFNum,b.CusPurNo_,b.CusPurIt_,");
        build.add("b.Finish_,h.AppUser_,ps.Remark_ as PartRemark,pi.Volume_, (pi.Volume_*b.Num1_) as Cube,");
        build.add("ps.Stock_,ps.AvaiStock_,ps.OrdNum_,pi.Class1_,pi.Class2_,b.FinishRemark_,b.Remark_,ps.PurNum_,ps.MakeNum_,");
        build.add("pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_");
        if (showOutUP) {
            build.add(",b.OriUP_,b.OriAmount_");
        }
        build.add("from %s h ", "ordh");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        build.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        build.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        build.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        build.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");

        MysqlQuery cdsTmp = build.openReadonly();

        boolean showImage = CorpConfig.showPartImage(this);
        // is164003 is true for three account sets, and only when the request is an export
        // (_Export_ present).
        boolean is164003 = ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) && headIn.hasValue("_Export_");

        PartInfoImage partImage = null;
        if (showImage) {
            List<String> partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct() // 使用distinct去除重复的PartCode
                    .toList(); // 转换为List
            partImage = new PartInfoImage(handle, partCodes);
        }

        boolean avaiStockOption = AvailableStockOption.isOn(this);
        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);

        DataSet bcDates = null;
        // Keys are "order,line" strings; getBCDateList splits them back into the two parts.
        if (is164003) {
            List<String> list = cdsTmp.records().stream()
                    .map(item -> item.getString("TBNo_") + "," + item.getInt("It_"))
                    .toList();
            bcDates = getBCDateList(list);
        }

        // Plugins get the whole result once before per-row fields are filled.
        pluginsList.forEach(plugin -> plugin.OrdPlanDetail_attachTotalData(handle, cdsTmp));

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("RecNo", cdsTmp.recNo());
            // The open amount is unit price × open quantity, e.g. 5 × 4 = 20, and 0 for free
            // lines.
            cdsTmp.setValue("NotFAmount_", cdsTmp.getDouble("SpareNum_") != 0 ? 0 : cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("NotFNum"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
            cdsTmp.setValue("RecName", cusInfos.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("RecCode_")));

            // 导出图片替换
            if (showImage)
                cdsTmp.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            // 指定帐套导出时需要附加一个字段：备货日期
            if (is164003) {
                // BCDate holds the date of the matching final stock-preparation record, or an
                // empty string when none exists.
                if (bcDates.locate("OrdNo_;OrdIt_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_")))
                    cdsTmp.setValue("BCDate", bcDates.getFastDate("TBDate_").getDate());
                else
                    cdsTmp.setValue("BCDate", "");
            }
            // 是否统计可售库存以及虚库存
            if (!avaiStockOption)
                // 否，则将可售库存字段赋值为库存数
                cdsTmp.setValue("AvaiStock_", cdsTmp.getDouble("Stock_"));

            pluginsList.forEach(plugin -> plugin.OrdPlanDetail_attachField(cdsTmp.current()));
        }
        // Returned as a successful, read-only result.
        return cdsTmp.setState(1).disableStorage();
    }

    private DataSet getBCDateList(List<String> list) {
        // A null or empty list returns an empty set without querying.
        if (list == null || list.isEmpty()) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("where b.CorpNo_='%s'", this.getCorpNo());
        ds.add(" and (");
        // Each "no,it" string becomes one OR branch, e.g. "OD1,2" becomes the pair OrdNo_ OD1 and
        // OrdIt_ 2.
        for (int i = 0; i < list.size(); i++) {
            String[] str = list.get(i).split(",");
            ds.add("(b.OrdNo_='%s' and b.OrdIt_=%s)", str[0], Integer.parseInt(str[1]));
            if (i != list.size() - 1)
                ds.add(" or ");
        }
        ds.add(") and b.Final_=1");
        // Rows are ordered by date, so a locate starting from the first record finds the earliest
        // matching record.
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds;
    }

    // 采购计划查询明细
    public boolean PurPlanDetail() throws DataValidateException {
        // Builds a purchase plan detail: confirmed lines (or non-void approved lines with
        // Status0_) with open and supplier-unshipped quantities, prices hidden when the user may
        // not see purchase prices.
        DataRow headIn = this.dataIn().head();
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_")) {
            f.byField("H.TB_", headIn.getString("TB_"));
        }

        // Status0_ widens the list to every non-void order but only its approved lines.
        if (headIn.getBoolean("Status0_")) {
            f.byParam("h.Status_>-1 and b.Approval_=1");
        } else {
            f.byField("h.Status_", 1);
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("H.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
        }
        // The management number is searched both on the head and on each line's ODManageNo_.
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"H.ManageNo_", "B.ODManageNo_"}, headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("SupCode_")) {
            f.byField("H.SupCode_", headIn.getString("SupCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("B.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Unit_", "B.Remark_"},
                        headIn.getString("SearchText_"));
            }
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
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Finish_")) {

            f.byField("B.Finish_", headIn.getInt("Finish_"));
        }

        if (headIn.hasValue("ReceiveDateFrom")) {

            f.byBetween("H.ReceiveDate_", headIn.getFastDate("ReceiveDateFrom"), headIn.getFastDate("ReceiveDateTo"));
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(H.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add(
                "select H.ID_,H.SupCode_,C.ShortName_ as SupName,H.TBDate_,H.TBNo_,H.ManageNo_,B.It_,C.VineCorp_,");
        f.add(
                "B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Num_,B.SpareNum_,B.LastInDate_,ps.Stock_,H.UpdateUser_,H.Status_,");
        // The open quantity is ordered minus received plus returned, e.g. 10 - 8 + 1 = 3.
        f.add("b.InNum_,(B.Num_-B.InNum_+B.RetNum_) as NotFNum,B.OriUP_,B.OriAmount_,B.Finish_,H.Currency_,H.ExRate_,B.UPControl_,");
        f.add("H.ReceiveDate_,H.AppUser_,B.Remark_,B.FinishRemark_,B.Rate1_,B.Num1_,B.Unit1_,B.BoxOriUP_,B.ODManageNo_");
        f.add("from %s H inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH", "PurB");
        f.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by H.TBDate_,H.TBNo_,B.It_,H.SupCode_");
        DataSet ds = f.openReadonly();

        // Only when this option is on are shipped and returned quantities from linked suppliers
        // gathered.
        boolean showSANotFNum = CorpConfig.purPlanShowSANotFNum(this);
        List<String> list = new ArrayList<>();
        DataSet allSAOutNum = new DataSet();
        DataSet allBGNum = new DataSet();
        if (showSANotFNum) {
            // Keys are "order;line" strings, matching the pur column both helper queries return.
            list = ds.records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_"))
                    .toList();
            allSAOutNum = getSAOutNum(list, false);
            // 再减去所有退换货
            allBGNum = getBGNum(list);
        }

        while (ds.fetch()) {

            this.dataOut().append().current().copyValues(ds.current());

            String updateUser = this.dataOut().getString("UpdateUser_");
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("UpdateName", UserList.getName(updateUser));
            this.dataOut().setValue("AppName", UserList.getName(appUser));
            if (showSANotFNum) {
                // 供应商未互联时，未出货数量记为0
                if ("".equals(ds.getString("VineCorp_"))) {
                    this.dataOut().setValue("SANotFNum", 0);
                } else {
                    double saNum = 0;
                    double bgNum = 0;
                    String pur = ds.getString("TBNo_") + ";" + ds.getString("It_");
                    if (allSAOutNum.locate("pur", pur)) {
                        saNum = allSAOutNum.getDouble("Num");
                    }
                    if (allBGNum.locate("pur", pur)) {
                        bgNum = allBGNum.getDouble("Num");
                    }
                    // Unshipped is ordered minus shipped plus returned, e.g. 10 - 7 + 2 = 5.
                    this.dataOut().setValue("SANotFNum", ds.getDouble("Num_") - saNum + bgNum);
                }
            }
            // Users who may not see purchase prices get zero unit, amount and box prices.
            if (showInUP == TUserUPControl.upHide) {
                this.dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("OriAmount_", 0);
                this.dataOut().setValue("BoxOriUP_", 0);
            }
            // tbNoIt joins order and line as "order-line" for display.
            dataOut().setValue("tbNoIt", String.format("%s-%s", ds.getString("TBNo_"), ds.getString("It_")));
        }
        if (headIn.hasValue("_exportSort_"))
            this.dataOut().setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        return true;
    }

    // 获取外购出货数量
    private DataSet getSAOutNum(List<String> list, boolean containsDraft) {
        if (list.size() == 0) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        // One grouped subquery per key, joined with union all, so each key yields at most one row.
        for (var i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "transab");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s'", this.getCorpNo(),
                    escapeText(temp[0]), escapeText(temp[1]));
            ds.add(containsDraft ? "and h.Status_>-1)" : "and h.Status_=1)");
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    /**
     * Lists lines of non-void orders; without a number only drafts are returned, and without
     * OrdNo_ only orders with an empty management number.
     */
    public boolean Search_DA() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_<>-1");
        if (headIn.exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        if (headIn.exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        else
            f.byField("h.Final_", false);


        // OrdNo_ is matched against the head's management number, which holds the related work
        // order here.
        if (headIn.exists("OrdNo_"))
            f.byField("h.ManageNo_", headIn.getString("OrdNo_"));
        else
            f.byParam("(h.ManageNo_ = '' or h.ManageNo_ is null)");

        if (headIn.exists("Approval_"))
            f.byField("b.Approval_", headIn.getBoolean("Approval_"));

        if (headIn.exists("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_,ps.PurNum_,");
        f.add("ps.Stock_,b.Approval_,b.Remark_,b.ReceiveDate_,h.Remark_ as HRemark_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ ", "PartStock");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;

    }

    // 查询可抽单的采购单明细
    public boolean Search_DAToAA() {
        // Lists open lines of confirmed orders of one supplier that still have quantity to
        // receive, for pulling into receipts or returns.
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.byField("b.Finish_", 0);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TB_"))
            f.byField("h.TB_", headIn.getString("TB_"));
        // Any IsReturn_ value restricts the list to orders flagged as returns.
        if (headIn.hasValue("IsReturn_"))
            f.byField("h.IsReturn_", true);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_", "b.ODManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // Only one account set can filter by description and specification text.
        if ("224005".equals(this.getCorpNo())) {
            // 转义引号与反斜杠，防止注入
            if (headIn.hasValue("Desc_"))
                f.byParam(String.format("b.Desc_ like '%%%s%%'",
                        headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
            if (headIn.hasValue("Spec_"))
                f.byParam(String.format("b.Spec_ like '%%%s%%'",
                        headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }

        // 排除已抽单的记录
        f.byParam("(B.Num_-B.InNum_+RetNum_) > 0");

        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,b.It_,b.PartCode_,h.RecCode_,h.ManageNo_,");
        f.add("(B.Num_-B.InNum_+RetNum_) as NotFNum,b.Desc_,b.Spec_,b.Num1_,b.Rate1_,b.Num_,b.Unit_,h.Currency_,");
        f.add("b.SpareNum_,b.OriAmount_,b.GoodUP_,b.Discount_,b.OriUP_,h.Currency_,h.ReceiveDate_,b.UPControl_,");
        f.add("si.ShortName_ as RecName_,b.CWCode_,b.Remark_,b.InNum_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.ODManageNo_");
        f.add("from %s b", "PurB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);

        // 退货时扣除已外购出货数量
        if (headIn.hasValue("IsReturn_")) {
            List<String> list = this.dataOut().records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_")).distinct().toList();
            DataSet allSAOutNum = getSAOutNum(list, true);
            // 再减去所有退换货
            DataSet allBGNum = getBGNum(list);
            while (this.dataOut().fetch()) {
                double saNum = 0;
                double bgNum = 0;
                String pur = this.dataOut().getString("TBNo_") + ";" + this.dataOut().getString("It_");
                if (allSAOutNum.locate("pur", pur)) {
                    saNum = allSAOutNum.getDouble("Num");
                }
                if (allBGNum.locate("pur", pur)) {
                    bgNum = allBGNum.getDouble("Num");
                }
                saNum -= bgNum;
                if (saNum >= this.dataOut().getDouble("Num_")) {
                    // 已出货数量不小于订单数量，删除此行
                    this.dataOut().delete();
                } else {
                    this.dataOut().setValue("NotFNum", this.dataOut().getDouble("Num_") - saNum);
                }
            }
        }
        return true;
    }

    // 获取已退换货数量
    private DataSet getBGNum(List<String> list) {
        // Returns the confirmed returned quantity (BG documents) per "order;line" key, one union
        // branch per key.
        if (list.size() == 0) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        for (var i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "TranA2B");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG')",
                    this.getCorpNo(), escapeText(temp[0]), escapeText(temp[1]));
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    // 查询外购出货单明细
    public boolean searchSAToAB() {
        // Lists confirmed outsourced-shipment lines from one supplier account set, joined to their
        // still-open purchase lines for price control and warehouse.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        f.byField("h.Final_", 1);

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.*,pb.UPControl_,pb.CWCode_ from %s b", "transab");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        f.add("left join %s pb on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.PurNo_ and pb.It_=b.PurIt_ and pb.Finish_=0",
                "PurB");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery ds = f.openReadonly();

        // 未带出仓别时，取料品资料中的仓别
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        for (DataRow dr : ds) {
            // When the purchase line gives no warehouse, the part's default warehouse is used.
            if (!dr.hasValue("CWCode_")) {
                findBatch.get(dr.getString("PartCode_"))
                        .ifPresent(item -> dr.setValue("CWCode_", item.getCWCode_()));
            }
            this.dataOut().append().copyRecord(dr);
        }
        return true;

    }

    // 采购单打印数据
    public boolean getPrintData()
            throws DataValidateException, ServiceExecuteException, UserNotFindException {
        // Merges the lines of several orders into one print list; the head comes from the first
        // input row's order.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("打印数据为空！", dataIn.eof());

        DataSet dataSet = new DataSet();
        DataRow headOut = dataSet.head();

        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {

            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");

            // Only the first row fills the print head, so later orders in the list do not change
            // it.
            if (dataIn.recNo() == 1) {
                setHead(headOut, tbNo);
            }

            ds.clear();
            ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,h.ManageNo_ from %s b",
                    "PurB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
            ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeText(tbNo));
            // A row with It_ prints that single line; a row without one prints every line of the
            // order.
            if (!Utils.isEmpty(it)) {
                ds.add("and b.It_=%s", dataIn.getInt("It_"));
            }
            ds.openReadonly();

            ds.first();
            while (ds.fetch()) {
                String manageNo = ds.getString("ManageNo_");
                // Only the part before "~" in the management number is kept for lines, e.g. "A~B"
                // prints as A.
                if (manageNo.contains("~")) {
                    manageNo = manageNo.split("~")[0];
                }
                String partCode = ds.getString("PartCode_");
                // The remark combines line remark, management number and order number. Rows with
                // the same part and remark are printed once; later ones are skipped, not added up.
                String remark = ds.getString("Remark_") + " " + manageNo + "，" + tbNo;
                if (!dataSet.locate("PartCode_;Remark_", partCode, remark)) {
                    dataSet.append();
                    dataSet.setValue("It_", dataSet.recNo());
                    dataSet.setValue("PartCode_", partCode);
                    dataSet.copyRecord(ds.current(), new String[]{"Desc_", "Spec_", "Num_", "Unit_"});
                    dataSet.setValue("Remark_", remark);
                    dataSet.setValue("TBNo_", tbNo);
                    dataSet.setValue("ManageNo_", manageNo);
                }
            }
        }
        // 合并的采购单按管理编号、品名、规格排序
        dataSet.setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        dataSet.first();
        while (dataSet.fetch()) {
            dataSet.setValue("It_", dataSet.recNo());
        }
        this.dataOut().appendDataSet(dataSet);
        this.dataOut().head().copyValues(headOut);
        return true;
    }

    // 转义引号与反斜杠，用于SQL字符串常量
    private static String escapeText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fills the print head from the order and the receiver's supplier record; the company name is
     * set even when the order is not found.
     */
    private void setHead(DataRow record, String tbNo) throws ServiceExecuteException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_ from %s h",
                "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String recCode;
            // The receiver's contact data is read from RecCode_, falling back to the supplier when
            // it is blank.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'",
                    "supinfo", getCorpNo(), recCode);
            cdsAddr.open();

            record.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            record.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            record.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            record.setValue("SupName_", cdsTmp.getString("ShortName_"));
            record.setValue("Name_", cdsTmp.getString("Name_"));
            record.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            record.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            record.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // Unlike the lines, the print head keeps the part after "~", e.g. "A~B" shows B.
            if (cdsTmp.getString("ManageNo_").contains("~")) {
                record.setValue("ManageNo_", cdsTmp.getString("ManageNo_").split("~", -1)[1]);
            }
            record.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            record.setValue("Contact_", cdsAddr.getString("Contact_"));
            record.setValue("Fax_", cdsAddr.getString("Fax_"));
            record.setValue("PrintUser_", UserList.getName(getUserCode()));
        }

        // 显示本公司名称
        ReportOptions app = new ReportOptions(this);
        record.setValue("OurCorpName_", app.getCorpName());
    }

    /**
     * Returns one order's print data: head fields from setHeadData, body rows from setBodyDatas,
     * and optional product genre.
     */
    public boolean GetDetailData() throws UserNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        List<TAppTranDA_GetDetailDataImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranDA_GetDetailDataImpl.class);

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        // 要显示用户姓名时需提前设置模拟用户
        if (headIn.hasValue("UserCode_")) {
            // The session user is replaced before ReportOptions is built, so price visibility
            // follows that user.
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        // Head Info
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
        cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        // setHeadData may clear and reuse cdsTmp for one account set, so the same query object is
        // then passed on to setBodyDatas and read for MakeNo_ below.
        cdsTranH.copyValues(this.setHeadData(tbNo, cdsTmp, app));
        cdsTranB.appendDataSet(this.setBodyDatas(tbNo, pluginsList, cdsTmp, cdsTranH, app));

        // 如果需要在采购单中显示产品种类
        if (headIn.getBoolean("ShowGenre")) {
            cdsTranB.head().setValue("MakeNo_", cdsTmp.getString("MakeNo_"));
            cdsTranB.head().setValue("Genre_", "");
            cdsTranB.head().setValue("GenreName_", "");
            this.ShowGenre(cdsTranB);
        }// <<== 如果需要在采购单中显示产品种类

        return true;
    }

    private void ShowGenre(DataSet cdsTranB) {
        if (!cdsTranB.eof()) {
            // MakeNo_ may list several sales orders separated by commas; without it nothing is
            // added.
            String mkNo = cdsTranB.head().getString("MakeNo_");
            if (Utils.isEmpty(mkNo)) {
                return;
            }
            String[] mkNos = mkNo.split(",");
            // Order lines give the finished parts, whose final BOMs are then grouped by BOM
            // number.
            Set<Ordb> ordB = EntityQuery.findMany(this, Ordb.class, mkNos);
            List<String> list = ordB.stream().map(Ordb::getPartCode_).toList();
            DataSet bomB = EntityQuery.findDataSet(this, Bomb.class,
                    where -> where.in("PartCode_", list).eq("Final_", 1));

            // 订单没有对应的bom信息无需继续
            if (!bomB.eof()) {
                Map<String, List<DataRow>> collect = bomB.records()
                        .stream()
                        .collect(Collectors.groupingBy(i -> i.getString("TBNo_")));
                // First-level BOM rows of those BOMs give remarks and genre.
                DataSet bomL1 = EntityQuery.findDataSet(this, BomL1Entity.class,
                        where -> where.in("TBNo_", collect.keySet()));

                // 如果加工清单没有数据，不继续处理
                if (bomL1.eof()) {
                    return;
                }

                // The genre starts from the first BOM row; the loop only replaces it while it is
                // still empty.
                String genre = bomL1.getString("Genre_");
                // 循环采购单列表，添加产品说明以及设置产品类型
                cdsTranB.first();
                BatchCache<PartAssemblyHEntity> findBatch = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
                while (cdsTranB.fetch()) {
                    // Lines whose part appears in the BOM get the BOM remark appended to their
                    // own.
                    if (bomL1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                        cdsTranB.setValue("Remark_",
                                cdsTranB.getString("Remark_") + " " + bomL1.getString("Remark_"));
                    }
                    if (Utils.isEmpty(genre)) {
                        genre = bomL1.getString("Genre_");
                    }
                }

                if (Utils.isEmpty(genre)) {
                    return;
                }

                cdsTranB.head().setValue("Genre_", genre);
                // The genre name is taken from the assembly records through the batch cache.
                cdsTranB.head().setValue("GenreName_", findBatch.getOrDefault(PartAssemblyHEntity::getName_, genre));
            }
        }
    }

    /**
     * Builds print lines for one order, applying price hiding, free-item marks,
     * account-set-specific layouts, current stock and plugin fields.
     */
    private DataSet setBodyDatas(String tbNo, List<TAppTranDA_GetDetailDataImpl> pluginsList,
                                 MysqlQuery cdsTmp2, DataRow cdsTranH, ReportOptions app) {
        DataSet cdsTranB = new DataSet();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
        cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.OldCode_,p.Remark_ as PartRemark,");
        cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,p.BoxNum_,b.BoxOriUP_,b.BoxOriAmount_");
        cdsTmp.add("from %s b", "PurB");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        PartInfoImage partImage = null;
        // Part images are loaded only for two account sets or when the StdCommon customer check
        // passes.
        if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo()) || StdCommon.CUSTOMER_HengWang(this)) {
            List<String> partCodes = cdsTmp.records()
                    .stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_",
                            "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_", "SupAccept_", "OldCode_",
                            "Class1_",
                            "EnDesc_", "EnSpec_", "Volume_", "OriUP_", "OriAmount_", "BoxNum_", "BoxOriUP_",
                            "BoxOriAmount_",});
            // Every line repeats the head's management number.
            cdsTranB.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));

            if (app.getShowInUP() == TUserUPControl.upHide) {
                // 直接以可显示状态来控制进价列是否显示
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }

            // Three account sets also print a PartCode field cut from PartCode_ by Utils.copy from
            // position 7.
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                cdsTranB.setValue("PartCode",
                        Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            // A line that is entirely free, spare quantity equal to quantity and above zero, gets
            // a gift prefix on its remark.
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }

            if ("204017".equals(getCorpNo())) {
                // 换算率大于1时改用辅助单位数量，原数量/单位写入备注
                if (cdsTranB.getDouble("Rate1_") > 1) {
                    cdsTranB.setValue("Num_", cdsTranB.getDouble("Num1_"));
                    cdsTranB.setValue("Unit_", cdsTranB.getString("Unit1_"));
                    cdsTranB.setValue("Remark_", String.format("%s/%s ", Utils.formatFloat("#.####",
                            cdsTmp.getDouble("Num_")), cdsTmp.getString("Unit_")) + cdsTmp.getString(
                            "Remark_"));
                }
            }

            // One account set prints an OriUP field holding the box price, unit price × rate.
            if ("214009".equals(getCorpNo())) {
                cdsTranB.setValue("OriUP", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Rate1_"));
            }

            // Current stock is read per part for the head warehouse.
            cdsTranB.setValue("CurStock", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
                    cdsTranH.getString("WHCode_")));

            // 采购单打印时加产品图片
            if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo()) || StdCommon.CUSTOMER_HengWang(this)) {
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            }

            // Each plugin receives the head query and may add fields to the current print row.
            pluginsList.forEach(plugins -> {
                plugins.addBodyField(this, cdsTmp2, cdsTranB);
            });
        }
        return cdsTranB;
    }

    /**
     * Builds the print head: supplier, receiver contact, bank account, people and company name;
     * for one account set also the workflow approvers.
     */
    private DataRow setHeadData(String tbNo, MysqlQuery cdsTmp, ReportOptions app) {
        DataRow cdsTranH = new DataRow();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_,SupAccountNo_,PayDays_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'",
                    "supinfo", getCorpNo(), recCode);
            cdsAddr.open();

            // 查询供应商银行信息
            MysqlQuery bankInfo = new MysqlQuery(this);
            bankInfo.add("select Name_,AccountNo_,Code_,Remark_");
            bankInfo.add("from %s where CorpNo_='%s' and SupCode_='%s' and AccountNo_='%s'",
                    "sup_bank_info", getCorpNo(), recCode, cdsAddr.getString("SupAccountNo_"));
            bankInfo.open();
            // 如果不存在供应商银行信息 为空
            String bankName = null;
            String accountNo = null;
            String bankCode = null;
            String bankRemark = null;
            if (!bankInfo.eof()) {
                bankName = bankInfo.getString("Name_");
                accountNo = bankInfo.getString("AccountNo_");
                bankCode = bankInfo.getString("Code_");
                bankRemark = bankInfo.getString("Remark_");
            }

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Name_", cdsTmp.getString("Name_"));
            cdsTranH.setValue("PayType_", cdsTmp.getString("PayType_"));
            cdsTranH.setValue("PayDays_", cdsAddr.getString("PayDays_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));

            cdsTranH.setValue("ReportRemark_", cdsTmp.getString("ReportRemark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("PayRemark_", cdsTmp.getString("PayRemark_"));

            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));

            // 供应商银行信息
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("AccountNo_", accountNo);
            cdsTranH.setValue("BankCode_", bankCode);
            cdsTranH.setValue("BankRemark_", bankRemark);


            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            // The creator's mobile number comes from the user list, empty when unknown.
            cdsTranH.setValue("UserMobile_", UserList.build().get(appUser)
                    .map(UserInfoEntity::getMobile_)
                    .orElse(""));

            // Three account sets print the fax number after the phone number.
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                // 在Tel显示传真号码
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_") + "　传真：" + cdsAddr.getString("Fax_"));
            } else {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            }

            // 显示打印用户姓名
            String printUser = UserList.getName(this.getUserCode());
            // The printing user is shown by name, or by code when no name is found.
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);

            // One account set puts the receiver's fax field into SalesName; everyone else gets the
            // salesman's name, or the code when no name is found.
            if ("214007".equals(getCorpNo())) {
                cdsTranH.setValue("SalesName", cdsAddr.getString("Fax_"));
            } else {
                // 查询业务员姓名
                String salesCode = cdsTmp.getString("SalesCode_");
                String salesName = UserList.getName(salesCode);
                cdsTranH.setValue("SalesName", Utils.isEmpty(salesName) ? salesCode : salesName);
            }

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            String updateUser = cdsTmp.getString("UpdateUser_");
            String updateName = UserList.getName(updateUser);
            cdsTranH.setValue("UpdateUser_", Utils.isEmpty(updateName) ? updateUser : updateName);
            // 更新人联系方式
            String userMobile = UserList.build().get(updateUser)
                    .map(UserInfoEntity::getMobile_)
                    .orElse("");
            cdsTranH.setValue("UpdateUserMobile", userMobile);
        }

        // 显示本公司名称
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        // 工作流审核打印标记
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add(
                    "inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_",
                    "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(),
                    escapeText(tbNo));
            cdsTmp.openReadonly();

            if (!cdsTmp.eof()) {
                StringBuilder wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format("%s已核准\n", UserList.getName(cdsTmp.getString("FlowUser_"))));
                }
                // 将最后一个换行去掉
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        return cdsTranH;
    }

    /**
     * Builds print data for every order listed in dataIn, reading from its current position. Lines
     * of all orders accumulate, while the head is overwritten, so the last order's head remains.
     */
    public DataSet GetDetailDatas(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        DataRow headIn = dataIn.head();

        // 要显示用户姓名时需提前设置模拟用户
        if (headIn.hasValue("UserCode_")) {
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        // fetch() continues from the current record, so callers should position dataIn before the
        // first row.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add(
                    "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
            cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
            cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
            cdsTmp.add("from %s h", "PurH");
            cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                    "supinfo");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
            cdsTmp.open();

            List<TAppTranDA_GetDetailDataImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TAppTranDA_GetDetailDataImpl.class);

            headOut.copyValues(this.setHeadData(tbNo, cdsTmp, app));
            dataOut.appendDataSet(this.setBodyDatas(tbNo, pluginsList, cdsTmp, headOut, app));
        }

        return dataOut.setOk();
    }

    /**
     * Prints selected lines given as tbNo and it rows; the head comes from the order of the
     * current dataIn row before the loop.
     */
    public boolean GetDetailDataList() throws UserNotFindException {
        DataSet ds = this.dataIn();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,h.PayRemark_,h.Currency_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(ds.getString("tbNo")));
        cdsTmp.open();
        // The head is filled only when that order exists; the company name and corp are set either
        // way.
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo",
                    this.getCorpNo(), recCode);
            cdsAddr.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            String printUser = UserList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
        }

        ReportOptions app = new ReportOptions(this);
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        cdsTranH.setValue("CorpNo_", this.getCorpNo());

        //获取wf_flowb表的审核信息
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(),
                    Utils.safeString(ds.getString("tbNo")));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                StringBuilder wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format("%s已核准\n", UserList.getName(cdsTmp.getString("FlowUser_"))));
                }
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        // Each row loads exactly one line by order and line number and appends it to the output.
        while (ds.fetch()) {
            String tbNo = ds.getString("tbNo");
            int it = ds.getInt("it");
            cdsTmp.clear();
            cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
            cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.Remark_ as PartRemark,");
            cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,h.ManageNo_");
            cdsTmp.add("from %s b", "PurB");
            cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
            cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", this.getCorpNo(), Utils.safeString(tbNo), it);
            cdsTmp.open();
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                    "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_",
                    "SupAccept_", "Class1_", "EnDesc_", "EnSpec_", "Volume_",
                    "OriUP_", "OriAmount_", "ManageNo_");

            //单价需要根据隐藏单价等级来控制
            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }
        }
        // The printed lines are sorted by description and specification.
        cdsTranB.setSort("Desc_", "Spec_");
        return true;
    }

    /**
     * Only checks that a non-void order carries the given number as its management number; nothing
     * is returned in dataOut.
     */
    public boolean Search_DA_With_RRPTBNo() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException("采购单号不允许为空，请确认！");
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_=N'%s' and ManageNo_=N'%s' and Status_>=0",
                "PurH", this.getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException("该ERP采购单未导入系统，请确认！");
        }
        boolean Result = true;

        return Result;
    }

    /**
     * Shows the supplier's cart, the draft order MakeList_toDA finds for that supplier, with its
     * lines.
     */
    public boolean GetShoppingCartDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String SupCode = headIn.getString("SupCode_");
        String ATBNo = getExistsPurNo(SupCode);
        // An empty number means nothing has been put in the cart for this supplier.
        if ("".equals(ATBNo)) {
            throw new DataValidateException("您还没有往购物车里添加任何商品！");
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", SupCode);
        f.byField("h.TBNo_", ATBNo);

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=N'%s' and h.SupCode_=si.Code_ ", "supinfo", this.getCorpNo());
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Deletes one line of the cart order inside a transaction; a missing line is ignored.
     */
    public boolean RemovePartFromCart() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_=N'%S' and TBNo_=N'%s' and It_=%d",
                    "PurB", this.getCorpNo(), Utils.safeString(ATBNo), AIt);
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.delete();
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Applies NewStatus_ from the head to every listed line through UpdatePurB, in one
     * transaction.
     */
    public boolean ApprovalDA() {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            int NewStatus = dataIn.head().getInt("NewStatus_");
            dataIn.first();
            while (!dataIn.eof()) {
                UpdatePurB(dataIn.getString("TBNo_"), dataIn.getString("PartCode_"), dataIn.getInt("It_"), NewStatus);
                dataIn.next();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Lists purchase change-log entries with part and management number, filtered by order, user,
     * type, date and text.
     */
    public boolean search_PurLog() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("Type_")) {
            f.byField("h.Type_", headIn.getInt("Type_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // One day is added to the upper bound so entries made during the To day are included.
            f.byBetween("h.UpdateDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Log_", "h.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 权限模式控制
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' " +
                            "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(),
                    this.getUserCode()));
        }

        f.add("select h.TBNo_,h.Type_,h.PartCode_,pi.Desc_,pi.Spec_,h.OldNum_,h.NewNum_,h.Log_,h.UpdateUser_,");
        f.add("h.UpdateDate_,ph.ManageNo_ from %s h ", "PurLog");
        f.add("inner join %s ph on h.CorpNo_=ph.CorpNo_ and h.TBNo_=ph.TBNo_", "PurH");
        f.add("inner join %s pi on pi.CorpNo_=h.CorpNo_ and pi.Code_=h.PartCode_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,h.PartCode_,h.UpdateDate_");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName_", UserList.getName(updateUser));
            this.dataOut().append().copyRecord(ds.current());
        }
        return true;
    }

    //复制粘贴功能，支持DA,OD,BC~DA
    public boolean copyTicket() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // The source type is checked by searching it in the text "DA,OD,BC".
            DataValidateException.stopRun("暂只支持从DA、OD、BC单复制", !"DA,OD,BC".contains(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到DA单", !TBType.DA.name().equals(tarTB));

            TBType type = switch (TBType.of(srcTB)) {
                case OD -> TBType.OD;
                case BC -> TBType.BC;
                case BA -> TBType.BA;
                default -> TBType.DA;
            };
            CustomCredential source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            // Both documents are opened in full, and a source without lines is rejected.
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.DA);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must still be an unconfirmed, non-final draft.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head(), cdsSrcB = source.getBody(), cdsTarH = target.head(), cdsTarB = target.getBody();

            String tarCurrency = cdsTarH.getString("Currency_"), srcCurrency = cdsSrcH.getString("Currency_");
            // Source and target must use the same currency, since copied prices are not converted.
            DataValidateException.stopRun("调用错误，两张单据币别不同，不允许复制粘贴！", !tarCurrency.equals(srcCurrency));
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            cdsSrcB.first();
            // Any source part already on the target stops the copy before anything is written.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_"), supCode = cdsTarH.getString("SupCode_");
            double totalAmount = 0;
            // With line warehouse control on, each part's own default warehouse replaces the one
            // derived from the head.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // Quotes for all source parts are prepared once against the target's supplier.
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                initPurB(cdsTarB);
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // New lines are numbered by their position in the target set, after the existing
                // lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                // A source without a delivery-date field gives copied lines today plus three days.
                if (cdsSrcB.exists("ReceiveDate_")) {
                    cdsTarB.setValue("ReceiveDate_", cdsSrcB.getDatetime("ReceiveDate_"));
                } else {
                    cdsTarB.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                }

                //设置单身仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));
                //原币金额要根据币别计算
                MysqlQuery cdsPart = new MysqlQuery(this);
                // The part must exist with Used_ below 2; its purchase price is read as OriUP_ for
                // fallback and list price.
                cdsPart.add("select InUP_ as OriUP_,CWCode_ from %s", "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(String.format("系统中不存在商品编号 %s【%s,%s】，无法添加！", partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_")), cdsPart.eof());
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);
                double oriUP = 0;
                //启用汇率且单据为非基准币别时，读取报价单
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    oriUP = price.of(partCode).orGetCDPrice(tarCurrency, cdsTarB.getDouble("Num_")).get();
                    DataValidateException.stopRun(String.format("商品 %s,%s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！", cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            oriUP == 0);
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    // Otherwise the price is the quote for quantity 0, then the base price, then
                    // the part's purchase price; the list price is the part's purchase price.
                    oriUP = price.of(partCode).orGetCDPrice(0D).orGetBasePrice().orElse(cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }

                // Discount is price over list price to two decimals, e.g. 8 over 10 gives 0.8, and
                // 1 if either is zero.
                if ((oriUP == 0) || (cdsTarB.getDouble("GoodUP_") == 0)) {
                    cdsTarB.setValue("Discount_", 1);
                } else {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                }

                // 采购单免审核
                if (!OrdToPurFinal.isOn(this)) {
                    cdsTarB.setValue("Approval_", true);
                }
                //启用汇率时按币别格式化原币金额
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }
                cdsTarB.post();
                totalAmount = totalAmount + cdsTarB.getDouble("OriAmount_");
                // Every copied line is booked as purchase quantity in the month of the target
                // order date.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setPurNum(cdsTarB.getDouble("Num_"));
            }
            um.execute();
            cdsTarH.edit();
            // Copied amounts are added to the target head's existing totals rather than
            // recomputing them from all lines.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency, cdsTarH.getDouble("Amount_") + totalAmount));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    //初始化PurB对象字段
    private void initPurB(MysqlQuery dsB) {
        // Defaults for a new line: nothing received or returned, open, not accepted, not final,
        // unapproved, fresh UpdateKey_.
        dsB.setValue("InNum_", 0.0);
        dsB.setValue("SpareIn_", 0.0);
        dsB.setValue("RetNum_", 0.0);
        dsB.setValue("Finish_", 0);
        dsB.setValue("SupAccept_", 0);
        dsB.setValue("Final_", false);
        dsB.setValue("UPControl_", 0);
        dsB.setValue("UpdateKey_", Utils.newGuid());
        dsB.setValue("Approval_", false);
    }

    private void AppendPurB1(MysqlQuery cdsTranB, String ATBNo, String APartCode, Double ANum,
                             Double AInUP, boolean Approval, String ACWCode, double reqNum) throws DataQueryException {
        // Adds a new line for the given part, quantity and price; the part must exist.
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", this.getCorpNo(), APartCode);
        cdsPartInfo.open();
        if (cdsPartInfo.eof()) {
            throw new DataQueryException(String.format(" %s 商品编号不存在,禁止作业！", APartCode));
        }

        PurLog.SavePurLog(this, PurLogType.拆分采购单, ATBNo, APartCode, 0.0, ANum, "拆分采购明细增加采购明细");

        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", this.getCorpNo());
        cdsTranB.setValue("TBNo_", ATBNo);
        cdsTranB.setValue("It_", cdsTranB.size() + 1);
        cdsTranB.setValue("PartCode_", APartCode);
        cdsTranB.setValue("CWCode_", ACWCode);
        cdsTranB.setValue("Desc_", cdsPartInfo.getString("Desc_"));
        cdsTranB.setValue("Spec_", cdsPartInfo.getString("Spec_"));
        // The part's box count becomes the rate. Zero means one unit per box; otherwise the box
        // quantity is quantity over box count, e.g. 24 over 12 gives 2.
        cdsTranB.setValue("Rate1_", cdsPartInfo.getDouble("BoxNum_"));
        cdsTranB.setValue("Unit1_", cdsPartInfo.getString("BoxUnit_"));
        cdsTranB.setValue("Num_", ANum);
        if (cdsTranB.getDouble("Rate1_") == 0) {
            cdsTranB.setValue("Rate1_", 1.0).setValue("Num1_", cdsTranB.getDouble("Num_"));
        } else {
            cdsTranB.setValue("Num1_", ANum / cdsPartInfo.getDouble("BoxNum_"));
        }
        cdsTranB.setValue("SpareNum_", 0);
        cdsTranB.setValue("Unit_", cdsPartInfo.getString("Unit_"));
        cdsTranB.setValue("GoodUP_", AInUP);
        cdsTranB.setValue("Discount_", 1);
        cdsTranB.setValue("OriUP_", AInUP);
        cdsTranB.setValue("OriAmount_", ANum * AInUP);
        cdsTranB.setValue("Remark_", "");
        cdsTranB.setValue("ReceiveDate_", new FastDate());
        cdsTranB.setValue("InNum_", 0.0);
        cdsTranB.setValue("SpareIn_", 0.0);
        cdsTranB.setValue("RetNum_", 0.0);
        // The new line gets the requested quantity above the split, e.g. 10 requested and 4 split
        // gives 6, but never less than 0.
        if ((reqNum - ANum) > 0) {
            cdsTranB.setValue("ReqNum_", reqNum - ANum);
        } else {
            cdsTranB.setValue("ReqNum_", 0.0);
        }
        cdsTranB.setValue("Finish_", 0);
        cdsTranB.setValue("SupAccept_", 0);
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("Approval_", Approval);
        cdsTranB.setValue("UPControl_", 0);
        if (cdsTranB.getDouble("Discount_") == 0) {
            cdsTranB.setValue("Discount_", 1.0).setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());

        // A line without a warehouse gets the corp's default warehouse.
        String WHCode = DefaultCWCode.getString(this);
        cdsTranB.setValue("CWCode_", "".equals(ACWCode) ? WHCode : ACWCode);
        cdsTranB.post();
    }

    /**
     * 采购单撤消
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException, ServiceExecuteException, DataQueryException, WorkingException {
        String isDA = ATBNo.startsWith(TBType.DA.name()) ? "采购" : "委外";
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        // Asynchronous calls skip the cancel permission check.
        DataValidateException.stopRun(String.format("您没有%s订单撤销权限，不允许撤销！", isDA), !ps.isCancel() && !isAsync);
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        // Drafts and voided orders cannot be revoked.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataQueryException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        // Orders flagged IsReturn_ are treated as accepted by the supplier and cannot be revoked.
        if (cdsTranH.getBoolean("IsReturn_")) {
            throw new DataQueryException(String.format("此%s单已被供应商确认，不允许撤消！", isDA));
        }

        //当单别设置为启用流程的时候，判断是否有审核流程
        DataRow result = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", cdsTranH.getString("TB_"))).getHeadOutElseThrow();
        boolean workFlowEnabled = result.getBoolean("WorkFlowEnabled_");
        // Under a workflow the flow status is updated before the other checks.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, ATBNo);
        }

        // 检查关联单据是否已生效
        this.checkFinalAB(ATBNo);
        //生管系统检查
        if (ATBNo.startsWith(TBType.DB.name())) {
            this.checkMakelistb(cdsTranH.getString("ManageNo_"));
        }
        //检查进仓单有效性
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PurNo_", ATBNo);
        f.byParam("Num_<>0 and Final_=1");
        f.setMaximum(1);
        f.add("select TBNo_ ");
        f.add("from %s ", "TranA2B");
        f.open();
        if (!f.dataSet().eof()) {
            throw new DataQueryException(String.format("该%s单%s:已存在进货单[%s],不允许撤消！", isDA, ATBNo,
                    f.dataSet().getString("TBNo_")));
        }

        // 循环更新单身
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 云仓生成的单据不允许撤销
            if (cdsTranB.getString("ODNo_").startsWith(TBType.IW.name())) {
                if (!isAsync) {
                    throw new DataQueryException("此单由云仓生成，不允许撤销！");
                }
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 更新主档
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 生效后撤单，需同步资料到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranDA", ds);

        // 记录营运日志
        String tempStr = String.format("%s 撤消了已生效的%s订单 %s", this.getUserCode(), isDA, ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    private void checkMakelistb(String ordNo) throws DataValidateException, WorkingException {
        // Every material-list row of the work order is checked; any row already converted to
        // purchase stops the revoke.
        EntityMany<Makelistb> makelistb = EntityMany.open(this, Makelistb.class, ordNo);
        List<String> partCodes = new ArrayList<>();
        for (Makelistb item : makelistb) {
            partCodes.add(item.getPartCode_());
            DataValidateException.stopRun("该委外订单已转采购，无法撤销！",
                    item.getPurStatus_() == Makelistb.PurStatusEnum.已转采购);
        }
        if (!Utils.isEmpty(partCodes)) {
            // ManufactureTools checks the collected parts, then all rows are deleted.
            ManufactureTools.checkManageNo(this, ordNo, partCodes);
        }
        makelistb.deleteAll();
    }

    private void checkFinalAB(String purNo) throws DataQueryException {
        // Finds one draft receipt (AB) line that references the order; its number is put in the
        // error message.
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", purNo);
        f.byParam("b.Final_=0 and h.TB_='AB' and h.Status_=0 and h.Final_=0");
        f.add("select b.TBNo_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format("如要撤销%s订单,请先将已生成的草稿进货单 %s 作废！",
                    purNo.startsWith(TBType.DA.name()) ? "采购" : "委外", ds.getString("TBNo_")));
        }
    }

    /**
     * Sends the supplier's salesman a message about the new order with a link that opens it from
     * the customer side; suppliers without a linked account set are skipped.
     */
    private void sendPushMsg(IHandle handle, MysqlQuery cdsTranH) throws DataQueryException {
        // 推送给供应商业务员
        String supCode = cdsTranH.getString("SupCode_");
        String supCorpNo = getSupCorpNo(handle, supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        // 发送消息，以供应商msgqueue
        String salesCode = getCusSalesCode(handle, supCorpNo);
        MessageQueue queue = new MessageQueue(salesCode);
        queue.setCorpNo(supCorpNo);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("采购单号：%s ", cdsTranH.getString("TBNo_"));
        queue.append("<br />");
        queue.append("管理编号：%s ", "".equals(cdsTranH.getString("ManageNo_")) ? "(空)"
                : cdsTranH.getString("ManageNo_"));
        queue.append("<br />");
        queue.append("采购说明：%s", "".equals(cdsTranH.getString("Remark_")) ? "(空)"
                : cdsTranH.getString("Remark_"));
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看");
        url.setSite("FrmSearchCusDA.modify");
        url.putParam("tbNo", cdsTranH.getString("TBNo_"));
        url.putParam("cusCorpNo", getCorpNo());
        queue.append(String.format("采购明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
        queue.setSubject("新的采购订单，下游帐套%s，单号%s", getCorpNo(), cdsTranH.getString("TBNo_"));
        queue.send(handle);
    }

    /**
     * The salesman is chosen in order: the CRM entry for this customer, then the configured
     * default, then the supplier's first user. A failed CRM call throws.
     */
    private String getCusSalesCode(IHandle handle, String supCorpNo) {
        // 增加crm接口判断客户业务员
        ServiceSign svr = CrmServices.ApiCusInfo.getCusSalesCode.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", handle.getCorpNo()));
        if (svr.isFail())
            throw new RuntimeException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        if (!cdsTmp.eof() && !"".equals(cdsTmp.getString("SalesCode_"))) {
            return cdsTmp.getString("SalesCode_");
        }

        /* 获取上游默认业务员配置 */
        OEDefaultBusiness bean = Application.getBean(OEDefaultBusiness.class);
        String value = bean.getOtherValue(handle, supCorpNo);
        if (!Utils.isEmpty(value)) {
            return value;
        }

        return UserTool.getFirstUserCode(handle, supCorpNo);

    }

    /**
     * The supplier must exist and be enabled; its linked account set may be empty.
     */
    private static String getSupCorpNo(IHandle handle, String supCode) throws DataQueryException {
        MysqlQuery cdsSup = new MysqlQuery(handle);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0",
                "supinfo", handle.getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new DataQueryException("找不到供应商代码：" + supCode);
        }
        return cdsSup.getString("VineCorp_");
    }

    /**
     * Sets the supplier as LastSupCode_ on every part of the order, but only while the head is
     * final.
     */
    private void UpdatePartInfoSupCode(String ATBNo, String ASupCode) {
        BatchScript bs = new BatchScript(this);

        // 更新商品档案中最后采购供应商
        bs.add(
                "update %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ set pi.LastSupCode_='%s' where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1",
                "PurH", "PurB", "PartInfo", ASupCode, this.getCorpNo(), ATBNo);
        bs.exec();
    }

    /**
     * Voids a draft order: checks permission and state, marks it void, removes its booked purchase
     * quantity, clears related records and lets plugins clean up.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // 判断单据是否存在
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String isDA = tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外";

        boolean isAsync = dataIn().head().getBoolean("isAsync"); // 异步调用时不判断权限
        // 只有权限人员可以作废单据
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        DataValidateException.stopRun(String.format("您没有%s订单作废权限，不允许作废单据！", isDA),
                (!ps.isRecycle() && !isAsync));

        // A voided order cannot be voided again, and a final order must be revoked first.
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException("不可以重复作废单据！");
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataQueryException("您不可以直接作废已生效的单据！");
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);// 作废后，要将同步状态设置为未同步
        cdsTranH.setValue("UpdateUser_", this.getUserCode()); // 存入最后更新人员代码
        cdsTranH.setValue("UpdateDate_", new Datetime()); // 存入最后更新日期
        cdsTranH.setValue("ERPControl_", 0);// 作废单据，将供应链接口标记设置为未执行
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 回冲在单量
            if (tbNo.startsWith(TBType.DA.name())
                    || (tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1D);
            }

            // 删除存跌价准备信息
            TradeServices.SvrTranFA.clearObj
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"))).isOkElseThrow();
        }
        um.execute();

        // 作废删除相关补货明细
        PluginsFactory.<TAppTranDA_UpdateStatus3Impl>getPluginsList(this, TAppTranDA_UpdateStatus3Impl.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        String tempStr = String.format("%s 作废了草稿状态的%s订单 %s", this.getUserCode(), isDA, tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Loads an order's head and lines into the given queries; lines carry PartSource_ for the
     * price checks.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        // 操作详细单据
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", this.getCorpNo(),
                escapeText(ATBNo));
        cdsTranH.open();
        // A missing head raises TBNoNotFindException before the lines are read.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        // 带入商品来源
        cdsTranB.clear();
        cdsTranB.add("select b.*,pi.PartSource_ from %s b", "PurB");
        // The inner join leaves out lines whose part record is missing.
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", cdsTranH.getString("CorpNo_"), escapeText(ATBNo));
        cdsTranB.open();
    }

    /**
     * 更新请购单明细的审核标记
     *
     * @param tbNo   单据编号
     * @param partCode 商品代码
     * @param it       ID号
     * @param newStatus    状态
     */
    private void UpdatePurB(String tbNo, String partCode, int it, int newStatus) {
        // Both entities are opened by key; each update runs only when its record exists.
        EntityOne<Purb> body = EntityOne.open(this, Purb.class, tbNo, String.valueOf(it));
        EntityOne<Purh> head = EntityOne.open(this, Purh.class, tbNo);
        // Approving moves the order date to today, records the approver as salesman, and pushes an
        // overdue delivery date to today plus three days.
        if (head.isPresent() && newStatus == 1) {// 更新请购单单据日期、审核人员代码、需求日期
            head.update(item -> {
                FastDate date = new FastDate();
                item.setTBDate_(date);
                item.setSalesCode_(getUserCode());
                if (item.getReceiveDate_().before(date))
                    item.setReceiveDate_(date.inc(Datetime.DateType.Day, 3));
            });
        }
        if (body.isPresent()) {// 更新请购单
            // Approval stores user and time; unapproving clears both.
            body.update(item -> {
                item.setApproval_(newStatus == 1);// 设置审核标记
                if (newStatus == 1) {// 设置审核人代码与审核时间
                    item.setApprovalUser_(this.getUserCode());
                    item.setApprovalTime_(new Datetime());
                } else {
                    item.setApprovalUser_(null);
                    item.setApprovalTime_(null);
                }
            });
            Purb purb = body.get();
            String text = newStatus == 1 ? "已审核" : "未审核";
            PurLog.SavePurLog(this, PurLogType.请购审核, tbNo, partCode, purb.getNum_(), purb.getNum_(),
                    String.format("%s 将该商品设置为 %s", getSession().getUserName(), text));
        }
    }

    /**
     * 采购超下单量表
     */
    public boolean searchMorePurNum() {
        // Lists order lines whose net received quantity, AB receipts minus other documents,
        // exceeds the ordered quantity.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("b.PurNo_<>'' and b.PurNo_ is not null");
        f.byField("b.Final_", true);
        if (headIn.exists("TBNo_"))//根据单号搜索
            f.byField("b.PurNo_", headIn.getString("TBNo_"));
        if (headIn.exists("SupCode_"))//根据供应商搜索
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.exists("SearchText_")) { //查询条件：商品代码、商品规格、商品名称
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_"))//最大显示行数
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The date range is always applied, with the bounds TBDate_Begin and TBDate_End.
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_Begin"),headIn.getFastDate("TBDate_End")); //查询日期范围
        f.add("select h.SupCode_,b.PurNo_,b.PurIt_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        f.add("sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_, da.Num_ as PurNum_");
        f.add("from %s b ", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s da on b.CorpNo_=da.CorpNo_ and b.PurNo_=da.TBNo_ and b.PurIt_=da.It_", "PurB");
        // Grouping and the having clause go through setOrderText, so the over-receipt condition is
        // applied after grouping.
        f.setOrderText("group by b.PartCode_,b.PurNo_ having sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end)>da.Num_");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(ds);
        //返回供应商名称、采购商品超出数量
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(dt -> dt.getShortName_(), dataOut.getString("SupCode_")));
            // OverNum_ is received minus ordered, e.g. 12 - 10 = 2.
            dataOut.setValue("OverNum_",dataOut.getDouble("Num_")-dataOut.getDouble("PurNum_"));
        }
        return true;
    }

    /**
     * Lists confirmed receipt lines for one order and part, with returns shown as negative
     * quantities.
     */
    public boolean showInNumDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", headIn.getString("PurNo_"));
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byField("b.Final_", true);
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on h.TBNo_=b.TBNo_ and h.CorpNo_=b.CorpNo_", "TranA2H");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Lists confirmed orders where some line's order date plus purchase lead days is still before
     * the delivery date, one row per order.
     */
    public boolean searchPurFront() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.add("select h.*,pi.PurFrontDay_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            // locate on the output drops further lines of an order already listed.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0 && !dataOut.locate("TBNo_", ds.getString("TBNo_"))) {
                dataOut.append().copyRecord(ds.current(), new String[0]);
                dataOut.setValue("SupName_", supList.getOrDefault( dt ->  dt.getShortName_(), dataOut.getString("SupCode_")));
                String salesCode = dataOut.getString("SalesCode_");
                dataOut.setValue("SalesName_", UserList.getName(salesCode));
            }
        }
        return true;
    }

    /**
     * Lists the lines of one order that meet the lead-time condition used by searchPurFront.
     */
    public boolean searchPurFrontDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select h.TBDate_,h.ReceiveDate_,b.*,pi.PurFrontDay_ from %s b ", "PurB");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "PurH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                this.dataOut().append().copyRecord(ds.current(), new String[0]);
            }
        }
        return true;
    }

    /**
     * 查询同一商品重复采购的采购单
     */
    public boolean searchPurRepeat() {
        // Counts confirmed order lines per supplier and part and keeps pairs that occur more than
        // once.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        f.add("select h.SupCode_,count(b.PartCode_) as Num_,pi.Desc_,pi.Spec_,b.PartCode_ from %s h ", "PurH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "PurB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("group by h.SupCode_,b.PartCode_ having Num_>1 ");
        MysqlQuery ds = f.open();
        DataSet dataOut = this.dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current(), new String[0]);
            dataOut.setValue("SupName_", supList.getOrDefault( dt ->  dt.getShortName_(), dataOut.getString("SupCode_")));
        }
        return true;
    }

    // 重复采购记录查询
    public boolean searchPurRepeatDetail() throws DataValidateException {
        // Lists the confirmed order lines of one supplier and part within a date range; both codes
        // are required.
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商不允许为空！", "".equals(supCode));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.Num_,b.OriUP_,b.OriAmount_,pi.Desc_,pi.Spec_,pi.Unit_ from %s b ", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurH");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PartCode_", partCode);
        where.eq("h.SupCode_", supCode);
        where.eq("h.Final_", 1);
        where.build();
        ds.add("and h.TBDate_ between '%s' and '%s' ", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        ds.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 订单拆分
    public boolean splitDADetail() throws ServiceException, DataException {
        // Changes the delivery date of an order, or moves selected lines to a new order with that
        // date. Selecting every line only changes the date.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String receiveDate = headIn.getFastDate("ReceiveDate_").getDate();
            DataValidateException.stopRun("变更交期不允许为空！", "".equals(receiveDate));

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            MysqlQuery dsAB = new MysqlQuery(this);

            // Input covering as many rows as the order has lines means all lines, so only the head
            // delivery date changes and is recorded and synced.
            if (dataIn.size() == cdsTranB.size()) {
                dataIn.first();
                while (dataIn.fetch()) {
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        // Finished or closed lines, lines with receipts and lines with draft
                        // receipts cannot be split.
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // 判断是否存在草稿进货单
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                    }
                }
                String oldReceiveDate = cdsTranH.getFastDate("ReceiveDate_").getDate();
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", receiveDate);
                cdsTranH.post();
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(cdsTranH.current());
                ds.head().setValue("ChangeReceiveDate", true);
                ds.appendDataSet(cdsTranB);
                sync.upload(ds, "TranDA", ds);

                // The date change is logged at order level (It_ 0) with old and new date.
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setField("ReceiveDate_");
                obj.setFieldName(String.format("%s交期", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                obj.setOldValue(oldReceiveDate);
                obj.setNewValue(receiveDate);
                obj.setLog(remark);
                obj.save(this);
            } else {
                DataSet newData = new DataSet();
                newData.head().copyValues(cdsTranH.current());

                String newTBNo;
                // A given newTBNo is prefixed with DA and the belonging corp code; otherwise the
                // next "-n" number is derived from the current one.
                if (headIn.hasValue("newTBNo")) {
                    String no = headIn.getString("newTBNo");
                    String costCorpNo = ObvoroCommon.getBelongCorpCode(this);
                    newTBNo = String.format("DA%s%s", costCorpNo, no);
                } else {
                    newTBNo = this.getNewTBNo(tbNo);
                }
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("ReceiveDate_", receiveDate);
                newData.head().setValue("Final_", 0);
                newData.head().setValue("Status_", 0);

                DataSet finishData = new DataSet();
                dataIn.first();
                while (dataIn.fetch()) {
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // 判断是否存在草稿进货单
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！", tbNo,
                                    cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                        cdsTranB.edit();
                        // Selected lines move to the new number in input order and point their
                        // ODNo_ and ODIt_ at it. A finish row is prepared for ERP for each moved
                        // line.
                        cdsTranB.setValue("TBNo_", newTBNo);
                        cdsTranB.setValue("It_", dataIn.recNo());
                        // 采购拆单后要更新OD
                        cdsTranB.setValue("ODNo_", headIn.getString("newTBNo"));
                        cdsTranB.setValue("ODIt_", dataIn.recNo());
                        cdsTranB.post();

                        finishData.append();
                        finishData.setValue("TBNo_", tbNo);
                        finishData.setValue("It_", dataIn.getString("It_"));
                        finishData.setValue("Value", "2");
                        finishData.setValue("FinishRemark_", "拆分订单结案");
                        finishData.setValue("UpdateUser_", this.getUserCode());
                        finishData.setValue("UpdateDate_", new Datetime());
                    }
                }
                // The remaining order is reopened and its amounts recomputed from the lines left.
                this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
                double oriAmount = 0;
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                }

                cdsTranH.edit();
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                            currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();

                // 拆分出去的订单附加新的单号及日期禁用状态后，生成一张新的订单
                TAppTranDA obj = Application.getBean(this, TAppTranDA.class);
                obj.dataIn().head().copyValues(newData.head());

                obj.append();
                // 同步结案信息
                SyncERP syncFinish = new SyncERP(this);
                syncFinish.upload(dataIn, "FinishDA", finishData);

                // 审核新订单
                TAppTranDA app2 = Application.getBean(this, TAppTranDA.class);
                app2.dataIn().head().setValue("TBNo_", newTBNo);
                app2.dataIn().head().setValue("Status_", 1);
                app2.dataIn().head().setValue("SplitDA", true);
                app2.update_status();

                this.dataOut().head().setValue("TBNo_", newTBNo);

                // The new order's date is logged with an empty old value.
                TBChangeLog objTB = new TBChangeLog();
                objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                objTB.setTbNo(newTBNo);
                objTB.setIt(0);
                objTB.setField("ReceiveDate_");
                objTB.setFieldName(String.format("%s交期", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                objTB.setOldValue("");
                objTB.setNewValue(receiveDate);
                objTB.setLog(remark);
                objTB.save(this);
            }

            tx.commit();
        }
        return true;
    }

    // 判断采购单序是否存在草稿的进货单
    private String existDraftAB(MysqlQuery dsAB, String purNo, int purIt) {
        // Returns the number of a draft receipt referencing the order line, or an empty string
        // when none exists.
        dsAB.clear();
        dsAB.add("select b.TBNo_ from %s h", "TranA2H");
        dsAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = dsAB.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PurNo_", purNo);
        where.eq("b.PurIt_", purIt);
        where.build();
        dsAB.add("and b.Final_=0 and h.Status_=0 and h.Final_=0");
        dsAB.openReadonly();
        return dsAB.eof() ? "" : dsAB.getString("TBNo_");
    }

    // 采购/委外订单数量变更
    public boolean changePurNum() throws ServiceException, DataException {
        // Sets one new quantity, head Num_, on every listed line, rechecking limits, booking the
        // difference, updating finish state and totals, and syncing ERP.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            double num = headIn.getDouble("Num_");
            DataValidateException.stopRun("变更数量不允许为0！", num == 0);
            // The AllowChangeNumOriUPFree option lets the quantity rise above the ordered amount.
            boolean changeNumFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));

            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            for (dataIn.first(); dataIn.fetch(); ) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldNum = cdsTranB.getDouble("Num_");
                    String ordNo = cdsTranB.getString("ODNo_");
                    String ordIt = cdsTranB.getString("ODIt_");
                    String partCode = cdsTranB.getString("PartCode_");
                    // For outsourcing lines the confirmed total includes this line's old quantity,
                    // so the check subtracts it, e.g. 25 - 20 + 40 = 45 fits within 50.
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        DataRow dataRow = new DataRow();
                        this.searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                        if (num - oldNum + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_")) {
                            throw new DataQueryException(String.format("商品 %s[%s] 的委外数量大于生产数量，不允许修改数量！", partCode,
                                    cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                        }
                    }
                    // The new quantity cannot fall below what has already been received.
                    if (num < cdsTranB.getDouble("InNum_")) {
                        throw new DataQueryException(String.format("单号 %s，序 %s，商品编号 %s，变更数量不允许小于入库数量",
                                tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                    }
                    if (num > oldNum && !changeNumFree) {
                        throw new DataQueryException(
                                String.format("单号 %s，序 %s，商品编号 %s，变更数量不允许大于%s数量", tbNo,
                                        cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"),
                                        tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    }
                    // Only the difference is booked, e.g. 10 lowered to 8 books -2.
                    if (tbNo.startsWith(TBType.DA.name())
                            || tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_")) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setPurNum(num - cdsTranB.getDouble("Num_"));
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", num);
                    // The box quantity is the quantity over the rate, and the box amount follows
                    // it.
                    cdsTranB.setValue("OriAmount_", num * cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Num1_", num / cdsTranB.getDouble("Rate1_"));
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                    // Free lines keep spare equal to quantity and zero amounts.
                    if (cdsTranB.getDouble("SpareNum_") != 0) {// 备品零金额
                        cdsTranB.setValue("SpareNum_", num);
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    // When received reaches the new quantity the line finishes: closed (2) with
                    // auto-finish on, otherwise completed (1), and supplier acceptance becomes 2.
                    if (cdsTranB.getDouble("InNum_") >= cdsTranB.getDouble("Num_")) {
                        // 系统参数【自动完成采购单】
                        if (EnableAutoFinishDA.isOn(this)) {
                            cdsTranB.setValue("Finish_", 2);//判断采购到货数量是否大于等于订货数量，是则做为自动结案标志
                        } else {
                            cdsTranB.setValue("Finish_", 1);
                        }
                        cdsTranB.setValue("SupAccept_", 2);
                    } else
                        cdsTranB.setValue("Finish_", 0);
                    cdsTranB.post();
                    // The production order line's MKFinish_ follows the new finish state, as in
                    // update_finish.
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        MysqlQuery mq = new MysqlQuery(this);
                        mq.add("select * from %s b", "OrdB");
                        SqlWhere where1 = mq.addWhere();
                        where1.eq("b.CorpNo_", this.getCorpNo());
                        where1.eq("b.TBNo_", ordNo);
                        where1.eq("b.It_", ordIt);
                        where1.build();
                        mq.open();
                        DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), mq.eof());
                        int oldMKFinish = mq.getInt("MKFinish_");
                        mq.edit();
                        mq.setValue("MKFinish_", cdsTranB.getInt("Finish_"));
                        mq.post();
                        if (oldMKFinish != cdsTranB.getInt("Finish_") && "224023".equals(this.getCorpNo())) {
                            TAppTranAB.updateMakeListB(this, um, ordNo, partCode, mq.getString("CWCode_"),
                                    cdsTranB.getInt("Finish_"));
                        }
                    }

                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog(remark);
                    obj.setField("Num_");
                    obj.setFieldName(String.format("%s数量", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    obj.setOldValue(String.valueOf(oldNum));
                    obj.setNewValue(String.valueOf(num));
                    obj.save(this);
                }
            }
            double purNum = 0, inNum = 0, oriAmount = 0, boxAmount = 0;
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                purNum += cdsTranB.getDouble("Num_");
                inNum += cdsTranB.getDouble("InNum_");
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // Achieve_ is received over ordered for the whole order, e.g. 6 of 10 gives 0.6.
            cdsTranH.setValue("Achieve_", inNum / purNum);
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            // Stock changes are applied after the ERP upload and before commit.
            um.execute();
            tx.commit();
        }
        return true;
    }

    /**
     * Same escaping as escapeText: null gives empty, backslashes and quotes are doubled.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Sets one new unit price, head OriUP_, on every listed line and recomputes line and head
     * amounts, then syncs ERP.
     */
    public boolean changePurOriUP() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            DataValidateException.stopRun("变更单价不允许为0！", oriUP == 0);

            // 是否允许变更价格
            boolean changeOriUPFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            dataIn.first();
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    // Raising a price needs AllowChangeNumOriUPFree on.
                    if (oriUP > oldOriUP && !changeOriUPFree)
                        throw new DataValidateException(String.format("单号 %s，序 %s，商品编号 %s，变更单价不允许大于%s单价", tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"),
                                tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    cdsTranB.setValue("OriAmount_", oriUP * cdsTranB.getDouble("Num_"));
                    // The box price is unit price × rate, e.g. 2 × 12 = 24, and the box amount is
                    // box price × box quantity.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"));
                    // Free lines keep zero amounts.
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    cdsTranB.post();
                    // 保存变更记录
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(cdsTranB.getInt("It_"));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(String.format("%s单价", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
            }
            double oriAmount = 0;
            double boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                oriAmount = oriAmount + cdsTranB.getDouble("OriAmount_");
                boxAmount = boxAmount + cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // 计算本币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                //非分币种情况，本币=原币
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            // 直接同步ERP变更收货日 和最新的金额
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            tx.commit();
        }
        return true;
    }

    /**
     * 读取采购单单头及单身（含商品分类）
     */
    public boolean getSortData() throws TBNoNotFindException {
        // Returns one order's head and lines, each line with its part classes.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), escapeSql(tbNo));
        cdsPurH.open();
        if (cdsPurH.eof())
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsPurB = new MysqlQuery(this);
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsPurB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        cdsPurB.open();

        dataOut().head().copyValues(cdsPurH.current());
        dataOut().appendDataSet(cdsPurB);
        return true;
    }

    /**
     * 依据商品编号将描述、规格、单位取出来覆盖掉单据上显示的那些值
     */
    public boolean updateDescSpec() throws DataValidateException {
        // Overwrites description, specification and unit on every line of the order with the
        // current part record.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit from %s b", "PurB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit"));
            ds.post();
        }
        return true;
    }

    /**
     * Finds the latest order numbered with the same prefix, the part before "-", and returns the
     * next suffix, e.g. DA1-2 gives DA1-3. When the latest has no suffix, the input number plus
     * "-1" is returned.
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", getCorpNo(), escapeSql(tbNo.split("-")[0]));
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException("找不到单据编号：" + tbNo);

        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1)
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        else
            return tbNo + "-1";
    }

    /**
     * 用于更新采购单的备注
     */
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        while (dataIn.fetch()) {
            String[] arr = dataIn.getString("TBNo_").split("-");
            String tbNo = arr[0];
            String it = arr[1];
            String remark = dataIn.getString("Remark_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s", "PurB");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(tbNo), escapeSql(it));
            cdsTmp.open();
            if (cdsTmp.eof())
                continue;

            cdsTmp.edit();
            cdsTmp.setValue("Remark_", remark);
            cdsTmp.post();
        }
        return true;
    }

    /**
     * 更新采购单与采购单身单状态
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException, DataQueryException {
        // Updates the workflow records, then puts the order back to draft unless it is already
        // confirmed.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "PurH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        } else {
            if (dsH.getInt("Status_") == 1)
                throw new DataQueryException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
            dsH.edit();
            dsH.setValue("Status_", 0);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
        }
        return true;
    }

    /**
     * 用料分析：按商品汇总未完工的用料需求及库存
     */
    public boolean analysisMaterial() {
        // Summarizes unfinished material needs per part with stock, and the first BOM level-1
        // material with its stock.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.byField("ml.Finish_", 0); // 未完工
        f.add("select ml.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps1.Stock_,sum(ml.NeedNum_) as DateNeedNum_,");
        // SumNeedNum_ comes from a subquery over all unfinished needs, so it ignores the date
        // filter, unlike DateNeedNum_.
        f.add("l.PartCode_ as mPartCode_,s.Num_ as SumNeedNum_,ps1.PurNum_,ps2.Stock_ as MaterialStock_,");
        f.add("ps2.PurNum_ as MaterialPurNum_,pi2.Desc_ as mDesc,pi2.Spec_ as mSpec");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps1 on ml.CorpNo_=ps1.CorpNo_ and ml.PartCode_=ps1.Code_", "PartStock");
        f.add("left join %s b on b.CorpNo_=ml.CorpNo_ and b.PartCode_=ml.PartCode_ and b.Final_=1", "BOMB");
        f.add("left join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and l.Final_=1 and l.It_=1", "BOML1");
        f.add("left join %s ps2 on l.CorpNo_=ps2.CorpNo_ and l.PartCode_=ps2.Code_", "PartStock");
        f.add("left join %s pi2 on l.CorpNo_=pi2.CorpNo_ and l.PartCode_=pi2.Code_", "PartInfo");
        f.add("left join(select CorpNo_,PartCode_,Sum(NeedNum_) as Num_ from %s", "MakeListB");
        f.add("where CorpNo_='%s' and Finish_=0 group by PartCode_) s", getCorpNo());
        f.add("on s.CorpNo_= ml.CorpNo_ and ml.PartCode_=s.PartCode_");
        // 按商品分组
        f.setOrderText("group by ml.PartCode_");

        // 打开查询
        MysqlQuery ds = f.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 查询未完工的用料明细
     */
    public boolean searchMaterialDetail() {
        // Lists the unfinished material needs of one part, optionally within a date range.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("PartCode_"))
            f.byField("ml.PartCode_", headIn.getString("PartCode_"));

        f.byField("ml.Finish_", 0); // 未完工
        f.add("select ml.PartCode_,ml.OrdNo_,pi.Desc_,pi.Spec_,ml.TBDate_,ml.NeedNum_ from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        // 打开查询
        MysqlQuery ds = f.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 查询采购单对应的进货明细及数量
     */
    public boolean getDetailIn() throws DataValidateException {
        // Lists confirmed receipt lines of an order or one of its lines; documents starting with A
        // count positive, others negative.
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        int purIt = headIn.getInt("PurIt_");
        // The order number is required.
        DataValidateException.stopRun(String.format("%s单号不允许为空！", purNo.startsWith(TBType.DA.name()) ? "采购" : "委外"), Utils.isEmpty(purNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", purNo);
        if (headIn.hasValue("PurIt_"))
            f.byField("b.PurIt_", purIt);
        f.byField("b.Final_", true);
        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,b.Remark_,h.TBDate_,h.ManageNo_,");
        f.add("(case when left(b.TBNo_,1)='A' then b.Num_ else -b.Num_ end) as InNum_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        f.add("inner join %s o", "PurB");
        f.add("on b.CorpNo_=o.CorpNo_ and b.PurNo_=o.TBNo_ and b.PurIt_=o.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 更新采购单的付款备注
     */
    public boolean Updata_PayRemark() throws TBNoNotFindException {
        // Updates the head's payment remark; a missing order raises TBNoNotFindException.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String payRemark = headIn.getString("PayRemark_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        ds.edit();
        ds.setValue("PayRemark_", payRemark);
        ds.post();
        return true;
    }
	
	/**
	 * 根据采购单号、明细号，提取该明细料号的BOM用料及工序数据
	 * 
	 * @throws DataQueryException 采购单明细不存在时抛出
	 * @return 若结束，返回true
	 */
	@DataValidates({ //
			@DataValidate(value = "TBNo_", message = "%s 不允许为空！"), //
			@DataValidate(value = "It_", message = "%s 不允许为空！")
	}) //
	public boolean getBomDetail() throws DataQueryException {
		// Returns an order line's part with image, its first final BOM's materials with computed
		// need, and its processes, as two JSON rows.
		DataRow headIn = this.dataIn().head();

		String daNo = headIn.getString("TBNo_"), it = headIn.getString("It_");
		
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select h.TBDate_,b.TBNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_");
		ds.add("from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		where.eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", daNo).eq("b.It_", it).build();
		ds.openReadonly();
		// A missing order line stops the call.
		if (ds.eof())
			throw new DataQueryException(String.format("采购单 %s-%s 不存在！", daNo, it));

		String partCode = ds.getString("PartCode_");
		double num = ds.getDouble("Num_");

		dataOut().head().setValue("PartCode_", partCode);
		dataOut().head().setValue("Num_", num);
		dataOut().head().setValue("TBDate_", ds.getFastDate("TBDate_"));
		dataOut().head().setValue("Desc_", ds.getString("Desc_"));
		dataOut().head().setValue("Spec_", ds.getString("Spec_"));
		var partImage = new PartInfoImage(this, List.of(partCode));
		dataOut().head().setValue("ImageUrl_", partImage.getPartImage(partCode));

		// Only the first final BOM for the part is used.
		var dsB = new MysqlQuery(this);
		dsB.add("select TBNo_ from %s", "BOMB");
		dsB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", getCorpNo(), partCode);
		dsB.openReadonly();

		DataSet dataL1 = new DataSet(); // 用料
		DataSet dataL2 = new DataSet(); // 工序
		if (!dsB.eof()) {
			String tbNo = dsB.getString("TBNo_");

			// 用料数据
			var dsL1 = new MysqlQuery(this);
			dsL1.add("select l1.It_,l1.PartCode_,p.Desc_,p.Spec_,l1.AssNum_,l1.LoseRate_,l1.FixedLoss_,l1.BaseNum_,l1.Remark_,");
			dsL1.add("l1.ProcCode_,bp.Name_");
			dsL1.add("from %s l1", "BOML1");
			dsL1.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
			dsL1.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
			dsL1.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", getCorpNo(), tbNo);
			dsL1.openReadonly();
			dataL1.appendDataSet(dsL1);
			while (dataL1.fetch()) {
				// Need is quantity × usage over base × (1 + loss rate) + fixed loss, e.g. 100 × 2
				// / 1 × 1.05 + 3 = 213.
				double needNum_ = num * dataL1.getDouble("AssNum_") / dataL1.getDouble("BaseNum_")
						* (1 + dataL1.getDouble("LoseRate_")) + dataL1.getDouble("FixedLoss_");
				dataL1.setValue("NeedNum_", needNum_);
			}

			// 工序数据
			var dsL2 = new MysqlQuery(this);
			dsL2.add("select l2.It_,l2.ProcCode_,bp.Name_,l2.Remark_");
			dsL2.add("from %s l2", "BOML2");
			dsL2.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
			dsL2.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", getCorpNo(), tbNo);
			dsL2.openReadonly();
			dataL2.appendDataSet(dsL2);
		} else {
			// Without a BOM, ten blank rows per table are returned with ShowNull set so the form
			// shows empty slots.
			for (int i = 1; i <= 10; i++) {
				dataL1.append();
				dataL1.setValue("It_", i).setValue("Name_", "");
				dataL1.setValue("PartCode_", "").setValue("Desc_", "").setValue("Spec_", "");
				dataL1.setValue("AssNum_", 0).setValue("LoseRate_", 0).setValue("BaseNum_", 0);
				dataL1.setValue("NeedNum_", 0).setValue("Remark_", "").setValue("ShowNull", true);

				dataL2.append();
				dataL2.setValue("It_", i).setValue("ProcCode_", "");
				dataL2.setValue("Name_", "").setValue("Remark_", "").setValue("ShowNull", true);
			}
		}

		// Materials and processes go out as JSON strings in two body rows, Out1 and Out2.
		dataOut().append().setValue("Out1", dataL1.json());
		dataOut().append().setValue("Out2", dataL2.json());
		return true;
	}

	/**
	 * Delegates the purchase part lookup to SelectProduct_forPur.
	 */
	@WebMethod("商品料号查询，采购专用")
	public DataSet SelectProduct(IHandle sess, DataSet dataIn) throws Exception {
		return new SelectProduct_forPur(sess).execute(dataIn);
	}

	/**
	 * Delegates building draft orders from the material list to MakeList_toDA.
	 */
	@WebMethod("采购作业：根据订单用料表，生成采购单草稿")
	public DataSet AppendShopingCar(IHandle sess, DataSet dataIn) throws Exception {
		return new MakeList_toDA(sess).execute(dataIn);
	}

	/**
	 * Delegates the list of lines awaiting approval.
	 */
	@WebMethod("查询待审核的采购明细")
	public DataSet Search_ApprovalDA(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_approvalDA(sess).execute(dataIn);
	}

	/**
	 * Delegates quantity updates.
	 */
	@WebMethod("更新采购数量")
	public DataSet updatePurNum(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_updatePurNum(sess).execute(dataIn);
	}

	/**
	 * Delegates supplier changes.
	 */
	@WebMethod("更新供应商代码")
	public DataSet updateSup(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_updateSup(sess).execute(dataIn);
	}

	/**
	 * Delegates merging of order lines.
	 */
	@WebMethod("合并采购明细")
	public DataSet mergeDetail(IHandle sess, DataSet dataIn) throws Exception {
		return new TAppTranDA_mergeDetail(sess).execute(dataIn);
	}

	@DataValidates({ //
			@DataValidate("TBNo_"), // 采购单号
			@DataValidate("It_") // 单据序号
	})
	public DataSet deleteDetail(IHandle sess, DataRow headIn)
			throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
		// Deletes one line of a draft or in-review order, renumbers the rest and recomputes head
		// amounts.
		if (!SecurityPolice.check(this, "purchase.order", "update")) {
			throw new DataValidateException("您没有采购单修改权限，无法删除明细");
		}
		// 读取参数
		String tbNo = headIn.getString("TBNo_");
		int it = headIn.getInt("It_");

		// 打开数据
		MysqlQuery dsH = new MysqlQuery(sess);
		MysqlQuery dsB = new MysqlQuery(sess);
		OpenTranDetail(dsH, dsB, tbNo);
		// Confirmed and voided orders keep their lines.
		DataValidateException.stopRun(String.format("单号 %s 已确认或已作废，不允许删除明细！", tbNo),
				dsH.getInt("Status_") == 1 || dsH.getInt("Status_") == -1);

		// 判断是否存在该明细号
		if (!dsB.locate("It_", it)) {
			throw new DataQueryException(String.format("单号 %s 中不存在序 %s 的明细，无法删除！", tbNo, it));
		}

		dsB.delete(); // 删除指定明细

		// 删除后重编序
		double oriAmount = 0; // 原币金额
		dsB.first();
		// The remaining lines are renumbered 1..n while their amounts are added up.
		while (dsB.fetch()) {
			dsB.edit();
			dsB.setValue("It_", dsB.recNo());
			dsB.post();
			// 计算总原币金额
			oriAmount += dsB.getDouble("OriAmount_");
		}

		// 重新计算采购单
		dsH.edit();

		// 订购了汇率菜单时，处理币别相关信息
		if (!CusMenus.isOrderMenu(sess, "FrmCurrencyRate")) {
			dsH.setValue("Amount_", oriAmount);
			dsH.setValue("TOriAmount_", oriAmount);
		} else {
			dsH.setValue("Amount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"), oriAmount));
			dsH.setValue("TOriAmount_", currencyRate.formatAmount(sess, currencyRate.getDefaultCurrency(sess),
					oriAmount * dsH.getDouble("ExRate_")));
		}
		dsH.setValue("UpdateUser_", sess.getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();

		return new DataSet().setState(1);
	}
	
	public DataSet updateOriUP(IHandle sess, DataSet dataIn) throws DataValidateException, TBNoNotFindException,
			WorkingException, SupNotFindException, PartNotFindException {
		// Refreshes unit prices of listed lines from current supplier quotes, in one transaction;
		// every row may name a different order.
		DataValidateException.stopRun("传入数据为空，无法更新！", dataIn.eof());

		try (Transaction tx = new Transaction(sess)) {
			MysqlQuery dsH = new MysqlQuery(sess);
			MysqlQuery dsB = new MysqlQuery(sess);
			boolean isOrderMenu = CusMenus.isOrderMenu(sess, "FrmCurrencyRate");
			String defCurrency = currencyRate.getDefaultCurrency(sess);

			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_");
				OpenTranDetail(dsH, dsB, tbNo);
				int it = dataIn.getInt("It_");
				String supCode = dsH.getString("SupCode_");
				boolean isModify = false;

				// Completed, closed and received lines cannot be repriced.
				if (dsB.locate("It_", it)) {
					DataValidateException.stopRun(String.format("采购单 %s-%s 已完成，不允许更新", tbNo, it),
							dsB.getInt("Finish_") == 1);
					DataValidateException.stopRun(String.format("采购单 %s-%s 已结案，不允许更新", tbNo, it),
							dsB.getInt("Finish_") == 2);
					DataValidateException.stopRun(String.format("采购单 %s-%s 已有入库数量，不允许更新", tbNo, it),
							dsB.getInt("InNum_") != 0);

					String partCode = dsB.getString("PartCode_");
					GetSupProductPrice price = new GetSupProductPrice(sess, supCode);
					price.prepare(partCode);

					// 获取采购单价
					double oriUP = 0;
					// With the currency menu and a non-base currency, the quote in that currency
					// is used; otherwise quantity tier, then base price, then 0.
					if (isOrderMenu && !defCurrency.equals(dsH.getString("Currency_"))) {
						oriUP = price.of(partCode).orGetCDPrice(dsH.getString("Currency_"), dsB.getDouble("Num_"))
								.get();
					} else {
						oriUP = price.of(partCode).orGetCDPrice(dsB.getDouble("Num_")).orGetBasePrice().orElse(0.0);
					}

					double oldUP = dsB.getDouble("OriUP_");
					// Only a nonzero, different price changes the line, its discount when a list
					// price exists, and the log.
					if (oriUP != 0 && oriUP != oldUP) {
						isModify = true;
						dsB.edit();
						dsB.setValue("OriUP_", oriUP);
						dsB.setValue("OriAmount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"),
								dsB.getDouble("Num_") * oriUP));

						if (dsB.getDouble("GoodUP_") != 0) {
							dsB.setValue("Discount_", Utils.roundTo(oriUP / dsB.getDouble("GoodUP_"), -2));
						}

						if (dsB.getDouble("SpareNum_") != 0) {
							dsB.setValue("OriAmount_", 0);
						}

						dsB.post();

						// 保存变更日志
						TBChangeLog objTB = new TBChangeLog();
						objTB.setTb(TBType.DA.name());
						objTB.setTbNo(tbNo);
						objTB.setIt(it);
						objTB.setLog("采购进度查询更新最新单价");
						objTB.setField("OriUP_");
						objTB.setFieldName("采购单价");
						objTB.setOldValue(String.valueOf(oldUP));
						objTB.setNewValue(String.valueOf(oriUP));
						objTB.save(sess);
					}
				}

				// Head amounts are recomputed only for orders where a line actually changed.
				if (isModify) {
					dsB.first();
					double TAmount_ = 0;
					while (dsB.fetch()) {
						TAmount_ += dsB.getDouble("OriAmount_");
					}

					dsH.edit();
					if (!isOrderMenu) {
						dsH.setValue("Amount_", TAmount_);
						dsH.setValue("TOriAmount_", TAmount_);
					} else {
						dsH.setValue("Amount_", currencyRate.formatAmount(sess, dsH.getString("Currency_"), TAmount_));
						dsH.setValue("TOriAmount_", currencyRate.formatAmount(sess,
								currencyRate.getDefaultCurrency(sess), TAmount_ * dsH.getDouble("ExRate_")));
					}
					dsH.post();
				}
			}
			tx.commit();
		}

		return new DataSet().setState(1);
	}
	
	/**
	 * 根据生产订单号*序号，统计已生效采购单的采购数量，并读取生产订单明细的生产数量
	 * 
	 * @param ordNo    生产订单号
	 * @param ordIt    生产订单序号
	 * @param partCode 生产订单中的料号
	 * @param dataRow  此参数用来存储查询到的数据
	 * @throws DataValidateException 生产订单明细不存在时抛出
	 */
	public void searchDBNumAndMakeNum(String ordNo, String ordIt, String partCode, DataRow dataRow) throws DataValidateException{
		// Puts into dataRow the confirmed outsourced quantity for a production order line and part
		// (Num_) and that line's production quantity (MakeNum_).
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		where.eq("b.CorpNo_", getCorpNo()).eq("b.ODNo_", ordNo).eq("b.ODIt_", ordIt);
		where.eq("b.PartCode_", partCode).eq("h.Status_", 1).build();
		ds.openReadonly();
		
		MysqlQuery mq = new MysqlQuery(this);
		mq.add("select b.MakeNum_ from %s b", "OrdB");
		mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
		SqlWhere where1 = mq.addWhere();
		where1.eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt);
		where1.eq("b.PartCode_", partCode).eq("h.Status_", 1).build();
		mq.openReadonly();
		// The production order line must exist under a confirmed head.
		DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), mq.eof());
		
		dataRow.setValue("Num_", ds.getDouble("Num_"));
		dataRow.setValue("MakeNum_", mq.getDouble("MakeNum_"));
		
		return;
	}

	public DataSet updateStatusAll(IHandle sess, DataSet dataIn) throws ServiceException, DataException {
		// Confirms or revokes every listed order in one transaction; head status "0" revokes,
		// anything else confirms.
		DataValidateException.stopRun("没有可生效的采购单！", dataIn.eof());

		try (Transaction tx = new Transaction(sess)) {
			MysqlQuery cdsTranH = new MysqlQuery(sess);
			MysqlQuery cdsTranB = new MysqlQuery(sess);
			String status = dataIn.head().getString("status");

			dataIn.first();
			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_"); // 单据号

				cdsTranH.clear();
				cdsTranH.add("select * from %s", "PurH");
				SqlWhere where = cdsTranH.addWhere();
				where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
				cdsTranH.open();
				if (cdsTranH.eof()) {
					throw new TBNoNotFindException(tbNo);
				}
				// 指定帐套变更状态时取系统日期作为单据日期
				if ("222019".equals(sess.getCorpNo())) {
					cdsTranH.edit();
					cdsTranH.setValue("TBDate_", new FastDate());
					cdsTranH.post();
				}
				if ("0".equals(status)) {
					UpdateStatus0(cdsTranH, cdsTranB, tbNo);
				} else {
					UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
				}
			}

			tx.commit();
			return new DataSet().setState(1);
		}
	}

	// 查询引用该采购单且已生效的 TranA2 单据
	public DataSet checkAB(IHandle sess, DataRow headIn) throws ServiceException, UserNotFindException {
		// Returns the confirmed receipt documents that reference the order.
		MysqlQuery daTranH = new MysqlQuery(this);
		daTranH.add("select b.TBNo_ from %s b", "TranA2B");
		daTranH.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
		SqlWhere where = daTranH.addWhere();
		where.eq("b.CorpNo_", sess.getCorpNo()).eq("b.PurNo_", headIn.getString("TBNo_")).eq("h.Status_", 1)
				.build();
		daTranH.openReadonly();

		return daTranH.setOk();
	}
	
	/**
	 * 批量修改采购单预计到货日期
	 */
	@DataValidate("ReceiveDate_")
	public boolean batchModifyReceiveDate(IHandle sess, DataSet dataIn) {
		// Sets one delivery date on all heads and lines of the listed orders; an empty list
		// returns false.
		DataRow headIn = dataIn.head();
		Set<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
		if(Utils.isEmpty(tbNos))
			return false;
		
		EntityMany<Purh> purh = EntityMany.open(sess, Purh.class,
				where -> where.eq("CorpNo_", sess.getCorpNo()).in("TBNo_", tbNos));
		EntityMany<Purb> purb = EntityMany.open(sess, Purb.class,
				where -> where.eq("CorpNo_", sess.getCorpNo()).in("TBNo_", tbNos));
		try(Transaction tx = new Transaction(sess)) {
			if(purh.isPresent())
				purh.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
			
			if(purb.isPresent())
				purb.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
			
			tx.commit();
		}
		
		return true;
	}

	@DataValidates({ //
			@DataValidate(value = "TB_", name = "单别"), //
			@DataValidate(value = "TBNo_", name = "单据编号"), //
			@DataValidate(value = "Log_", name = "日志内容"), //
			@DataValidate(value = "It_", name = "单序"), //
			@DataValidate(value = "OldValue_", name = "旧值"), //
			@DataValidate(value = "NewValue_", name = "新值"), //
			@DataValidate(value = "Field_", name = "变更字段"), //
			@DataValidate(value = "FieldName_", name = "字段名"), //
	})
	public boolean appendChangeLog(IHandle sess, DataRow headIn) {
		// Writes one change-log entry from the validated head fields.
		var obj = new TBChangeLog();
		obj.setTb(headIn.getString("TB_"));
		obj.setTbNo(headIn.getString("TBNo_"));
		obj.setIt(headIn.getInt("It_"));
		obj.setField(headIn.getString("Field_"));
		obj.setFieldName(headIn.getString("FieldName_"));
		obj.setLog(headIn.getString("Log_"));
		obj.setNewValue(headIn.getString("NewValue_"));
		obj.setOldValue(headIn.getString("OldValue_"));
		obj.save(this);
		return true;
	}	

	public static void main(String[] args) {
		// Standalone entry point that passes this class to ServiceSign.buildSourceCode; no service
		// method calls it.
		ServiceSign.buildSourceCode(TAppTranDA.class);
	}

    //计算批号明细列表
    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws DataException {
        // Creates missing lot records for lot-tracked parts on the order, then returns all lot
        // records of the order.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(tbNo));
        EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
        EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
        //若生产计划明细为空且计划单已作废--》不做计算
        if (prodayDetail.isEmpty() && purh.get().getStatus_() == -1)
            return new DataSet().setOk();

        DataSet cdsTmp = prodayDetail.dataSet();
        EntityMany<Purb> purb = EntityMany.open(handle, Purb.class, tbNo);
        // Only parts with UseLotNumber_ on get lot records.
        Map<String, PartinfoEntity> partMap = EntityMany.open(handle, PartinfoEntity.class,
                        w -> w.eq("UseLotNumber_", true))
                .stream().collect(Collectors.toMap(PartinfoEntity::getCode_, m -> m));
        // The highest box number created today with this lot prefix is the starting point for new
        // numbers.
        String start = "JR-Y";
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String no = "0000";
        String date = new Datetime().format("yyMMdd");
        for (Purb dsB : purb) {
            String partCode = dsB.getPartCode_();
            // A lot record is added only for lines whose part has none yet.
            if (!cdsTmp.locate("TBNo_;PartCode_", dsB.getTBNo_(), partCode) && partMap.containsKey(partCode)) {
                lastNo += 1;
                String newBoxNo = no + lastNo;
                PartinfoEntity part = partMap.get(dsB.getPartCode_());
                prodayDetail.insert(item -> {
                    item.setTBNo_(tbNo);
                    item.setPartCode_(dsB.getPartCode_());
                    // The box number is the last five characters of the zero-padded counter, e.g.
                    // counter 7 gives 00007; the lot number is the prefix, yyMMdd date and box
                    // number.
                    item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                    item.setLotNo_(start + date + item.getBoxNo_());
                    item.setNum_(dsB.getNum_());
                    item.setEnDesc_(part.getEnDesc_());
                });
            }
        }
        MysqlQuery query5 = new MysqlQuery(handle);
        query5.add("select d.UID_,d.PartCode_,d.TBNo_,d.LotNo_,d.Num_,p.Desc_,p.Spec_,d.EnDesc_,d.Remark_");
        query5.add("from %s d", "t_proday_detail");
        query5.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query5.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
        query5.add("order by d.PartCode_,d.BoxNo_");
        query5.open();
        return query5.setState(1).disableStorage();
    }

    /**
     * 删除批号明细
     *
     * @param handle 分布处理对象
     * @param headIn UID_为唯一物理流水号
     * @return 删除结果
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet deleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Deletes one lot record of a draft order and resets the order quantities from the
        // remaining lots.
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun("记录号不允许为空！", Utils.isEmpty(uid));
            EntityOne<ProdayDetailEntity> prodayDetail = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
            DataValidateException.stopRun("记录不存在，无法删除", prodayDetail.isEmpty());
            String tbNo = prodayDetail.get().getTBNo_();
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许删除数据", tbNo), purh.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许删除数据", tbNo), purh.get().getStatus_() == -1);
            // 删除当前批号明细记录,删除后重新修改采购订单数量
            prodayDetail.delete();
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 修改保存批号信息
     *
     * @param handle 分布处理对象
     * @param dataIn 修改保存的数据
     * @return 保存数据成功为1
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // Saves edited quantities, remarks and English descriptions of lot records, then resets
        // the order quantities.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
            //查出原采购单及其状态
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            // 采购订单是否存在
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            // 采购订单是否已生效
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许修改数据", tbNo), purh.get().getStatus_() == 1);
            // 采购订单是否已作废
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许修改数据", tbNo), purh.get().getStatus_() == -1);
            // 更新明细表中数据
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                // Each quantity must be numeric; a non-numeric value stops the save.
                DataValidateException.stopRun("数量必须为数字,请重新输入!", Utils.isNotNumeric(dataIn.getString("Num_")));
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid))
                        .isEmptyThrow(() -> new DataValidateException("明细不存在！无法修改！"));
                String enDesc = dataIn.getString("EnDesc_");
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setEnDesc_(enDesc);
                });
            }
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 根据批号明细的汇总数量修改采购单的采购数量、备品数量、原币金额
     *
     * @param handle 用于分布处理的对象
     * @param tbNo   传入的采购单号
     * @param purh       相关实体
     * @throws WorkingException      事务异常
     * @throws DataValidateException 数据验证异常
     */
    public void updatePurB(IHandle handle, String tbNo, EntityOne<Purh> purh) throws WorkingException, DataValidateException {
        // Sets each line's quantity to the sum of its lots and recomputes line and head amounts;
        // lines without lots keep their values.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
        ds.add("group by PartCode_");
        ds.open();

        EntityMany<Purb> purb = EntityMany.open(handle, Purb.class, tbNo);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0, tboxAmount = 0;
        for (Purb dsB : purb) {
            if (ds.locate("PartCode_", dsB.getPartCode_())) {
                dsB.setNum_(ds.getDouble("Num_"));
                // E.g. lots of 5 and 7 at rate 6 give quantity 12 and box quantity 2.
                dsB.setNum1_(ds.getDouble("Num_") / dsB.getRate1_());
                //已有备品数量时，备品数量同步为批号合计，金额为0
                if (dsB.getSpareNum_() > 0) {
                    dsB.setSpareNum_(ds.getDouble("Num_"));
                    dsB.setOriAmount_(0.0);
                    dsB.setBoxOriAmount_(0.0);
                } else {
                    dsB.setSpareNum_(0.00);
                    if (isOrderMenu) {
                        dsB.setOriAmount_(currencyRate.formatAmount(handle, purh.get().getCurrency_(), dsB.getOriUP_() * dsB.getNum_()));//金额
                        dsB.setBoxOriAmount_(currencyRate.formatAmount(handle, purh.get().getCurrency_(), dsB.getBoxOriUP_() * dsB.getNum1_()));//箱金额
                    } else {
                        dsB.setOriAmount_(dsB.getOriUP_() * dsB.getNum_());//金额
                        dsB.setBoxOriAmount_(dsB.getBoxOriUP_() * dsB.getNum1_());//箱金额
                    }
                }
                dsB.post();
            }
            // Totals include every line and are rounded at each step.
            toriAmount = Utils.roundTo(toriAmount + dsB.getOriAmount_(), -4);    //金额
            tboxAmount = Utils.roundTo(tboxAmount + dsB.getBoxOriAmount_(), -4); //箱金额
        }
        Purh item = purh.get();
        if (!isOrderMenu) {
            item.setAmount_(toriAmount);
            item.setTOriAmount_(toriAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), toriAmount));   //采购总金额
            item.setTOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), toriAmount * item.getExRate_()));
        }
        item.setBoxAmount_(tboxAmount);
        item.post();
    }

    /**
     * 复制批号明细信息
     *
     * @param handle 分布处理对象
     * @param headIn 复制源数据
     * @return 复制结果，复制成功为1
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      工作异常
     */
    public DataSet copyLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Copies one lot record of a draft order under a new box number and resets the order
        // quantities.
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            EntityOne<ProdayDetailEntity> prodayOne = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
            DataValidateException.stopRun("记录不存在，无法复制", prodayOne.isEmpty());
            String tbNo = prodayOne.get().getTBNo_();
            //查出原采购单及其状态
            EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
            // 采购订单是否存在
            DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
            // 采购订单是否已生效
            DataValidateException.stopRun(String.format("采购订单 %s 已生效！,不允许复制数据", tbNo), purh.get().getStatus_() == 1);
            // 采购订单是否已作废
            DataValidateException.stopRun(String.format("采购订单 %s 已作废！,不允许复制数据", tbNo), purh.get().getStatus_() == -1);
            //查询当天的最大箱号
            String start = "JR";
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            // The next box is today's highest plus one, or 1, kept to five digits, e.g. 00007
            // becomes 00008.
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "00000";
            String date = new Datetime().format("yyMMdd");
            String newBoxNo = no + lastNo;
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(prodayOne.get().getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(prodayOne.get().getNum_());
                item.setEnDesc_(prodayOne.get().getEnDesc_());
                item.setRemark_(prodayOne.get().getRemark_());
            });
            updatePurB(handle, tbNo, purh);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取当前批号的打印所需数据
     *
     * @param handle 分布处理对象
     * @param headIn 传入的数据集
     * @return 返回打印所需的数据集
     * @throws DataValidateException 数据验证异常
     * @throws TBNoNotFindException  采购单号对应的采购单不存在
     */
    public DataSet getLotNoDetailData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
        // Returns print data for one lot: order number and date in the head, lot and part details
        // in one row.
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", Utils.isEmpty(uid));
        EntityOne<ProdayDetailEntity> proday = EntityOne.open(handle, ProdayDetailEntity.class, w -> w.eq("UID_", uid));
        DataValidateException.stopRun("记录不存在，无法获取打印数据", proday.isEmpty());
        DataSet dataOut = new DataSet();
        //采购单号放入到主表
        String tbNo = proday.get().getTBNo_();
        EntityOne<Purh> purh = EntityOne.open(handle, Purh.class, tbNo);
        // 采购订单是否存在
        DataValidateException.stopRun(String.format("采购订单 %s 不存在！", tbNo), purh.isEmpty());
        dataOut.head().setValue("TBNo_", tbNo);
        dataOut.head().setValue("TBDate_", purh.get().getTBDate_());
        String partCode = proday.get().getPartCode_();
        // 配件相关资料
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
        //批号明细与配件资料放入到子表
        dataOut.append();
        dataOut.copyRecord(proday.current(), "LotNo_", "Num_", "Remark_", "EnDesc_");
        dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dataOut.setValue("EnSpec_", entity.getEnSpec_());
        dataOut.setValue("PRemark", entity.getRemark_());
        return dataOut.setState(1);
    }

    /**
     * 将委托订单的单号、单序转换为同步采购单后完结采购单
     *
     * @return 完成结果，成功返回true，失败返回false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean updateFinishCsm() throws ServiceException, DataException {
        // Replaces each row's entrustment order and line by the confirmed purchase line that
        // references it, then closes through update_finish.
        while (dataIn().fetch()) {
            String tbNo = dataIn().getString("TBNo_");
            String it = dataIn().getString("It_");
            Purb purB = EntityOne.open(this, Purb.class, w ->
                            w.eq("ODNo_", tbNo).eq("ODIt_", it).eq("Final_", 1))
                    .getElseThrow(() -> new DataQueryException("找不到委托订单%s-%s对应的同步采购单", tbNo, it));
            dataIn().setValue("TBNo_", purB.getTBNo_());
            dataIn().setValue("It_", purB.getIt_());
        }
        dataIn().first();
        return update_finish();
    }

    /**
     * 将委托订单转换为同步采购单后更改采购单价
     *
     * @return 是否更改成功，成功为true，失败为false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean changePurOriUPCsm() throws ServiceException, DataException {
        // Maps entrustment lines to the confirmed purchase lines that reference them and changes
        // prices through changePurOriUP; with no match it succeeds without changes.
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            // Rows without a matching purchase line are removed from the input.
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        // The account set must have an approved cloud-warehouse access record; its salesman
        // becomes the session user for the change.
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return changePurOriUP();
    }

    /**
     * 改采购数量
     *
     * @return 是否更改成功，成功时返回true，失败时返回false
     * @throws ServiceException 服务异常
     * @throws DataException    SQL异常
     */
    public boolean changePurNumCsm() throws ServiceException, DataException {
        // Same mapping as changePurOriUPCsm, then the quantity change runs through changePurNum.
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return changePurNum();
    }

    /**
     * 将委托订单的单号、单序转换为同步采购单后拆分明细
     *
     * @return 是否更新成功，成功为true，失败为false
     * @throws ServiceException 服务异常
     * @throws DataException    数据异常
     */
    public boolean splitDADetailCsm() throws ServiceException, DataException {
        // Same mapping, then the delivery-date change or split runs through splitDADetail.
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purB = EntityQuery.findDataSet(this, Purb.class, where -> where.eq("ODNo_",
                tbNo).eq("Final_", 1));
        if (purB.eof()) {
            return true;
        }
        dataIn().head().setValue("TBNo_", purB.getString("TBNo_"));
        while (dataIn().fetch()) {
            String it = dataIn().getString("It_");
            if (purB.locate("ODIt_", it))
                dataIn().setValue("It_", purB.getInt("It_"));
            else
                dataIn().delete();
        }
        CsmAccessEntity csmAccess = EntityOne
                .open(this, CsmAccessEntity.class, w -> {
                    w.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
                    w.eq("status_", 2);
                })
                .getElseThrow(() -> new DataValidateException("当前账套未申请接入云仓，请检查数据！"));
        getSession().setProperty("user_code", csmAccess.getSales_code_());
        dataIn().first();
        return splitDADetail();
    }

    /**
     * 依本帐套已生效的采购订单 TBNo_，在厂商的关联帐套中生成销售订单（草稿）：明细与价格由厂商的
     * TAppTranOD.ImportFromCusDA 取得；返回单头 TBNo_（销售订单号）与 SupCorpNo_
     */
    @Override
    public DataSet createDAToOD(IHandle handle, DataRow context) {
        String tbNo = context.getString("TBNo_");
        // Reads the order head together with the supplier's linked account set.
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.TBNo_,h.SupCode_,h.Final_,h.Remark_,s.VineCorp_ from %s h", "PurH");
        dsH.add("inner join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
        dsH.openReadonly();
        if (dsH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到采购订单 %s！", tbNo));
        if (!dsH.getBoolean("Final_"))
            return new DataSet().setState(0).setMessage(String.format("采购订单 %s 尚未生效！", tbNo));
        String supCorpNo = dsH.getString("VineCorp_");
        if ("".equals(supCorpNo))
            return new DataSet().setState(0)
                    .setMessage(String.format("厂商 %s 没有关联帐套，无法生成其销售订单！", dsH.getString("SupCode_")));
        String cusCode = TAppCusShareBrand.GetMyCusCode(handle, supCorpNo);
        if ("".equals(cusCode))
            return new DataSet().setState(0).setMessage("厂商帐套中没有登记本公司的客户资料！");

        // 不重复生成
        MysqlQuery exists = new MysqlQuery(handle);
        exists.setMaximum(1);
        exists.add("select h.TBNo_ from %s b", "OrdB");
        exists.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        exists.add("where b.CorpNo_='%s' and b.CusPurNo_='%s' and h.Status_>-1", Utils.safeString(supCorpNo),
                Utils.safeString(tbNo));
        exists.openReadonly();
        if (!exists.eof())
            return new DataSet().setState(0).setMessage(
                    String.format("采购订单 %s 已生成厂商的销售订单 %s，不允许重复生成！", tbNo, exists.getString("TBNo_")));

        // Lines and prices come from the supplier's own service, called remotely.
        RemoteToken token = new RemoteToken(handle, supCorpNo);
        ServiceSign svrImport = TradeServices.TAppTranOD.ImportFromCusDA.callRemote(token,
                DataRow.of("CusCode_", cusCode, "CusPurNo_", tbNo));
        if (svrImport.isFail())
            return new DataSet().setState(0).setMessage(svrImport.message());
        DataSet lines = svrImport.dataOut();
        if (lines.size() == 0)
            return new DataSet().setState(0).setMessage(String.format("采购订单 %s 没有明细！", tbNo));

        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select Currency_,SalesCode_ from %s", "cusinfo");
        cus.add("where CorpNo_='%s' and Code_='%s'", Utils.safeString(supCorpNo), Utils.safeString(cusCode));
        cus.openReadonly();

        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        head.setValue("TB_", TBType.OD.name());
        head.setValue("CusCode_", cusCode);
        head.setValue("SalesCode_", cus.getString("SalesCode_"));
        head.setValue("Currency_", cus.getString("Currency_"));
        head.setValue("ExRate_", 1);
        head.setValue("WHCode_", DefaultCWCode.getString(new Handle(token.getSession())));
        head.setValue("ManageNo_", tbNo);
        head.setValue("Remark_", dsH.getString("Remark_"));
        double total = 0;
        for (DataRow line : lines) {
            // Lines the supplier does not allow for sale are skipped; amount is (quantity - spare)
            // × price, e.g. (10 - 2) × 3 = 24.
            if (!line.getBoolean("AllowSale_"))
                continue;
            double amount = Utils.roundTo((line.getDouble("Num_") - line.getDouble("SpareNum_")) * line.getDouble("OriUP_"), -2);
            dataIn.append();
            dataIn.copyRecord(line, new String[] { "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_",
                    "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CWCode_", "CurStock_", "CusPurNo_",
                    "CusPurIt_", "Remark_" });
            dataIn.setValue("PartCode_", line.getString("Code_"));
            dataIn.setValue("OriAmount_", amount);
            total += amount;
        }
        // When every line was skipped, no sales order is created.
        if (dataIn.size() == 0)
            return new DataSet().setState(0).setMessage("采购订单的商品都不在厂商的销售区域内，无法生成销售订单！");
        head.setValue("TOriAmount_", total);
        head.setValue("Amount_", total);
        ServiceSign svrAppend = TradeServices.TAppTranOD.append.callRemote(token, dataIn);
        if (svrAppend.isFail())
            return new DataSet().setState(0).setMessage(svrAppend.message());
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", svrAppend.dataOut().head().getString("TBNo_"));
        dataOut.head().setValue("SupCorpNo_", supCorpNo);
        return dataOut.setOk();
    }

    /**
     * 依采购订单 TBNo_ 生成并确认进货单：执行 TAppTranAB.easyDAToAB，返回单头 TBNo_（进货单号）
     */
    @Override
    public DataSet createDAToAB(IHandle handle, DataRow context) {
        // Errors from easyDAToAB come back as a failed DataSet instead of an exception.
        TAppTranAB app = Application.getBean(handle, TAppTranAB.class);
        app.dataIn().head().setValue("TBNo_", context.getString("TBNo_"));
        try {
            if (!app.easyDAToAB())
                return app.dataOut().setState(0).setMessage(app.message());
            return app.dataOut().setOk();
        } catch (ServiceException | DataException e) {
            return new DataSet().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 更新门店订单 TBNo_ 的出货进度 Process_：0 等待接收（尚无销售订单），1 已接收、等待出货，2 部分出货，3 全部出货
     */
    @Override
    public DataSet updateTranDE(IHandle handle, DataRow context) {
        // Sets a store order's progress from the sales orders that reference it in their customer
        // purchase number.
        String tbNo = context.getString("TBNo_");
        String corpNo = Utils.safeString(handle.getCorpNo());
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery deH = new MysqlQuery(handle);
            deH.add("select * from %s", "TranDEH");
            deH.add("where CorpNo_='%s' and TBNo_='%s'", corpNo, Utils.safeString(tbNo));
            deH.open();
            if (deH.eof())
                return new DataSet().setState(0).setMessage(String.format("没有找到门店订单 %s！", tbNo));
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select count(*) as Lines_,sum(case when b.OutNum_>=b.Num_ then 1 else 0 end) as OutLines_,");
            ds.add("sum(b.OutNum_) as OutNum_ from %s b", "OrdB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            ds.add("where b.CorpNo_='%s' and b.CusPurNo_='%s' and h.Status_>-1", corpNo, Utils.safeString(tbNo));
            ds.openReadonly();
            int process;
            // No lines gives 0, nothing shipped gives 1, some lines not fully shipped gives 2, all
            // shipped gives 3; e.g. one of three lines complete gives 2.
            if (ds.getInt("Lines_") == 0)
                process = 0;
            else if (ds.getDouble("OutNum_") == 0)
                process = 1;
            else if (ds.getInt("OutLines_") < ds.getInt("Lines_"))
                process = 2;
            else
                process = 3;
            deH.edit();
            deH.setValue("Process_", process);
            deH.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            dataOut.head().setValue("Process_", process);
            return dataOut.setOk();
        }
    }

    /**
     * 依本帐套的采购订单变更单（UD）TBNo_，在厂商的关联帐套中生成销售订单变更单（UO）：
     * 经由厂商的 SvrTranUO.append、appendBody 与 save；返回单头 TBNo_（UO 单号）
     */
    @Override
    public DataSet createUDToUO(IHandle handle, DataRow context) {
        // Builds the supplier's sales change document from this change document and stores the
        // resulting number locally.
        String tbNo = context.getString("TBNo_");
        String corpNo = Utils.safeString(handle.getCorpNo());
        MysqlQuery udH = new MysqlQuery(handle);
        udH.add("select h.*,s.VineCorp_ from %s h", "t_pur_change_h");
        udH.add("inner join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        udH.add("where h.corp_no_='%s' and h.tb_no_='%s'", corpNo, Utils.safeString(tbNo));
        udH.openReadonly();
        if (udH.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到采购订单变更单 %s！", tbNo));
        if (udH.getInt("status_") == -1)
            return new DataSet().setState(0).setMessage(String.format("采购订单变更单 %s 已作废！", tbNo));
        if (!"".equals(udH.getString("uo_no_")))
            return new DataSet().setState(0)
                    .setMessage(String.format("采购订单变更单 %s 已有对应的销售订单变更单 %s！", tbNo, udH.getString("uo_no_")));
        String supCorpNo = udH.getString("VineCorp_");
        if ("".equals(supCorpNo))
            return new DataSet().setState(0).setMessage(String.format("厂商 %s 没有关联帐套！", udH.getString("sup_code_")));
        String cusCode = TAppCusShareBrand.GetMyCusCode(handle, supCorpNo);
        if ("".equals(cusCode))
            return new DataSet().setState(0).setMessage("厂商帐套中没有登记本公司的客户资料！");

        MysqlQuery udB = new MysqlQuery(handle);
        udB.add("select b.*,ob.TBNo_ as OrdNo_,ob.It_ as OrdIt_ from %s b", "t_pur_change_b");
        udB.add("left join %s ob on ob.CorpNo_='%s' and ob.CusPurNo_=b.pur_no_ and ob.CusPurIt_=b.pur_it_", "OrdB",
                Utils.safeString(supCorpNo));
        udB.add("where b.corp_no_='%s' and b.tb_no_='%s'", corpNo, Utils.safeString(tbNo));
        udB.add("order by b.it_");
        udB.openReadonly();
        if (udB.eof())
            return new DataSet().setState(0).setMessage(String.format("采购订单变更单 %s 没有明细！", tbNo));
        // Every change line must map to a sales order line in the supplier's set, otherwise
        // nothing is sent.
        for (DataRow row : udB) {
            if (row.isNull("OrdNo_"))
                return new DataSet().setState(0).setMessage(String.format("采购订单 %s-%d 在厂商帐套中没有对应的销售订单！",
                        row.getString("pur_no_"), row.getInt("pur_it_")));
        }

        RemoteToken token = new RemoteToken(handle, supCorpNo);
        ServiceSign svrH = TradeServices.SvrTranUO.append.callRemote(token, DataRow.of("CusCode_", cusCode));
        if (svrH.isFail())
            return new DataSet().setState(0).setMessage(svrH.message());
        String uoNo = svrH.dataOut().getString("tb_no_");
        // 变更单明细：同一订单明细只取一次，序号依次排列
        DataSet body = new DataSet();
        body.head().setValue("tbNo", uoNo);
        DataSet save = new DataSet();
        save.head().setValue("tb_no_", uoNo);
        save.head().setValue("tb_date_", new FastDate());
        save.head().setValue("remark_", udH.getString("remark_"));
        Set<String> keys = new HashSet<>();
        // Each sales order line is sent once, numbered 1, 2, 3 in order, using the first change
        // line's quantity, price and remark.
        for (DataRow row : udB) {
            if (!keys.add(row.getString("OrdNo_") + ";" + row.getInt("OrdIt_")))
                continue;
            body.append();
            body.setValue("tbNo", uoNo);
            body.setValue("orderNo", row.getString("OrdNo_"));
            body.setValue("orderIt", row.getInt("OrdIt_"));
            save.append();
            save.setValue("it_", keys.size());
            save.setValue("num_", row.getDouble("num_"));
            save.setValue("price_", row.getDouble("price_"));
            save.setValue("remark_", row.getString("remark_"));
        }
        body.first();
        ServiceSign svrB = TradeServices.SvrTranUO.appendBody.callRemote(token, body);
        if (svrB.isFail())
            return new DataSet().setState(0).setMessage(svrB.message());
        save.first();
        ServiceSign svrS = TradeServices.SvrTranUO.save.callRemote(token, save);
        if (svrS.isFail())
            return new DataSet().setState(0).setMessage(svrS.message());

        // The supplier document number is stored locally only after all three remote calls
        // succeeded.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "t_pur_change_h");
            ds.add("where corp_no_='%s' and tb_no_='%s'", corpNo, Utils.safeString(tbNo));
            ds.open();
            ds.edit();
            ds.setValue("uo_no_", uoNo);
            ds.setValue("update_user_", handle.getUserCode());
            ds.setValue("update_date_", new Datetime());
            ds.post();
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", uoNo);
        dataOut.head().setValue("SupCorpNo_", supCorpNo);
        return dataOut.setOk();
    }

    /**
     * 采购订单单头：context 的 TBNo_ 为单号，另给出厂商简称 SupName_
     */
    @Override
    public DataSet getPurH(IHandle handle, DataRow context) {
        // Returns one order head with supplier short name, or a failed result when not found.
        String tbNo = context.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.*,s.ShortName_ as SupName_ from %s h", "PurH");
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到采购订单 %s！", tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * 下载采购订单（单头与明细）：以 mk 为 dataIn 执行 download()
     */
    @Override
    public DataSet downloadDA(IHandle handle, DataRow mk) {
        // Replaces this instance's session and input and output, then reuses download().
        this.setSession(handle.getSession());
        this.setDataIn(new DataSet());
        this.dataIn().head().copyValues(mk);
        this.setDataOut(new DataSet());
        try {
            if (!this.download())
                return this.dataOut().setState(0).setMessage(this.message());
            return this.dataOut().setOk();
        } catch (DataValidateException e) {
            return this.dataOut().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 为 ids 各行的采购订单 TBNo_ 生成二维码（已有的沿用），返回各行 TBNo_、QRCode_ 与扫码网址 QRUrl_
     */
    @Override
    public DataSet createQRCodeDA(IHandle handle, DataSet ids) {
        DataSet dataOut = new DataSet();
        // The base URL is built once; each code is appended with a dot.
        String build = UrlRecord.builder(String.join("/", Original.external(), "i")).build().getUrl();
        for (DataRow row : ids) {
            String tbNo = row.getString("TBNo_");
            String code = "";
            // An existing code for the same order data is reused; otherwise one is created
            // remotely, and a failure returns an error for the whole call.
            MysqlQuery qr = new MysqlQuery(handle);
            qr.setMaximum(1);
            qr.add("select Code_ from %s", QRCodeEntity.TABLE);
            qr.add("where CorpNo_='%s' and Class_='%s' and Data_='%s'", Utils.safeString(handle.getCorpNo()),
                    "TFrmTranDA.modify",
                    Utils.safeString(DataRow.of("corp_no_", handle.getCorpNo(), "tb_no_", tbNo).json()));
            qr.openReadonly();
            if (!qr.eof()) {
                code = qr.getString("Code_");
            } else {
                QRCodeEntity qrEntity = new QRCodeEntity();
                qrEntity.setCorpNo_(handle.getCorpNo());
                qrEntity.setData_(DataRow.of("corp_no_", handle.getCorpNo(), "tb_no_", tbNo).json());
                qrEntity.setName_("采购订单二维码");
                qrEntity.setIsLong_(true);
                qrEntity.setClass_("TFrmTranDA.modify");
                ServiceSign svrQR = AdminServices.SvrQRCode.create.callRemote(new CenterToken(handle),
                        new DataRow().loadFromEntity(qrEntity));
                if (svrQR.isFail())
                    return new DataSet().setState(0).setMessage(svrQR.message());
                code = svrQR.dataOut().getString("code_");
            }
            dataOut.append();
            dataOut.setValue("TBNo_", tbNo);
            dataOut.setValue("QRCode_", code);
            dataOut.setValue("QRUrl_", String.join(".", build, code));
        }
        return dataOut.setOk();
    }

    /**
     * 查找有批号明细的采购订单：可按 TBDate_From/TBDate_To、SupCode_、LotNo_ 与 SearchText_（单号、管理编号）过滤
     */
    @Override
    public DataSet searchBatchDA(IHandle handle, DataRow context) {
        // Lists orders that have lot records, with lot count and total per order.
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select h.TBNo_,h.TBDate_,h.SupCode_,s.ShortName_ as SupName_,h.ManageNo_,h.Status_,");
        bq.add("count(d.LotNo_) as LotCount_,sum(d.Num_) as LotNum_");
        bq.add("from %s h", "PurH");
        bq.add("inner join %s d on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "t_proday_detail");
        bq.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        bq.byField("h.CorpNo_", handle.getCorpNo());
        if (context.hasValue("TBDate_From"))
            bq.byBetween("h.TBDate_", context.getFastDate("TBDate_From"), context.getFastDate("TBDate_To"));
        if (context.hasValue("SupCode_"))
            bq.byField("h.SupCode_", context.getString("SupCode_"));
        if (context.hasValue("LotNo_"))
            bq.byField("d.LotNo_", context.getString("LotNo_"));
        if (context.hasValue("SearchText_"))
            bq.byLink(new String[] { "h.TBNo_", "h.ManageNo_" }, context.getString("SearchText_"));
        bq.setGroup("group by h.TBNo_,h.TBDate_,h.SupCode_,s.ShortName_,h.ManageNo_,h.Status_");
        bq.setOrderText("order by h.TBDate_ desc,h.TBNo_ desc");
        return bq.openReadonly().setOk().disableStorage();
    }

    /**
     * 采购订单 TBNo_ 的批号明细（不新建批号）
     */
    @Override
    public DataSet searchBatchDetail(IHandle handle, DataRow context) {
        // Returns the lot records of one order without creating any; the order number is required.
        String tbNo = context.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("采购单号不允许为空！");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.UID_,d.PartCode_,d.TBNo_,d.LotNo_,d.BoxNo_,d.Num_,p.Desc_,p.Spec_,d.EnDesc_,d.Remark_");
        ds.add("from %s d", "t_proday_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.add("where d.CorpNo_='%s' and d.TBNo_='%s'", Utils.safeString(handle.getCorpNo()), Utils.safeString(tbNo));
        ds.add("order by d.PartCode_,d.BoxNo_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }
}
