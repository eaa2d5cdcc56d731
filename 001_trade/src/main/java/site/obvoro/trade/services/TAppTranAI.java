/*
 * Runs the life cycle of retail return documents kept as a header row in TranB2H and body rows in
 * TranB2B, always scoped to the current corp. update_status checks a permission and moves a
 * document to draft (0), effective (1) or voided (-1). Confirming and undoing open the header and
 * body, then post stock, vip card, credit line and cash or bank entries together through one
 * UpdateManager inside a transaction. After commit, the public wrapper reads the summary that the
 * private step left in the dataOut head and queues receivable or cash-receipt work and
 * moving-average cost recalculation. The remaining methods load documents for editing or printing,
 * list them, look up prices, import lines from a customer's return document, copy lines from a BE
 * document and check security codes before a return scan.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.corp.ReportTranBETel;
import site.obvoro.common.admin.options.corp.ReportTranBETitle;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmTools;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.crm.services.TAppLinkCard;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueAR;
import site.obvoro.common.queue.QueueCR;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AI;

/**
 * Prototype scope gives each lookup a fresh instance. The per-call dataIn and dataOut therefore
 * never carry one call's state into the next.
 */
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TAppTranAI extends CustomService {

    /**
     * Dispatches on the requested Status_. -1 voids, 0 undoes and 1 confirms. Each case checks a
     * different right on the same "sell.stock.return" passport: recycle, cancel and finish.
     * DataValidateException.stopRun throws when its condition is true, so a missing right aborts
     * before any data is touched. Any other value, such as 2, returns fail with that value in the
     * message instead of throwing.
     */
    public boolean update_status() throws ServiceException, DataException {
        int Status = dataIn().head().getInt("Status_");
        switch (Status) {
            case -1: {
                PassportRecord ps = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun("您没有零售退货单作废权限，不允许作废！", !ps.isRecycle());
                return this.update_status_3();
            }
            case 0: {
                PassportRecord ps = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun("您没有零售退货单撤销权限，不允许撤销！", !ps.isCancel());
                return this.update_status_0();
            }
            case 1: {
                PassportRecord ps = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun("您没有零售退货单生效权限，不允许生效！", !ps.isFinish());
                return this.update_status_1();
            }
            default:
                return fail("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
        }
    }

    /**
     * Runs UpdateStatus0 in its own transaction and commits only when it returns true. If it
     * throws, the commit is never reached. Queue work is appended only after the commit succeeded,
     * and only from values UpdateStatus0 wrote into the dataOut head.
     */
    public boolean update_status_0() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            // 更新应收，执行 callerTBStatusOfAR，更状态
            DataRow row = dataOut().head();
            var createType = row.getEnum("createType", FinanceTools.CreateType.class);
            double payAmount = row.getDouble("PayAmount_");
            // Decision on the reversed payment. A manually created receipt with PayAmount_ 0
            // queues nothing. A manual receipt with a nonzero amount queues an accounts-receivable
            // void. Any other create type queues a cash-receipt void, whatever the amount. For
            // example, a non-manual type with PayAmount_ -80 goes to QueueCR.
            if (createType != FinanceTools.CreateType.手动建立 || payAmount != 0) {
                if (createType == FinanceTools.CreateType.手动建立 && payAmount != 0) {
                    new QueueAR().append_作废(this, row);
                } else {
                    // 更新现收，执行 callerTBStatusOfCR，更状态
                    new QueueCR().append_作废(this, row);
                }
            }
            // 重算移动加权成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Cost is requeued only under the moving weighted average method. The second
            // CostPriceData argument is 0 on this path and 1 on the confirm path.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    /**
     * Counterpart of update_status_0 for confirming. It commits only when UpdateStatus1 returns
     * true, which includes the cash-mismatch fail case returning false. After a commit it decides
     * on follow-up work from the dataOut head that UpdateStatus1 filled.
     */
    public boolean update_status_1() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            // 更新应收, 执行 callerTBStatusOfAR, 更状态
            DataRow row = dataOut().head();
            double payAmount = row.getDouble("PayAmount_");
            // 销售即确认收入
            boolean bool = FinanceTools.getIncome(this, row.getString("CusCode_"))
                    == RecognitionIncome.IncomeEnum.销售即确认收入;
            // The inner test can only be true when bool is true. If bool is false, the outer test
            // needs a nonzero payAmount and the inner test needs zero. So a customer whose income
            // is recognised on sale always gets a cash-receipt entry. Other customers get a
            // receivable entry only when payAmount is nonzero, for example 100 with bool false.
            // Other customers with payAmount 0 get nothing.
            if (bool || payAmount != 0) {
                if (bool || payAmount == 0) {
                    // 更新现收，执行 callerTBStatusOfCR，更状态
                    new QueueCR().append_创建(this, row);
                } else {
                    new QueueAR().append_创建(this, row);
                }
            }
            // 重算移动加权成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // Same cost recalculation trigger as the undo path, here passing 1.
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    /**
     * Voiding needs no queue follow-up, because UpdateStatus3 refuses documents that were ever
     * made effective and so posted nothing to books.
     */
    public boolean update_status_3() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String tbNo = dataIn().head().getString("TBNo_");
            boolean result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Loads one document for editing. The header is copied into the dataOut head and enriched with
     * vip card, customer and user names. Body rows are appended as dataOut records with derived
     * Num1_ and IsFree_ values.
     */
    public boolean download() throws TBNoNotFindException, WorkingException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        MysqlQuery cdsVipCard = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty document number is rejected up front. OpenTranDetail then throws
        // TBNoNotFindException when the header row does not exist.
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException("单号为空，请重新进入单据！");
        }

        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        dataOut().head().copyValues(cdsTranH.current());

        // Vip card details are added only when the header has a card number and that card exists
        // for this corp. Otherwise those head fields are left unset.
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            cdsVipCard.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(),
                    cdsTranH.getString("CardNo_"));
            cdsVipCard.open();
            if (!cdsVipCard.eof()) {
                dataOut().head().setValue("VipCardInfo_",
                        cdsVipCard.getString("Name_") + "," + cdsVipCard.getString("Phone_"));
                dataOut().head().setValue("VipName_", cdsVipCard.getString("Name_"));
                dataOut().head().setValue("VipPhone_", cdsVipCard.getString("Phone_"));
                dataOut().head().setValue("Discount_", cdsVipCard.getDouble("Discount_"));
                dataOut().head().setValue("IntegralRate_", cdsVipCard.getInt("IntegralRate_"));
                dataOut().head().setValue("Exchange_", cdsVipCard.getInt("Exchange_"));
                dataOut().head().setValue("DisAcountType_", cdsVipCard.getInt("DisAcountType_"));
                dataOut().head().setValue("Values_", cdsVipCard.getInt("Values_"));
                dataOut().head().setValue("UseValues_", cdsVipCard.getInt("UseValues_"));
            }
        }
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The receiver, customer and courier names are looked up by code through one batch cache
        // of customer entities.
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut().head().setValue("FastName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));
        String salesCode = cdsTranH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", UserList.getName(salesCode));
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        // The IsFree_ field is declared before the body rows are appended, so each appended row
        // can hold the flag.
        dataOut().fields().add("IsFree_");
        dataOut().appendDataSet(cdsTranB);
        dataOut().first();
        while (!dataOut().eof()) {
            // A zero Num1_ is derived from Num_ divided by Rate1_, rounded to three decimals. For
            // example, Num_ 10 and Rate1_ 3 give 3.333. The Rate1_ check keeps a zero rate from
            // being used as a divisor; such rows keep Num1_ 0.
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            // A line counts as free whenever it carries any spare quantity. For example, SpareNum_
            // 1 gives true.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            dataOut().next();
        }
        return true;
    }

    /**
     * Shared loader for every state change. Both queries are cleared first, so callers can pass
     * the same objects again. A missing header throws TBNoNotFindException. The body is opened
     * without checks and may be empty; UpdateStatus1 rejects that case later.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(),
                ATBNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", this.getCorpNo(),
                ATBNo);
        cdsTranB.open();
    }

    /**
     * 回写客户退货单的退货标识
     */
    private void UpdateBG(MysqlQuery cdsTranH) throws CusNotFindException, DataValidateException {
        // Sets the return flag on the customer's own return document, which lives under the corp
        // resolved by GetCusVineCorp. Only an effective (Final_=1) TranA2H header numbered
        // CusBGNo_ qualifies. IsReturn_ takes this document's Final_ value, so callers must post
        // the header first: confirming writes true and undoing writes false. If no such header
        // exists, the thrown exception aborts the caller's transaction.
        String CusCode = TAppCusShareBrand.GetCusVineCorp(this, cdsTranH.getString("CusCode_"));
        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranA2H", CusCode,
                cdsTranH.getString("CusBGNo_"));
        cdsPurH.open();
        if (!cdsPurH.eof()) {
            cdsPurH.edit();
            cdsPurH.setValue("IsReturn_", cdsTranH.getBoolean("Final_"));
            cdsPurH.post();
        } else {
            throw new DataValidateException(
                    String.format("没有找到客户 %s 的退货单 %s ！", cdsTranH.getString("CusCode_"), cdsTranH.getString("CusBGNo_")));
        }
    }

    /**
     * Undoes an effective document. It checks, in order, the finance transfer, the cash receipt,
     * the cashier handover, month closing and the current status. It then reverses every posting
     * made at confirm time: stock, lot numbers, security codes, vip amounts, cash or bank, and
     * credit lines. It also writes the reversal summary that update_status_0 reads.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // When no transfer bean is registered for this document type, accBean is null and the
        // finance transfer check is skipped.
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AI);
        if (accBean != null && accBean.isToAccAR(this, tbNo))
            throw new WorkingException("此单已抛转至财务不允许撤销！");

        // 撤销前，对销售收款记录进行校验
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");
        String billNo = cdsTranH.getString("BillNo_");
        FinanceTools.CreateType createType = IBillSource.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("Amount_"),
                cdsTranH.getString("CusCode_"));

        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // Security-code tracking happens only when the corp has the FrmPartSecurity menu. The two
        // scratch queries are created only in that case and are used only inside the matching
        // branch below.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // 收款单据-收款人交接接口
        boolean result = TradeServices.TAppHandover.existFinalHandoverRecord.callLocal(this, DataRow.of("updateDate", cdsTranH.getDatetime("UpdateDate_")))
                .getHeadOutElseThrow().getBoolean("result");
        DataValidateException.stopRun(String.format("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！", tbNo), result);
        // 月结状态
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format( "yyyyMM") );
        // 判断当前单据是否已经生效或者作废：
        if (cdsTranH.getInt("Status_") == 0)
            throw new WorkingException("不可以重复撤消单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 撤销
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 撤销重算库存
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // 批次号
        LotNo_AI bean = Application.getBean(this, LotNo_AI.class);
        // A set, so each lot-numbered part gets its status reset once even if it appears on
        // several lines.
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        // Each body line is marked not final. Non-virtual lines post negated quantities, mirroring
        // confirm. For example, Num_ 5, SpareNum_ 1 and OriUP_ 20 post stock -5 and out-return
        // amount (-5 - -1) * 20 = -80, so free units carry no amount. The stock log gets the same
        // quantity with flag 0, where the confirm path uses 1.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            // 判断是否是服务性商品，如果不是，更新库存数据
            if (!tot.filterVirtualProduct(cdsTranB, true)) {
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                var stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);
                // 增加一笔日志记录
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }

            if (isMenusSecurity) {
                updatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("PartCode_"));
            }
        }

        // Lot-number status goes to -1 here, while the confirm path sets 1.
        for (var pc : items) {
            bean.updateNum_Status(tbNo, pc, -1);
        }
        // 单头改回草稿状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);// 撤销生效时取消抛转标识
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 回写客户退货单的退货标识
        if (!"".equals(cdsTranH.getString("CusBGNo_"))) {
            this.UpdateBG(cdsTranH);
        }
        // The vip card log records the undo with Status_ already reset to 0 and the stored amounts
        // unnegated.
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), "零售退货单撤销", cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"),
                    cdsTranH.getInt("Status_"));
        }
        // 与单别有关
        double amount = cdsTranH.getDouble("TOriAmount_");
        um.addBook(new ASAmountBook());
        // 会员卡额度
        um.addBook(new VipAmountBook());
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        // Negated so that it cancels the positive back amount posted at confirm.
        data2.setBackAmount(amount * -1);
        // Cash or bank is released only when a receipt number exists and contains the customer
        // code. For PayType_ 0, the whole TOriAmount_ goes back into the cash bank. Otherwise the
        // bank and cash parts are booked separately, each only if nonzero. For example, bank 30
        // and cash 70 give two BankData entries.
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("CusCode_"))) {// 释放现收
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {// 现金，进现金银行
                var data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {// 零售单使用刷卡金额
                    var data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode(cdsTranH.getString("BankName_"));
                    data3.setInAmount(cdsTranH.getDouble("BankAmount_") * 1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {// 零售单使用现金金额
                    var data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode("现金");
                    data3.setInAmount(cdsTranH.getDouble("CashAmount_") * 1);
                }
            }
        }

        // 剩余额度部分要退客户与快递公司
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        // 增加客户积欠记录
        var data = um.add(new CreditLineData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setDate(cdsTranH.getDatetime("TBDate_"));
        // Unpaid remainder. For example, amount 100, cash 50, bank 20 and fast 10 give +20. That
        // reverses the -(100 - 80) = -20 that confirm posted with the same header values.
        double creditAmount = amount - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_")
                - cdsTranH.getDouble("FastAmount_");
        data.setAmount(creditAmount);

        // 增加快递公司积欠记录
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            data = um.add(new CreditLineData());
            data.setCusCode(cdsTranH.getString("FastCorpNo_"));
            data.setDate(cdsTranH.getDatetime("TBDate_"));
            data.setAmount(cdsTranH.getDouble("FastAmount_"));
        }
        // Applies every registered book and data item at once. A failure here propagates, and the
        // caller then never commits.
        um.execute();

        // 出货单ERP同步
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAI", ds);

        // 跨月撤销库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("零售退货单跨月撤销库存回算" + tbNo);
            svr.exec();
        }
        String tempStr = String.format("%s 撤消了已生效的零售退货单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // Summary for update_status_0. TBNo_ carries the old receipt number and SrcNo_ this
        // document. Amounts are negated: for example, TOriAmount_ 100 with payAmount 80 give
        // Amount_ -100 and PayAmount_ -80. update_status_0 reads createType and PayAmount_ from
        // here.
        DataRow headOut = dataOut().head();
        // 整张单释放
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
        headOut.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        headOut.setValue("CardNo_", cdsTranH.getString("CardNo_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("PayAmount_", payAmount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        return true;
    }

    /**
     * For each security code linked to this document and part, Status_ becomes 2 unless a later
     * scan on another document exists. Status 2 is the state checkCode requires before a return
     * scan is accepted. The document's transecurity rows are then all set back to not final.
     */
    private void updatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String aiNo, String partCode) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and PartCode_='%s'", getCorpNo(), aiNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // ds2 is reused as scratch inside isExistOtherScan. It is reloaded afterwards for the
            // transecurity update, so its contents from the loop are not relied on.
            var notExistOtherScan = isExistOtherScan(ds2, securityCode, aiNo);

            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), aiNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Confirms a draft. It validates the date, month closing, status, security scans, warehouse,
     * body and cash settlement. It then finalises each line with warehouse and cost, posts stock,
     * lot and security changes, and recomputes the header totals. Finally it books vip, credit and
     * courier amounts, syncs ERP, flags the customer's return document, locks the month and writes
     * the summary that update_status_1 reads.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        TWHControl whs = TWHControl.getWHControl(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");

        // 生效单据控制单据日期不可大于当月
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }

        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM") );

        // 判断当前单据是否已经生效，是否作废
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");


        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            validatePartSecurity(tbNo);
        }

        // 修改单头数据，生效、付款、仓别
        cdsTranH.edit();
        // When the option is on, TBDate_ becomes today. The month checks above used the stored
        // date. The book month, stock dates, credit dates and month lock below all read the new
        // date.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        // 单头仓别为空时，给默认仓别，后面若单身无仓别时，不允许确认
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", "仓库");
        cdsTranH.post();
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode))
            throw new DataValidateException("仓别不允许为空");
        // The cursor stays on the first body row after OpenTranDetail, so eof here means the body
        // has no rows.
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // For cash documents (PayType_ 0), cash + bank + fast must equal the stored TOriAmount_
        // exactly. For example, 90 + 0 + 10 against 100 passes. fail returns false, so
        // update_status_1 skips the commit. This comparison uses TOriAmount_ before it is
        // recomputed from the lines below.
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        if (cdsTranH.getInt("PayType_") == 0) {
            if (payAmount != cdsTranH.getDouble("TOriAmount_"))
                return fail("当前零售单为现金交易方式，必须进行结账，且结账金额与零售金额需一致");
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // 批次号
        LotNo_AI bean = Application.getBean(this, LotNo_AI.class);
        // Ordered map of summed quantities per lot-numbered part, plus a list of part-and-free
        // keys used to detect duplicate lines.
        Map<String, Double> map = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // The same part may appear once as a paid line and once as a free line. For example,
            // keys P01`0 and P01`1 are both accepted, but a second P01`0 line aborts the
            // confirmation.
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format("单据中包含了重复商品 %s[%s]，不允许生效，请确认！", cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            }
            items.add(partCodeFree);

            // Every line needs a nonzero unit price, free lines included, or confirmation stops.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("序%d, 单价不允许为0！", cdsTranB.getInt("It_")));
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);

            // With no warehouse control or head control, each line takes the head warehouse. With
            // body control, each line must already have its own warehouse.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("仓别不允许为空");
                    break;
                default:
                    break;
            }

            // 计算出货成本价
            boolean virtual = tot.filterVirtualProduct(cdsTranB, true);
            if (!virtual) {
                tot.updateCostUP(cdsTranB, true, true, cdsTranH.getDouble("ExRate_"));
            }
            cdsTranB.post();

            // 判断是否是服务性商品，如果不是，更新库存数据
            if (!virtual) {
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                var stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                // Positive quantities, the mirror of the undo postings. For example, Num_ 5,
                // SpareNum_ 1 and OriUP_ 20 give stock 5 and out-return amount 80.
                stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);
                // 增加一笔日志记录
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }

            // Security rows for this line get the final warehouse, the document date, card number
            // and remark. They are marked final with status 1 when no later scan exists elsewhere.
            if (isMenusSecurity) {
                updateCwCodeAndStatus( cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"), cdsTranB.getString("CWCode_"), cdsTranH.getString("TBDate_"), cdsTranH.getString("CardNo_"), cdsTranB.getString("Remark_"));
            }

            // 区分批次号商品
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // Quantities are summed per lot-numbered part. For example, lines of 3 and 2 for
                // the same part give 5, which checkLotNo then validates before the status is set
                // to 1.
                if (map.containsKey(cdsTranB.getString("PartCode_"))) {
                    map.put(cdsTranB.getString("PartCode_"), map.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    map.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }
        // 更新批次号状态
        for (var str : map.keySet()) {
            if (bean.checkLotNo(this, tbNo, str, map.get(str)))
                bean.updateNum_Status(tbNo, str, 1);
        }

        // 区域专卖保护校验
        if (tot.getSaleErrors().count() > 0) {
            throw new DataValidateException(String.format("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s", "\r\n", tot.getSaleErrors().text()));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Header totals are rebuilt from tot. Amount_ and TOriAmount_ take tot's total, and
        // Profit_ is tot's profit plus WorthCash_. A positive WorthCash_ is then added to
        // TOriAmount_ only. For example, a total of 100 with WorthCash_ 10 gives TOriAmount_ 110
        // and Amount_ 100.
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") + cdsTranH.getDouble("WorthCash_"));

        // 保持抛转于单别相关
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("WorthCash_"));
        }
        // The vip card record is written with the new status 1 and negated amounts. The undo path
        // logs the unnegated values.
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), "零售退货单生效", -cdsTranH.getDouble("TOriAmount_"),
                    -cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }
        cdsTranH.post();

        // 与单别有关
        um.addBook(new ASAmountBook());
        // 会员卡额度
        um.addBook(new VipAmountBook());
        // Includes any WorthCash_ added above, so later postings use the same figure that undo
        // will read back.
        double amount = cdsTranH.getDouble("TOriAmount_");
        // 增加预付款记录
        var data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setBackAmount(amount);

        um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
        // 增加客户积欠记录
        var data = um.add(new CreditLineData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setDate(cdsTranH.getDatetime("TBDate_"));
        // Unpaid part of the return as a negative credit entry. For example, amount 100 and
        // payAmount 80 give -20.
        data.setAmount((amount - payAmount) * -1);
        // 增加快递公司积欠记录
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            data = um.add(new CreditLineData());
            data.setCusCode(cdsTranH.getString("FastCorpNo_"));
            data.setDate(cdsTranH.getDatetime("TBDate_"));
            data.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
        }

        um.execute();

        // 出货单ERP同步
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAI", ds);

        // 回写客户退货单的退货标识
        if (!"".equals(cdsTranH.getString("CusBGNo_"))) {
            this.UpdateBG(cdsTranH);
        }

        // 跨月生效库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("零售退货单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        // 锁定当前月份
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        String tempStr = String.format("%s 确认了草稿状态的零售退货单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 输出数据
        DataRow row = dataOut().head();
        row.setValue("CorpNo_", this.getCorpNo());
        row.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        row.setValue("PayAmount_", payAmount);
        return true;
    }

    /**
     * Syncs security data for one body line identified by It_. Each partsecurity row linked to
     * that line gets the line's warehouse, and status 1 when no later scan exists on another
     * document. The line's transecurity rows get the date, warehouse, card number and remark, and
     * are marked final.
     */
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String tbNo, String it, String cwCode
            , String tbDate, String cardNo, String remark) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and AGIt_='%s'", getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            var notExistOtherScan = isExistOtherScan(ds2, securityCode, tbNo);

            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            // The remark variable is reassigned inside the loop, so it grows row by row. With line
            // remark R, a first row holding A becomes "A,R" and a second row holding B becomes
            // "B,A,R". Blank stored remarks or an empty line remark leave the value unchanged.
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark)) {
                remark = ds2.getString("Remark_") + "," + remark;
            }
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Remark_", remark);
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Returns true when this document has no scan row for the code. It also returns true when no
     * transecurity row with a larger UID_ exists for the same code on a different document. For
     * example, this document's row with UID_ 10 and another document's row with UID_ 12 give
     * false.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        // Only the first row returned supplies the UID_ used as the threshold below.
        if (ds2.eof()) return true;

        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    /**
     * Before confirmation, every body line with scans must have a scan count equal to its
     * quantity. For example, Num_ 3 with 2 scans is rejected. A line with no scans is rejected
     * only when its part has any registered security code in this corp; parts never registered
     * pass without scanning.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");

            // The grouped scan counts are matched by document number and line number.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 退货数量 %s 已扫描数量 %s，二者不一致，不允许生效！", tbNo, dsB.getString("It_"),
                            dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！", tbNo, dsB.getString("It_"),
                            dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Reports whether the part has at least one registered security code. One row is enough, so
     * the fetch is capped at 1.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Voids a draft only. Already voided or effective documents are rejected, so nothing was ever
     * booked and no stock or amount reversal is needed. Security links, vip card log entries and
     * lot numbers for the document are removed after the header is marked -1.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException, TBNoNotFindException, DataValidateException, CusNotFindException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 判断当前单据是否已经作废，是否已经生效：
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        // Security codes are unlinked from this document by clearing AGNo_ and AGIt_, and each
        // body line's transecurity scans are deleted.
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            MysqlQuery ds = new MysqlQuery(this);
            changePartSecurity(tbNo);
            while (cdsTranB.fetch()) {
                deleteTranSecurity(ds, tbNo, cdsTranB.getString("It_"));
            }
        }
        
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));
        Application.getBean(this, LotNo_AI.class).delete(this, tbNo);
        String tempStr = String.format("%s 作废了草稿状态的零售退货单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Clears the document link on every security code tied to agNo and stamps the user and time.
     */
    private void changePartSecurity(String agNo) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and AGNo_='%s'", getCorpNo(), agNo);
        dsPart.open();
        while (dsPart.fetch()) {
            dsPart.edit();
            dsPart.setValue("AGNo_", "");
            dsPart.setValue("AGIt_", 0);
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    /**
     * Deletes all scan records for one body line of the document.
     */
    private void deleteTranSecurity(MysqlQuery ds, String tbNo, String it) {
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * A missing insert right returns fail, which sends a message back instead of throwing. The
     * save itself is delegated to TranAISave.
     */
    public boolean append() throws DataException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.return", "insert")) {
            return this.fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));
        }
        TranAISave tool = new TranAISave(this);
        return tool.append();
    }

    /**
     * Same pattern as append, checking the update right.
     */
    public boolean modify() throws TBNoNotFindException, DataException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.return", "update")) {
            return this.fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));
        }
        TranAISave tool = new TranAISave(this);
        return tool.modify();
    }

    /**
     * Lists documents of type AI for the corp. Filters come from this service's own dataIn head.
     * After the query, each row gets customer, receiver and card names from batch caches, and rows
     * are then filtered by object authorisation.
     */
    public DataSet search(IHandle handle, DataSet dataIn) {
        // 获取入参
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        f.byField("bh.TB_", TBType.AI.name());
        if (headIn.hasValue("CusCode_"))
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        // Without the show-all-customers option, users only see documents they created. With the
        // option, the AppUser_ value from the input is applied.
        if (ShowAllCus.isOn(this)) {
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("bh.AppUser_", this.getUserCode());
        }

        if (headIn.hasValue("PayType_"))
            f.byField("bh.PayType_", headIn.getInt("PayType_"));
        if (headIn.hasValue("FastMail_"))
            f.byField("bh.FastMail_", headIn.getString("FastMail_"));
        // Any status above -2 filters on that exact value. A value of -2 or lower instead excludes
        // voided documents; for example, -2 becomes Status_>-1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                //除去作废状态
                f.byParam("bh.Status_>-1");
            }
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"bh.TBNo_", "bh.FastMail_"}, headIn.getString("SearchText_").trim());
        Variant ADay = new Variant();
        // When history hiding is on, only documents dated within the configured number of days
        // back from today are returned.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // With user authorisation enabled, up to 50000 rows are read so the later filter has
        // enough to choose from. Otherwise MaxRecord_ applies, defaulting to 100. maxRecord is
        // still passed to the authorisation filter.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);// 如果启用了对象授权，查询结果将占用较大内存
        f.add("select bh.* from %s bh ", "TranB2H");
        f.setOrderText("order by bh.TBNo_,bh.TBDate_");
        // 打开游标，执行查询
        var query = f.openReadonly();

        // 数据处理等
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);

        query.first();
        while (query.fetch()) {
            // 设置客户对象代码
            String cusCode = query.getString("CusCode_");
            // A known customer supplies ObjType_ and its short name. An unknown code leaves
            // ObjType_ unset and shows the raw code as the name. The receiver and card names fall
            // back to their codes the same way.
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                query.setValue("ObjType_", cusInfo.getObjType_());
                query.setValue("CusName", cusInfo.getShortName_());
            }, () -> query.setValue("CusName", cusCode));

            String recCode = query.getString("RecCode_");
            String recName = cusCache.get(recCode).map(CusInfoEntity::getShortName_).orElse(recCode);
            query.setValue("RecName_", recName);

            // 设置会员卡名称
            String vipcard = query.getString("CardNo_");
            String vipCarName = cardCache.get(vipcard).map(VipCardEntity::getName_).orElse(vipcard);
            query.setValue("CardName_", vipCarName);
        }
        // 按对象授权过滤
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);

        return query.setState(1).disableStorage();
    }

    /**
     * Fills print or detail data into the dataOut head and rows. The header is joined to cusinfo,
     * so a header whose customer row is missing leaves the head empty while body rows are still
     * appended.
     */
    public boolean getDetailData() throws CusNotFindException {
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String BCNo = dataIn().head().getString("TBNo_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.SalesCode_,h.ManageNo_,");
        cdsTmp.add("h.AppUser_,h.Remark_,h.FastMail_,h.WHCode_ ");
        cdsTmp.add("from %s h ", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // The receiver falls back to the customer code when RecCode_ is empty. That code must
            // exist in cusinfo, or CusNotFindException is thrown.
            String RecCode = cdsTmp.getString("CusCode_");
            if (!"".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("RecCode_");

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), RecCode);
            cdsAddr.open();
            if (cdsAddr.eof()) {
                throw new CusNotFindException(RecCode);
            }

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", cdsTmp.getString("RecCode_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // The phone falls back to the mobile number when Tel1_ is empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName_", UserList.getName(salesCode));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB2B", getCorpNo(), BCNo);
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // Only lines whose whole quantity is spare are prefixed as gifts. For example, Num_ 2
            // with SpareNum_ 2 is prefixed, while SpareNum_ 1 is not.
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_")) && (cdsTranB.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            cdsTranB.next();
        }
        return true;

    }

    /**
     * Looks up a customer's price for a part. The customer's OutUPLevel_ picks a price column
     * through SalesUnitPriceField, GoodUP is that list price, and OriUP is the list price times
     * the customer discount. For example, 50 * 0.9 = 45. An unknown customer or part leaves the
     * output empty but still returns true. An OutUPLevel_ outside the enum range fails on the
     * array index.
     */
    public boolean GetOutUP() throws DataValidateException, DataValidateException {
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        MysqlQuery cdsTmp2 = new MysqlQuery(this);

        String CusCode = dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException("客户代码不允许为空！");
        }
        String PartCode = dataIn().head().getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new DataValidateException("料品编号不允许为空！");
        }

        cdsTmp1.add("select OutUPLevel_,Discount_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), CusCode);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            double Discount = cdsTmp1.getDouble("Discount_");
            dataOut().head().setValue("Discount", cdsTmp1.getDouble("Discount_"));

            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            String OutUPLevel = upf.getFieldByLevel(CusInfoEntity.OutUPLevelEnum.values()[cdsTmp1.getInt("OutUPLevel_")]);
            cdsTmp2.add("select %s from %s where CorpNo_=N'%s' and Code_=N'%s'", OutUPLevel, "PartInfo", getCorpNo(), PartCode);
            cdsTmp2.open();
            if (!cdsTmp2.eof()) {
                dataOut().head().setValue("GoodUP", cdsTmp2.getDouble(OutUPLevel));
                dataOut().head().setValue("OriUP", cdsTmp2.getDouble(OutUPLevel) * Discount);
            }
        }
        return true;
    }

    /**
     * Imports effective lines of a customer's return document from the customer's own corp.
     * Customer part codes are mapped to this corp's parts through part_cus. Mapped lines become
     * dataOut rows. Unmapped lines and price differences are collected as text messages in the
     * head instead of failing.
     */
    public boolean Search_ImportFromCusBG() throws WorkingException, DataValidateException, CusNotFindException, DataValidateException, ServiceExecuteException {
        Variant Discount = new Variant();

        String CusCode = dataIn().head().getString("CusCode_");
        if ("".equals(CusCode))
            throw new DataValidateException("客户代码不允许为空！");

        String TBNo = dataIn().head().getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException("单据编号不允许为空！");
        if (!TAppLinkCard.AllowLinkToCus(this, CusCode))
            throw new DataValidateException(String.format("对不起，您无权与此帐套 %s 对接！", CusCode));

        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // GetUPFieldByCusCode returns the price column name and fills Discount for this customer.
        // Both are then used in the select and the price calculation.
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        f.byField("b.Final_", 1);
        f.byField("b.TBNo_", TBNo);
        f.byField("b.CorpNo_", CusVineCorp);
        f.add("select b.TBNo_ as CusBGNo_,b.It_ as CusBGIt_,b.PartCode_ as CusBGPartCode_,pi.Code_ as PartCode_,");
        f.add("b.Num1_,b.Rate1_,b.Unit1_,b.Num_,b.SpareNum_,b.Remark_,pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,");
        f.add("pi.%s as OriUP_,b.OriUP_ as BGOriUP_ ", UPField);
        f.add("from %s b ", "TranA2B");
        f.add("left join %s cp ", "part_cus");
        f.add("on cp.CorpNo_=N'%s' and cp.CusCode_='%s' and cp.CusPart_=b.PartCode_ ", getCorpNo(), CusCode);
        f.add("left join %s pi ", "PartInfo");
        f.add("on pi.CorpNo_='%s' and cp.PartCode_=pi.Code_ ", getCorpNo());
        MysqlQuery cdsTmp = f.open();
        // A document with no effective lines, or a missing document, throws. A document whose
        // lines are all unmapped returns only PartError text.
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format("未找到退货单%s相关信息，请检查！", dataIn().head().getString("TBNo_")));
        }

        while (!cdsTmp.eof()) {
            if (!cdsTmp.isNull("PartCode_")) {
                dataOut().append();
                dataOut().current().copyValues(cdsTmp.current());
                // When prices may be shown, OriUP_ is this corp's price times the discount,
                // rounded to four decimals. The mismatch message compares the customer's price
                // with this corp's undiscounted price as strings. When prices are hidden, OriUP_
                // is 0.
                if (ShowOutUP) {
                    dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    dataOut().setValue("Discount_", Discount.getDouble());

                    if (!cdsTmp.getString("BGOriUP_").equals(cdsTmp.getString("OriUP_"))) {
                        dataOut().head().setValue("OriUPError", dataOut().head().getString("OriUPError") + String.format("退货单 %s-%d 料号 %s 客户单价%f与本公司单价%f不一致，请注意核查！", cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("PartCode_"), cdsTmp.getDouble("BGOriUP_"), cdsTmp.getDouble("OriUP_")) + "\r\n");
                    }
                } else {
                    dataOut().setValue("OriUP_", 0);
                }
                dataOut().setValue("IsFree_", cdsTmp.getDouble("SpareNum_") > 0);
            } else {
                // Each unmapped line appends its own message followed by CRLF, so several failures
                // accumulate in one text field.
                dataOut().head().setValue("PartError", dataOut().head().getString("PartError") + String.format("退货单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！", cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("CusBGPartCode_")) + "\r\n");
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Lists effective document lines matching the optional customer, number, part and date
     * filters. Each row gets the current stock of its part in the header's warehouse.
     */
    public boolean SearchAGToBR() {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        f.byField("H.Final_", 1);
        if (dataIn().head().exists("CusCode_"))
            f.byField("H.CusCode_", dataIn().head().getString("CusCode_"));
        if (dataIn().head().exists("TBNo_"))
            f.byField("B.TBNo_", dataIn().head().getString("TBNo_"));
        if (dataIn().head().exists("PartCode_"))
            f.byField("B.PartCode_", dataIn().head().getString("PartCode_"));
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));

        f.add("select H.TBDate_,H.TBNo_,h.WHCode_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.GoodUP_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.Remark_,B.Rate1_,B.Unit1_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");

        f.setOrderText("Order By B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 返回数据
        dataOut().appendDataSet(cdsTmp);
        while (dataOut().fetch()) {
            dataOut().setValue("CurStock", GetStockDetail.getStockNum( this, dataOut().getString("PartCode_"), dataOut().getString("WHCode_")));
        }
        return true;
    }

    /**
     * Builds print data. The head gets the customer, receiver, title, payment text, vip balance
     * and phone. The rows get line details with gift markers. The head also gets TNum, the summed
     * quantity, and TCouponAmount_, the summed discount value.
     */
    public boolean GetPrintReport1() throws DataValidateException, ServiceExecuteException, CorpNotFindException {
        double TCouponAmount = 0;

        String BENo = dataIn().head().getString("TBNo_");
        if ("".equals(BENo))
            throw new DataValidateException("单据编号不允许为空!");

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        ReportOptions CommonData = new ReportOptions(this);
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        MysqlQuery cdsTmp3 = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);

        // 表头栏
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.CardNo_,c.ShortName_,h.RecCode_,h.BankAmount_,");
        cdsTmp3.add("h.BankName_,h.FastCorpNo_,h.FastAmount_,h.ManageNo_,h.Remark_,");
        cdsTmp3.add("h.TOriAmount_,h.CashAmount_,h.PayAmount_,h.GiveAmount_,");
        cdsTmp3.add("h.AppDate_,h.AppUser_ ");
        cdsTmp3.add("from %s h", "TranB2H");
        cdsTmp3.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        cdsTmp3.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), BENo);
        cdsTmp3.open();

        if (!cdsTmp3.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp3.getString("RecCode_")))
                RecCode = cdsTmp3.getString("RecCode_");
            else
                RecCode = cdsTmp3.getString("CusCode_");

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp3.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));

            cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));
            String vReportTranBETitle = Utils.trim(
                    Application.getBean(ReportTranBETitle.class).getValue(this));
            // The configured report title wins. An empty title falls back to the corp name.
            if ("".equals(vReportTranBETitle)) {
                vReportTranBETitle = CommonData.getCorpName();
            }
            cdsTranH.setValue("Title_", vReportTranBETitle);
            cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));
            // By default the payment is cash only and ManageNo_, copied above, is replaced with
            // cash minus the given-back amount. When a bank amount exists, PayAmount_ becomes cash
            // plus bank and the text shows the stored PayAmount_ with the bank name and amount.
            cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("CashAmount_"));
            cdsTranH.setValue("ManageNo_",
                    String.format("现金:%s", cdsTmp3.getDouble("CashAmount_") - cdsTmp3.getDouble("GiveAmount_")));
            if (cdsTmp3.getDouble("BankAmount_") != 0) {
                cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("CashAmount_") + cdsTmp3.getDouble("BankAmount_"));
                cdsTranH.setValue("ManageNo_", String.format("现金:%s,%s:%s",
                        cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"),
                        cdsTmp3.getDouble("BankAmount_")));
            }
            cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));
            cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));
            // The vip card's ending balance is negated and rounded to two decimals.
            cdsTranH.setValue("CusBookAmount_",
                    -Utils.roundTo(TradeTools.getVipEndAmount(this, cdsTmp3.getString("CardNo_")), -2));

            String vReportTranBETel = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(this));
            // The configured phone wins. Otherwise the corp's fast-contact phone is used, then its
            // main phone. A corp missing from OurInfoList throws CorpNotFindException.
            if ("".equals(vReportTranBETel)) {
                OurInfoEntity bookInfo = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
                if (bookInfo != null) {
                    if (!"".equals(bookInfo.getFastTel_())) {
                        vReportTranBETel = bookInfo.getFastTel_();
                    } else {
                        vReportTranBETel = bookInfo.getTel_();
                    }
                }
            }
            cdsTranH.setValue("Tel1_", vReportTranBETel);
            cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));
        }

        double Total = 0;
        // 明细栏
        cdsTmp1.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB2B", getCorpNo(), BENo);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {

            while (!cdsTmp1.eof()) {

                cdsTranB.append();
                cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
                cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
                cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
                cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
                cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
                cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
                cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
                cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));
                cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);

                // Free lines show a gift marker in OriAmount instead of the amount.
                if (cdsTranB.getBoolean("IsFree_")) {
                    cdsTranB.setValue("OriAmount", "赠品");
                } else {
                    cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));
                }

                // 总购买商品数
                if (cdsTmp1.getInt("UPControl_") >= 0)
                    Total += cdsTmp1.getDouble("Num_");

                // 非赠品计入抵用券金额
                if (cdsTmp1.getDouble("SpareNum_") == 0)
                    TCouponAmount = TCouponAmount + (cdsTmp1.getDouble("Num_") * cdsTmp1.getDouble("GoodUP_"))
                            * (1 - cdsTmp1.getDouble("Discount_"));
                cdsTranB.post();
                cdsTmp1.next();
            }
        }
        cdsTranH.setValue("TNum", Total);
        cdsTranH.setValue("TCouponAmount_", TCouponAmount);
        return true;
    }

    /**
     * Copies all lines of a BE document onto a draft AI document in one transaction. Prices are
     * set from the target customer's price field and vip discount, and the target header total is
     * raised by the copied amounts. Any rejection throws before tx.commit, so partial appends are
     * not committed.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        // 获取入参
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            // 源单类型
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从BE单复制", !TBType.BE.name().equals(srcTB));
            // 目标单类型
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到AI单", !TBType.AI.name().equals(tarTB));
            // 打开源单
            var source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);
            // 打开目标单
            var target = new CustomCredential(this, TBType.AI);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // 单身商品重复性校验
            for (cdsSrcB.first(); cdsSrcB.fetch(); ) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            // 单头位带入的仓库信息
            String WHCode = cdsTarH.getString("WHCode_");
            // 获取会员折扣
            double discount = 0;
            MysqlQuery cdsVipCard = new MysqlQuery(this);
            cdsVipCard.add("select Discount_,DisAcountType_ from %s", "vipcard");
            cdsVipCard.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), cdsTarH.getString("CardNo_"));
            cdsVipCard.add("and CusCode_='%s'", cdsTarH.getString("CusCode_"));
            cdsVipCard.open();
            // The target's card must exist for its customer. Its discount is used only when
            // DisAcountType_ is 1 and otherwise stays 0.
            DataValidateException.stopRun(String.format("系统中不存在会员卡号 %s，无法获取会员打折信息！", cdsTarH.getString("CardNo_")), cdsVipCard.eof());
            if (cdsVipCard.getInt("DisAcountType_") == 1) {
                discount = cdsVipCard.getDouble("Discount_");
            }
            Variant Discount = new Variant();
            Variant GetLastUP = new Variant();
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            String CusCode = cdsTarH.getString("CusCode_");
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);

            double totalAmount = 0;
            for (cdsSrcB.first(); cdsSrcB.fetch(); ) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // It_ takes the row's position in the target body after the append.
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
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UPControl_", cdsSrcB.getString("UPControl_"));
                cdsTarB.setValue("AllowDiscount_", cdsSrcB.getString("AllowDiscount_"));

                // The body warehouse is derived from the warehouse control mode with the head
                // warehouse as default and must not be empty. When per-part warehouses are
                // enabled, the part's own warehouse then replaces it.
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));

                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), partCode);
                cdsPart.open();
                DataValidateException.stopRun(String.format("系统中不存在商品编号 %s，无法添加！", partCode), cdsPart.eof());

                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);
                double oriUP = cdsPart.getDouble("OriUP_");
                // A zero discount becomes 1, meaning full price, and that value is kept for later
                // lines.
                discount = ((discount == 0) ? 1 : discount);
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", oriUP * discount);
                // For the VipUP_ price field with a nonzero price, GoodUP_ shows the list price.
                // Otherwise GoodUP_ equals the charged price.
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0) {
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                } else {
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));
                }
                if (AvailableStockOption.isOn(this)) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }
                // Non-free lines get Num_ * OriUP_ rounded to two decimals, and free lines get 0.
                // For example, Num_ 3 at 20 with discount 0.9 gives OriUP_ 18 and amount 54.
                if (cdsTarB.getDouble("SpareNum_") == 0) {// 处理金额
                    cdsTarB.setValue("OriAmount_", Utils.roundTo((cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")), -2));
                } else {
                    cdsTarB.setValue("OriAmount_", 0);
                }
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }

            cdsTarH.edit();
            // The copied total is added to, not replacing, the target's existing TOriAmount_.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * Validates a scanned security code before it is added to a return. The code must exist with
     * Status_ 2, which is the status undo sets. No draft scan may already hold it on any document.
     * On success it returns the part code, description and spec without writing anything.
     */
    public boolean checkCode() throws DataValidateException, DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("Barcode_"));
        String securityCode = headIn.getString("Barcode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_ from %s s", "partsecurity");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        ds.add("where s.CorpNo_='%s' and s.SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds.open();
        DataValidateException.stopRun("退货失败，不存在此防伪码！", ds.eof());
        DataValidateException.stopRun("退货失败，该防伪码未出库，请先出库再进行退货扫描！", ds.getInt("Status_") != 2);

        //已存在草稿则不允许再次扫描
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        }

        dataOut().append();
        dataOut().setValue("Code_", ds.getString("PartCode_"));
        dataOut().setValue("Desc_", ds.getString("Desc_"));
        dataOut().setValue("Spec_", ds.getString("Spec_"));
        return true;
    }
}
