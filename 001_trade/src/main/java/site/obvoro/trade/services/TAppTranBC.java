/*
 * Serves the sales document (BC) kept in TranB1H and TranB1B: saving is handed to TranBCSave,
 * confirming to TranBCProcess under a lock and a transaction, while reverting, voiding and merging
 * are done here. Most methods read dataIn().head(), query with MysqlQuery scoped to getCorpNo(),
 * add customer and user names, and return rows through dataOut(). openTranDetail is the shared
 * loader for one document's header and lines and throws on an unknown number. Further groups
 * handle warehouse picking records (printcwsorting), shipping labels (t_bc_fastmail),
 * anti-counterfeit code scanning (partsecurity, transecurity) and reads from a linked supplier's
 * account. The ApiTranBC methods at the end reuse this instance by swapping session, dataIn and
 * dataOut before calling the query methods.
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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.trade.api.ApiTranBC;

/**
 * 销售单（BC，单头 TranB1H、单身 TranB1B）：保存交由 TranBCSave，生效交由 TranBCProcess
 */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    /** 销售单生效后的插件：依生效的单身建立其他单据 */
    public interface TAppTranBC_updateStatus1Impl extends PluginsImpl {
        void createBO(IHandle handle, MysqlQuery cdsTranB) throws ServiceException, DataException;
    }

    /**
     * A TranBCSave bean is prepared with this service via ready before append, so the save rules
     * live there.
     */
    public boolean append() throws ServiceException, DataException {
        TranBCSave save = Application.getBean(this, TranBCSave.class);
        save.ready(this);
        return save.append();
    }

    /**
     * Same hand-off as append, for changing an existing document.
     */
    public boolean modify() throws ServiceException, DataException {
        TranBCSave save = Application.getBean(this, TranBCSave.class);
        save.ready(this);
        return save.modify();
    }

    /** 依 Status_ 生效（1）、撤销（0）或作废（-1） */
    public boolean update_status() throws ServiceException, DataException {
        // Status_ selects the action: 1 confirms, 0 takes a confirmed document back to draft, -1
        // voids a draft; any other value throws with the value in the message.
        int newStatus = dataIn().head().getInt("Status_");
        return switch (newStatus) {
            case 0 -> updateStatus0();
            case 1 -> updateStatus1();
            case -1 -> updateStatus3();
            default -> throw new DataValidateException("错误的调用方式，NewStatus = " + newStatus);
        };
    }

    /** 生效：交由 TranBCProcess 执行 */
    public boolean updateStatus1() throws ServiceException, DataException {
        // The number comes from the input head; checkBCUpdateStatus1 rewrites that field before
        // each call so it can reuse this method.
        String tbNo = dataIn().head().getString("TBNo_");
        // The lock key joins the TranBCProcess name with corp and document number, so two
        // confirmations of one document cannot overlap; lock and transaction are both closed when
        // the block ends.
        try (Locker lock = new Locker(TranBCProcess.class.getSimpleName(), String.join(".", getCorpNo(), tbNo));
             Transaction tx = new Transaction(this)) {
            // If the lock is not obtained within the 7000 timeout passed here, the call fails with
            // a retry message instead of going on.
            if (!lock.requestLock("updateStatus1", 7000))
                throw new DataQueryException("%s 生效失败，请稍后重试", tbNo);
            TranBCProcess obj = Application.getBean(this, TranBCProcess.class);
            // TranBCProcess gets a copy of this input head, and its output head and message are
            // copied back, so callers see its result as this service's own.
            obj.dataIn().head().copyValues(dataIn().head());
            boolean result = obj.updateFinal(tbNo);
            dataOut().head().copyValues(obj.dataOut().head());
            dataOut().setMessage(obj.dataOut().message());
            // Only a successful confirmation is committed; on false the transaction is closed
            // without commit.
            if (result)
                tx.commit();
            return result;
        }
    }

    /** 撤销生效：冲回库存、可用库存、订单已出货数、应收与信用额度，单据回到草稿 */
    public boolean updateStatus0() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // openTranDetail throws when the number is unknown, before any change is made.
            openTranDetail(cdsTranH, cdsTranB, tbNo);
            // A draft cannot be reverted again and a voided document cannot be reverted at all;
            // both checks throw before anything is written.
            DataValidateException.stopRun("不可以重复撤消单据！", cdsTranH.getInt("Status_") == 0);
            DataValidateException.stopRun("此单据已作废，不允许撤销！", cdsTranH.getInt("Status_") == -1);
            FastDate tbDate = cdsTranH.getFastDate("TBDate_");
            // UpdateManager gathers stock entries for the month of the document date, not the
            // current month, and applies them all in one execute call after the loop.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(tbDate.getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook());
            StockNumLogAppend stockLog = new StockNumLogAppend();
            // UpdateOrd is scoped to the line loop, so it is closed once every line is processed
            // and before the books execute.
            try (UpdateOrd updateOrd = new UpdateOrd(this)) {
                // Each line undoes its sale: stock goes back up by Num_, outgoing quantity and
                // amount are negated, and available stock and order quantity are restored by Num_.
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    String partCode = cdsTranB.getString("PartCode_");
                    double num = cdsTranB.getDouble("Num_");
                    StockData data = um.add(new StockData());
                    data.setDate(tbDate);
                    data.setPartCode(partCode);
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setStock(num);
                    // The reversed outgoing amount leaves gifts out: Num_ 10, SpareNum_ 2, OriUP_
                    // 5 gives -(10 - 2) * 5 = -40.
                    data.setOutNum(-num).setOutAmount(-(num - cdsTranB.getDouble("SpareNum_")) * cdsTranB.getDouble("OriUP_"));
                    // A stock log entry is appended for the quantity returned to the same part and
                    // warehouse.
                    stockLog.append(this, tbNo, tbDate, partCode, cdsTranB.getString("CWCode_"), num, 0);
                    MrpNumStockData mrp = um.add(new MrpNumStockData());
                    mrp.setDate(tbDate);
                    mrp.setPartCode(partCode);
                    mrp.setCwCode(cdsTranB.getString("CWCode_"));
                    mrp.setSurNum(num);
                    mrp.setOrdNum(num);
                    // Only lines tied to an order update that order's shipped quantity through
                    // UpdateOrd, keyed by customer, order number and order line.
                    if (!Utils.isEmpty(cdsTranB.getString("OrdNo_"))) {
                        updateOrd.setCusCode(cdsTranH.getString("CusCode_"));
                        updateOrd.setOrdNo(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                        updateOrd.ExecUpdate(partCode, num, TBType.BC.name());
                    }
                    // Each line is unmarked as final as it is processed.
                    cdsTranB.edit();
                    cdsTranB.setValue("Final_", false);
                    cdsTranB.post();
                }
            }
            // BoxAmount_ is the amount reversed in both ledgers below.
            double amount = cdsTranH.getDouble("BoxAmount_");
            // Receivables are reversed for any payment type other than 0, by BoxAmount_ and by the
            // tax.
            if (cdsTranH.getInt("PayType_") != 0) {
                um.addBook(new ARAmountBook());
                ARAmountData data = um.add(new ARAmountData());
                data.setCusCode(cdsTranH.getString("CusCode_"));
                data.setDate(tbDate);
                data.setCurrency(cdsTranH.getString("Currency_"));
                data.setAddAmount(-amount);
                data.setTaxAmount(-cdsTranH.getDouble("Tax_"));
            }
            // The credit line is restored only for PayType_ 1, by the unpaid part: BoxAmount_ 1000
            // with cash 300, fast 0 and bank 200 gives -(1000 - 500) = -500.
            if (cdsTranH.getInt("PayType_") == 1) {
                double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("FastAmount_") + cdsTranH.getDouble("BankAmount_");
                um.addBook(new CreditLineBook());
                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("CusCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));
                clData.setAmount(-(amount - payAmount));
            }
            // All queued stock, available-stock, receivable and credit entries are applied
            // together here, before the header changes and the commit.
            um.execute();
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // The workflow status is refreshed inside the same transaction, before the commit.
            WorkflowConfig.updateFlowStatus(this, tbNo);
            tx.commit();
        }
        return true;
    }

    /** 作废草稿单据 */
    public boolean updateStatus3() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        // Voiding works only from draft (Status_ 0); it changes the header alone, with no stock or
        // ledger effect and no transaction, and the lines stay as they are.
        DataValidateException.stopRun("只有草稿状态的单据才能作废！", cdsTranH.getInt("Status_") != 0);
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    /** 单据退回草稿时清除其签核流程 */
    public boolean updateFlowH_B() {
        // Hands the input document number to WorkflowConfig.updateFlowH_B and always reports
        // success.
        WorkflowConfig.updateFlowH_B(this, dataIn().head().getString("TBNo_"));
        return true;
    }

    /** 一张销售单：单头于 head（附客户、收货客户、业务、建档与更新人员名称），单身为各笔 */
    public boolean download() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty number throws before any query; an unknown number throws TBNoNotFindException
        // from openTranDetail.
        DataValidateException.stopRun("单号为空，请重新进入单据！", Utils.isEmpty(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow head = dataOut().head();
        // The head receives every header column, then display names for customer, receiving
        // customer, FastCorpNo_, salesperson, creator and last editor.
        head.copyValues(cdsTranH.current());
        head.setValue("CusName_", getCusName(cdsTranH.getString("CusCode_")));
        head.setValue("RecName_", getCusName(cdsTranH.getString("RecCode_")));
        head.setValue("FastName_", getCusName(cdsTranH.getString("FastCorpNo_")));
        head.setValue("SalesName_", UserList.getName(cdsTranH.getString("SalesCode_")));
        head.setValue("AppName", UserList.getName(cdsTranH.getString("AppUser_")));
        head.setValue("UpdateName", UserList.getName(cdsTranH.getString("UpdateUser_")));
        // first() rewinds the line query so the loop copies every line into dataOut.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            dataOut().append().current().copyValues(cdsTranB.current());
            // Num1_ is derived only when it is zero and Rate1_ is set: Num_ 10 with Rate1_ 4 gives
            // 2.5, rounded to three decimals.
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0)
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            // IsFree_ marks gift lines for the client, true for any SpareNum_ above zero.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
        }
        return true;
    }

    /** 同 download，供出货复检 */
    public boolean downloads() throws DataValidateException, TBNoNotFindException {
        return download();
    }

    /**
     * 销售单查询：日期、单号、客户、仓别、状态（-2 以下为全部未作废）、付款方式与查询条件
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // SumNum_ is a correlated subquery totalling line quantities per header, so no grouping is
        // needed.
        ds.add("select h.*,(select sum(b.Num_) from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as SumNum_ from %s h",
                "TranB1B", "TranB1H");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.TBNo_").eq("h.CusCode_").eq("h.RecCode_")
                .eq("h.SalesCode_").eq("h.WHCode_").eq("h.ManageNo_").eq("h.AppUser_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("Status_")) {
            // Without Status_ no status filter is added; a value above -2 filters that exact
            // status, and -2 or below keeps every status greater than -1, leaving out voided
            // documents.
            if (headIn.getInt("Status_") > -2)
                where.eq("h.Status_", headIn.getInt("Status_"));
            else
                where.gt("h.Status_", -1);
        }
        // ScanStatus_ -1 or below means any scan status.
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -1)
            where.eq("h.ScanStatus_", headIn.getInt("ScanStatus_"));
        // Each payment field flagged in the head keeps only documents with a positive amount in
        // that field.
        for (String field : new String[]{"CashAmount_", "FastAmount_", "BankAmount_"})
            if (headIn.getBoolean(field))
                where.gt("h." + field, 0);
        // NoPay_ given as 0 keeps only PayType_ 1 documents; any other value adds no filter.
        if (headIn.exists("NoPay_") && headIn.getInt("NoPay_") == 0 && headIn.hasValue("NoPay_"))
            where.eq("h.PayType_", 1);
        // An order number matches documents with at least one line from that order; the value goes
        // through SqlWhere.quote before it is placed in the SQL text.
        if (headIn.hasValue("OrdNo_"))
            where.add(String.format("exists(select * from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.OrdNo_=%s)",
                    "TranB1B", SqlWhere.quote(headIn.getString("OrdNo_"))));
        // SearchText_ matches any of number, customer code, remark, manage number and label
        // number, joined by OR inside one AND group.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("h.CusCode_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.Remark_", text, SqlWhere.LinkOptionEnum.All).or().like("h.ManageNo_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("h.FastMail_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        // At most MaxRecord_ rows are returned, 500 when it is not given.
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        // Names are looked up per row: customer codes through cusinfo, user codes through
        // UserList.
        while (ds.fetch()) {
            ds.setValue("CusName", getCusName(ds.getString("CusCode_")));
            ds.setValue("RecName", getCusName(ds.getString("RecCode_")));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
            ds.setValue("AppName", UserList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", UserList.getName(ds.getString("UpdateUser_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 销售单明细查询，附当前库存 Stock_ */
    public boolean selectBCDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.SalesCode_,h.WHCode_,h.ManageNo_,h.Status_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        ds.add("b.Unit_,b.Num_,b.OriUP_,b.BoxOriUP_,b.OriAmount_,b.CWCode_,b.Remark_,b.OrdNo_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.TBNo_").eq("h.CusCode_").eq("h.WHCode_")
                .eq("h.ManageNo_").eq("h.SalesCode_").eq("h.AppUser_").eq("b.OrdNo_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("Status_"))
            where.eq("h.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("Desc_"))
            where.like("b.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("b.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_,b.It_");
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("CusName", getCusName(ds.getString("CusCode_")));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
            // Stock_ is queried per row for the line's own part and warehouse.
            ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("PartCode_"), ds.getString("CWCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 期间内各收货客户的草稿销售单张数 Num_ */
    public boolean searchDraftBCNum() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Counts draft documents grouped by receiving customer; RecCode_ in the head also works as
        // an optional filter.
        ds.add("select h.RecCode_,count(*) as Num_ from %s h", "TranB1H");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 0).eq("h.RecCode_");
        // The date range is optional and keyed by DateFrom_ and DateTo_ rather than TBDate_From.
        if (headIn.hasValue("DateFrom_"))
            where.between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_").toDayEnd());
        where.build();
        ds.add("group by h.RecCode_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("RecName", getCusName(ds.getString("RecCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 收货客户期间内的草稿销售单 */
    public boolean searchDraftDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.* from %s h", "TranB1H");
        // addWhere is called without the head here, so only the conditions given with explicit
        // values apply.
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 0).eq("h.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("DateFrom_"))
            where.between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_").toDayEnd());
        where.build();
        ds.add("order by h.TBNo_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("CusName", getCusName(ds.getString("CusCode_")));
            ds.setValue("RecName", getCusName(ds.getString("RecCode_")));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 将各笔草稿单（MergeTBNo）的单身并入 head 的草稿单 TBNo_，并作废被并入的单据 */
    public boolean mergeBC() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = dataIn();
        String tbNo = dataIn.head().getString("TBNo_");
        // Input rows list the documents to merge in MergeTBNo and the head names the target; an
        // empty row list throws.
        DataValidateException.stopRun("请至少勾选两张销售单进行合并！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            openTranDetail(cdsTranH, cdsTranB, tbNo);
            // The target must be a draft; the whole merge runs in one transaction that is
            // committed only after every source is processed.
            DataValidateException.stopRun(String.format("单据 %s 不是草稿状态！", tbNo), cdsTranH.getInt("Status_") != 0);
            int it = 0;
            cdsTranB.first();
            while (cdsTranB.fetch())
                it = Math.max(it, cdsTranB.getInt("It_"));
            // total starts from the target's TOriAmount_ and grows by each merged line's
            // OriAmount_, whether that line was added or folded in.
            double total = cdsTranH.getDouble("TOriAmount_");
            dataIn.first();
            while (dataIn.fetch()) {
                String mergeNo = dataIn.getString("MergeTBNo");
                MysqlQuery mergeH = new MysqlQuery(this);
                MysqlQuery mergeB = new MysqlQuery(this);
                openTranDetail(mergeH, mergeB, mergeNo);
                // Each source must also be a draft and have the same RecCode_ as the target, or
                // the merge stops with a message.
                DataValidateException.stopRun(String.format("单据 %s 不是草稿状态！", mergeNo), mergeH.getInt("Status_") != 0);
                DataValidateException.stopRun(String.format("单据 %s 的收货客户与 %s 不同，不允许合并！", mergeNo, tbNo),
                        !mergeH.getString("RecCode_").equals(cdsTranH.getString("RecCode_")));
                mergeB.first();
                while (mergeB.fetch()) {
                    // 同一商品、赠品与否、订单及订单序的单身合并为一笔（生效时不允许重复商品）
                    boolean free = mergeB.getDouble("SpareNum_") > 0;
                    boolean found = false;
                    cdsTranB.first();
                    // The scan stops at the first match, leaving cdsTranB on that line for the
                    // edit below.
                    while (!found && cdsTranB.fetch())
                        found = cdsTranB.getString("PartCode_").equals(mergeB.getString("PartCode_"))
                                && (cdsTranB.getDouble("SpareNum_") > 0) == free
                                && cdsTranB.getString("OrdNo_").equals(mergeB.getString("OrdNo_"))
                                && cdsTranB.getInt("OrdIt_") == mergeB.getInt("OrdIt_");
                    if (found) {
                        cdsTranB.edit();
                        // Folding adds the quantities and the amount; unit price and other fields
                        // keep the target line's values.
                        for (String field : new String[]{"Num_", "Num1_", "SpareNum_", "OriAmount_"})
                            cdsTranB.setValue(field, cdsTranB.getDouble(field) + mergeB.getDouble(field));
                    } else {
                        cdsTranB.append();
                        // A new line copies every source field, then takes a cleared UID_, the
                        // target number and the next It_.
                        cdsTranB.copyRecord(mergeB.current(), mergeB.fields());
                        cdsTranB.setValue("UID_", null);
                        cdsTranB.setValue("TBNo_", tbNo);
                        cdsTranB.setValue("It_", ++it);
                    }
                    cdsTranB.post();
                    total += mergeB.getDouble("OriAmount_");
                    // The source line is removed after it has been posted to the target.
                    mergeB.delete();
                }
                // The emptied source header is voided (-1) with a remark naming the target.
                mergeH.edit();
                mergeH.setValue("Status_", -1);
                mergeH.setValue("Remark_", String.format("已合并至 %s", tbNo));
                mergeH.setValue("UpdateUser_", getUserCode());
                mergeH.setValue("UpdateDate_", new Datetime());
                mergeH.post();
            }
            cdsTranH.edit();
            // The stored total becomes the accumulated sum, and the target's editor and time are
            // stamped before the single commit.
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
        }
        return true;
    }

    /** 出货复检完成的草稿销售单（tbNos，逗号分隔）逐张生效；有未扫描完成的单身时不允许 */
    public boolean checkBCUpdateStatus1() throws ServiceException, DataException {
        // tbNos is split on commas, blank pieces are dropped and the rest trimmed: "A, ,B" gives A
        // and B.
        List<String> tbNos = new ArrayList<>();
        for (String item : dataIn().head().getString("tbNos").split(","))
            if (!item.isBlank())
                tbNos.add(item.trim());
        DataValidateException.stopRun("销售单号不允许为空！", tbNos.isEmpty());
        MysqlQuery check = new MysqlQuery(this);
        check.add("select TBNo_,It_,PartCode_,Num_,CheckNum_ from %s", "inspection");
        // Every inspection row of the chosen documents is checked before any confirmation, so one
        // unchecked line blocks all of them.
        check.addWhere().eq("CorpNo_", getCorpNo()).in("TBNo_", tbNos).build();
        // Only rows present in inspection are checked; a document with no inspection rows passes.
        check.openReadonly();
        // 虚拟商品（如临时优惠 {03}）没有实物条码可扫，不需复检
        TVirtualProduct virtual = new TVirtualProduct();
        // A row fails when its part is not virtual and CheckNum_ is below Num_.
        while (check.fetch())
            DataValidateException.stopRun(String.format("单据 %s 第 %s 笔尚未复检完成", check.getString("TBNo_"), check.getString("It_")),
                    !virtual.IsVirtual(check.getString("PartCode_")) && check.getDouble("CheckNum_") < check.getDouble("Num_"));
        // Each document is confirmed through updateStatus1 by rewriting the input TBNo_, each
        // under its own lock and transaction, so documents confirmed before a failure stay
        // confirmed.
        for (String tbNo : tbNos) {
            dataIn().head().setValue("TBNo_", tbNo);
            if (!updateStatus1())
                return false;
        }
        return true;
    }

    /**
     * 发送仓别分拣单：销售单各仓别的单身，按仓别的分拣打印帐号（StockCWList.PrintCWAccount_）各建一笔分拣单（表 printcwsorting）
     */
    public boolean appendToCWSorting() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        // Collects the distinct non-empty print accounts of the warehouses used by the document's
        // lines; one sorting record is kept per account.
        MysqlQuery accounts = new MysqlQuery(this);
        accounts.add("select distinct c.PrintCWAccount_ from %s b", "TranB1B");
        accounts.add("inner join %s c on c.CorpNo_=b.CorpNo_ and c.Code_=b.CWCode_", "StockCWList");
        accounts.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).add("ifnull(c.PrintCWAccount_,'')<>''").build();
        accounts.openReadonly();
        // When no line's warehouse has an account, the call throws and nothing is written.
        DataValidateException.stopRun("单身仓别均未设置分拣打印帐号！", accounts.eof());

        // Existing sorting records of this document are opened for editing, so sending again
        // updates them instead of duplicating them.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "printcwsorting");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        MysqlQuery count = new MysqlQuery(this);
        count.add("select count(distinct TBNo_) as Num_ from %s", "printcwsorting");
        count.addWhere().eq("CorpNo_", getCorpNo()).between("AppDate_", new FastDate(), new Datetime().toDayEnd()).build();
        count.openReadonly();
        // The picking number is one more than the count of distinct documents already sorted
        // today: three earlier today gives "4"; a document already sent today is itself part of
        // that count.
        String pickingNo = String.valueOf(count.getInt("Num_") + 1);
        while (accounts.fetch()) {
            String account = accounts.getString("PrintCWAccount_");
            // An existing record keeps its PickingNo_, AppUser_ and AppDate_; only customer,
            // contact and remark are refreshed and Final_ is reset to false.
            if (ds.locate("PrintCWAccount_", account)) {
                ds.edit();
            } else {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("PrintCWAccount_", account);
                ds.setValue("PickingNo_", pickingNo);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
            }
            ds.setValue("CusCode_", cdsTranH.getString("CusCode_"));
            ds.setValue("Contact_", cdsTranH.getString("Contact_"));
            ds.setValue("Remark_", cdsTranH.getString("Remark_"));
            ds.setValue("Final_", false);
            ds.post();
        }
        return true;
    }

    /** 分拣单查询：单号、打印帐号、打印次数（起始-截止）、分拣日期 */
    public boolean searchBCByCWAccount() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Print counts come from s_report_print rows for table printcwsorting with the same
        // document and account; no such row means 0.
        ds.add("select s.*,ifnull(p.PrintTimes_,0) as PrintTimes_ from %s s", "printcwsorting");
        ds.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.DataTable_='printcwsorting' and p.TBNo_=s.TBNo_", "s_report_print");
        ds.add("and p.Account_=s.PrintCWAccount_");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("s.CorpNo_", getCorpNo()).eq("s.Final_", false).eq("s.TBNo_").eq("s.PrintCWAccount_");
        // The AppDate_ range runs from Date_From to the end of that same day.
        if (headIn.hasValue("Date_From"))
            where.between("s.AppDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_From").toDayEnd());
        String times = headIn.getString("PrintTimes_");
        if (!times.isEmpty()) {
            // PrintTimes_ as a range: "2-5" gives 2 to 5, a single "3" gives 3 to 3 because first
            // and last pieces are the same, and a non-numeric piece counts as 0.
            String[] range = times.split("-");
            where.between("ifnull(p.PrintTimes_,0)", Utils.strToIntDef(range[0].trim(), 0),
                    Utils.strToIntDef(range[range.length - 1].trim(), 0));
        }
        where.build();
        ds.add("order by s.AppDate_,s.TBNo_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("CusName_", getCusName(ds.getString("CusCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 一张分拣单（TBNo_、PrintCWAccount_）的打印资料：该帐号所属仓别的单身 */
    public boolean getPrintCWData() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery sorting = new MysqlQuery(this);
        sorting.add("select * from %s", "printcwsorting");
        sorting.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PrintCWAccount_", headIn.getString("PrintCWAccount_")).build();
        sorting.openReadonly();
        // The sorting record must exist for the exact document and account; the sales document is
        // then loaded for date, customer and creator.
        DataValidateException.stopRun(String.format("分拣单 %s 不存在！", tbNo), sorting.eof());
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow head = dataOut().head();
        head.copyValues(sorting.current(), "TBNo_", "Contact_", "PickingNo_", "Remark_");
        head.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
        head.setValue("CusName_", getCusName(cdsTranH.getString("CusCode_")));
        head.setValue("AppName_", UserList.getName(cdsTranH.getString("AppUser_")));
        head.setValue("PrintUser_", UserList.getName(getUserCode()));
        // accountLines gets a one-element list and the head's account, so only lines from that
        // account's warehouses are printed.
        for (DataRow row : accountLines(List.of(tbNo), headIn.getString("PrintCWAccount_"))) {
            dataOut().append().current().copyValues(row);
            // CWCodeAndDefaultCW joins the line's warehouse and the part's default location with a
            // slash.
            dataOut().setValue("CWCodeAndDefaultCW", String.join("/", row.getString("CWCode_"), row.getString("DefaultCW_")));
        }
        return true;
    }

    /** 多张分拣单合并打印：每个商品一行，各单（单号-客户）一栏数量与合计 Total_ */
    public boolean getMergePrintCWData() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("请先勾选分拣单！", dataIn.eof());
        String account = dataIn.head().getString("PrintCWAccount_");
        DataSet dataOut = dataOut();
        int i = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            // Each selected document becomes one column named document number, dash, customer
            // short name, and the head records these names as TBNo_CusCode1, TBNo_CusCode2 and so
            // on.
            String column = String.format("%s-%s", tbNo, getCusName(dataIn.getString("CusCode_")));
            dataOut.head().setValue("TBNo_CusCode" + (++i), column);
            // All documents use the head's PrintCWAccount_, so only lines from that account's
            // warehouses are included.
            for (DataRow row : accountLines(List.of(tbNo), account)) {
                // Lines of the same part across documents share one output row; each adds its Num_
                // to its document's column and to Total_.
                if (dataOut.locate("PartCode_", row.getString("PartCode_")))
                    dataOut.edit();
                else {
                    dataOut.append();
                    dataOut.copyRecord(row, "PartCode_", "Desc_", "Spec_", "DefaultCW_");
                    dataOut.setValue("Total_", 0);
                }
                dataOut.setValue(column, dataOut.getDouble(column) + row.getDouble("Num_"));
                dataOut.setValue("Total_", dataOut.getDouble("Total_") + row.getDouble("Num_"));
            }
        }
        // TotalCount tells the client how many TBNo_CusCode columns to read.
        dataOut.head().setValue("TotalCount", i);
        // CorpName_ carries this corp's short name for the print header.
        dataOut.head().setValue("CorpName_", OurInfoList.getShortName(getCorpNo()));
        return true;
    }

    /** 撤销所选分拣单（TBNo_、PrintCWAccount_） */
    public boolean updateCWSortingFinal() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("请先勾选需要撤销的分拣单！", dataIn.eof());
        dataIn.first();
        // Revoking sets Final_ true on matching sorting records instead of deleting them, which
        // drops them from searchBCByCWAccount.
        while (dataIn.fetch()) {
            // A fresh query per selected pair; a pair with no record changes nothing.
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "printcwsorting");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("PrintCWAccount_", dataIn.getString("PrintCWAccount_")).build();
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("Final_", true);
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    /** 待打印的销售单：期间内已生效者，PrintTimes_ 为真时仅未打印过的 */
    public boolean searchPrintBC() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,ifnull(p.PrintTimes_,0) as PrintTimes_ from %s h", "TranB1H");
        // Print counts here are the s_report_print rows for TranB1H with an empty Account_, kept
        // apart from the per-account picking counts.
        ds.add("left join %s p on p.CorpNo_=h.CorpNo_ and p.DataTable_='TranB1H' and p.TBNo_=h.TBNo_ and p.Account_=''", "s_report_print");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1).eq("h.TBNo_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        // PrintTimes_ here is a flag: true keeps only documents never printed.
        if (headIn.getBoolean("PrintTimes_"))
            where.eq("ifnull(p.PrintTimes_,0)", 0);
        where.build();
        ds.add("order by h.TBNo_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("CusName_", getCusName(ds.getString("CusCode_")));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 单据中属于打印帐号 account 的仓别之单身，附商品储位 DefaultCW_ */
    private DataSet accountLines(List<String> tbNos, String account) {
        // The inner join on StockCWList drops lines whose warehouse is not listed there; the left
        // join on PartInfo keeps lines of parts without a record, just without DefaultCW_.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CWCode_,p.DefaultCW_ from %s b", "TranB1B");
        ds.add("inner join %s c on c.CorpNo_=b.CorpNo_ and c.Code_=b.CWCode_", "StockCWList");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", tbNos).eq("c.PrintCWAccount_", account).build();
        ds.add("order by b.TBNo_,b.It_");
        ds.openReadonly();
        // The read-only query is returned as the DataSet that callers iterate.
        return ds;
    }

    /** 打印资料：单头（公司、客户、收货客户、业务、付款方式与打印人员）与单身 */
    public boolean GetReportData1() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        DataRow head = dataOut().head();
        // All header columns are copied first, then the derived names and labels are added on top.
        head.copyValues(cdsTranH.current());
        head.setValue("CorpName_", OurInfoList.getShortName(getCorpNo()));
        head.setValue("CusName_", getCusName(cdsTranH.getString("CusCode_")));
        head.setValue("RecName_", getCusName(cdsTranH.getString("RecCode_")));
        head.setValue("SalesName", UserList.getName(cdsTranH.getString("SalesCode_")));
        head.setValue("AppName", UserList.getName(cdsTranH.getString("AppUser_")));
        head.setValue("UpdateName", UserList.getName(cdsTranH.getString("UpdateUser_")));
        head.setValue("PrintUser_", UserList.getName(getUserCode()));
        // PayType_ 0 is labelled cash and every other value monthly settlement.
        head.setValue("PayType", cdsTranH.getInt("PayType_") == 0 ? "现金" : "月结");
        // Tel1_ falls back to the header's Tel_ when the copied header has no Tel1_ value.
        if (!head.hasValue("Tel1_"))
            head.setValue("Tel1_", cdsTranH.getString("Tel_"));
        // Header and footer remarks come from the corp's report options.
        ReportOptions app = new ReportOptions(this);
        head.setValue("HeadRemark", app.getReportTranBCHead());
        head.setValue("FootRemark", app.getReportTranBCFoot());
        // 客户全称与客户给本公司的生产商编码（物料标示卡）
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Name_ as CusFullName_,ERPSalesCode_ from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cdsTranH.getString("CusCode_")).build();
        cdsCus.openReadonly();
        // When the customer record is missing, the head simply lacks CusFullName_ and
        // ERPSalesCode_.
        if (!cdsCus.eof())
            head.copyValues(cdsCus.current());
        // 商品资料：统一价（零售价）、每件数量、包装单位与体积
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add("select b.It_,pi.ListUP_,pi.BoxNum_,pi.BoxUnit_,pi.Volume_ from %s b", "TranB1B");
        cdsPart.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsPart.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsPart.openReadonly();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            DataRow line = dataOut().append().current();
            line.copyValues(cdsTranB.current());
            line.setValue("IsFree_", cdsTranB.getDouble("SpareNum_") > 0);
            line.setValue("ManageNoB", cdsTranB.getString("ManageNo_"));
            // Part data is matched to the line by It_; a line with no PartInfo row gets none of
            // these four fields.
            if (cdsPart.locate("It_", cdsTranB.getInt("It_")))
                line.copyValues(cdsPart.current(), "ListUP_", "BoxNum_", "BoxUnit_", "Volume_");
            // 件数：数量按每件数量折算，未设每件数量时即为数量
            double boxNum = line.getDouble("BoxNum_");
            // Num_ 25 with BoxNum_ 12 gives 25 / 12 rounded to three decimals, 2.083.
            line.setValue("PackageNum_", boxNum != 0 ? Utils.roundTo(line.getDouble("Num_") / boxNum, -3) : line.getDouble("Num_"));
        }
        return true;
    }

    /** 打印资料（商品卡） */
    public boolean GetReportData2() throws DataValidateException, TBNoNotFindException {
        // Returns exactly the GetReportData1 data.
        return GetReportData1();
    }

    /** 打印资料（配送单） */
    public boolean GetReportData3() throws DataValidateException, TBNoNotFindException {
        return GetReportData1();
    }

    /**
     * 客户（CusCode_）期间内已生效销售单的单身，附可退数量 RetreatNum（数量减已退货数量）；指定 TBNo_、It_ 时仅该笔
     */
    public boolean Download_BCDetails() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // RetreatNum is Num_ minus every quantity already returned against this line in TranB2B,
        // matched by BCNo_ and BCIt_: sold 10, returned 3 and 2, leaves 5; with no returns it
        // equals Num_.
        ds.add("select h.TBDate_,h.ManageNo_,h.Currency_,b.*,(b.Num_-ifnull((select sum(g.Num_) from %s g", "TranB2B");
        ds.add("where g.CorpNo_=b.CorpNo_ and g.BCNo_=b.TBNo_ and g.BCIt_=b.It_),0)) as RetreatNum from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1).eq("h.CusCode_").eq("h.TBNo_")
                .eq("b.PartCode_").eq("b.It_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        where.build();
        ds.add("order by h.TBDate_,b.TBNo_,b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        // An empty result still returns true; the head's message field tells the client why the
        // list is empty.
        if (ds.eof())
            dataOut().head().setValue("message", "没有找到符合条件的销售单明细");
        return true;
    }

    /** 各笔单身（It_、PartCode_、CWCode_）在其仓别的库存 CurStock_ */
    public boolean GetWHCodeStock() {
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            // Each input row is echoed with CurStock_ added, the stock of its part in its own
            // warehouse.
            dataOut().append().current().copyValues(dataIn.current());
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"), dataIn.getString("CWCode_")));
        }
        return true;
    }

    /** 销售单各商品的条码资料，供打印商品条码 */
    public boolean PrintPartBarCode() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_,p.Barcode_ from %s b", "TranB1B");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", dataIn().head().getString("TBNo_")).build();
        // Lines of one part are summed into one barcode row; the left join keeps parts missing
        // from PartInfo, with empty code columns.
        ds.add("group by b.PartCode_,b.Desc_,b.Spec_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_,p.Barcode_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 上游供应商（SupCode_）开给本公司的已生效销售单 */
    public boolean Search_BCToAB() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // supplierLink returns the supplier's own account and this corp's customer code there, so
        // the query reads the supplier's confirmed sales documents addressed to this corp.
        String[] link = supplierLink(headIn.getString("SupCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.* from %s h", "TranB1H");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", link[0]).eq("h.CusCode_", link[1]).eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1).eq("h.TBNo_")
                .eq("h.FastMail_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 上游供应商（SupCode_）销售单（TBNo_）的单身；descSpec 为品名规格 */
    public boolean Search_BC_Details() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String[] link = supplierLink(headIn.getString("SupCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.* from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Filtering the header by CusCode_ keeps a number that is not a sale to this corp from
        // returning lines.
        ds.addWhere().eq("h.CorpNo_", link[0]).eq("h.CusCode_", link[1]).eq("h.TBNo_", headIn.getString("TBNo_")).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("descSpec", String.join(" ", ds.getString("Desc_"), ds.getString("Spec_")).trim());
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 供应商所链接的公司帐套，及本公司在该帐套中的客户代码 */
    private String[] supplierLink(String supCode) throws DataValidateException {
        MysqlQuery sup = new MysqlQuery(this);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        String supCorpNo = sup.getString("VineCorp_");
        // The supplier must exist in this corp and have VineCorp_ set, otherwise a message naming
        // the code is thrown.
        DataValidateException.stopRun(String.format("供应商 %s 尚未与本公司链接！", supCode), sup.eof() || Utils.isEmpty(supCorpNo));
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select Code_ from %s", "cusinfo");
        // In the supplier's account, the customer whose VineCorp_ is this corp is this corp's
        // customer record; the first such row is used.
        cus.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", getCorpNo()).build();
        cus.openReadonly();
        DataValidateException.stopRun(String.format("供应商 %s 的帐套中没有本公司的客户资料！", supCode), cus.eof());
        return new String[]{supCorpNo, cus.getString("Code_")};
    }

    /** 记下销售单取得的电子面单（表 t_bc_fastmail），并写回单头的快递单号与物流公司 */
    public boolean appendFastMail() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Loading the document first makes an unknown number throw before any label is stored.
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_bc_fastmail");
        // setMaximum(0) opens the table with no rows, only to append the new one.
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.copyRecord(headIn, "TBNo_", "FastMail_", "Logistics_", "Template_", "BuildText_");
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        // The label number and carrier are also written onto the header, so the header shows the
        // last label stored while t_bc_fastmail keeps all of them.
        cdsTranH.edit();
        cdsTranH.setValue("FastMail_", headIn.getString("FastMail_"));
        cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
        cdsTranH.post();
        return true;
    }

    /** 销售单已取得的电子面单 */
    public boolean getFastMail() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_bc_fastmail");
        // Labels come back in the order they were stored.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).build();
        ds.add("order by AppDate_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 一张电子面单（TBNo_、FastMail_）的打印模板，附物流公司的打印机 PrintName_ 与代码 LogisticsCode_ */
    public boolean getTemplate() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_bc_fastmail");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).eq("FastMail_", headIn.getString("FastMail_")).build();
        ds.openReadonly();
        DataValidateException.stopRun(String.format("快递单 %s 不存在！", headIn.getString("FastMail_")), ds.eof());
        dataOut().head().copyValues(ds.current());
        // Printer name and carrier code are added only when the carrier matches a configured one;
        // otherwise those head fields stay absent.
        copyLogistics(ds.getString("Logistics_"));
        return true;
    }

    /** 销售单单头，附物流公司的打印机 PrintName_、代码 LogisticsCode_ 与已取得的面单数 templateCount */
    public boolean getTranBC() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().head().setValue("CusName_", getCusName(cdsTranH.getString("CusCode_")));
        copyLogistics(cdsTranH.getString("Logistics_"));
        MysqlQuery count = new MysqlQuery(this);
        count.add("select count(*) as Num_ from %s", "t_bc_fastmail");
        count.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        count.openReadonly();
        // templateCount tells how many labels have been stored for the document.
        dataOut().head().setValue("templateCount", count.getInt("Num_"));
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Finds the carrier by the name stored on documents (LogisticsUsed.Name_), joins its setup in
     * t_o2o_logistics through FastCode_, and copies PrintName_ and LogisticsCode_ of the first
     * match into the output head.
     */
    private void copyLogistics(String logistics) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ol.* from %s ol", "t_o2o_logistics");
        ds.add("inner join %s lu on lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_", "LogisticsUsed");
        ds.addWhere().eq("ol.CorpNo_", getCorpNo()).eq("lu.Name_", logistics).build();
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut().head().setValue("PrintName_", ds.getString("PrintName_"));
            dataOut().head().setValue("LogisticsCode_", ds.getString("LogisticsCode_"));
        }
    }

    /** 复制草稿销售单的一笔单身（TBNo_、It_）为新的一笔 */
    public boolean copyItem() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        // Copying is allowed only on drafts, and the It_ given in the head must exist among the
        // lines.
        DataValidateException.stopRun("只有草稿状态的单据才能复制单身！", cdsTranH.getInt("Status_") != 0);
        DataValidateException.stopRun(String.format("单序 %s 不存在！", headIn.getString("It_")), !cdsTranB.locate("It_", headIn.getInt("It_")));
        // The source line is copied into a detached row before appending, because appending moves
        // the cursor off the source line.
        DataRow source = new DataRow();
        source.copyValues(cdsTranB.current());
        int it = 0;
        for (DataRow row : cdsTranB)
            it = Math.max(it, row.getInt("It_"));
        cdsTranB.append();
        cdsTranB.copyRecord(source, source.fields());
        cdsTranB.setValue("UID_", null);
        cdsTranB.setValue("It_", it + 1);
        cdsTranB.post();
        cdsTranH.edit();
        // The header total grows by the copied line's amount.
        cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + source.getDouble("OriAmount_"));
        cdsTranH.post();
        return true;
    }

    /** 客户（CusCode_）今年已生效销售单金额 Amount */
    public boolean getYearSaleAmount() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(TOriAmount_),0) as Amount from %s", "TranB1H");
        // The range runs from January 1 of the current year to the end of today; ifnull makes a
        // customer with no sales return 0.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BC.name()).eq("Status_", 1)
                .eq("CusCode_", dataIn().head().getString("CusCode_"))
                .between("TBDate_", new FastDate(new FastDate().format("yyyy") + "-01-01"), new Datetime().toDayEnd()).build();
        ds.openReadonly();
        dataOut().head().setValue("Amount", ds.getDouble("Amount"));
        return true;
    }

    /** 修改销售单的物流资讯：物流公司、快递单号、运费方式、地区、收货人、电话、地址与备注 */
    public boolean setLogistics() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, headIn.getString("TBNo_"));
        cdsTranH.edit();
        // Only fields present in the input head are written, so omitted fields keep their stored
        // values, while a present empty field does overwrite.
        for (String field : new String[]{"Logistics_", "FastMail_", "FreightWay_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_",
                "Contact_", "Tel_", "Address_", "Remark_"})
            if (headIn.exists(field))
                cdsTranH.setValue(field, headIn.getValue(field));
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    /** 依各笔（PartCode_、CurStock_）重写销售单（head 的 TBNo_）单身的账面库存 */
    public boolean updateCurStock() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = dataIn();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, dataIn.head().getString("TBNo_"));
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Lines whose part is absent from the input are left alone; all lines of one part get
            // the same value, taken from the first matching input row.
            if (!dataIn.locate("PartCode_", cdsTranB.getString("PartCode_")))
                continue;
            cdsTranB.edit();
            cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
            cdsTranB.post();
        }
        return true;
    }

    /** 以商品资料目前的品名规格更新销售单单身 */
    public boolean updateDescSpec() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1B");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        while (ds.fetch()) {
            // One PartInfo query per line; a line whose part no longer exists keeps its stored
            // name and spec.
            MysqlQuery part = new MysqlQuery(this);
            part.add("select Desc_,Spec_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", ds.getString("PartCode_")).build();
            part.openReadonly();
            if (part.eof())
                continue;
            ds.edit();
            ds.setValue("Desc_", part.getString("Desc_"));
            ds.setValue("Spec_", part.getString("Spec_"));
            ds.post();
        }
        return true;
    }

    /** 销售单单身，按料号排序 */
    public boolean getSortData() throws DataValidateException, TBNoNotFindException {
        download();
        // download either throws or fills dataOut, which is then sorted by part code.
        dataOut().setSort("PartCode_");
        return true;
    }

    /** 销售单栏位变更记录（表 TBChangeLog）：单别 TB_、栏位 Field_、日期与查询条件 */
    public boolean searchSaleLog() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l.*,b.PartCode_,b.Desc_,b.Spec_ from %s l", "TBChangeLog");
        // The left join adds the part of the logged line when TBNo_ and It_ match a sales line;
        // entries with no matching line keep empty part fields.
        ds.add("left join %s b on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and b.It_=l.It_", "TranB1B");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("l.CorpNo_", getCorpNo()).eq("l.TB_").eq("l.Field_").eq("l.TBNo_");
        if (headIn.hasValue("DateFrom_"))
            where.between("l.AppDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_").toDayEnd());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("l.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("l.Log_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by l.AppDate_ desc");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 依各笔（TBNo_、Logistics_、FastMail_）导入销售单的物流资讯 */
    public boolean importLogisticsInfo() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("导入资料为空！", dataIn.eof());
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // An unknown document number throws TBNoNotFindException and stops the import at that
            // row.
            openTranDetail(cdsTranH, cdsTranB, dataIn.getString("TBNo_"));
            cdsTranH.edit();
            // Per row, only the carrier and label columns present in that row are written.
            for (String field : new String[]{"Logistics_", "FastMail_"})
                if (dataIn.current().exists(field))
                    cdsTranH.setValue(field, dataIn.getString(field));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
        }
        return true;
    }

    /** 依 search 的条件导出销售单明细：每笔单身附其单头栏位 */
    public boolean getBatchExportData() {
        // search() fills dataOut with headers; they are copied out and dataOut is cleared so it
        // can be refilled with lines.
        search();
        DataSet heads = new DataSet();
        heads.appendDataSet(dataOut());
        dataOut().clear();
        for (DataRow head : heads) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "TranB1B");
            // One line query per header, so the MaxRecord_ limit of search, 500 by default, also
            // caps how many documents are exported.
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", head.getString("TBNo_")).build();
            ds.add("order by It_");
            ds.openReadonly();
            while (ds.fetch()) {
                dataOut().append().current().copyValues(head);
                // Line fields are copied after header fields, so where names overlap, such as
                // Remark_, the line's value wins.
                dataOut().current().copyValues(ds.current());
                dataOut().setValue("IsFree_", ds.getDouble("SpareNum_") > 0);
            }
        }
        return true;
    }

    /** 销售单价核对：期间内销售单身的单价、折数与商品标准售价 OutUP_ */
    public boolean checkBCUP() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Each line's OriUP_ and Discount_ are returned beside the part's OutUP_; voided documents
        // are excluded.
        ds.add("select h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Discount_,p.OutUP_ from %s h",
                "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).gt("h.Status_", -1).eq("h.CusCode_")
                .eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Desc_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,b.TBNo_,b.It_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("CusName_", getCusName(ds.getString("CusCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 销售单物流查询：日期、单号、物流公司 */
    public boolean searchLogistics() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.RecCode_,h.Logistics_,h.FastMail_ from %s h", "TranB1H");
        // Voided documents are excluded by Status_ greater than -1.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).gt("h.Status_", -1).eq("h.TBNo_").eq("h.Logistics_");
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("CusName_", getCusName(ds.getString("CusCode_")));
            ds.setValue("RecName_", getCusName(ds.getString("RecCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 扫描出货防伪码（SecurityCode_）至销售单 BCNo_：须为在库（Status_ 1）的码，记入该商品扫描未满的单身，回传 BCIt_ */
    public boolean updateSecurityBC() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // The BCIt_ actually used is returned so the client can send it back and keep filling the
        // same line.
        String bcIt = scanSecurity(headIn.getString("SecurityCode_"), headIn.getString("BCNo_"), headIn.getString("BCIt_"));
        dataOut().head().setValue("BCIt_", bcIt);
        return true;
    }

    /** 扫描外箱条码（OutBoxCode_）：箱内全部在库的防伪码逐一记入销售单 BCNo_ */
    public boolean updateSecurityBCALL() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Only codes of the box still in stock (Status_ 1) are taken; finding none throws.
        MysqlQuery box = new MysqlQuery(this);
        box.add("select SecurityCode_ from %s", "partsecurity");
        box.addWhere().eq("CorpNo_", getCorpNo()).eq("OutBoxCode_", headIn.getString("OutBoxCode_")).eq("Status_", 1).build();
        box.openReadonly();
        DataValidateException.stopRun(String.format("外箱 %s 没有可出库的防伪码！", headIn.getString("OutBoxCode_")), box.eof());
        String bcIt = headIn.getString("BCIt_");
        // Each code is scanned with the line chosen for the previous one, so a box fills a line
        // until it is full and then moves to the next unfilled line.
        while (box.fetch())
            bcIt = scanSecurity(box.getString("SecurityCode_"), headIn.getString("BCNo_"), bcIt);
        dataOut().head().setValue("BCIt_", bcIt);
        return true;
    }

    /** 退回已扫描至草稿销售单的防伪码（SecurityCode_） */
    public boolean deleteSecurityBC() throws DataValidateException {
        String securityCode = dataIn().head().getString("SecurityCode_");
        DataValidateException.stopRun("防伪码不允许为空！", securityCode.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SecurityCode_", securityCode).build();
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        String bcNo = ds.getString("BCNo_");
        // A code with no BCNo_ was never scanned to a document, so there is nothing to return.
        DataValidateException.stopRun("退回失败，请先扫描再进行退回操作！", Utils.isEmpty(bcNo));
        MysqlQuery head = new MysqlQuery(this);
        head.add("select Status_ from %s", "TranB1H");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", bcNo).build();
        head.openReadonly();
        // Only a confirmed (Status_ 1) document blocks the return; a missing header does not.
        DataValidateException.stopRun(String.format("销售单 %s 已生效，不允许删除防伪码！", bcNo), !head.eof() && head.getInt("Status_") == 1);
        MysqlQuery tran = new MysqlQuery(this);
        tran.add("select * from %s", "transecurity");
        tran.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", bcNo).eq("SecurityCode_", securityCode).build();
        tran.open();
        // The loop runs until no scan record of this code on this document remains.
        while (!tran.eof())
            tran.delete();
        ds.edit();
        // Clearing BCNo_ and BCIt_ detaches the code from the document; its Status_ is left
        // unchanged, so it can be scanned again.
        ds.setValue("BCNo_", "");
        ds.setValue("BCIt_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Assigns one in-stock code to a line of document bcNo, records the scan and returns the line
     * number used; checks run in order: code given, code known, Status_ 1, and no open draft scan
     * of the code.
     */
    private String scanSecurity(String securityCode, String bcNo, String bcIt) throws DataValidateException {
        DataValidateException.stopRun("防伪码不允许为空！", Utils.isEmpty(securityCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SecurityCode_", securityCode).build();
        ds.open();
        DataValidateException.stopRun(String.format("不存在此防伪码 %s！", securityCode), ds.eof());
        DataValidateException.stopRun(String.format("防伪码 %s 不是在库状态，不允许出库扫描！", securityCode), ds.getInt("Status_") != 1);
        MysqlQuery draft = new MysqlQuery(this);
        draft.add("select TBNo_ from %s", "transecurity");
        draft.addWhere().eq("CorpNo_", getCorpNo()).eq("SecurityCode_", securityCode).eq("Final_", false).build();
        draft.openReadonly();
        // The Final_ false row written at the end of a successful scan makes a second scan of the
        // same code fail here until that row is deleted or its Final_ changes.
        DataValidateException.stopRun(String.format("此防伪码 %s 已存在草稿单据 %s，不允许重复扫描！", securityCode, draft.getString("TBNo_")),
                !draft.eof());
        String partCode = ds.getString("PartCode_");
        MysqlQuery lines = new MysqlQuery(this);
        // ScanNum_ counts the scan records already attached to each line of the document for this
        // part.
        lines.add("select b.It_,b.Num_,h.TBDate_,h.CusCode_,h.TB_,(select count(*) from %s t where t.CorpNo_=b.CorpNo_", "transecurity");
        lines.add("and t.TBNo_=b.TBNo_ and t.It_=b.It_) as ScanNum_ from %s b", "TranB1B");
        lines.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        lines.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", bcNo).eq("b.PartCode_", partCode).build();
        lines.add("order by b.It_");
        lines.openReadonly();
        DataValidateException.stopRun(String.format("该防伪码 %s 对应商品不在此销售单中！", securityCode), lines.eof());
        if (!lines.locate("It_", bcIt) || lines.getDouble("ScanNum_") >= lines.getDouble("Num_")) {
            lines.first();
            while (!lines.eof() && lines.getDouble("ScanNum_") >= lines.getDouble("Num_"))
                lines.next();
            // When every line of this part is full, the scan is refused.
            DataValidateException.stopRun(String.format("商品 %s 的防伪码已扫描足数！", partCode), lines.eof());
        }
        String it = lines.getString("It_");
        // The code is tied to the document and line in partsecurity, and a scan record with the
        // header's type, date and customer is appended to transecurity.
        ds.edit();
        ds.setValue("BCNo_", bcNo);
        ds.setValue("BCIt_", it);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        MysqlQuery tran = new MysqlQuery(this);
        tran.add("select * from %s", "transecurity");
        tran.setMaximum(0);
        tran.open();
        tran.append();
        tran.setValue("CorpNo_", getCorpNo());
        tran.setValue("TB_", lines.getString("TB_"));
        tran.setValue("TBNo_", bcNo);
        tran.setValue("It_", it);
        tran.setValue("TBDate_", lines.getString("TBDate_"));
        tran.setValue("ObjCode_", lines.getString("CusCode_"));
        tran.setValue("PartCode_", partCode);
        tran.setValue("SecurityCode_", securityCode);
        tran.setValue("Final_", false);
        tran.post();
        return it;
    }

    /**
     * 定制提成报表：计划交期（单身 OutDate_）在期间内的销售单身，金额 sum_、依汇率 ExRate_ 折算的人民币金额 RmbGet_，
     * 与依提成率 Rate_1、Rate_2 计算的业务提成 SaleGet_、BuyGet_
     */
    public boolean addReportForm() {
        DataRow headIn = dataIn().head();
        // One exchange rate from the input applies to every row, whatever each document's
        // Currency_.
        double exRate = headIn.getDouble("ExRate_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.ManageNo_,h.Currency_,h.SalesCode_,h.CusCode_,h.InvoiceNo_,b.It_,b.OutDate_,b.Remark_ as PoNo_,");
        ds.add("p.Desc_ as PartType_,p.EnSpec_,b.PartCode_ as Code_,b.Desc_,b.Spec_,b.Num_,b.OriUP_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", TBType.BC.name()).gt("h.Status_", -1).eq("h.CusCode_").eq("h.SalesCode_")
                .eq("h.ManageNo_").eq("h.InvoiceNo_");
        // The date range filters on each line's planned date OutDate_, not on the document date.
        if (headIn.hasValue("TBDate_From"))
            where.between("b.OutDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("PartType_"))
            where.like("p.Desc_", headIn.getString("PartType_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by b.OutDate_,h.TBNo_,b.It_");
        ds.openReadonly();
        while (ds.fetch()) {
            // Num_ 100 at OriUP_ 2.5 gives sum_ 250; with ExRate_ 7 RmbGet_ is 1750, Rate_1 0.02
            // makes SaleGet_ 35, and BuyGet_ uses Rate_2 the same way.
            double sum = ds.getDouble("Num_") * ds.getDouble("OriUP_");
            double rmb = sum * exRate;
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("sum_", sum);
            dataOut().setValue("ExRate_", exRate);
            dataOut().setValue("RmbGet_", rmb);
            dataOut().setValue("SaleGet_", rmb * headIn.getDouble("Rate_1"));
            dataOut().setValue("BuyGet_", rmb * headIn.getDouble("Rate_2"));
            dataOut().setValue("BuyersCode_", headIn.getString("BuyersCode_"));
        }
        return true;
    }

    /** 多张销售单（tbNos，逗号分隔）合并打印的资料：每笔单身附其单头栏位与客户简称 */
    public boolean searchMergePrintData() {
        List<String> tbNos = new ArrayList<>();
        for (String item : dataIn().head().getString("tbNos").split(","))
            if (!item.isBlank())
                tbNos.add(item.trim());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.CWCode_,");
        // The line remark is renamed BRemark_ so it does not clash with the header's Remark_ from
        // h.*.
        ds.add("b.Remark_ as BRemark_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Documents are matched only by number within this corp, with no status filter.
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).in("h.TBNo_", tbNos).build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        while (ds.fetch()) {
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("CusName_", getCusName(ds.getString("CusCode_")));
            dataOut().setValue("SalesName", UserList.getName(ds.getString("SalesCode_")));
        }
        dataOut().head().setValue("CorpName_", OurInfoList.getShortName(getCorpNo()));
        return true;
    }

    /**
     * Loads one document's header and its lines ordered by It_ into the two caller queries, both
     * opened for editing; a missing header throws TBNoNotFindException, while a header with no
     * lines is allowed.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.add("select * from %s", "TranB1H");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.add("select * from %s", "TranB1B");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();
    }

    /**
     * Returns the customer short name for a code in this corp; an empty code gives an empty
     * string, and a code not in cusinfo is returned unchanged.
     */
    private String getCusName(String code) {
        if (Utils.isEmpty(code))
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ShortName_ from %s", "cusinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        return ds.eof() ? code : ds.getString("ShortName_");
    }

    /**
     * 销售单单头：item 的 TBNo_ 为销售单号，另给出客户简称 CusName_
     */
    @Override
    public DataSet getBCH(IHandle handle, DataRow item) {
        String tbNo = item.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.*,c.ShortName_ as CusName_ from %s h", "TranB1H");
        ds.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", List.of(tbNo)).build();
        ds.openReadonly();
        // A missing document yields a DataSet with state 0 and a message instead of an exception;
        // when found, the header goes into the head and no rows are added.
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到销售单 %s！", tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * 销售单明细：item 的 TBNo_ 为销售单号
     */
    @Override
    public DataSet getBCB(IHandle handle, DataRow item) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB1B");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", List.of(item.getString("TBNo_"))).build();
        ds.add("order by It_");
        ds.openReadonly();
        // The query itself is returned as the result, marked ok; an unknown number gives an ok
        // empty set.
        return ds.setOk().disableStorage();
    }

    /**
     * 上游供应商（单头 SupCode_）多张销售单的单身：context 各行的 TBNo_ 为销售单号，逐张执行 Search_BC_Details()
     */
    @Override
    public DataSet Search_Super_BC_Detiles2(IHandle handle, DataSet context) throws DataValidateException {
        // Reuses this instance: the caller's session is adopted, and for each context row a fresh
        // dataIn holding the context head plus that row's TBNo_, and a fresh dataOut, are set
        // before Search_BC_Details runs.
        this.setSession(handle.getSession());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(context.head());
        for (DataRow row : context) {
            this.setDataIn(new DataSet());
            this.dataIn().head().copyValues(context.head());
            this.dataIn().head().setValue("TBNo_", row.getString("TBNo_"));
            this.setDataOut(new DataSet());
            if (!this.Search_BC_Details())
                return dataOut.setState(0).setMessage(this.message());
            dataOut.appendDataSet(this.dataOut());
        }
        return dataOut.setOk();
    }

    /**
     * 上游供应商（SupCode_）销售单（TBNo_）的单身：以 context 为 dataIn 执行 Search_BC_Details()
     */
    @Override
    public DataSet Search_BC_Details2(IHandle handle, DataSet context) throws DataValidateException {
        // context becomes dataIn directly, so its head must carry SupCode_ and TBNo_.
        this.setSession(handle.getSession());
        this.setDataIn(context);
        this.setDataOut(new DataSet());
        if (!this.Search_BC_Details())
            return this.dataOut().setState(0).setMessage(this.message());
        return this.dataOut().setOk();
    }

    /**
     * 上游供应商（SupCode_）开给本公司的已生效销售单：以 context 为 dataIn 执行 Search_BCToAB()
     */
    @Override
    public DataSet search_BCToAB2(IHandle handle, DataSet context) throws DataValidateException {
        // Same pattern as Search_BC_Details2, with context's head supplying SupCode_ and the
        // optional filters.
        this.setSession(handle.getSession());
        this.setDataIn(context);
        this.setDataOut(new DataSet());
        if (!this.Search_BCToAB())
            return this.dataOut().setState(0).setMessage(this.message());
        return this.dataOut().setOk();
    }
}
