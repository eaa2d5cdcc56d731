/*
 * Manages sales return documents: a header row in TranB2H and detail rows in TranB2B for the
 * current corp, each with a TBNo_ numbered under type AG. Save writes a draft; confirming is
 * handed to TranAGProcess under a per-document lock; cancelling a confirmed document or voiding a
 * draft reverses what confirmation or saving posted to stock, receivables, bank, credit line,
 * forecast, lot-number and anti-counterfeit tables. Each of these runs inside a Transaction.
 * Receivable, statement and cost-price queue entries are appended only after that block has
 * finished. Every method reads its request from dataIn() and writes its answer to dataOut(); the
 * rest are searches, print data, price lookups, imports from a customer's linked account set and
 * anti-counterfeit scanning.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableForecastMode;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowBCMaxDiscount;
import site.obvoro.common.admin.options.user.AllowMaxDiscountPrice;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllBusiness;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ForecastNumLog;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2b;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.crm.services.TAppLinkCard;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.FlowList;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueAR;
import site.obvoro.common.queue.QueueCR;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AG;

/**
 * 销售退货单管理
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-23")
public class TAppTranAG extends CustomService {
    /**
     * Injected by Spring. Save uses it to format header totals when the foreign-currency menu is
     * ordered, and validateDiscount uses it to read the default currency and decide whether a
     * row's contract price must be looked up in the document currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Entry point for status changes, keyed by the requested Status_ in the input header: 0
     * cancels a confirmed document back to draft, 1 confirms a draft and -1 voids a draft through
     * updateStatus3. Any other value, such as 2, throws DataValidateException before anything is
     * opened or locked.
     */
    public boolean update_status() throws ServiceException, DataException {
        boolean result = false;
        int newStatus = dataIn().head().getInt("Status_");

        switch (newStatus) {
            case 0:
                result = updateStatus0();
                break;
            case 1:
                result = updateStatus1();
                break;
            case -1:
                result = updateStatus3();
                break;
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(newStatus));
        }
        return result;
    }

    /**
     * Cancels a confirmed document. The database work is done by the private UpdateStatus0 inside
     * one transaction. The queue work below reads the values UpdateStatus0 left in
     * dataOut().head().
     */
    public boolean updateStatus0() throws ServiceException, DataException {
        // An empty TBNo_ is not checked here; OpenTranDetail inside UpdateStatus0 throws
        // TBNoNotFindException when no header matches.
        String TBNo = dataIn().head().getString("TBNo_");

        boolean result = false;
        // The commit happens only when UpdateStatus0 returns true. UpdateStatus0 either returns
        // true or throws, so a rejected cancel leaves the block without a commit.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = UpdateStatus0(cdsTranH, cdsTranB, TBNo);
            if (result) {
                tx.commit();
            }
        }

        // Runs after the transaction block has closed, so the void requests for receivables or
        // statements are appended only once the status change has been committed.
        if (result) {
            // 队列处理应收单
            DataRow ds = dataOut().head();
            // createType comes from IBillSource.verifyCR, and PayAmount_ is the negated sum of
            // CashAmount_ and BankAmount_. Both were set by UpdateStatus0. Example: cash 30 and
            // card 20 give PayAmount_ -50.
            var createType = ds.getEnum("createType", FinanceTools.CreateType.class);
            double payAmount = ds.getDouble("PayAmount_");
            // Three cases. A manually created statement with nothing paid needs no queue entry. A
            // manually created one with a payment voids through QueueAR. Every other creation type
            // voids through QueueCR.
            if (createType == FinanceTools.CreateType.手动建立 && payAmount == 0) {

            } else if (createType == FinanceTools.CreateType.手动建立 && payAmount != 0) {
                new QueueAR().append_作废(this, ds);
            } else {
                new QueueCR().append_作废(this, ds);
            }

            // 处理成本
            var method = CostCalMethod.getMethod(this);
            // Cost is recalculated through the queue only under the moving weighted average
            // method. Flag 0 marks this entry as a cancel, while updateStatus1 passes 1 for a
            // confirm.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                var data = new CostPriceData(TBNo, 0);

                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    /**
     * Confirms a draft. The lock, the transaction and the call to TranAGProcess.updateFinal happen
     * together. The queueing that follows uses the header TranAGProcess returned.
     */
    public boolean updateStatus1() throws ServiceException, DataException {
        String TBNo = dataIn().head().getString("TBNo_");
        String main = TranAGProcess.class.getSimpleName();
        // The lock key is the TranAGProcess class name plus "corpNo.TBNo". Two confirmations of
        // the same document in the same corp therefore wait for each other, while different
        // documents do not.
        String sub = String.join(".", this.getCorpNo(), TBNo);
        boolean result = false;
        DataRow headOut = null;
        try (
                var lock = new Locker(main, sub);
                var tx = new Transaction(this);
        ) {
            // 申请锁
            if (!lock.requestLock("updateStatus1", 7000)) {
                // When the lock cannot be obtained within the wait argument of 7000, the user is
                // asked to retry and nothing is changed.
                throw new DataQueryException("%s 生效失败，请稍后重试", TBNo);
            }

            // 交由 TranAGProcess 执行生效处理
            var obj = Application.getBean(this, TranAGProcess.class);
            // The whole input header is copied, not just TBNo_, so flags the caller sets (for
            // example isAsync) reach TranAGProcess unchanged.
            obj.dataIn().head().copyValues(this.dataIn().head());
            result = obj.updateFinal(TBNo);
            // WorkFlow_ in TranAGProcess's output means the document went into approval instead of
            // being confirmed. It is passed on to the caller and also stops the queueing below.
            if (obj.dataOut().head().hasValue("WorkFlow_")) {
                dataOut().head().setValue("WorkFlow_", true);
            }
            // The message from TranAGProcess is forwarded whether or not the confirmation
            // succeeded, so the caller sees its explanation in either case.
            dataOut().setMessage(obj.dataOut().message());
            if (result) {
                tx.commit();
            }
            // Captured inside the block so it can be read after the lock and transaction have
            // closed. If updateFinal throws, this line is never reached and the exception leaves
            // the method.
            headOut = obj.dataOut().head();
        }

        // 队列处理应收单
        boolean workFlow = headOut.hasValue("WorkFlow_");
        // Nothing is queued while the document is waiting in an approval workflow; the queue work
        // happens only for a direct confirmation.
        if (!workFlow) {
            if (result) {
                // 按确认收入方式决定放行的队列
                boolean bool = FinanceTools.getIncome(this, headOut.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;
                // When income is recognised at sale, the statement queue (QueueCR) is used
                // regardless of payment. Otherwise the receivable queue (QueueAR) is used only
                // when PayAmount_ is non-zero. Example: income not recognised at sale with
                // PayAmount_ 0 queues nothing.
                if (bool || headOut.getDouble("PayAmount_") != 0) {
                    if (!bool && headOut.getDouble("PayAmount_") != 0) {
                        new QueueAR().append_创建(this, headOut);
                    } else {
                        new QueueCR().append_创建(this, headOut);
                    }
                }

                // Same cost-price rule as on cancel, but with flag 1 so the queue handles this as
                // a confirmation of TBNo.
                var method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    var data = new CostPriceData(TBNo, 1);

                    QueueCostPrice queuePrice = new QueueCostPrice();
                    queuePrice.appendToLocal(this, data);
                }
            }
        }
        return result;
    }

    /**
     * Voids a draft. UpdateStatus3 and the anti-counterfeit cleanup share one transaction and are
     * committed together when UpdateStatus3 returns true.
     */
    public boolean updateStatus3() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String TBNo = dataIn().head().getString("TBNo_");
            // UpdateStatus3 runs before the cleanup, so a document that is already void or
            // confirmed throws before any anti-counterfeit codes are touched.
            boolean result = UpdateStatus3(cdsTranH, cdsTranB, TBNo);
            // 改变操作过防伪码单据状态
            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                // Clears AGNo_ and AGIt_ on every anti-counterfeit code linked to this document.
                // This runs only when the FrmPartSecurity menu is ordered for the corp.
                changePartSecurity(TBNo);
            }
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Returns one document for editing or display: the header with customer, receiver,
     * collecting-company, salesman and user names resolved, plus its detail rows with derived
     * fields.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        // An empty number is rejected before any query. A number that matches nothing makes
        // OpenTranDetail throw, because allowEof is false.
        if (Utils.isEmpty(TBNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        OpenTranDetail(cdsTranH, cdsTranB, TBNo, false);
        // The output header starts as a copy of every stored header column; the name fields set
        // below are added on top of it.
        dataOut().head().copyValues(cdsTranH.current());
        // One batch cache serves three lookups, customer, receiver and collecting company, which
        // are all codes in the same customer table.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("FastName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));
        String salesCode = cdsTranH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", UserList.getName(salesCode));
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // Detail rows come from OpenTranDetail's join with PartInfo, so they include DefaultCW_,
        // Brand_, EnDesc_, EnSpec_ and the three Class fields.
        dataOut().appendDataSet(cdsTranB);
        // 查找仓库说明
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
        // RDName_ is filled only when the header carries an RDCode_, so documents without one skip
        // the cache lookup.
        if (dataOut().head().hasValue("RDCode_")) {
            BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }

        dataOut().first();
        // Walks the output rows with first/next, so every detail row is adjusted in place before
        // returning.
        while (!dataOut().eof()) {
            // 辅助数量为空时按换算比例计算
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                // Derives the secondary quantity only when it was stored as zero and a conversion
                // rate exists. Example: Num_ 12 with Rate1_ 4 gives Num1_ 3.
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            // A row counts as free when any spare quantity is recorded. CWRemark is the warehouse
            // list remark for the row's CWCode_.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            dataOut().setValue("CWRemark", cwList.getOrDefault(StockCWListEntity::getRemark_, dataOut().getString("CWCode_")));

            // 214021 导出时数量与金额取负数
            if ("214021".equals(this.getCorpNo()) && headIn.getBoolean("isExport")) {
                // Applies only to corp 214021 when the request sets isExport. Num_ 5 and
                // OriAmount_ 40 become -5 and -40 in the response; the stored rows are not
                // touched.
                dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
                dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
            }

            dataOut().next();
        }

        return true;
    }

    /**
     * Export query for several documents at once, running against the given handle and dataset
     * rather than dataIn(). It returns header and detail columns with the customer name, split
     * Spec_ parts and sign-reversed quantities and amounts.
     */
    public DataSet download_214021(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        // Every input row contributes its TBNo_. A request with no rows throws before any query is
        // built.
        List<String> items = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }
        if (items.isEmpty()) {
            throw new DataValidateException("需要导出的单号为空！");
        }

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        // Restricts the join to the collected numbers inside the handle's corp. Numbers with no
        // detail rows are simply absent from the result.
        f.byRange("h.TBNo_", items.toArray(new String[0]));
        f.add("select h.CusCode_,h.TBNo_,h.TBDate_,b.Desc_,b.Spec_,");
        f.add("b.Unit_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_");
        f.add("from %s h", "TranB2H");
        f.add("inner join  %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
        // The inner join means a header without detail lines produces nothing. An empty result for
        // all the numbers throws.
        MysqlQuery cdsTranB = f.open();
        if (cdsTranB.eof()) {
            throw new DataQueryException("没有需要导出的销售退货单明细！");
        }

        while (cdsTranB.fetch()) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
            cdsTranB.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranB.getString("CusCode_")));

            // Spec_ is treated as comma-separated parts. "A,B,C" gives Spec "C" and ConfigML "B".
            // "A,B" keeps Spec "A,B" with ConfigML "B". "A" keeps Spec "A" with ConfigML empty.
            String[] arr = cdsTranB.getString("Spec_").split(",");
            if (arr.length > 2) {
                cdsTranB.setValue("Spec", arr[2]);
            } else {
                cdsTranB.setValue("Spec", cdsTranB.getString("Spec_"));
            }
            if (arr.length > 1) {
                cdsTranB.setValue("ConfigML", arr[1]);
            } else {
                cdsTranB.setValue("ConfigML", "");
            }
            // 导出时数量与金额取负数
            cdsTranB.setValue("Num_", -cdsTranB.getDouble("Num_"));
            // Both quantity and amount are negated for every exported row. Example: Num_ 3 and
            // OriAmount_ 30 become -3 and -30.
            cdsTranB.setValue("OriAmount_", -cdsTranB.getDouble("OriAmount_"));
        }

        // The rows are returned with state 1 as the service result.
        return cdsTranB.setState(1);
    }

    /**
     * 保存销售退货单单头与单身
     * <p>
     * dataIn().head() 表头信息，CusCode_ 不允许为空，TBNo_ 为空时新增单据
     * <p>
     * dataIn() 表身信息
     *
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public boolean Save() throws ServiceException, DataException {
        // Per-request flow: lock and validate the header, get a number, rewrite the header,
        // replace every detail row, recompute totals and tax, then apply the stock changes and
        // commit.
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn().head();
        // 验证单号
        String TBNo = headIn.getString("TBNo_");
        // The lock key is the Tranb2h class name plus "corpNo,TBNo", so concurrent saves of the
        // same document are serialized.
        String key = String.join(",", this.getCorpNo(), TBNo);
        try (Locker lock = new Locker(Tranb2h.class.getSimpleName(), key);
             Transaction tx = new Transaction(this);) {
            // Waits with an argument of 3000 and fails with a retry message. Nothing has been read
            // or written at this point.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }
            // A request that claims the document is already final is refused. Editing confirmed
            // data must go through a cancel first.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            // 验证收款方式必须是账期
            if (headIn.getInt("PayType_") != 1) {
                // Only PayType_ 1 (payment on account) is accepted; cash (0) and any other value
                // are refused.
                throw new DataValidateException("收款方式错误，系统只支持月结收款方式！");
            }

            // 代收企业不得与客户代码相同
            if (headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_"))) {
                // The comparison is plain string equality, so if both FastCorpNo_ and CusCode_ are
                // empty the request is also refused here.
                throw new DataValidateException("代收企业不能与客户代码相同");
            }
            // The warehouse control mode decides whether the warehouse comes from the header or
            // from each detail row, both below and in validateDiscount.
            TWHControl whs = TWHControl.getWHControl(this);
            MysqlQuery cdsCus = new MysqlQuery(this);
            // Confirms that the customer exists. SalesMode_ 0 marks a wholesale customer, and any
            // other mode is refused.
            cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", this.getCorpNo(), headIn.getString("CusCode_"));
            cdsCus.open();
            if (cdsCus.eof()) {
                throw new DataQueryException("客户代码不存在，请检查您的输入或退出系统再试一次！");
            }
            // 判断是否是批发流程的客户
            if (cdsCus.getInt("SalesMode_") != 0) {
                // Raised for any non-zero SalesMode_, which is the same rule validateFastCorpNo
                // applies to the collecting company.
                throw new DataValidateException("该客户不是批发客户，不允许执行！");
            }

            // 检查折扣率有无超过权限
            validateDiscount();

            // An empty collecting company passes. A non-empty one must exist and be a wholesale
            // customer.
            this.validateFastCorpNo(headIn.getString("FastCorpNo_"));

            // 校验周转箱销售数据
            TranBCSave.validateBoxSales(this, dataIn);

            // 先测试有无单号，没有则创建新的单号
            // 是否指定成本公司
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            // A new document gets its number here, after every validation, so a rejected request
            // does not consume a number. A non-empty corpCode is passed to the numbering call.
            if ("".equals(TBNo)) {
                if ("".equals(corpCode)) {
                    TBNo = BuildTBNo.CreateOfTB(this, TBType.AG);
                } else {
                    TBNo = BuildTBNo.CreateOfTB(this, TBType.AG, corpCode);
                }
            }

            // 根据单号打开销售退货单数据
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // allowEof is true, so a brand-new number yields an empty header and detail instead of
            // throwing.
            OpenTranDetail(cdsTranH, cdsTranB, TBNo, true);
            // A stored Status_ of 1 blocks saving, even when the request's Final_ was false.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }

            // Only new headers get a fresh ID_, UpdateKey_, creator, creation date, cost corp and
            // zero tax. An existing header keeps these values and is only edited.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
                cdsTranH.setValue("Tax_", 0);
            } else {
                cdsTranH.edit();
            }
            // Corp and the copied fields are written on both insert and edit, so every save
            // overwrites them with the request's values.
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // Copies just these header fields from the request. Amounts such as Amount_ and
            // TOriAmount_ are recomputed from the detail later in the method.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "CusCode_", "RecCode_", "SalesCode_", "ManageNo_", "Remark_", "Status_",
                    "Currency_", "ExRate_", "TOriAmount_", "Logistics_", "FastMail_", "BankName_", "FastCorpNo_", "Final_", "CusBGNo_",
                    "PayType_", "CashAmount_", "RDCode_"});

            // 如果收货商代码为空，默认为客户代码
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                // A blank or whitespace-only receiver falls back to the customer, so RecCode_ is
                // never stored empty when CusCode_ is set.
                cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
            }
            cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
            cdsTranH.setValue("TB_", TBType.AG.name());
            cdsTranH.setValue("TBNo_", TBNo);
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
            // ERP control and profit are reset to 0 on every save.
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("Profit_", 0);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // The request's warehouse is taken only when supplied. Without warehouse control it is
            // replaced by a fixed literal warehouse code.
            if (headIn.hasValue("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            // The header is posted before the warehouse check so the stored value can be read
            // back. A failed check then leaves it uncommitted because the transaction is never
            // committed.
            cdsTranH.post();

            String WHCode = cdsTranH.getString("WHCode_");
            if ("".equals(WHCode)) {
                throw new DataValidateException("仓别不允许为空");
            }

            // 清除原有库存资料
            UpdateManager um = new UpdateManager(this);
            // Stock bookkeeping is collected in one UpdateManager for the document month and
            // applied together by um.execute() at the end.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 保留原有单身，供刷新单价时比对数量
            DataSet oldTranB = new DataSet().appendDataSet(cdsTranB);
            // Old detail rows are copied to oldTranB before being deleted, so the price refresh
            // below can compare each row's new quantity with its previous one.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // For every old row without a source order (BCNo_ empty), +Num_ is queued to undo
                // the -Num_ the earlier save queued. The new rows queue their own -Num_ later.
                // Example: old 10 and new 8 net to +2.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                // 如果是新单，则按正常流程进行
                if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
                    // Rows that came from a source order leave the order quantity alone, both here
                    // and when the new rows are added.
                    data.setOrdNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.delete();
            }

            // 未启用外币且启用客户报价等级时刷新单价
            boolean isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // The price refresh runs only when foreign currency is off and the customer quotation
            // grade option is the string "on".
            boolean allowCusQuotationGrade = "on".equals(Application.getBean(CusQuotationGrade.class).getValue(this));
            if (!isOrderCurrency && allowCusQuotationGrade) {
                String cusCode = headIn.getString("CusCode_");
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                // Prepares price lookups in one pass for the input parts whose It_ is not located
                // in cdsTranB, before any price is read.
                dataIn.forEach(item -> {
                    if (!cdsTranB.locate("It_", item.getInt("It_"))) {
                        price.prepare(item.getString("PartCode_"));
                    }
                });

                dataIn.first();
                // A row is re-priced only when it existed before (matched by It_), its quantity
                // changed and it has no source order.
                while (dataIn.fetch()) {
                    // 在前端有更改过数量的需要刷新单价
                    if (oldTranB.locate("It_", dataIn.getInt("It_")) && oldTranB.getDouble("Num_") != dataIn.getDouble("Num_") && "".equals(dataIn.getString("BCNo_"))) {
                        String partCode = dataIn.getString("PartCode_");
                        // Falls through the customer contract price for this quantity, then the
                        // last price, then the base price, and keeps the row's own OriUP_ when
                        // none is found.
                        double oriUP = price.of(partCode)
                                .orGetCCPrice(dataIn.getDouble("Num_"))
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dataIn.getDouble("OriUP_"));
                        double goodUP = dataIn.getDouble("GoodUP_");
                        dataIn.setValue("OriUP_", oriUP);
                        // A zero price on either side gives discount 1 and avoids a division by
                        // zero. Example: OriUP 8 with GoodUP 10 gives "0.8".
                        if (oriUP == 0 || goodUP == 0) {
                            dataIn.setValue("Discount_", 1);
                        } else {
                            dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                        }
                        // Free rows (SpareNum_ > 0) get amount 0. Otherwise the amount is quantity
                        // times the refreshed price, for example 5 × 8 = 40.
                        dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                    }
                }
            }

            // 处理零折扣率，将空的折扣率修改为1
            dataIn.forEach(item -> {
                // A zero discount, including one never sent, is stored as 1 so discount and amount
                // stay consistent. validateDiscount may already have set it for rows without
                // GoodUP_.
                double discount = item.getDouble("Discount_");
                if (discount == 0) {
                    item.setValue("Discount_", 1);
                }
            });

			// The lot-number bean is used only for rows that carry a source order.
			LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
			// Exactly 500 rows is still accepted; 501 is refused before any detail row is written.
			DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // These totals add up every new row and become the header's amount and box amount
            // after the loop.
            double toriAmount = 0.0;

            double boxOriAmount = 0.0;
            dataIn.first();
            while (dataIn.fetch()) {
                // Only a Num_ that is present and non-numeric is refused. A missing quantity
                // passes and is read as 0 below.
                DataValidateException.stopRun("【数量】只能是数值类型", dataIn.current().hasValue("Num_") && Utils.isNotNumeric(dataIn.getString("Num_")));
                // A new detail row is built for every input row. The old rows were all deleted
                // above, so the document ends up with exactly the request's rows.
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", TBNo);
                cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_",
                        "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "UPControl_", "Remark_", "Final_", "CusBGNo_", "CusBGIt_", "ManageNo_"});
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("BoxOriAmount_", dataIn.getDouble("BoxOriAmount_"));
                // Line numbers are reassigned from the input position (recNo), so the stored It_
                // follows row order, not the It_ the client sent.
                cdsTranB.setValue("It_", dataIn().recNo());
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                // 如果是批号流程，中间要对批号进行覆盖、删除、或是添加

                if (dataIn.current().hasValue("BCNo_")) {
                    // Rows with a source order keep BCNo_ and BCIt_. Their warehouse is not
                    // checked against the warehouse list, unlike rows without one.
                    cdsTranB.setValue("BCNo_", dataIn.getString("BCNo_"));
                    cdsTranB.setValue("BCIt_", dataIn.getInt("BCIt_"));
					// 指定帐套不处理批号明细
					if (!"224023".equals(this.getCorpNo())) {
                        // 按来源单据的批号明细写入本单批号
						if (headIn.hasValue("appendBC") && bean.isUseLotNo(this, dataIn.getString("PartCode_"))) {
							// Reached only when the corp is not 224023, the request carries
							// appendBC and the part uses lot numbers. Each lot entry of the source
							// document for this part is then re-saved under this document with the
							// row's CWCode_.
							String agNo = TBNo;
							EntityMany<LotNoDetailEntity> entity = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
								where.eq("PartCode_", dataIn.getString("PartCode_")).eq("TBNo_", dataIn.getString("BCNo_"));
							});
							entity.forEach(item -> {
								bean.save(agNo, item.getLotNo_(), cdsTranH.getFastDate("TBDate_"), dataIn.getString("PartCode_"), item.getNum_(),
                                        dataIn.getString("CWCode_"), item.getSrcNo_());
                            });
						}
					}

                } else {
                    // 校验仓别
                    {
                        // Rows without a source order must name a warehouse that the warehouse
                        // list entity still returns; otherwise the whole save is refused.
                        String cwCode = dataIn.getString("CWCode_");
                        Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
                        if (entity.isEmpty()) {
                            throw new DataValidateException("仓别不存在或已禁用，不允许作业！");
                        }
                    }
                }
                // The sales scale is stored for every row, with or without a source order.
                cdsTranB.setValue("SalesScale_", dataIn.getDouble("SalesScale_"));
                // 辅助单位换算与数量
                if (dataIn.getDouble("Rate1_") != 0) {
                    // With a conversion rate, both rate and secondary quantity come from the
                    // request. Without one, the rate becomes 1 and the secondary quantity equals
                    // Num_, for example Num_ 6 gives Num1_ 6.
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // 如果SpareNum_不为零，则金额为零
                if (cdsTranB.getDouble("SpareNum_") != 0) {
                    // Any non-zero spare quantity forces a zero amount, so free rows add nothing
                    // to the totals.
                    cdsTranB.setValue("OriAmount_", 0);
                }
                // Keeps the row's warehouse as it stood before the mode-based assignment, so a
                // change can be detected after the switch.
                String tmp = cdsTranB.getString("CWCode_");
                switch (whs) {
                    // With no control or header control, every row takes the header warehouse.
                    // With detail control, each row must carry its own non-blank warehouse.
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", WHCode);
                        break;
                    case whcBody:
                        // 单身下的仓别如果为空时则报错
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                }

                // 如果修改了仓别，单身的批号对应仓别也要修改
                if (!tmp.equals(cdsTranB.getString("CWCode_"))) {
                    // When the assigned warehouse differs from the earlier value, lot entries of
                    // this document and part are moved to the new warehouse as well.
                    EntityMany<LotNoDetailEntity> entity = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                        where.eq("PartCode_", cdsTranB.getString("PartCode_"));
                        where.eq("TBNo_", cdsTranB.getString("TBNo_"));
                    });
                    if (entity.isPresent()) {
                        entity.updateAll(item -> item.setCWCode_(cdsTranB.getString("CWCode_")));
                    }
                }
                // Cost price is reset to 0 and a fresh UpdateKey_ is assigned on every save, since
                // every row is rewritten.
                cdsTranB.setValue("CostUP_", 0);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();

                // 更新库存资料
                String partCode = cdsTranB.getString("PartCode_");
                // Rows without a source order queue -Num_ as an order quantity. Together with the
                // +Num_ queued for the old rows, the stock book receives the net change.
                double num = cdsTranB.getDouble("Num_");
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(partCode);
                // 如果是新单，则按正常流程进行
                if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
                    data.setOrdNum(num * -1);
                }

                // OriAmount_ is read after the spare-quantity rule, so free rows contribute 0.
                // Example: rows of 40 and 60 give 100.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

            }
            // The header is reopened to write totals and tax, now that every detail row has been
            // posted.
            cdsTranH.edit();
            // 外币时按汇率换算单头总金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 不启用外币时的单头外币总金额与单头总金额都等于明细金额之和
                cdsTranH.setValue("Amount_", toriAmount);
                // Without foreign currency, both header totals equal the detail sum.
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                // With foreign currency, Amount_ is formatted in the document currency and
                // TOriAmount_ in the default currency after applying ExRate_. Example: sum 100 at
                // rate 7 gives 700.
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                // TOriAmount_ is the value the tax below is computed from, so with foreign
                // currency the tax is based on the converted amount.
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            // 重算税款
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Tax is extracted from a tax-inclusive total. Example: 113 at rate 0.13 gives 113 /
            // 1.13 × 0.13 = 13.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // When the stored tax equals the request's tax, the computed value is used. A
            // differing request value is kept as a manual override. New headers start at 0, so a
            // request tax of 0 gets the computed value.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_") ) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                // 使用前端手动修改的税额
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }
            // Posted before um.execute() so the header is saved before the queued stock changes
            // are applied in the same transaction.
            cdsTranH.post();
            // 开始处理更新库存资料事务
            um.execute();

            // 记录单号及金额返回值
            dataOut().head().copyValues(cdsTranH.current());
            // The caller receives the saved header with its number and totals, plus the rows as
            // written.
            dataOut().appendDataSet(cdsTranB);

            // 提交事务
            tx.commit();
            // Reached only after the commit. Every rejection above is thrown instead of returning
            // false.
            return true;
        }
    }

    /**
     * An empty code means there is no collecting company and passes. A code missing from the
     * customer cache throws CusNotFindException.
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo)).getSalesMode_();
            // Only wholesale customers (SalesMode_ 0) may collect payment, matching the rule Save
            // applies to the customer itself.
            if (salesMode != 0) {
                throw new DataValidateException(String.format("代收企业 %s 为零售流程，请您选择批发流程的代收企业！", cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    /**
     * Looks up the sales order detail line given by BCNo_/BCIt_ and part. If that line points to
     * an order, the order is updated with this quantity under document type AG.
     */
    private void existsOD(UpdateOrd updateOrd, String bcNo, int bcIt, String partCode, String cusCode, double num) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "TranB1B");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), partCode);
        ds.add("and TBNo_='%s' and It_=%s", bcNo, bcIt);
        ds.open();
        // No matching line means there is nothing to write back, so rows whose source line is
        // missing are skipped without an error.
        if (ds.eof()) {
            return;
        }

        // A line without an OrdNo_ is left alone; only lines tied to an order update it.
        if (ds.getString("OrdNo_") != null && !"".equals(ds.getString("OrdNo_"))) {
            updateOrd.setCusCode(cusCode);
            updateOrd.setOrdNo(ds.getString("OrdNo_"), ds.getInt("OrdIt_"));
            updateOrd.ExecUpdate(partCode, num, TBType.AG.name());
        }

    }

    /**
     * 打开指定单号的销售退货单数据<br>
     * 单头：TranB2H<br>
     * 单身：TranB2B<br>
     *
     * @param TBNo
     * @throws TBNoNotFindException
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String TBNo, boolean allowEof) throws TBNoNotFindException {
        // Both queries are cleared first, so the same MysqlQuery objects can be reused between
        // calls.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), TBNo);
        cdsTranH.open();
        // With allowEof false a missing header throws. With true, Save can start a new document
        // from the empty result.
        if (!allowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(TBNo);
        }

        // 判断是否有此单号的数据，如果有就查询出来
        cdsTranB.clear();
        // The detail query runs even when the header was not found, which leaves an empty detail
        // set for new documents.
        cdsTranB.add("select b.*,pi.DefaultCW_,pi.Brand_,pi.EnDesc_,pi.EnSpec_,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "TranB2B");
        // The inner join with PartInfo drops detail rows whose part code has no PartInfo row in
        // the corp.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), TBNo);
        cdsTranB.open();

        // For corp 224005 each row also gets OrdNo_ from the first matching TranB1B row for its
        // part and source document. This loop leaves the cursor at the end, so callers call
        // first() before reading.
        MysqlQuery cdsOrd = new MysqlQuery(this);
        if ("224005".equals(this.getCorpNo())) {
            while (cdsTranB.fetch()) {
                cdsOrd.clear();
                cdsOrd.add("select OrdNo_ from %s", "TranB1B");
                cdsOrd.add("where CorpNo_='%s' and PartCode_='%s' and TBNo_='%s'", this.getCorpNo(), cdsTranB.getString("PartCode_"), cdsTranB.getString("BCNo_"));
                cdsOrd.open();
                if (!cdsOrd.eof()) {
                    cdsTranB.setValue("OrdNo_", cdsOrd.getString("OrdNo_"));
                }
            }
        }

    }

    /**
     * 更新客户退货单的退货状态
     */
    public void UpdateBG(MysqlQuery cdsTranH) throws DataQueryException, CusNotFindException, DataValidateException {
        // The customer's return document lives in the customer's linked account set, so the corp
        // used in the query is the code GetCusVineCorp returns.
        String CusCode = TAppCusShareBrand.GetCusVineCorp(this, cdsTranH.getString("CusCode_"));
        MysqlQuery cdsPurH = new MysqlQuery(this);
        // Only a confirmed customer return (Final_=1) can be marked. A missing or unconfirmed one
        // throws, which stops the calling cancel.
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranA2H", CusCode, cdsTranH.getString("CusBGNo_"));
        cdsPurH.open();
        if (cdsPurH.eof()) {
            throw new DataQueryException(String.format("没有找到客户 %s 的退货单 %s ！", cdsTranH.getString("CusCode_"), cdsTranH.getString("CusBGNo_")));
        }
        cdsPurH.edit();
        // Mirrors this document's Final_ flag. UpdateStatus0 calls this after clearing Final_, so
        // a cancel marks the customer return as not returned.
        cdsPurH.setValue("IsReturn_", cdsTranH.getBoolean("Final_"));
        cdsPurH.post();
    }

    /**
     * Refuses callers without the insert right on sell.stock.return by returning false with a
     * message. Callers with the right go straight to Save.
     */
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "sell.stock.return", "insert")) {
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));
        }
        return Save();
    }

    /**
     * Same as append but checks the update right. Both paths share Save, which tells a new
     * document from an existing one by whether TBNo_ is empty.
     */
    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "sell.stock.return", "update")) {
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));
        }
        return Save();
    }

    /**
     * Lists return headers with their summed detail quantity. The filters are read from dataIn()
     * rather than the dataIn parameter.
     */
    public DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        // The date range applies only when TBDate_From is supplied; TBDate_To is then read from
        // the same header.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        f.byField("bh.TB_", TBType.AG.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            // The warehouse filter matches headers that have at least one detail line in that
            // warehouse. Single quotes in the code are doubled before formatting.
            f.byParam(String.format("exists(select CWCode_ from %s where CorpNo_='%s' and TBNo_=bh.TBNo_ and CWCode_='%s')",
                    "TranB2B", this.getCorpNo(), headIn.getString("WHCode_").replace("'", "''")));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }
        // 按用户可见范围过滤
        if (ShowAllCus.isOn(this)) {
            // Visibility has three levels. With ShowAllCus the list is filtered by the requested
            // AppUser_. With ShowAllBusiness the user sees customers assigned to them in CusSales
            // plus documents they created or are the salesman of. Otherwise only their own
            // documents.
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else if (ShowAllBusiness.isOn(this)) {
            f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=bh.CusCode_ and SalesCode_='%s') or (bh.AppUser_='%s' or bh.SalesCode_='%s')",
                    "CusSales", this.getCorpNo(), getUserCode(), getUserCode(), getUserCode()));
        } else {
            f.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", getUserCode(), getUserCode()));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"bh.TBNo_", "bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("PayType_")) {
            f.byField("bh.PayType_", headIn.getInt("PayType_"));
        }
        if (headIn.hasValue("FastMail_")) {
            f.byField("bh.FastMail_", headIn.getString("FastMail_"));
        }
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 matches exactly. A value of -2 or below means every status except
            // voided, for example -2 returns drafts, confirmed and in-approval documents.
            if (headIn.getInt("Status_") > -2) {
                f.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("bh.Status_>-1");
            }
        }
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // MaxRecord_ defaults to 100. When user accreditation is enabled, the query fetches up to
        // 50000 rows and UserAccreditVirautl.filter cuts them back to maxRecord after filtering.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);
        Variant ADay = new Variant();
        // When history hiding is on, ADay receives the number of days and only documents dated on
        // or after today minus that many days are listed. Example: 30 hides anything older than 30
        // days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }
        // The left join keeps headers without detail lines; their Num_ sum comes back as the
        // database's aggregate over no rows.
        f.add("select bh.*,sum(bb.Num_) as Num_ from %s bh ", "TranB2H");
        f.add("left join %s bb on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_", "TranB2B");
        // The ordering text carries the group by, so there is one row per document number.
        f.setOrderText("group by bh.TBNo_ order by bh.TBNo_,bh.TBDate_");
        MysqlQuery query = f.openReadonly();
        // Customer and receiver names come from one batch cache. A code missing from the cache
        // shows the raw code as the name.
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        query.first();
        while (query.fetch()) {
            String cusCode = query.getString("CusCode_");
            String recCode = query.getString("RecCode_");
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                query.setValue("ObjType_", item.getObjType_());
                query.setValue("CusName", item.getShortName_());
                query.setValue("CusType_", item.getCusType_());
                query.setValue("SalesArea_", item.getSalesArea_());
            }, () -> query.setValue("CusName", cusCode));
            cusCache.get(recCode).ifPresentOrElse(item -> query.setValue("RecName", item.getShortName_()),
                    () -> query.setValue("RecName", recCode));
            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", UserList.getName(salesCode));
            // 审核中的单据显示审核记录
            if (query.getInt("Status_") == 2) {
                // Only documents in approval (Status_ 2) get their audit record. The result's
                // "<br>" separators are replaced by non-breaking spaces.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of("TBNo_", query.getString("TBNo_"), "data", "")).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);
        // Returned read-only with state 1 and storage disabled.
        return query.setState(1).disableStorage();
    }

    /**
     * Builds print data for one document: header fields with names, contact, payment text and
     * brand totals, then detail rows with gift marks, hidden prices and source order numbers.
     */
    public boolean getDetailData() throws CusNotFindException {
        // ReportOptions supplies the corp name and maps the customer's price level to a
        // price-visibility mode.
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The header query inner-joins the customer table, so a document whose customer row is
        // missing yields no header fields.
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.SalesCode_,h.Currency_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.FastMail_,h.WHCode_,h.TOriAmount_,h.CashAmount_,h.BankName_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.PayType_,h.AppDate_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        // Stays null when the header is not found. When it equals upHide, the payment text is left
        // blank and detail prices are zeroed.
        TUserUPControl upControl = null;
        if (!cdsTmp.eof()) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The price level comes from the customer entity. A customer missing from the cache
            // throws CusNotFindException.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cdsTmp.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(cdsTmp.getString("CusCode_"))).getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);
            // 收货商为空时取客户地址
            String recCode = cdsTmp.getString("CusCode_");
            // Contact and address come from the receiver when one is set, otherwise from the
            // customer. A missing receiver row throws CusNotFindException.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,ERPCode_");
            cdsAddr.add("from %s", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), recCode);
            cdsAddr.openReadonly();
            if (cdsAddr.eof()) {
                throw new CusNotFindException(recCode);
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
            // The phone number falls back to the mobile when Tel1_ is empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            String userCode = getUserCode();
            cdsTranH.setValue("PrintUser_", UserList.getName(userCode));
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName_", UserList.getName(salesCode));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("ERPCode_", cdsAddr.getString("ERPCode_"));
            // 拼接付款说明
            if (upControl != TUserUPControl.upHide) {
                // The payment text is built from the non-zero parts only. Example: cash 50 and
                // card 30 give a cash part of 50.00 and a card part of 30.00, followed by the
                // running balance.
                String str = "";
                // PayType_ 0 reports the whole TOriAmount_ as cash. Other types report CashAmount_
                // only when it is non-zero.
                if (cdsTmp.getInt("PayType_") == 0) {
                    str = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
                } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                    str = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
                }
                if (cdsTmp.getDouble("BankAmount_") != 0) {
                    str = str + String.format("刷卡支付 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
                }
                // The collecting-company part appears only when both a company and a non-zero
                // amount are set.
                if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
                    str = str + String.format("%s代收 %s 元, ", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }
                // The closing balance is the customer's receivable end amount in the document
                // currency with its sign flipped.
                cdsTranH.setValue("PayType", str + String.format("累计余款：%s 元", Utils.formatFloat("#,##0.00",
                        -FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"), cdsTmp.getString("Currency_")))));
            } else {
                // With hidden prices the payment text is blank, so no amounts leak through the
                // header.
                cdsTranH.setValue("PayType", "");
            }
            // 按品牌汇总金额
            MysqlQuery cdsBrand = new MysqlQuery(this);
            // Sums detail amounts per part brand. Example: brands X 120 and Y 30 give "  X120元
            // Y30元".
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_");
            cdsBrand.add("from %s b", "TranB2B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_", this.getCorpNo(), tbNo);
            cdsBrand.openReadonly();
            StringBuilder brandRemark = new StringBuilder();
            while (cdsBrand.fetch()) {
                brandRemark.append("  ").append(cdsBrand.getString("Brand_"))
                        .append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append("元");
            }
            cdsTranH.setValue("BrandRemark_", brandRemark.toString());
        }
        // The same query object is reused for the detail rows. They are read even when no header
        // was found.
        cdsTmp.clear();
        cdsTmp.add("select pi.Remark_ as StContName_,pi.DefaultCW_,b.*");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        // The detail rows include the part remark as StContName_ and the default warehouse next to
        // all stored columns.
        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // A row is marked as a gift only when the whole quantity is spare. Example: Num_ 5
            // with SpareNum_ 5 is marked; SpareNum_ 2 is not.
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            // Hidden-price mode zeroes every price field on each row, not just the totals.
            if (upControl == TUserUPControl.upHide) {
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("GoodUP_", 0);
                cdsTranB.setValue("Discount_", 0);
            }
            String ordNo = "";
            // Rows without a source document get an empty OrdNo_. Others look it up through
            // getOrdNo, which picks the table from the source number's prefix.
            if (!"".equals(cdsTranB.getString("BCNo_"))) {
                ordNo = getOrdNo(cdsTranB.getString("BCNo_"), cdsTranB.getInt("BCIt_"));
            }
            cdsTranB.setValue("OrdNo_", ordNo);
        }
        return true;
    }

    /**
     * Returns the customer's default discount and, for the given part, the list price at the
     * customer's price level with that discount applied.
     */
    public boolean GetOutUP() throws DataValidateException, WorkingException {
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
        // Both customer and part are required. A missing customer returns true with no prices; a
        // missing part returns only the discount.
        cdsTmp1.add("select OutUPLevel_,Discount_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", this.getCorpNo(), CusCode);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            double Discount = cdsTmp1.getDouble("Discount_");
            dataOut().head().setValue("Discount", cdsTmp1.getDouble("Discount_"));
            // 按客户价格等级取料品单价栏位
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            // OutUPLevel_ is used as an index into OutUPLevelEnum, and SalesUnitPriceField maps
            // that level to a PartInfo price column, which then becomes part of the select.
            String OutUPLevel = upf.getFieldByLevel(CusInfoEntity.OutUPLevelEnum.values()[cdsTmp1.getInt("OutUPLevel_")]);
            cdsTmp2.add("select %s from %s where CorpNo_=N'%s' and Code_=N'%s'", OutUPLevel, "PartInfo", this.getCorpNo(), PartCode);
            cdsTmp2.open();
            if (!cdsTmp2.eof()) {
                dataOut().head().setValue("GoodUP", cdsTmp2.getDouble(OutUPLevel));
                // Example: a list price of 20 with discount 0.9 gives GoodUP 20 and OriUP 18. The
                // product is not rounded.
                dataOut().head().setValue("OriUP", cdsTmp2.getDouble(OutUPLevel) * Discount);
            }
        }
        return true;
    }

    /**
     * Imports lines of a customer return document from the customer's linked account set, prices
     * them from this corp's part data and collects warnings about price mismatches and unknown
     * parts in two header fields.
     */
    public boolean Search_ImportFromCusBG() throws DataException, ServiceException {
        // Filled by GetUPFieldByCusCode with the customer's discount, while the method itself
        // returns the name of the price column to use.
        Variant Discount = new Variant();
        String cusCode = dataIn().head().getString("CusCode_");
        if ("".equals(cusCode)) {
            throw new DataValidateException("客户代码不允许为空！");
        }
        String TBNo = dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException("单据编号不允许为空！");
        }
        // The customer must be allowed to link to this corp before its account set is contacted.
        if (!TAppLinkCard.AllowLinkToCus(this, cusCode)) {
            throw new DataValidateException(String.format("对不起，您无权与此帐套 %s 对接！", cusCode));
        }
        // The customer's linked account set is where the return document lives. supCode is how
        // that account set knows this corp as a supplier.
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        String supCode = MySupCorpInfo.getSupCode(this, CusVineCorp, this.getCorpNo());
        ReportOptions app = new ReportOptions(this);
        // The returned column name picks which PartinfoEntity price the rows use. Names other than
        // InUP_, OutUP_, OutUP2_ and ListUP_ fall back to the VIP price.
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, cusCode, Discount);
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        // Two fixed corp lists. isUpCorp checks this corp and isDownCorp checks the customer's
        // linked corp. Together they pick which price check applies below.
        boolean isUpCorp = "184016".equals(this.getCorpNo()) || "184019".equals(this.getCorpNo()) || "184020".equals(this.getCorpNo())
                || "230425".equals(this.getCorpNo());
        boolean isDownCorp = "184016".equals(CusVineCorp) || "184019".equals(CusVineCorp)
                || "184020".equals(CusVineCorp) || "230425".equals(CusVineCorp);

        // 从客户帐套读取退货单明细
        DataRow svrHeadIn = new DataRow();
        // The request header is forwarded with this corp's number and supplier code added, so the
        // remote service can find the matching return.
        svrHeadIn.copyValues(dataIn().head());
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("SupCode_", supCode);
        ServiceSign svr = TradeServices.ApiTranAG.Search_ImportFromCusBG.callRemote(new RemoteToken(this, CusVineCorp), svrHeadIn);
        // A failed remote call throws with the remote message, so nothing partial reaches the
        // caller.
        DataValidateException.stopRun(svr.message(), !svr.isOk());
        DataSet cdsTmp = svr.dataOut();

        // Contract prices are prepared for every non-empty part code before the loop reads any of
        // them.
        GetCusProductPrice cusprice = new GetCusProductPrice(this, cusCode);
        cdsTmp.forEach(row -> {
            String partCode1 = row.getString("PartCode_");
            if (!Utils.isEmpty(partCode1)) {
                cusprice.prepare(partCode1);
            }
        });
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Rows with a part code become output rows. Rows without one fall through to the
            // PartError message at the bottom of the loop.
            if (!cdsTmp.isNull("PartCode_")) {
                dataOut().append();
                dataOut().current().copyValues(cdsTmp.current());
                String partCode = cdsTmp.getString("PartCode_");
                PartinfoEntity entity = part.get(partCode).get();
                dataOut().setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
                dataOut().setValue("Unit_", entity.getUnit_()).setValue("UPControl_", entity.getUPControl_());
                dataOut().setValue("CWCode_", entity.getCWCode_());
                if ("InUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getInUP_());
                } else if ("OutUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getOutUP_());
                } else if ("OutUP2_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getOutUP2_());
                } else if ("ListUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getListUP_());
                } else {
                    dataOut().setValue("OriUP_", entity.getVipUP_());
                }
                // oriUP holds the undiscounted price of the chosen column. The mismatch checks
                // compare against it, not against the discounted OriUP_.
                double oriUP = dataOut().getDouble("OriUP_");
                // With visible prices, GoodUP_ is the list price and OriUP_ is the list price
                // times the discount rounded by roundTo with -4. With hidden prices, OriUP_ is set
                // to null.
                if (ShowOutUP) {
                    dataOut().setValue("GoodUP_", oriUP);
                    dataOut().setValue("OriUP_", Utils.roundTo(oriUP * Discount.getDouble(), -4));
                    dataOut().setValue("Discount_", Discount.getDouble());
                    // 核对客户价格与本公司价格
                    if (isUpCorp && isDownCorp) {
                        // When both corps are in the fixed list, the contract price for the
                        // returned quantity is compared with the customer's SupCDPrice first.
                        double ccPrice = cusprice.of(partCode).orGetCCPrice(cdsTmp.getDouble("Num_")).get();
                        double cdPrice = cdsTmp.getDouble("SupCDPrice");
                        if (ccPrice != cdPrice) {
                            // On a mismatch, the list price is compared with the customer's
                            // BGOriUP_, and a warning line is added only if that also differs.
                            ccPrice = oriUP;
                            cdPrice = cdsTmp.getDouble("BGOriUP_");
                            if (ccPrice != cdPrice) {
                                String str = String.format("退货单 %s-%d 料号 %s，客户价格%s与本公司价格%s不一致，请注意核查！",
                                        cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), partCode, cdPrice, ccPrice);
                                dataOut().head().setValue("OriUPError", dataOut().head().getString("OriUPError") + str + "\r\n");
                            }
                        }
                        // Whatever price survived the check becomes OriUP_. Discount is recomputed
                        // against GoodUP_, for example 9 over 10 gives "0.9", and stays 1 when
                        // GoodUP_ is 0.
                        dataOut().setValue("OriUP_", ccPrice);
                        dataOut().setValue("Discount_", 1);
                        if (dataOut().getDouble("GoodUP_") != 0) {
                            dataOut().setValue("Discount_", Utils.formatFloat("0.##", dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_")));
                        }
                    } else if (isUpCorp && ("171005".equals(CusVineCorp) || "201006".equals(CusVineCorp))) {
                        // This branch only warns: OriUP_ keeps the discounted list price even when
                        // the contract price matches BGOriUP_.
                        double ccPrice = cusprice.of(partCode).orGetCCPrice(cdsTmp.getDouble("Num_")).get();
                        double cdPrice = cdsTmp.getDouble("BGOriUP_");
                        if (ccPrice != cdPrice) {
                            ccPrice = oriUP;
                            if (ccPrice != cdPrice) {
                                String str = String.format("退货单 %s-%d 料号 %s，客户价格%s与本公司价格%s不一致，请注意核查！",
                                        cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), partCode, cdPrice, ccPrice);
                                dataOut().head().setValue("OriUPError", dataOut().head().getString("OriUPError") + str + "\r\n");
                            }
                        }
                    } else if (cdsTmp.getDouble("BGOriUP_") != oriUP) {
                        // In all other cases the customer's unit price is compared with the
                        // undiscounted list price, and any difference is reported.
                        dataOut().head().setValue("OriUPError", dataOut().head().getString("OriUPError")
                                + String.format("退货单 %s-%d 料号 %s 客户单价%f与本公司单价%f不一致，请注意核查！",
                                cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("PartCode_"),
                                cdsTmp.getDouble("BGOriUP_"), oriUP) + "\r\n");
                    }
                } else {
                    dataOut().setValue("OriUP_", null);
                }
                // Free rows are flagged by spare quantity, the same rule used in download.
                dataOut().setValue("IsFree_", cdsTmp.getDouble("SpareNum_") > 0);
                continue;
            }
            // The warning names the customer's line and part code, and the line is left out of the
            // output.
            dataOut().head().setValue("PartError", dataOut().head().getString("PartError")
                    + String.format("退货单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！",
                    cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("CusBGPartCode_")) + "\r\n");
        }
        return true;
    }

    /**
     * Lists detail lines of confirmed returns with the current stock in the header warehouse. The
     * filters are tested with exists() rather than hasValue().
     */
    public boolean SearchAGToBR() {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);
        // A key that exists in the request adds its filter even when its value is empty.
        if (dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", dataIn().head().getString("CusCode_"));
        }
        if (dataIn().head().exists("TBNo_")) {
            f.byField("B.TBNo_", dataIn().head().getString("TBNo_"));
        }
        if (dataIn().head().exists("PartCode_")) {
            f.byField("B.PartCode_", dataIn().head().getString("PartCode_"));
        }
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        // Only these header and detail columns are returned, sorted by document number and line.
        f.add("select H.TBDate_,H.TBNo_,h.WHCode_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.GoodUP_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.Remark_,B.Rate1_,B.Unit1_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.setOrderText("Order By B.TBNo_,B.It_,H.TBDate_");
        f.open();
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            dataOut().append().current().copyValues(f.dataSet().current());
            dataOut().setValue("IsFree_", f.dataSet().getDouble("SpareNum_") > 0);
            // Stock is read per row for the part in the header warehouse, not the detail
            // warehouse.
            dataOut().setValue("CurStock", GetStockDetail.getStockNum(this, f.dataSet().getString("PartCode_"), f.dataSet().getString("WHCode_")));
            f.dataSet().next();
        }
        return true;
    }

    /** 已生效销售退货单的明细，供转入销售单（AG->BC） */
    public boolean searchAGToBC() {
        // Each of CusCode_, RecCode_ and TBNo_ is applied only when it has a value. The date range
        // is added only when StartDate_ is present.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);
        for (String field : new String[]{"CusCode_", "RecCode_", "TBNo_"})
            if (headIn.hasValue(field))
                f.byField("H." + field, headIn.getString(field));
        if (headIn.hasValue("StartDate_"))
            f.byBetween("H.TBDate_", headIn.getFastDate("StartDate_"), headIn.getFastDate("EndDate_"));
        // The search text is matched across header and detail fields together. It is passed even
        // when empty.
        f.byLink(new String[]{"H.TBNo_", "H.Remark_", "H.ManageNo_", "B.PartCode_", "B.Desc_", "B.Spec_"}, headIn.getString("SearchText_"));
        f.add("select B.*,B.Remark_ as BRemark,H.TBDate_,H.WHCode_,H.ManageNo_,H.Currency_ from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2B");
        f.setOrderText("order by B.TBNo_,B.It_");
        // B.Remark_ is also returned as BRemark so it is not confused with the header remark in
        // consumers.
        MysqlQuery ds = f.openReadonly();
        while (ds.fetch()) {
            ds.setValue("IsFree_", ds.getDouble("SpareNum_") > 0);
            // Stock is read for the part in the header warehouse and stored as Stock.
            ds.setValue("Stock", GetStockDetail.getStockNum(this, ds.getString("PartCode_"), ds.getString("WHCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Puts up to ten recent confirmed sales order lines and then up to ten recent confirmed BE
     * documents for the part into one output set, order lines first.
     */
    public boolean SearchSalesDetail() {
        String PartCode = dataIn().head().getString("PartCode_");
        GetTranB1B(PartCode);
        GetTranB2B(PartCode);
        return true;
    }

    /**
     * Copies the lines of an existing return as new input rows. Prices come from the part's
     * current column for this customer, not from the copied document.
     */
    public boolean CopyFromCusAG() throws CusNotFindException, DataValidateException {
        Variant Discount = new Variant();
        ReportOptions app = new ReportOptions(this);
        // With hidden prices, OriUP_, Discount_ and GoodUP_ stay unset on every copied row.
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        String CusCode = dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException("客户代码不允许为空！");
        }
        String cwCode = dataIn().head().getString("CWCode_");
        if ("".equals(cwCode)) {
            throw new DataValidateException("仓别代码不允许为空！");
        }
        String CopyAGNo = dataIn().head().getString("TBNo_");
        if ("".equals(CopyAGNo)) {
            throw new DataValidateException("被复制的订单编号不允许为空！");
        }
        // Decides which warehouse the stock figure is read from: the requested one when detail
        // warehouses are off, otherwise the part's own warehouse.
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
        // A zero customer discount is treated as no discount, so prices are not multiplied down to
        // 0.
        if (Discount.getDouble() == 0) {
            Discount.setValue(1);
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyAGNo);
        f.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,B.BoxOriUP_,B.BoxOriAmount_,");
        // The price column name returned by GetUPFieldByCusCode is placed into the select and
        // aliased as OriUP_.
        f.add("pi.%s as OriUP_,", UPField);
        f.add("pi.UPControl_ from %s b ", "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            dataOut().setValue("BoxOriUP_", cdsTmp.getDouble("BoxOriUP_"));
            if (ShowOutUP) {
                // Example: list price 12.5 with discount 0.8 gives OriUP_ 10 and GoodUP_ 12.5.
                dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // 未启用单身仓别时按指定仓别取库存
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
                    !cwctrl ? cwCode : cdsTmp.getString("CWCode_")));
            // Each copied row is posted as its own output row. The quantities come unchanged from
            // the source document.
            dataOut().post();
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Lists confirmed AG headers with customer and salesman names. An empty result throws instead
     * of returning nothing.
     */
    public boolean Search_CusAG() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AG.name());
        f.byField("h.Final_", true);
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // Without ShowAllCus, only the user's own documents are returned. A requested AppUser_
        // adds a second condition on the same field.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", getUserCode());
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Without MaxRecord_, BuildQuery's own limit applies.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        // An empty result is an error here, so callers always receive at least one header.
        DataValidateException.stopRun("找不到符合条件的数据，请重新查询！", cdsTmp.eof());
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        while (dataOut.fetch()) {
            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName", UserList.getName(salesCode));
        }
        return true;
    }

    /**
     * Returns the stored lines of one document with a fixed set of columns. A document without
     * lines, or a number that matches nothing, throws.
     */
    public boolean Download_AGDetail() throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
        f.add("from %s ", "TranB2B");
        f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), dataIn().head().getString("TBNo_"));
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("找不到符合条件的数据，请重新查询！", cdsTmp.eof());
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Sets or clears lock_ on every document number in the input rows. UpdateStatus0 refuses to
     * cancel a locked document when ERP sync is on, and getARStatus returns early for one.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = dataIn().head();
        // Status_ is read as a boolean and written straight into the SQL, so every listed document
        // gets the same value.
        boolean status = head.getBoolean("Status_");
        // Requires a CorpNo_ in the request, but the update itself uses the session's corp.
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));
        BatchScript bs = new BatchScript(this);
        while (dataIn().fetch()) {
            // Quotes in document numbers are doubled before formatting. All updates are collected
            // and run as one batch by exec().
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", status, this.getCorpNo(),
                    dataIn().getString("TBNo_").replace("'", "''"));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * 销售退货扫描防伪码
     */
    public boolean securityAG() throws DataValidateException {
        // Links one scanned code to a line of this return and records the scan.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        String agNo = headIn.getString("AGNo_");
        String agIt = headIn.getString("AGIt_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        // The code must exist in this corp and have Status_ 2, which the message describes as
        // already shipped out.
        DataValidateException.stopRun("退货失败，不存在此防伪码！", ds.eof());
        DataValidateException.stopRun("退货失败，该防伪码未出库，请先出库再进行退货扫描！", ds.getInt("Status_") != 2);

        // A code already in any draft scan (Final_=0) is refused, so it cannot be scanned into two
        // drafts at once.
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        }

        String partCode = ds.getString("PartCode_");
        // The scanned code's part must appear on at least one line of the target return.
        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.add("select * from %s", "TranB2B");
        dsAG.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), agNo, partCode);
        dsAG.open();
        DataValidateException.stopRun(String.format("该防伪码 %s 对应商品不在此销售退货单中！", securityCode), dsAG.eof());

        // 同一商品有多行时，取扫描数未满的行
        String it = dsAG.getString("It_");
        // With several lines for the same part, the loop stops at the first line whose scan count
        // is below its quantity. If every line is full, the last line visited is used.
        if (dsAG.size() > 1) {
            while (dsAG.fetch()) {
                it = dsAG.getString("It_");
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), agNo, it);
                dsPart.open();
                // Example: a line with Num_ 2 and 2 scans is passed over; a line with Num_ 3 and 1
                // scan is chosen.
                if (dsPart.getDouble("ScanNum") < dsAG.getDouble("Num_")) {
                    break;
                }
            }
        }
        // The line chosen here replaces any AGIt_ the caller sent.
        agIt = it;
        ds.edit();
        ds.setValue("AGNo_", agNo);
        ds.setValue("AGIt_", agIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        // The code row is updated first, then the scan row is added. addTransecurity skips the
        // insert when the same code is already on this line.
        addTransecurity(agNo, agIt, securityCode, ds.getString("PartCode_"));
        dataOut().head().setValue("AGIt_", agIt);
        return true;
    }

    /**
     * 退回已扫描的防伪码
     */
    public boolean deleteSecurityAG() throws DataValidateException {
        // Reverses securityAG for one code while its return is still not confirmed.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        // The return number comes from the code row itself, so the request only needs the code. An
        // empty AGNo_ means the code was never scanned.
        String agNo = ds.getString("AGNo_");
        DataValidateException.stopRun("退回失败，请先扫描再进行退回操作！", "".equals(agNo));

        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.add("select Status_ from %s", "TranB2H");
        dsAG.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), agNo);
        dsAG.open();
        DataValidateException.stopRun(String.format("销售退货单 %s 不存在，无法删除防伪码！", agNo), dsAG.eof());
        // Confirmed returns (Status_ 1) keep their scans; drafts and other states allow the
        // removal.
        DataValidateException.stopRun(String.format("销售退货单 %s 已生效，不允许删除防伪码！", agNo), dsAG.getInt("Status_") == 1);

        MysqlQuery ds2 = new MysqlQuery(this);
        // Only the scan row for this code on its recorded line is removed, because a non-empty
        // code is passed.
        deleteTransecurity(ds2, agNo, ds.getString("AGIt_"), securityCode);
        // The code's link to the return is cleared after the scan row is deleted.
        ds.edit();
        ds.setValue("AGNo_", "");
        ds.setValue("AGIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Deletes scan rows for one line of a document. An empty securityCode removes every scan on
     * that line, which is how UpdateStatus3 uses it.
     */
    private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        // 未指定防伪码时删除该行全部记录
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", securityCode);
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Adds one scan row for a document line. Date, customer and document type are copied from the
     * document header.
     */
    private void addTransecurity(String agNo, String agIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", corpNo, agNo);
        dsH.open();

        // The lookup on document, line and code makes the insert idempotent: a repeated call for
        // the same code and line adds nothing.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, agNo);
        ds.add("and It_=%s and SecurityCode_='%s'", agIt, securityCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("CusCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", agNo);
            ds.setValue("It_", agIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * Releases every code linked to the document by clearing AGNo_ and AGIt_. The scan rows in
     * transecurity are not touched here.
     */
    private void changePartSecurity(String agNo) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and AGNo_='%s'", this.getCorpNo(), agNo);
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
     * 检查单身折扣率与优惠金额是否超出权限
     */
    private void validateDiscount() throws ServiceException, DataValidateException {
        // total accumulates the coupon amount across rows and is compared with the configured
        // maximum after each coupon row.
        double total = 0.0;
        DataSet dataIn = dataIn();
        boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
        // An unset maximum coupon amount parses to -1, which turns the coupon limit check off. An
        // unset maximum discount parses to 0, which turns the discount check off.
        double allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        double allowBCMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        boolean isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);
        TWHControl whs = TWHControl.getWHControl(this);
        String userCode = getUserCode();
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        // The customer's default discount exempts rows that use exactly that discount from both
        // discount checks. A missing customer throws.
        double discount = getCusDiscount(cusCode);
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Contract prices are prepared for every row's part before the loop reads them.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
        dataIn.first();
        while (dataIn.fetch()) {
            // Applies the same detail-warehouse rule as Save, earlier in the flow, so an empty
            // warehouse is refused before any price checks.
            if (whs == TWHControl.whcBody && "".equals(dataIn.getString("CWCode_").trim())) {
                throw new DataValidateException("单身仓别不允许为空");
            }
            // Rows for virtual parts other than "{03}" skip all discount checks.
            if (vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_"))
                    || "15202510".equals(userCode)) {
                continue;
            }
            // 取客户专属价
            double value;
            // When a foreign currency is in use and the document currency differs from the
            // default, the contract price is looked up in that currency. A value of 0 means the
            // customer has no contract price for the part.
            if (isOrderCurrency && !currency.equals(defCurrency)) {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0).get();
            } else {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0).get();
            }
            // Rows with neither discount nor list price are treated as undiscounted from here on.
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                dataIn.setValue("Discount_", 1);
            }
            // Without the coupon permission, a discount below 1 is refused unless there is a
            // contract price, a SPNo_ or the customer's own discount. Example: discount 0.9 with
            // no contract price and a customer discount of 1 is refused.
            if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1 && value == 0
                    && "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new DataValidateException("您没有批发销售时给与客户临时优惠的权限，不允许执行！");
            }
            // 累计优惠金额
            if (allowBCCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                // Coupon rows carry negative amounts, so subtracting adds their size. Example:
                // rows of -30 and -50 reach 80 and are refused against a maximum of 60.
                total -= dataIn.getDouble("OriAmount_");
                if (total > allowMaxDiscountPrice) {
                    throw new DataValidateException(String.format("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！",
                            total, allowMaxDiscountPrice));
                }
            }
            // With a maximum discount set, a row discounted below it is refused unless its price
            // equals a contract price, it has a SPNo_ or it uses the customer's own discount.
            // Example: maximum 0.8, discount 0.7, no contract price is refused.
            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")
                    && (value == 0 || value > 0 && value != dataIn.getDouble("OriUP_"))
                    && "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new DataValidateException(String.format("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！",
                        dataIn.getString("Discount_")));
            }
        }
    }

    /**
     * Returns the customer's default discount. A customer missing from the batch cache throws
     * CusNotFindException.
     */
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).orElse(null);
        if (entity == null) {
            throw new CusNotFindException(cusCode);
        }
        return entity.getDiscount_();
    }

    /**
     * Cancels a confirmed document inside the caller's transaction. It runs the checks, reverses
     * stock, orders, lots and anti-counterfeit codes per line, resets the header to draft, posts
     * reversing ledger entries, then syncs and fills dataOut for the caller's queue step.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String TBNo) throws ServiceException, DataException {
        // isAsync skips the cancel-right check and both cloud-warehouse origin checks. It also
        // adds show_time_ to the output.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // Plugins are loaded at the start and their verify hooks run after the built-in checks,
        // before any data changes.
        List<TAppTranAG_UpdateStatus0Impl> plugins = PluginsFactory.getPluginsList(this, TAppTranAG_UpdateStatus0Impl.class);

        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        // The cancel right on sell.stock.return is required only for non-async calls.
        DataValidateException.stopRun("您没有销售退货单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);

        // 打开撤消的单据
        OpenTranDetail(cdsTranH, cdsTranB, TBNo, false);
        // Documents with "LG" in the number, or whose ManageNo_ starts with "LG", were created by
        // cloud-warehouse sync and can only be cancelled through it.
        if (!isAsync && TBNo.contains("LG")) {
            throw new DataValidateException(String.format("单据%s由云仓同步生成，不允许手动撤销！", TBNo));
        }
        if (!isAsync && cdsTranH.getString("ManageNo_").startsWith("LG")) {
            throw new DataValidateException(String.format("销售退货单【%s】由云仓销售退货单抛转，不允许撤销，请先撤销原始单据【%s】", cdsTranH.getString("TBNo_"), cdsTranH.getString("ManageNo_")));
        }

        // 销售预测单相关
        if (CusMenus.isOrderMenu(this, "FrmSaleForecast") && EnableForecastMode.isOn(this)) {
            // Forecast quantities are reversed only when both the forecast menu is ordered and
            // forecast mode is on.
            updateSale(cdsTranH, cdsTranB);
        }

        // 已抛转ERP结账单时不允许撤销
        boolean syncErp = EnableSyncERP.isOn(this);
        // The presence of SyncERPToVine turns the ERP lock check off for this call.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        // With ERP sync on, a lock_ set through updateLock blocks the cancel.
        if (syncErp && cdsTranH.getBoolean("lock_")) {
            throw new DataValidateException("ERP中此销售退货单已抛转结账单，不允许撤销！");
        }
        // 已经已抛转到财务则不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AG);
        // A document already transferred to accounts receivable cannot be cancelled. The check is
        // skipped when no transfer bean is registered for type AG.
        if (accBean != null && accBean.isToAccAR(this, TBNo)) {
            throw new WorkingException("此单已抛转至财务，不允许撤销！");
        }

        // Each plugin may reject the cancel by throwing. They see the opened header and detail and
        // the request.
        for (TAppTranAG_UpdateStatus0Impl item : plugins) {
            item.updateStatus0_verify(this, cdsTranH, cdsTranB, dataIn());
        }

        // payAmount is what was paid immediately. The flag passed to verifyCR tells whether that
        // covers BoxAmount_, for example 60 paid against 50 gives true.
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");
        String billNo = cdsTranH.getString("BillNo_");
        // The creation type returned here is later reported in the output header, where
        // updateStatus0 uses it to choose a queue.
        var createType = IBillSource.verifyCR(this, billNo, TBNo, payAmount >= cdsTranH.getDouble("BoxAmount_"), cdsTranH.getString("CusCode_"));

        // tot.ready must run before the detail loop, because filterVirtualProduct is called on
        // each line below.
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // 回写订货单
        UpdateBC updateBC = new UpdateBC(this, false);
        // 判断业务期间
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

		// 检查是否已同步至U8
		Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
		// When a U8 plugin is registered, it checks whether the document was already synced as a
		// return order before anything is reversed.
		if (u8.isPresent()) {
			u8.get().isSyncToU8(this, TBNo, List.of("returnorder"));
		}

        // 判断状态，单据未生效、已作废皆不允许执行此功能
        if (cdsTranH.getInt("Status_") == 0) {
            // Cancelling a draft (Status_ 0) or a voided document (Status_ -1) is refused. These
            // checks come after the forecast reversal above, inside the same transaction.
            throw new DataValidateException("不可以重复撤消单据！");
        }
        // The message names who voided the document and when, taken from UpdateUser_ and
        // UpdateDate_.
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // 处理库存资料
        UpdateManager um = new UpdateManager(this);
        // Both the stock total and the stock detail books are updated for the document month. The
        // detail book also checks warehouse access when the corp requires it.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // Collects one stock log entry per line, each with the reversed quantity.
        StockNumLogAppend stockLog = new StockNumLogAppend();
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // The anti-counterfeit query objects are created only when the menu is ordered, and are
        // reused for every line.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // UpdateOrd is closed at the end of the block. setChangeToFinal(true) applies to every
        // existsOD call in the loop.
        try (UpdateOrd updateOrd = new UpdateOrd(this)) {
			LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
			// A set, so a part appearing on several lines gets its lot status reset only once
			// after the loop.
			Set<String> items = new HashSet<>();
            // 撤销时回写订单
            updateOrd.setChangeToFinal(true);
            // Every line is reversed: Final_ cleared, order write-back, lot tracking, stock, stock
            // log, order quantity and anti-counterfeit codes.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // 取消单身生效标记
                cdsTranB.edit();
                // Each detail line is un-finalized on its own, alongside the header reset further
                // down.
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();

                // 更新后台的资料
                if (!tot.filterVirtualProduct(cdsTranB, true) && !"".equals(cdsTranB.getString("BCNo_"))) {
                    // Quantities are written back to the source sales order only for non-virtual
                    // lines that have a BCNo_.
                    updateBC.setBCNo(cdsTranH.getString("CusCode_"), cdsTranB.getString("BCNo_"));
                    updateBC.updateNum(cdsTranB.getInt("BCIt_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), cdsTranH.getFastDate("TBDate_"));
                }

				// 是否使用批号方式
				if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
					// Collects parts tracked by lot number; their lot status is set to -1 for this
					// document after the loop.
					items.add(cdsTranB.getString("PartCode_"));
				}

				// Quantities are negated so the same stock entries subtract what the confirmation
				// added. Example: Num_ 10 and SpareNum_ 2 give -10 and -2.
				double num = -cdsTranB.getDouble("Num_");
				double spareNum = -cdsTranB.getDouble("SpareNum_");
				double oriUP = cdsTranB.getDouble("OriUP_");

				// 更新库存
				// 正常仓
				StockData stockData = um.add(new StockData());
				stockData.setDate(cdsTranH.getFastDate("TBDate_"));
				stockData.setPartCode(cdsTranB.getString("PartCode_"));
				stockData.setCwCode(cdsTranB.getString("CWCode_"));
				stockData.setStock(num);
				// The return amount excludes free units: (-10 - (-2)) × 5 = -40 for a unit price
				// of 5.
				stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);
				// The stock log takes the same negated quantity for the line's part and warehouse.
				stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
				// 预计重置数
				MrpNumStockData data1 = um.add(new MrpNumStockData());
				data1.setDate(cdsTranH.getFastDate("TBDate_"));
				data1.setPartCode(cdsTranB.getString("PartCode_"));
				data1.setCwCode(cdsTranB.getString("CWCode_"));
				// Unlike Save, every line queues -Num_ here, whether or not it has a source order.
				data1.setOrdNum(cdsTranB.getDouble("Num_") * -1);

				// 回写订单数量
				existsOD(updateOrd, cdsTranB.getString("BCNo_"), cdsTranB.getInt("BCIt_"), cdsTranB.getString("PartCode_"), cdsTranH.getString("CusCode_"), cdsTranB.getDouble("Num_"));
                // 防伪码
                if (isMenusSecurity) {
                    // 更新防伪码状态
                    validatePartSecurity(cdsTmp1, cdsTmp2, TBNo, cdsTranB.getString("PartCode_"));
                }
            }
			// Each collected lot part has its lot status set to -1 for this document, while
			// UpdateOrd is still open.
			for (String key : items) {
				bean.updateNum_Status(TBNo, key, -1);
			}
        }
        // 设置单头为草稿状态
        cdsTranH.edit();
        // The header goes back to an editable draft with sync status 0, so Save accepts it again.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        // The statement link is cleared and the document is marked as pending transfer, so it can
        // join a statement again.
        cdsTranH.setValue("BillNo_", "");// 将单据中的对账单号取消
        // The link is removed here; billNo was read before this reset, so the ledger and output
        // below still use the old statement number.
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The flow log is cleared. The callback always resets FlowUser_ and sets FlowList_ only
        // when a list is supplied.
        FlowList.clearLogs(cdsTranH, (flowUser, flowList) -> {
            cdsTranH.setValue("FlowUser_", flowUser);
            if(flowList != null) {
                cdsTranH.setValue("FlowList_", flowList);
            }
        });
        cdsTranH.post();

        // 处理总帐
        double amount = cdsTranH.getDouble("BoxAmount_");

        // BoxAmount_ drives both the receivable and the credit entries below. Receivable and
        // rebate books are posted for any PayType_ other than cash (0).
        if (cdsTranH.getInt("PayType_") != 0) {
            // 不是现金付款时需要进行如下动作
            um.addBook(new ARAmountBook()); // 应收账款总账业务
            um.addBook(new ObjTypeAmountBook());// 返佣同步金额
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // 客户应收账款总账业务
            ARAmountData data = um.add(new ARAmountData());
            // The receivable entry carries the negated amount in the document currency, plus the
            // header tax.
            data.setCusCode(cdsTranH.getString("CusCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setBackAmount(amount * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
            // 客户返佣金额同步
            String objType = cl.get(cdsTranH.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getObjType_();
            // An empty customer type in the cache is re-read directly from the customer table
            // before the rebate walk.
            if (objType == null || "".equals(objType)) {
                objType = getCusObjType(cdsTranH.getString("CusCode_"));
            }
            // Posts one rebate entry per type level, dropping four characters each time. Example:
            // a 16-character type posts at lengths 16, 12 and 8, then stops because 4 is below 8.
            while (objType.length() >= 8) {
                ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                data2.setObjType(objType);
                data2.setCurrency(cdsTranH.getString("Currency_"));
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setBackAmount(amount * -1);
                data2.setTaxAmount(cdsTranH.getDouble("Tax_"));
                objType = objType.substring(0, objType.length() - 4);
            }

        }

        // 处理资金总账业务
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("CusCode_"))) {
            // Bank entries are posted only when a statement number exists and contains the
            // customer code.
            um.addBook(new BankBook());
            // Cash payment (PayType_ 0) books TOriAmount_ into the cash account. Other types book
            // the card amount to BankName_ and the cash amount to the cash account, each only when
            // non-zero.
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data2 = um.add(new BankData());
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setBankCode("现金");
                data2.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1);
            } else {
                // 银行刷卡付款
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data2 = um.add(new BankData());
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setBankCode(cdsTranH.getString("BankName_"));
                    data2.setInAmount(cdsTranH.getDouble("BankAmount_") * 1);
                }

                // 现金付款
                if (cdsTranH.getDouble("CashAmount_") != 0) {

                    BankData data2 = um.add(new BankData());
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setBankCode("现金");
                    data2.setInAmount(cdsTranH.getDouble("CashAmount_") * 1);
                }

            }
        }
        // 如果是账期时，处理客户信用额度
        if (cdsTranH.getInt("PayType_") == 1) {
            // The credit line is adjusted only for payment on account (PayType_ 1), and the
            // customer's allowed amount is checked when it is posted.
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
            CreditLineData clData = um.add(new CreditLineData());
            clData.setCusCode(cdsTranH.getString("CusCode_"));
            clData.setDate(cdsTranH.getDatetime("TBDate_"));
            // Example: box amount 100, cash 20, card 10 and collected 30 give 40 on the customer's
            // credit line, and the collecting company gets the 30.
            double creditAmount = amount - cdsTranH.getDouble("CashAmount_")
                    - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            clData.setAmount(creditAmount);
            // 处理代收企业信用额度
            if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
                // The collecting company's credit line receives FastAmount_ when a company is set,
                // even when that amount is 0.
                CreditLineData clData2 = um.add(new CreditLineData());
                clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
                clData2.setDate(cdsTranH.getDatetime("TBDate_"));
                clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
            }
        }
        // All queued stock, receivable, rebate, bank and credit changes are applied here, inside
        // the caller's transaction.
        um.execute();

        // 同步至ERP
        SyncERP sync = new SyncERP(this);
        // ERP receives the reset header and all lines under the name TranAK.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        // The input request is passed along with the document data.
        sync.upload(dataIn(), "TranAK", ds);

        // When the document came from a customer return, that return is marked as not returned
        // through UpdateBG.
        if (!"".equals(cdsTranH.getString("CusBGNo_"))) {
            // 更新客户退货单的退货状态
            UpdateBG(cdsTranH);
        }
        // 跨月撤销时重算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A cancel dated in an earlier month than now schedules a background stock
            // recalculation for this document; same-month cancels do not.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", TBNo);
            svr.setSubject("销售退货单跨月撤销库存回算" + TBNo);
            svr.exec();
        }

        // 记录操作日志
        String tempStr = String.format("%s 撤消了已生效的销售退货单 %s", this.getSession().getUserName(), TBNo);
        // The log entry names the session user and the document number.
        HistoryLevel.Year1.append(this, tempStr);

        // 返回参数
        DataRow headOut = dataOut().head();
        // The output describes the statement to void. TBNo_ is the old statement number, SrcNo_ is
        // this document, and Amount_ and PayAmount_ are negated, for example 100 becomes -100.
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo).setValue("SrcNo_", TBNo).setValue("createType", createType);
        headOut.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("PayAmount_", payAmount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        // Async calls get a display time ten seconds from now.
        if (isAsync) {
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }
        return true;
    }

    /**
     * Reverses anti-counterfeit scans for one part of a cancelled document. A code returns to
     * Status_ 2 only when isExistOtherScan finds no later scan on another document.
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String TBNo, String partCode) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and PartCode_='%s'", this.getCorpNo(), TBNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // isExistOtherScan returns true when this document never scanned the code, or when no
            // later scan on a different document exists.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, TBNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 将防伪码扫描记录设置为未生效
        ds2.clear();
        // Every scan row of the whole document is marked not final. This part does not depend on
        // partCode, so it repeats for each line the caller processes.
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), TBNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Answers whether the code's state can be reset for TBNo by looking for a later scan on
     * another document.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String TBNo) {
        // 判断该防伪码是否为首次扫描
        ds2.clear();
        // No scan of this code on this document makes the answer true at once.
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", TBNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }

        // 判断是否有其他的单据扫描过
        String uid = ds2.getString("UID_");
        ds2.clear();
        // Scans are compared by UID_: only rows with a larger UID_ than the first match, on a
        // different document, count. An empty result gives true.
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, TBNo);
        ds2.open();
        return ds2.eof();// 判断是否存在其他正常的单号
    }

    /**
     * 销售预测相关，销售单据生效、撤销时更新订货方预测单和销售方预测单
     *
     * @param cdsTranH
     * @param cdsTranB
     * @throws CusNotFindException
     * @throws PartNotFindException
     */
    private void updateSale(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws CusNotFindException, PartNotFindException {
        // Forecasts are looked up under the customer's salesman, or under the document's salesman
        // when the customer has none. A missing customer throws.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String salesCode = cl.get(cdsTranH.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getSalesCode_();
        if ("".equals(salesCode)) {
            salesCode = cdsTranH.getString("SalesCode_");
        }
        // Team mode also adjusts the forecast kept under the cost corp code, which is stored in
        // SalesCode_ of the saleforecast table.
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        String costType = cdsTranH.getString("CostCorpNo_");
        String tbNo = cdsTranH.getString("TBNo_");
        // The month number selects the OutNum/AvaiNum column pair. Example: a March date uses
        // OutNum3_ and AvaiNum3_.
        int month = cdsTranH.getFastDate("TBDate_").get(Datetime.DateType.Month);
        String year = cdsTranH.getFastDate("TBDate_").format("yyyy");

        // 按料品回冲销售预测的出货数
        MysqlQuery dsSale = new MysqlQuery(this);
        // Both queries are reused for every line and cleared before each lookup.
        MysqlQuery dsCost = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            // Only parts flagged to count in the forecast are adjusted. A part missing from
            // PartInfo throws.
            boolean forecastCountMRP = getPartForecastCountMRP(partCode);
            if (forecastCountMRP) {
                //尝试更新销售预测单
                double num = cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SpareNum_");
                // Free units are left out. Example: Num_ 10 with SpareNum_ 2 adds 8 to the
                // salesman's forecast row, if one exists with Status_ not 2.
                dsSale.clear();
                dsSale.add("select * from %s ", "saleforecast");
                dsSale.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
                dsSale.add("and SalesCode_='%s' and PartCode_='%s' and Status_<>2 ", salesCode, partCode);
                dsSale.open();
                if (!dsSale.eof()) {
                    double outNum = dsSale.getDouble(String.format("OutNum%s_", month));
                    dsSale.edit();
                    dsSale.setValue(String.format("OutNum%s_", month), outNum + num);
                    dsSale.post();
                }
                //尝试更新成本公司预测单
                if (forecastTeam) {
                    // In team mode the cost corp row gains the same amount in OutNum and loses it
                    // in AvaiNum, for example +8 and -8.
                    dsCost.clear();
                    dsCost.add("select * from %s ", "saleforecast");
                    dsCost.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
                    dsCost.add("and PartCode_='%s' and SalesCode_='%s'", partCode, costType);
                    dsCost.open();
                    if (!dsCost.eof()) {
                        double outNum = dsCost.getDouble(String.format("OutNum%s_", month));
                        double avaiNum = dsCost.getDouble(String.format("AvaiNum%s_", month));
                        // A forecast log entry records -num for the part and cost corp under this
                        // document number.
                        new ForecastNumLog().setPartCode(partCode).setCostType(costType).setTBDate(cdsTranH.getDatetime("TBDate_"))
                                .setNum(-num).saveLog(this, tbNo, 0);
                        dsCost.edit();
                        dsCost.setValue(String.format("OutNum%s_", month), outNum + num);
                        dsCost.setValue(String.format("AvaiNum%s_", month), avaiNum - num);
                        dsCost.post();
                    }
                }
            }
        }
    }

    /**
     * 是否计算预测单
     *
     * @param partCode
     * @return
     * @throws PartNotFindException
     */
    private boolean getPartForecastCountMRP(String partCode) throws PartNotFindException {
        // A part code that does not resolve throws, which stops updateSale and the whole cancel.
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
        return item.getForecastCountMRP_();
    }

    /**
     * 取得订单客户类别
     *
     * @param cusCode
     * @return
     * @throws CusNotFindException
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode).isEmptyThrow(() -> new CusNotFindException(cusCode)).get().getObjType_();
    }

    /**
     * 作废旧销售退货单据
     *
     * @param cdsTranH 单头DataSet
     * @param cdsTranB 单身DataSet
     * @param TBNo     待作废的单号
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String TBNo) throws ServiceException, DataException {
        // allowEof is false, so an unknown number throws before the right check.
        OpenTranDetail(cdsTranH, cdsTranB, TBNo, false);
        // isAsync bypasses the void-right check, just as it bypasses the cancel check in
        // UpdateStatus0.
        boolean isAsync = dataIn().head().getBoolean("isAsync");

        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        // The void right on sell.stock.return is required only for non-async calls.
        DataValidateException.stopRun("您没有销售退货单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);

        // 判断状态
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // A confirmed document must be cancelled back to draft before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // 以下动作是处理作废单据，保留原始单据资料
        cdsTranH.edit();
        // The header and its rows stay in place. Only status, sync status, updater and ERP control
        // change.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();
        // 处理防伪码相关资料
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // Created only when the anti-counterfeit menu is ordered, and reused for every line.
        MysqlQuery ds = null;
        if (isPartSecurity) {
            ds = new MysqlQuery(this);
        }

        // Reverses what Save queued: +Num_ for each line without a source order. Example: a line
        // saved with -10 gets +10 here.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            // 如果是新单，则按正常流程进行
            if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
                data.setOrdNum(cdsTranB.getDouble("Num_"));
            }

            // All scans on each line are removed because an empty code is passed to
            // deleteTransecurity.
            if (isPartSecurity) {
                // 将防伪码从添加的记录当中删除
                deleteTransecurity(ds, TBNo, cdsTranB.getString("It_"), "");
            }

        }
        // Stock changes are applied before the lot entries are deleted, all in the caller's
        // transaction.
        um.execute();
		// Every lot entry of this document is deleted through LotNo_AG.
		Application.getBean(this, LotNo_AG.class).delete(this, TBNo);
        // 记录操作日志
        String tempStr = String.format("%s 作废了草稿状态的销售退货单 %s", this.getSession().getUserName(), TBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Finds the order number behind a source line. Sources numbered with the BC prefix are read
     * from confirmed TranB1B lines; any other source is read from confirmed outbound_b lines. No
     * match gives "".
     */
    private String getOrdNo(String tbNo, int it) {
        String ordNo = "";
        BuildQuery f = new BuildQuery(this);
        // The prefix of the source number picks the table. Both branches return the column as
        // OrdNo_.
        if (tbNo.startsWith(TBType.BC.name())) {
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("TBNo_", tbNo);
            f.byField("It_", it);
            f.byField("Final_", true);
            f.add("select OrdNo_ from %s", "TranB1B");
        } else {
            f.byField("corp_no_", this.getCorpNo());
            f.byField("tb_no_", tbNo);
            f.byField("it_", it);
            f.byField("final_", true);
            f.add("select ow_no_ as OrdNo_ from %s", "outbound_b");
        }
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ordNo = ds.getString("OrdNo_");
        }
        return ordNo;
    }

    /**
     * 从【TranB1B】查询订货单相关资料
     *
     * @param PartCode
     */
    private void GetTranB1B(String PartCode) {
        // Returns at most ten confirmed sales order lines for the part, newest first, optionally
        // for one customer, appended to dataOut.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.TB_", TBType.BC.name());
        f.byField("H.Final_", 1);
        f.byField("B.PartCode_", PartCode);
        if (dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", dataIn().head().getString("CusCode_"));
        }
        f.setMaximum(10);

        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB1B");
        f.setOrderText("order by H.TBDate_ desc");
        f.open();
        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * 从销售出货单【TranB2H】查询销售相关资料
     *
     * @param PartCode
     */
    private void GetTranB2B(String PartCode) {
        // The header type filter is BE, so the rows come from TranB2H documents of that type, at
        // most ten, newest first.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);
        f.byField("H.TB_", TBType.BE.name());
        f.byField("B.PartCode_", PartCode);
        if (dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", dataIn().head().getString("CusCode_"));
        }
        f.setMaximum(10);

        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.setOrderText("order by H.TBDate_ desc");
        f.open();
        dataOut().appendDataSet(f.dataSet());

    }

    /**
     * 更新流程链接关系
     */
    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        // Resets a document to draft after its workflow link is updated. A confirmed document is
        // refused.
        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(TBNo)) {
            throw new DataValidateException("单号不允许为空");
        }

        // The workflow link is updated first, before the document's existence and status are
        // checked.
        WorkflowConfig.updateFlowH_B(this, TBNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranB2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), TBNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(TBNo);
        }
        // Only Status_ 1 is refused; any other status, including voided, is set to 0.
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", TBNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * 获取应收账款中当前关连单号的单据状态
     */
    public DataSet getARStatus(IHandle handle, DataRow headIn) throws DataException {
        // Reports the receivable status behind a document: the header when ERP has locked it, a
        // statement line when that line matters, or an empty set otherwise.
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("销售退货单号不允许为空！");
        }

        // A missing document throws DataQueryException with its number.
        EntityOne<Tranb2h> entityHead = EntityOne.open(handle, Tranb2h.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("销售退货单【%s】未找到，请检查数据!", tbNo)));
        Tranb2h tranb2h = entityHead.get();
        // A locked document returns its own header set, storage disabled, without checking
        // statements.
        if(tranb2h.getLock_()) {
            // ERP已经结账，不需要再提示
            return entityHead.dataSet().disableStorage().setOk();
        }

        // A document that never joined a statement returns an empty set, meaning nothing to
        // report.
        String billNo = tranb2h.getBillNo_();
        if (!Utils.isEmpty(billNo)) {
            // 查询应收对账单
            MysqlQuery dsH = new MysqlQuery(handle);
            // Both the statement header and the line for this document must exist. Either being
            // missing throws with the statement number.
            dsH.add("select * from %s", "crbillh");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), billNo);
            dsH.open();
            if (dsH.eof()) {
                throw new DataValidateException(String.format("应收对账单【%s】未找到，请检查数据!", billNo));
            }
            // 查询应收对账单明细信息
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "crbillb");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", handle
                    .getCorpNo(), billNo, tbNo);
            dsB.open();
            if (dsB.eof()) {
                throw new DataValidateException(String.format("应收对账单【%s】未找到，请检查数据!", billNo));
            }

            // 单据类型为手动建立，直接返回应收单状态
            if (dsH.getEnum("CreateType_", FinanceTools.CreateType.class) == FinanceTools.CreateType.手动建立) {
                // Manually created statements return their line regardless of the receivable
                // state.
                return dsB.setOk();
            }

            // 当前对账单在应收帐款中是已生效
            String arNo = dsB.getString("ARNo_");
            // A line still pending write-off, or without a receivable number, is treated as not
            // yet in receivables and returns an empty set.
            CRBillBEntity.ARStatusEnum arStatus = dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class);
            if (arStatus == CRBillBEntity.ARStatusEnum.待冲账 || Utils.isEmpty(arNo)) {
                return new DataSet().setOk();
            } else {
                return dsB.setOk();
            }
        } else {
            // 业务往来单没有生成对账单
            return new DataSet().setOk();
        }
    }

    /**
     * 根据传入的客户退货单号查询退货单与应收对账单
     *
     * @param handle
     * @param dataIn 返回DataSet: TBNo_ It_ CusBGNo_ CusBGIt_  CRNo_ CRIt_
     */
    @DataValidate(value = "BGNos", message = "单号不允许为空！")
    public DataSet searchAGAndCR(IHandle handle, DataRow dataIn) {
        // The list is split on commas with no trimming, so "A, B" looks up "A" and " B".
        String[] BGNo = dataIn.getString("BGNos").split(",");
        List<String> BGNos = Arrays.asList(BGNo);

        DataSet dataOut = new DataSet();
        // Finds every return line that came from one of the customer return numbers.
        DataSet dsBG = EntityQuery.findDataSet(handle, Tranb2b.class, where -> {
            where.in("CusBGNo_", BGNos);
        });
        List<String> tbNos = dsBG.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toList());
        // No matching lines returns an empty result before statements are queried.
        if (Utils.isEmpty(tbNos)) {
            return dataOut;
        }

        // Only confirmed statement lines whose SrcNo_ is one of those documents are considered.
        DataSet dsCR = EntityQuery.findDataSet(handle, CRBillBEntity.class, where -> {
            where.eq("Final_", 1).in("SrcNo_", tbNos);
        });

        for (DataRow row : dsBG) {
            // Each return line is paired with the first statement line found for its document.
            // Lines whose document has no statement line are left out.
            if (dsCR.locate("SrcNo_", row.getString("TBNo_"))) {
                dataOut.append();
                dataOut.setValue("TBNo_", row.getString("TBNo_"));
                dataOut.setValue("It_", row.getInt("It_"));
                dataOut.setValue("CusBGNo_", row.getString("CusBGNo_"));
                dataOut.setValue("CusBGIt_", row.getInt("CusBGIt_"));
                dataOut.setValue("CRNo_", dsCR.getString("TBNo_"));
                dataOut.setValue("CRIt_", dsCR.getInt("It_"));
            }
        }
        return dataOut;
    }

    /**
     * Plugin hook called by UpdateStatus0 for each registered implementation after the built-in
     * cancel checks and before any change. An implementation stops the cancel by throwing
     * DataException.
     */
    public interface TAppTranAG_UpdateStatus0Impl extends PluginsImpl {
        /**
         * Receives the handle, the opened header and detail queries and the request, so checks can
         * read any of them.
         */
        void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataIn) throws DataException;
    }
}
