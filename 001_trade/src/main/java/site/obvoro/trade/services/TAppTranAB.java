/*
 * Handles purchase stock-in documents, stored as TranA2H heads and TranA2B lines with TB_ 'AB':
 * saving drafts, loading them for editing or printing, and moving them between draft, confirmed
 * and voided states. Save and the status methods follow one pattern. Each takes a Redis Locker
 * keyed by company and document number, opens a Transaction, reads head and lines through
 * OpenTranDetail, then edits rows while an UpdateManager collects stock, MRP, payable and bank
 * entries that it writes on execute(). Cancelling a confirmed document reverses stock,
 * purchase-order received quantities, lot numbers, anti-counterfeit codes and storage locations,
 * and update_status queues the finance follow-up after commit. The remaining methods import lines
 * from purchase orders, supplier sales documents and cloud-warehouse data, and provide lot, box
 * and barcode helpers.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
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
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableAutoFinishDA;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.corp.TranABOverchargeFlowUser;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.PurReceiptBEntity;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.csm.queue.AbstractObjectSyncQueue;
import site.obvoro.common.csm.queue.QueueAsyncTranIW;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueAP;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.ScmTools;
import site.obvoro.common.scm.SupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.PartRegionDetailEntity;
import site.obvoro.common.stock.entity.PartRegionSummaryEntity;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.api.ApiTranAB;
import site.obvoro.stock.lotNo.LotNo_AB;

/**
 * Prototype scope gives every bean lookup its own instance, and each instance carries its own
 * dataIn and dataOut. incNegative relies on this: it fetches a fresh TAppTranAB through
 * Application.getBean, so the confirmation call does not overwrite the input and output that Save
 * just produced.
 */
@Component
@Scope("prototype")
@LastModified(name = "李华", main = "王明", date = "2024-04-15")
public class TAppTranAB extends CustomService implements ApiTranAB {
    /**
     * Upper bound on the number of lines Save accepts in one document. A 501-line save is rejected
     * unless CustomerList.skip500BodyVerify exempts the company. incNegative applies its own
     * literal 500/501 limit instead of this constant.
     */
    private static final int MAX_SCALE = 500;
    /**
     * Currency helper used by Save, incNegative and createABFromOS. It supplies the company's
     * default currency and, in multi-currency mode, uses formatAmount to round totals for a given
     * currency.
     */
    @Autowired
    public CurrencyRate currencyRate;


    /**
     * Insert entry point. A failed permission check on purchase.stock.in returns a failure result
     * instead of throwing. Save then decides between creating and rewriting from whether TBNo_ is
     * empty or already stored.
     */
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "insert"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));
        return Save();
    }

    /**
     * Edit entry point, identical to append except that it checks the update right. copyBody calls
     * it after rebuilding dataIn, so an inserted gift line goes through the normal Save path.
     */
    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));
        return Save();
    }

    /**
     * Returns one document for editing: head fields with display names in the output head, and
     * every line as an output row. OpenTranDetail is called without AllowEof, so an unknown number
     * fails with a query exception instead of returning an empty result.
     */
    public boolean download() throws TBNoNotFindException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //供应商信息
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        //单头
        dataOut().head().copyValues(cdsTranH.current());
        //收货/供应商名称
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        // RecCode_ and SupCode_ are both looked up in the supplier master, because the receiver is
        // itself a supplier code; Save fills it with SupCode_ when it is left blank.
        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        // The supplier's outsourcing flag is stored here as text and read back as a boolean on the
        // next line, which decides whether a linked material issue number is needed.
        dataOut().head().setValue("Depute_", supList.getOrDefault(s -> String.valueOf(s.getDepute_()), cdsTranH.getString("SupCode_")));
        //委托供应商时返回关联单据单号
        if (dataOut().head().getBoolean("Depute_")) {
            // A material issue counts as linked when its ManageNo_ equals this stock-in number and
            // it is not voided (Status_ above -1). createBA writes ManageNo_ this way, and
            // searchBA uses the same test to block a second issue and cancellation.
            var entityBA = EntityOne.open(this, Tranc2hEntity.class, where -> {
                where.eq("ManageNo_", tbNo);
                where.gt("Status_", -1);
            });

            // For outsourced suppliers BANo_ is always set, to an empty string when no issue
            // exists, so the client gets the field in both cases.
            dataOut().head().setValue("BANo_", entityBA.isEmpty() ? "" : entityBA.get().getTBNo_());

        }
        //制单人员姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        //编辑人员姓名
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        //物流信息
        if (dataOut().head().hasValue("RDCode_")) {
            // Logistics names are resolved only when the head carries a receive/dispatch code,
            // which avoids loading that batch cache otherwise.
            BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }

        // Field definitions are copied first so that columns which exist only in the joined line
        // query, such as PartDefaultCW and PartSource_, are present in the output before the rows
        // are moved across.
        cdsTranB.fields().copyTo(dataOut().fields());
        cdsTranB.moveTo(dataOut(), item -> {
            // IsFree_ is derived, not stored: any line with SpareNum_ above zero is shown as a
            // gift, e.g. Num_ 5 with SpareNum_ 1 is flagged free. DefaultCW_ falls back to the
            // part's own default warehouse when the line has none.
            item.setValue("IsFree_", item.getDouble("SpareNum_") > 0);
            if (!item.hasValue("DefaultCW_"))
                item.setValue("DefaultCW_", item.getString("PartDefaultCW"));
        });
        // Must run after the rows are in dataOut, because it reads PurNo_ and PurIt_ from the
        // output rows and adds BManageNo to them.
        getODManageNo();
        return true;
    }

    /**
     * For each output line tied to a purchase order, finds the order-level management number
     * (ODManageNo_) on that purchase line and writes it to BManageNo. One query fetches all
     * referenced purchase lines, and each output row is then matched in memory on TBNo_ and It_
     * against its PurNo_ and PurIt_. Lines without a purchase number or without a match are left
     * unchanged.
     */
    private void getODManageNo() {
        dataOut().first();

        // Builds a quoted, comma-joined list of the non-empty purchase numbers for the IN filter,
        // e.g. lines with PurNo_ DA01 and DA02 give 'DA01','DA02'. Repeated numbers stay in the
        // list; a repeated value in an IN list does not change which rows match.
        String purNos = dataOut().records().stream().filter(d -> !Utils.isEmpty(d.getString("PurNo_"))).map(d -> String.format("'%s'", d.getString("PurNo_"))).collect(Collectors.joining(","));

        var cdsPurb = new MysqlQuery(this);
        cdsPurb.add("select TBNo_,It_,ODManageNo_ from %s", "PurB");
        SqlWhere where = cdsPurb.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.in("TBNo_", purNos).build();
        cdsPurb.openReadonly();
        // The first() call above resets the cursor, so this fetch loop starts at the first output
        // row.
        while (dataOut().fetch()) {
            String purNo = dataOut().getString("PurNo_");
            // locate matches both keys, so two lines from the same purchase order each pick up
            // their own purchase line's value.
            if (cdsPurb.locate("TBNo_;It_", purNo, dataOut().getInt("PurIt_"))) {
                dataOut().setValue("BManageNo", cdsPurb.getString("ODManageNo_"));
            }
        }
    }


    public boolean Save() throws ServiceException, DataException {

        // TODO: 代码需重构

        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        //加锁
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock name is the head entity's class name and the key is company plus document
        // number, the same pair update_status uses, so a save and a status change on one document
        // cannot run at the same time. The commit is the last step of the block, so an exception
        // anywhere before it leaves nothing committed.
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // requestLock waits up to 3000 for the lock. If another save or status change still
            // holds it, the user gets the locker's message instead of becoming a second writer.
            if (!lock.requestLock("进货单修改作业", 3000))
                throw new DataValidateException(lock.message());

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // Cost company comes from the input when given, otherwise from the company the user
            // belongs to. It picks the numbering series for a new document and is stored as
            // CostCorpNo_ only when the head is created.
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            // An empty number means a new document. The number comes from BuildTBNo, using the
            // company-specific series when a cost company code exists.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode))
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AB);
                else
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AB, corpCode);
            }
            // The warehouse control mode decides further down whether lines take the head
            // warehouse or must name their own.
            TWHControl whs = TWHControl.getWHControl(this);

            // AllowEof is true because a missing head is the normal case for a new document; the
            // line query then simply returns no rows.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Confirmed documents (Status_ 1) must be cancelled before they can be saved. Any
            // other state is rewritten and reset to draft by the Status_ 0 assignment below.
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            // Fields set only when the head is created: ids, creator, creation time, cost company,
            // Tax_ 0, an empty BillNo_ and the pending-transfer bill flag. Starting Tax_ at 0
            // matters for the tax rule near the end of this method.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
                cdsTranH.setValue("Tax_", 0);
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
            } else {
                cdsTranH.edit();
            }
            // These plain head fields are copied from the input on every save, for new and
            // existing heads alike.
            cdsTranH.copyRecord(headIn,
                    "SupCode_",
                    "SalesCode_",
                    "ManageNo_",
                    "Remark_",
                    "RecCode_",
                    "SupBCNo_",
                    "FastMail_",
                    "Logistics_",
                    "TaxRate_",
                    "RDCode_");
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("PayType_", 1);
            // Payment and given amounts are overwritten only when the input carries PayAmount_, so
            // a client that omits it keeps the stored values. GiveAmount_ is rounded to four
            // decimals, e.g. 1.234567 becomes 1.2346.
            if (headIn.exists("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", Utils.roundTo(headIn.getDouble("GiveAmount_"), -4));
            }
            // TBDate_ defaults to today. It also selects the stock book month below and dates
            // every MRP entry.
            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("TB_", TBType.AB.name());
            // Every save leaves the document as an unconfirmed draft, whatever state the input
            // head names.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            //金额
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            //币种
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            //汇率
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            //结付方式
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));

            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));
            // A blank receiver falls back to the supplier. Because the value is trimmed first,
            // whitespace-only input also counts as blank.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            // The head warehouse comes from the input only when present. When the company runs
            // without warehouse control it is forced to the fixed name 仓库, so the checks below
            // always see a value.
            if (headIn.exists("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            // The head is posted before the warehouse checks so WHCode_ can be read back from the
            // record. The checks still run inside the uncommitted transaction, so a failure stores
            // nothing.
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException("仓别不允许为空");
            }
            // 检查单头仓别
            StockCWListEntity item = EntityQuery
                    .findOne(this, StockCWListEntity.class, whCode)
                    .orElseThrow(() -> new DataQueryException(String.format("单头仓别 %s 不存在，不允许作业！", whCode)));

            // A disabled warehouse is rejected just like a missing one; both come from the same
            // entity lookup.
            if (item.getDisable_()) {
                throw new DataValidateException(String.format("单头仓别 %s 已停用，不允许作业！", whCode));
            }


            // Collects MRP and stock-total entries during the line rewrite and writes them all at
            // execute(). The book month is the document's year-month taken from TBDate_.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // True when the company has the FrmCurrencyRate menu, i.e. works in multiple
            // currencies. It turns off quotation-grade repricing and switches the head totals
            // below to currency-aware rounding.
            var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 供货档次
            boolean useSupplyQuotationGrade = SupplyQuotationGrade.isOn(this);
            // Quotation-grade repricing rewrites OriUP_, Discount_ and OriAmount_ in the input
            // rows before they are saved. It runs only in single-currency mode.
            if (useSupplyQuotationGrade && !isOrderMenu) {
                // 非采购来源的单身修改数量时，按供货档次重新取价
                String supCode = headIn.getString("SupCode_");
                // Prices for every part in the input are prepared in one pass before the loop; the
                // per-line lookups below read from that preparation.
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
                dataIn.first();
                while (dataIn.fetch()) {
                    // A line is repriced only when it already exists in the stored document, its
                    // quantity has changed, and it is not tied to a purchase order. New lines,
                    // unchanged quantities and purchase-order lines keep the prices the client
                    // sent.
                    if (!cdsTranB.locate("It_", dataIn.getInt("It_")) || cdsTranB.getDouble("Num_") == dataIn.getDouble("Num_") || !"".equals(dataIn.getString("PurNo_"))) {
                        continue;
                    }
                    String partCode = dataIn.getString("PartCode_");
                    // The price chain tries the quantity-tier price for the new quantity, then the
                    // supplier's base price, then the unit price already on the line. E.g. with
                    // tiers of 10.00 up to 99 and 9.50 from 100, changing Num_ from 50 to 120 sets
                    // OriUP_ to 9.5.
                    double oriUP = price.of(partCode).orGetCDPrice(dataIn.getDouble("Num_")).orGetBasePrice().orElse(dataIn.getDouble("OriUP_"));
                    double goodUP = dataIn.getDouble("GoodUP_");
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    // Discount_ is price over list price to two decimals, e.g. OriUP_ 9.5 against
                    // GoodUP_ 10 gives 0.95. A zero on either side sets it to 1 instead of
                    // dividing.
                    if (oriUP == 0 || goodUP == 0) {
                        dataIn.setValue("Discount_", 1);
                    } else {
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    }
                    // Gift lines (SpareNum_ above zero) carry no amount. Otherwise OriAmount_ is
                    // Num_ times the new OriUP_, e.g. 120 × 9.5 = 1140.
                    dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                }
            }
            // 先清空原有资料
            cdsTranB.first();
            // All stored lines are deleted before the input is inserted. Lines without a purchase
            // number had their quantity posted to MRP purchase numbers when they were saved, so
            // each deletion posts the negative and the insert loop posts the new quantity. A line
            // kept at 10 nets 0; a change from 10 to 12 nets +2.
            while (cdsTranB.fetch()) {
                //叫补处理
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.delete();
            }
            // 处理单身资料
            var bean = Application.getBean(this, LotNo_AB.class);
            // Checked after the old lines are deleted but before anything is inserted. The limit
            // is strict, so exactly 500 lines pass. The exception stops the method before commit.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > MAX_SCALE && !CustomerList.skip500BodyVerify(this));
            // Running totals of line amounts and box amounts. They replace the head totals after
            // the loop, so the client's TOriAmount_ and BoxAmount_ are not kept.
            double toriAmount = 0, tboxAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // Each input row becomes a new line with the current company and the possibly
                // just-generated number. The client's It_ is kept for now and renumbered after the
                // loop.
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SupBCNo_", "PurNo_", "Remark_", "DefaultCW_");
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));

                String productionDate = dataIn.getString("ProductionDate_");
                // Production dates are stored only for lot-managed parts. An empty value is
                // allowed; otherwise the whole string must look like dddd-dd-dd, because
                // String.matches requires a full match.
                if (bean.isUseLotNo(this, dataIn.getString("PartCode_"))) {
                    if (!"".equals(productionDate)) {
                        if (!productionDate.matches("^(\\d{4})-(\\d{2})-(\\d{2})")) { // 日期格式
                            throw new DataValidateException("日期格式错误！");
                        }
                        cdsTranB.setValue("ProductionDate_", productionDate);
                    }
                }

                // A zero packaging rate means there is no second unit: the rate becomes 1 and
                // Num1_ mirrors Num_, so Num1_ × BoxOriUP_ below becomes a per-unit amount.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // The box amount uses the packaging quantity: Num1_ 3 boxes at BoxOriUP_ 40 gives
                // 120. Gift lines get 0, the same rule as OriAmount_.
                cdsTranB.setValue("BoxOriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

                // Defaults for clients that omit price detail are GoodUP_ 0 and Discount_ 1.
                // exists tests whether the field is present, not whether it has a value.
                if (dataIn.current().exists("GoodUP_")) {
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                } else {
                    cdsTranB.setValue("GoodUP_", 0);
                }

                if (dataIn.current().exists("Discount_")) {
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                } else {
                    cdsTranB.setValue("Discount_", 1);
                }

                // OriUP_ must not stay null, because it feeds the amounts and the stock in-price
                // when the document is confirmed.
                if (cdsTranB.isNull("OriUP_")) {
                    cdsTranB.setValue("OriUP_", 0);
                }
                // The line warehouse depends on the control mode. None or head mode copies the
                // head warehouse over any line value. Body mode requires each line to name one and
                // fails on a blank. Any other mode leaves CWCode_ unset.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }
                // Every line gets a fresh UpdateKey_ on every save.
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 处理叫补
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    // Posts the new quantity of a line without a purchase order to MRP purchase
                    // numbers, matching the reversal made when the old lines were deleted. The
                    // warehouse used is the one just chosen above.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.post();

                // 金额累加
                toriAmount += cdsTranB.getDouble("OriAmount_");
                // The totals use values read back after post, so they reflect the stored amounts
                // rather than the raw input.
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            // 写入库存册
            um.execute();
            // 修改金额
            cdsTranH.edit();
            // In single-currency mode both head amounts are the plain sum of line amounts. In
            // multi-currency mode Amount_ is that sum rounded for the document currency, and
            // TOriAmount_ is the sum times ExRate_ rounded for the default currency, e.g. 100 at
            // ExRate_ 7 gives 700.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));

            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);

            // 更新税金
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Extracts tax from a tax-inclusive total as TOriAmount_ / (1 + TaxRate_) × TaxRate_,
            // to two decimals. E.g. 113 at rate 0.13 gives 113 / 1.13 × 0.13 = 13.00.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // If the client sent the same Tax_ as the stored value (including 0 on a new head),
            // tax is recomputed from the new total. A different value is treated as a manual entry
            // and kept.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }
            cdsTranH.post();
            // 重建ID号
            this.setBodyReindex(cdsTranB);

            // 填写返回资料
            dataOut().head().copyValues(cdsTranH.current());
            // The saved head and the renumbered lines are returned in dataOut. Callers such as
            // createABFromOS read the new number from the output head.
            dataOut().appendDataSet(cdsTranB);
            // The commit is reached only when every check and write above has succeeded.
            tx.commit();
            return true;
        }
    }

    /**
     * Sets each line's It_ to its 1-based record position in the query, posting row by row.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Turns a purchase order into a confirmed stock-in within one transaction. It loads the order,
     * checks that it can still be received, builds a head with appendTranABH, copies every order
     * line with appendTranABB, then confirms the document through update_status.
     */
    public boolean easyDAToAB() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            //读取采购单
            String tbNo = dataIn().head().getString("TBNo_");
            // The order is read through the purchase-order service's download call. A failed call
            // throws, and an order with no lines is reported as not existing.
            DataSet ds = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            ds.first();
            if (ds.eof()) {
                throw new DataValidateException(String.format("采购单%s不存在，请核查！", tbNo));
            }
            // 判断采购单是否已入库
            String supCode = ds.head().getString("SupCode_");
            // Search_DAToAA lists what can still be received for this supplier and order. An empty
            // answer means the order has already been received.
            DataSet tarAppOut = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo)).getDataOutElseThrow();
            tarAppOut.first();
            if (tarAppOut.eof()) {
                throw new DataValidateException(String.format("采购单%s已入库，不允许重复入库。", tbNo));
            }
            // The order's head replaces the input head, so from here on the head TBNo_ is the
            // purchase order number. Delivery fields, cash amount and status are reset, and the
            // date becomes today.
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
                // Order matters here. PurNo_ is read from the input head while it still holds the
                // purchase order number, and PurIt_ keeps the order line number, so each stock-in
                // line points back to its order line.
                dataIn().append();
                dataIn().copyRecord(ds.current());
                dataIn().setValue("PurNo_", dataIn().head().getString("TBNo_"));
                dataIn().setValue("TBNo_", dataOut().head().getString("TBNo_"));
                dataIn().setValue("PurIt_", ds.getInt("It_"));
            }
            // Only after the lines are copied does the input head switch to the new stock-in
            // number, which appendTranABB then stamps on each line.
            dataIn().head().setValue("TBNo_", dataOut().head().getString("TBNo_"));
            this.appendTranABB();
            // Status_ 1 sends update_status down the confirmation path; the Flag value is passed
            // along in the input head.
            dataIn().head().setValue("Status_", 1);
            dataIn().head().setValue("Flag", true);
            this.update_status();
            tx.commit();
            return true;
        }
    }

    //创建进货单抬头
    public boolean appendTranABH() {
        // Creates only a stock-in head from the input head and returns it in dataOut. The query
        // with maximum 0 returns no rows and only supplies the column layout for append. The
        // number is always generated without a company series. Receiver and warehouse fall back
        // the same way as in Save, but the warehouse is not validated here.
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
        // Status_, Final_, Tax_ and the totals come straight from the input, so the caller must
        // set them; easyDAToAB resets status and Final_ before calling.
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
        // The caller reads the new number from this output head to stamp the lines.
        dataOut().head().copyValues(ds.current());
        return true;
    }

    //写进货单单身
    public boolean appendTranABB() throws DataValidateException {
        // Writes every input row as a line of the document named in the input head. Unlike Save it
        // posts no MRP entries, does not renumber and does not recompute head totals. It also
        // requires a line warehouse on every row, whatever the warehouse control mode.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f = new BuildQuery(this);
            f.setMaximum(0);
            f.add("select * from %s", "TranA2B");
            MysqlQuery ds = f.open();
            dataIn().first();
            while (!dataIn().eof()) {
                ds.append();
                // Final_ appears twice in the copied field list; the second copy writes the same
                // value again.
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
                // A blank line warehouse aborts the whole call; the exception leaves the method
                // before commit.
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

    /**
     * Public variant that requires the head to exist; a missing number raises a query exception
     * that names it.
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    // 查询进货单
    public boolean search() throws ServiceExecuteException {
        // Lists stock-in heads of this company with supplier and user names. Each condition the
        // caller supplies increments total. With no condition at all, the result is capped at 100
        // rows and a message says so.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_='AB'");
        // total counts only the conditions that narrow the result. Filters added on every call
        // (company, type, history window, grant check) do not count.
        int total = 0;
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        // With ShowAllCus on, the creator filter takes the caller's AppUser_ and always counts as
        // a condition. Otherwise users see only documents they created, and that filter does not
        // count.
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
            // A Status_ above -2 filters on that exact state. -2 or lower means every state except
            // voided (Status_ > -1).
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
            // The part, purchase number and supplier sales number filters match when any line of
            // the document has that value, through an exists subquery on the line table.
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
        // When history hiding is on, isHideHistoryData fills ADay with a day count. Only documents
        // dated on or after today minus that many days are kept, e.g. 30 keeps the last 30 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.SupBCNo_", "h.Remark_", "h.TBNo_", "h.ManageNo_", "h.Logistics_", "h.FastMail_"}, headIn.getString("SearchText_"));
            total++;
        }
        // A caller-supplied maximum counts as a condition, so sending only MaxRecord_ avoids the
        // 100-row default.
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

        // The inner join drops documents whose supplier no longer exists in the supplier master.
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

            // For Status_ 2 rows, the workflow audit record is fetched row by row and its line
            // breaks are replaced for display.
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
        // Marks a supplier's sales document with IsReturn_. The document is looked up in the
        // supplier's own company, found through the supplier's linked company. Only confirmed
        // sales documents (Final_ 1) are updated. Otherwise an Errors message is put in the output
        // head and nothing is thrown.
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
        // Changes a document's state as set in the input head. Status_ 0 cancels a confirmed
        // document, 1 confirms it through TranABProcess, -1 voids a draft, and any other value is
        // rejected. The work runs under the same lock as Save and is committed only when the
        // chosen branch returns true. Only on success does it then queue the payable or cash
        // entries, the cloud-warehouse sync and the moving-average cost recalculation.
        int status = dataIn().head().getInt("Status_");
        String tbNo = dataIn().head().getString("TBNo_");
        String key = String.join(".", getCorpNo(), tbNo);
        // row starts as this service's output head, which UpdateStatus0 fills with bill number,
        // source number, amounts and createType for the queues below. The confirm branch replaces
        // it with TranABProcess's output head.
        DataRow row = dataOut().head();
        boolean result;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Same lock name and key as Save, so a status change waits for, or is refused during, a
        // save of the same document.
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("进货单生效/撤销/作废作业", 3000)) {
                throw new DataValidateException(lock.message());
            }
            switch (status) {
                case 0:
                    result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    // Confirmation is delegated to a separate TranABProcess bean with its own
                    // dataIn. The isSrcIS and isAsync flags are passed through its input head, and
                    // its workflow flag and message are copied back into this service's output.
                    TranABProcess obj = Application.getBean(this, TranABProcess.class);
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
            // The commit happens before the queue work below, which therefore runs after the lock
            // and the transaction are closed.
            if (result)
                tx.commit();
        }
        if (result) {
            //判断应付款金额不为零，是否走付款报表
            boolean isPay = row.getDouble("PayAmount_") != 0;
            //作废
            if (status == 0) {
                // UpdateStatus0 sets isAsyncTranIW on the head query's head row only for a
                // cloud-warehouse document in state 3. Such a cancellation is sent to the cloud
                // consumer instead of the payable queues.
                boolean isAsyncTranIW = cdsTranH.head().getBoolean("isAsyncTranIW");
                if (!isAsyncTranIW) {
                    var createType = row.getEnum("createType", FinanceTools.CreateType.class);
                    // Cancel routing depends on how the finance record was created and whether a
                    // payable amount exists. Not manual → QueueCP void. Manual with a payable
                    // amount → QueueAP void. Manual without one → nothing is queued.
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
                // For confirmation, the flags come from the line query's head row, which
                // updateFinal received, and from TranABProcess's output head.
                Boolean isAsyncTranIW = cdsTranB.head().getBoolean("isAsyncTranIW");
                if (!row.hasValue("WorkFlow_") && !isAsyncTranIW) {
                    //是指应付款在供应商是否进货即确认支出，还是付款才确认支出
                    boolean bool = (FinanceTools.getSupIncome(this, row.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出);
                    // Confirm routing: if the supplier recognises expenditure at stock-in, QueueCP
                    // create; if not, but a payable amount exists, QueueAP create; otherwise
                    // nothing. Documents with a workflow or handled by the cloud warehouse skip
                    // this step.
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
                // Moving-weighted-average costing needs the cost price recomputed when stock comes
                // in (1) or goes back out (0). Voiding a draft (-1) never touched stock, so it is
                // excluded.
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

        // Sets the lock_ flag of every document listed in the input rows to the head's Status_
        // read as a boolean, using one batch of update statements. The head must carry CorpNo_,
        // while the statements filter on the session company.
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

    // 查询单据明细及对应商品的各项单价
    public boolean Search_ABOutUP() {
        // Returns the lines of one document with the part master's in, out, second-out and list
        // prices beside the line price, ordered by line number. With accreditation on, lines whose
        // part type is not granted to the user are left out.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.TBNo_", dataIn().head().getString("TBNo_"));
        if (PdmTools.enableUserAccredit(this)) {
            // 只显示用户有授权的商品类别
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and "
                    + "left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Remark_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_ from %s b ", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=N'%s' and pi.CorpNo_=N'%s' and b.PartCode_=pi.Code_ ", "PartInfo", this.getCorpNo(), this.getCorpNo());
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 取出单据的单头与明细数据
    public boolean GetDetailData1() throws DataValidateException, ServiceExecuteException {
        // Builds print data for one document. The head gets supplier, receiver address, user and
        // company names; the lines get the part's default warehouse and several company-specific
        // adjustments. An empty number is rejected, while an unknown number simply yields an empty
        // head and no lines.
        ReportOptions app = new ReportOptions(this);
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataValidateException("单号不允许为空！");
        }
        // When the user's in-price setting hides prices, unit price and amount are zeroed on every
        // printed line.
        boolean isShowUP = app.getShowInUP() != TUserUPControl.upHide; // 是否显示单价、金额
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = this.dataOut();

        BuildQuery fh = new BuildQuery(this);
        fh.byField("h.CorpNo_", this.getCorpNo());
        fh.byField("h.TBNo_", tbNo);
        fh.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,h.RecCode_,");
        fh.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.FastMail_,h.Tax_,h.TaxRate_");
        fh.add("from %s h", "TranA2H");
        fh.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        MysqlQuery cdsTmp = fh.open();

        if (!cdsTmp.eof()) {
            // 取供应商收货地址数据
            String recCode;
            // The receiver address block uses RecCode_ when it is set, otherwise the supplier;
            // both are looked up in the supplier master.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), recCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));

            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            // PrintUser_ and SalesName both hold the session user's name, not the document's
            // creator; AppUser_ has already been replaced by the creator's display name.
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", this.getSession().getUserName());
            cdsTranH.setValue("Tax_", cdsTmp.getDouble("Tax_"));
            cdsTranH.setValue("TaxRate_", cdsTmp.getDouble("TaxRate_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }

        BuildQuery fb = new BuildQuery(this);
        fb.byField("b.CorpNo_", this.getCorpNo());
        fb.byField("b.TBNo_", tbNo);
        fb.add("select b.*,pi.DefaultCW_ as PartDefaultCW from %s b", "TranA2B");
        fb.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp = fb.open();
        cdsTranB.appendDataSet(cdsTmp);

        // One query object is reused by getManageNo for every line, which clears it before each
        // lookup.
        MysqlQuery ds = new MysqlQuery(this);
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // Lines that are entirely gift (SpareNum_ equal to Num_ and above zero, e.g. both 5)
            // get a gift prefix on the remark. A partly free line is left as it is.
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            // For three hard-coded company codes, a PartCode column gets the part code copied from
            // position 7 onward.
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo())) {
                cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            // Printed lines expose the line warehouse under WHCode_.
            cdsTranB.setValue("WHCode_", cdsTranB.getString("CWCode_"));
            if (!isShowUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            // 增加单据的采购数量、验收数量
            if (getPurInfo) {
                // With the company option on, each line shows its purchase line's ordered,
                // received and outstanding quantities.
                setPurInfo(cdsTranB);
            }
            // 将采购单的管理编号写入备注前
            if ("194015".equals(this.getCorpNo())) {
                // Company-specific: the purchase order's management number is prefixed to the
                // remark.
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")) + " " + cdsTranB.getString("Remark_"));
            }
            // 只取首笔明细的采购管理编号
            if ("204017".equals(this.getCorpNo())) {
                // Company-specific: the head gets the management number of the first line's
                // purchase order only.
                if (cdsTranB.recNo() == 1) {
                    cdsTranH.setValue("DAIssue", getManageNo(ds, cdsTranB.getString("PurNo_")));
                }
            }
            // 备注改为采购单的管理编号
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                // Company-specific: the remark is replaced by the purchase order's management
                // number, which is empty when the line has no order.
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")));
            }
            // 备注改为采购单号
            if ("212012".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("PurNo_"));
            }
            // 带出订单评审的配置信息
            if ("214021".equals(this.getCorpNo())) {
                // Company-specific: adds configuration fields reached through the purchase line's
                // order management number.
                setConfigInfo(cdsTranB);
            }
            if (!cdsTranB.current().hasValue("DefaultCW_")) {
                cdsTranB.setValue("DefaultCW_", cdsTranB.getString("PartDefaultCW"));
            }
        }
        cdsTranB.first();

        // 按品名、规格排序后重新编号
        if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
            // For companies in the listed customer group, lines are sorted by description and spec
            // and renumbered 1..n in the new order.
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
            while (cdsTranB.fetch()) {
                cdsTranB.setValue("It_", cdsTranB.recNo());
            }
        }
        return true;
    }

    // 根据采购单找到订单评审，带出其配置信息
    private void setConfigInfo(DataSet dataOut) {
        // Adds model and configuration fields from the t_reviewod row that matches the purchase
        // line's ODManageNo_. Lines without a purchase number, or without a matching purchase
        // line, get all five fields blank so the print layout always has them.
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            dataOut.setValue("PartModel_", "").setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "").setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ODManageNo_ from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            dataOut.setValue("PartModel_", "").setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "").setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        // ODManageNo_ is set even when no t_reviewod row matches; in that case the four
        // configuration fields are not set.
        String manageNo = ds.getString("ODManageNo_");
        dataOut.setValue("ODManageNo_", manageNo);
        ds.clear();
        ds.add("select PartModel_,ConfigML_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", this.getCorpNo(), manageNo);
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.copyRecord(ds.current());
        }
    }

    // 提取采购单上的管理编号
    private String getManageNo(MysqlQuery ds, String purNo) {
        // Returns the head-level ManageNo_ of a purchase order, or an empty string for an empty
        // number or an unknown order. The caller's query is cleared and reused.
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 根据采购单号及项次抓出此单据的采购数量、验收数量
    private void setPurInfo(DataSet dataOut) {
        // Adds PurNum, InNum and NotFNum from the matching purchase line. Nothing is added when
        // the line has no purchase number or the purchase line is missing. NotFNum is ordered
        // minus received plus returned, e.g. 100 ordered, 60 received and 5 returned gives 45
        // still to receive.
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_,InNum_,(Num_-InNum_+RetNum_) as NotFNum from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        dataOut.setValue("PurNum", ds.getDouble("Num_"));
        dataOut.setValue("InNum", ds.getDouble("InNum_"));
        dataOut.setValue("NotFNum", ds.getDouble("NotFNum"));
    }

    // 从上游供应商的销售单中导入
    public boolean Search_ImportFromSupBC() throws SupNotFindException, DataValidateException {
        // Imports lines from a supplier's sales document for the client to check before saving.
        // The supplier's company is queried remotely with this company named as customer. Lines
        // whose part is not registered for this company are skipped and reported. The rest are
        // priced with the supplier's discount and linked to purchase orders where possible.
        DataRow headIn = this.dataIn().head();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        // 告知供应商本方的帐套代码
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());
        // The input head's CorpNo_ is the supplier's company, not this one; the remote token is
        // built for it.
        String supCorpNo = headIn.getString("CorpNo_");
        ServiceSign svr = StockServices.ApiTranAB.Search_ImportFromSupBC.callRemote(new RemoteToken(this, supCorpNo), svrHeadIn);
        // stopRun throws with the remote message when the remote call failed.
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataSet cdsTmp = svr.dataOut();
        // 取出供应商折扣
        String supCode = headIn.getString("SupCode_");
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        // The supplier's discount from this company's supplier master applies to every imported
        // line; an unknown supplier code throws.
        double discount = supInfo.getDiscount_();
        DataSet dataOut = dataOut();
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            // A null SupBCPartCode_ marks a line whose part is not registered for this company.
            // Its message is appended to PartError and the line is not added.
            if (cdsTmp.isNull("SupBCPartCode_")) {
                dataOut.head().setValue("PartError", dataOut.head().getString("PartError")
                        + String.format("销售单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！",
                        cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_"), cdsTmp.getString("SupBCPartCode_"))
                        + "\r\n");
                continue;
            }
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());
            // 记录供应商的原单价，再按折扣计算单价
            dataOut.setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            // GoodUP_ keeps the supplier's price, and OriUP_ applies the discount to four
            // decimals, e.g. 12.5 × 0.8 = 10. setPurNo may then replace OriUP_ with the purchase
            // order's price.
            dataOut.setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * discount, -4));
            dataOut.setValue("Discount_", discount);
            setPurNo(dataOut, headIn.getString("CorpNo_"));
        }
        return true;
    }

    // 根据明细的订单号去找出采购单传来的单号
    private void setPurNo(DataSet dataOut, String corpNo) {
        // Links an imported line to this company's purchase line through the supplier's sales
        // order line. PurNo_ and PurIt_ are cleared first, so any early return leaves the line
        // unlinked. The link is made only when the supplier's order line carries a customer
        // purchase number whose first two letters are the purchase order type DA.
        dataOut.setValue("PurNo_", "");
        dataOut.setValue("PurIt_", 0);
        String ordNo = dataOut.getString("OrdNo_");
        String ordIt = dataOut.getString("OrdIt_");
        if ("".equals(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CusPurNo_,CusPurIt_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", corpNo, ordNo, ordIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        // An order line without a customer purchase number leaves the imported line unlinked.
        if ("".equals(ds.getString("CusPurNo_"))) {
            return;
        }
        if (!TBType.DA.name().equals(ds.getString("CusPurNo_").substring(0, 2))) {
            return;
        }
        String purNo = ds.getString("CusPurNo_");
        int purIt = ds.getInt("CusPurIt_");
        dataOut.setValue("PurNo_", purNo);
        dataOut.setValue("PurIt_", purIt);
        // 同时还能得到采购原价与出货原价的折扣
        MysqlQuery dsDA = new MysqlQuery(this);
        // The purchase line's price replaces OriUP_, and Discount_ becomes that price over the
        // supplier's price to two decimals, e.g. 8 over 10 gives 0.8. With GoodUP_ 0 the discount
        // already on the line is kept.
        dsDA.add("select OriUP_ from %s", "PurB");
        dsDA.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), purNo, purIt);
        dsDA.openReadonly();
        dataOut.setValue("OriUP_", dsDA.getDouble("OriUP_"));
        if (dataOut.getDouble("GoodUP_") != 0) {
            dataOut.setValue("Discount_", Utils.roundTo(dsDA.getDouble("OriUP_") / dataOut.getDouble("GoodUP_"), -2));
        }
    }

	
	/**
	 * Adds num to a purchase line's received quantity, where a negative num undoes a receipt, then
	 * updates the line's completion state and the order's achievement ratio. Only confirmed orders
	 * of the given supplier are affected, matched on number, line and part. If none matches, only
	 * the platform-docking step at the end can run. UpdateStatus0 calls it with a negative
	 * quantity.
	 */
	public static void UpdatePurB_InNum1(IHandle handle, String SupCode, String purNo, int purIt, String partCode,
		double num) throws DataException{
		
		BuildQuery f = new BuildQuery(handle);
		f.byField("H.CorpNo_", handle.getCorpNo());
		f.byField("H.SupCode_", SupCode);
		f.byField("H.Final_", true);
		f.byField("B.PartCode_", partCode);
		f.byField("B.TBNo_", purNo);
		f.byField("B.It_", purIt);
		f.add("select B.* from %s B inner join %s H ", "PurB", "PurH");
		f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
		MysqlQuery cdsTmp = f.open();
		
		if(!cdsTmp.eof()) {
			double inNum = cdsTmp.getDouble("InNum_");
			//验证物流单中商品进货数量若大于采购数量的是否超过采购超收比例
			if(CorpConfig.verifyABNumMoreDANum(handle) || purNo.startsWith(TBType.DB.name())) {
				// A return may not take the received total below zero, e.g. 30 received with num
				// -40 is rejected.
				if (inNum + num < 0) {
					throw new DataValidateException(String.format("商品 %s 退货数量不允许大于采购数量", partCode));
				}
				Optional<PartinfoEntity> partOption = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
				if (!partOption.isPresent()) {
					throw new DataQueryException("找不到商品编号：%s", partCode);
				}
				//超过超收比例时仅允许指定用户进货
				Double overScale = partOption.get().getOverScale_();
				// The over-receipt limit is ordered × (1 + the part's OverScale_). With 100
				// ordered and OverScale_ 0.05 the limit is 105, so 100 received plus 6 more is
				// rejected unless the user is the configured over-receipt user.
				if(inNum + num > cdsTmp.getDouble("Num_") * (1 + overScale)) {
					if (!handle.getUserCode().equals(TranABOverchargeFlowUser.value(handle))) { //判断是否指定用户
						throw new DataValidateException(String.format("商品 %s 进货数量不允许大于采购数量，且超过超收比例", partCode));
					}
				}
			}
			//验证采购单据是否结案回写状态和结案数量(采购结案进货，可能产生退货)
			if(cdsTmp.getInt("Finish_") == 2 && num > 0) {
				throw new DataValidateException(String.format("采购单号 %s-%d，已经结案，无法进货！", purNo, purIt));
			}
			cdsTmp.edit();
			// InNum_ is rounded to four decimals before the completion test.
			cdsTmp.setValue("InNum_", Utils.roundTo(inNum + num, -4));
			// Reaching the ordered quantity finishes the line: Finish_ 2 when automatic closing is
			// enabled, 1 otherwise, plus SupAccept_ 2. Falling below it, for instance after a
			// cancellation, resets Finish_ to 0.
			if(cdsTmp.getDouble("InNum_") >= cdsTmp.getDouble("Num_")) {
				// 启用自动结案时 Finish_=2，否则 Finish_=1；并置 SupAccept_=2
				if (EnableAutoFinishDA.isOn(handle)) {
					cdsTmp.setValue("Finish_", 2);
				} else {
					cdsTmp.setValue("Finish_", 1);
				}
				cdsTmp.setValue("SupAccept_", 2);
			} else {
				cdsTmp.setValue("Finish_", 0);
			}
			cdsTmp.post();

			// The receipt-tracking service gets the same signed quantity; a failure there throws
			// and leaves the transaction uncommitted.
			ServiceSign svr = TradeServices.SvrTranFA.updateReceiveNum.callLocal(handle, DataRow.of(
					"TBNo_", purNo, "It_", purIt, "Num_", num
			));
			DataValidateException.stopRun(svr.message(), svr.isFail());

			MysqlQuery cdsTmp1 = new MysqlQuery(handle);
			MysqlQuery ds = new MysqlQuery(handle);
			// Achieve_ on the order head is total received over total ordered across all its
			// lines, e.g. lines of 100 and 50 with 75 received in total give 0.5.
			cdsTmp1.add("select sum(Num_) as Num_, sum(InNum_) as InNum_ from %s", "PurB");
			SqlWhere whereB = cdsTmp1.addWhere();
			whereB.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", cdsTmp.getString("TBNo_"));
			whereB.build();
			cdsTmp1.open();
			ds.clear();
			ds.add("select * from %s", "PurH");
			SqlWhere whereH = ds.addWhere();
			whereH.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", cdsTmp.getString("TBNo_"));
			whereH.build();
			ds.open();
			if (ds.eof()) {
				throw new DataValidateException(String.format("未找到相应的采购单号%s，无法回写待进货量，请确认！", purNo));
			}
			ds.edit();
			ds.setValue("Achieve_", cdsTmp1.getDouble("InNum_") / cdsTmp1.getDouble("Num_"));
			ds.post();
		}

		//判断是否是与平台对接，平台的功能
		if (CusMenus.isOrderMenu(handle, "FrmImpSupSA")) {
			MysqlQuery ds = new MysqlQuery(handle);
			ds.add("select * from %s", "transab");
			SqlWhere where = ds.addWhere();
			where.eq("CorpNo_", handle.getCorpNo()).eq("PurNo_", purNo).eq("PurIt_", purIt);
			where.build();
			ds.open();
			if (!ds.eof()) {
				ds.edit();
				ds.setValue("IsReturn_", num > 0);
				ds.post();
			}
		}
	}

	/**
	 * Handles an outsourcing purchase line tied to a production order, unless the order head is
	 * marked MakeToDA_. It adds num to the production order line's received quantity, copies the
	 * purchase line's Finish_ into its MKFinish_, and posts minus num to MRP made quantities
	 * through um. The purchase line must exist on a confirmed order and the production line must
	 * be final, otherwise it throws.
	 */
	public static void updateMKInNum(UpdateManager um, IHandle handle, String purNo, int purIt, String partCode, double num) throws DataValidateException {
		// 检索出相对应的采购单，判断采购单是否已经在明细中下发生产单，是否起用整单结案
		MysqlQuery ds = new MysqlQuery(handle);
		ds.add("select b.ODNo_,b.ODIt_,b.Finish_,h.MakeToDA_ from %s b", "PurB");
		ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
		SqlWhere where = ds.addWhere();
		// 没删除的采购单明细
		where.eq("b.CorpNo_", handle.getCorpNo())
			.eq("b.TBNo_", purNo)
			.eq("b.It_", purIt)
			.eq("b.PartCode_", partCode)
			.eq("h.Status_", 1);
		where.build();
		ds.open();
		DataValidateException.stopRun(String.format("采购订单 %s 单序 %s 不存在！", purNo, purIt), ds.eof());
		String ordNo = ds.getString("ODNo_");
		String ordIt = ds.getString("ODIt_");
		// Nothing happens when the purchase line has no production order number or the order head
		// is marked MakeToDA_.
		if (!ds.getBoolean("MakeToDA_") && !Utils.isEmpty(ordNo)) {
			// 判断生产单是否存在
			EntityOne<Ordb> entityB = EntityOne.open(handle, Ordb.class, sqlWhere -> {
				sqlWhere.eq("TBNo_", ordNo);
				sqlWhere.eq("It_", ordIt);
				sqlWhere.eq("PartCode_", partCode);
				sqlWhere.eq("Final_", true);
			});
			DataValidateException.stopRun(String.format("生产订单 %s 单序 %s 不存在！", ordNo, ordIt), entityB.isEmpty());
			// 修改订单已完成入库数量,mrp已生产量
			MrpNumStockData data = um.add(new MrpNumStockData());
			data.setDate(new FastDate());
			data.setPartCode(partCode);
			data.setCwCode(entityB.get().getCWCode_());
			// The MRP made quantity moves opposite to num: a cancellation passing -10 posts +10.
			data.setMakeNum(num * -1);
			int oldMKFinish = entityB.get().getMKFinish_();
			entityB.update(item -> {
				item.setInNum_(item.getInNum_() + num);
				item.setMKFinish_(ds.getInt("Finish_"));
			});
			// For one hard-coded company, a change in finish state also adjusts the material list
			// of that production order.
			if (oldMKFinish != ds.getInt("Finish_") && "224023".equals(handle.getCorpNo())) {
				updateMakeListB(handle, um, ordNo, partCode, entityB.get().getCWCode_(), ds.getInt("Finish_"));
			}
		}
	}

	/**
	 * When a production order's finish state changes, releases or restores the outstanding need of
	 * its material-list lines whose parts are components of a final BOM for partCode. An empty
	 * number or part code is rejected, and a part with no final BOM returns without changes.
	 */
	public static void updateMakeListB(IHandle handle, UpdateManager um, String tbNo, String partCode, String cwCode, int finish) throws DataValidateException {
		BuildQuery f = new BuildQuery(handle);
		if("".equals(tbNo)) {
			throw new DataValidateException("错误的调用方式：单据编号不允许为空！");
		}
		if("".equals(partCode)) {
			throw new DataValidateException("错误的调用方式：商品料号不允许为空！");
		}

		f.byField("a.CorpNo_", handle.getCorpNo());
		f.byField("a.PartCode_", partCode);
		f.byParam("b.Final_=1");
		// ds holds the component lines of final BOMs whose parent is partCode; it is used only to
		// test membership by part code.
		f.add("select b.* from %s a", "BOMB");
		f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
		DataSet ds = f.open();

		if (ds.eof())
			return;

		EntityMany<Makelistb> makeEntity = EntityMany.open(handle, Makelistb.class, tbNo);
		for (Makelistb item : makeEntity) {
			// Outstanding need is NeedNum_ minus TakeNum_ to four decimals, and only positive
			// amounts are touched. A finish above 0 posts it negative to MRP planned quantity, and
			// 0 posts it back: need 10 with 4 taken gives -6 when finished and +6 when reopened.
			double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
			if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
				double needNum = finish > 0 ? notNum * -1 : notNum;
				item.setFinish_(finish);
				item.post();
				MrpNumStockData data = um.add(new MrpNumStockData());
				data.setDate(new FastDate());
				data.setCwCode(cwCode);
				data.setPartCode(item.getPartCode_());
				data.setPlanNum(needNum);
			}
		}
	}

	/**
	 * Lists confirmed stock-in heads of this company, optionally by supplier, number and date
	 * range, ordered by date, with creator and editor names added.
	 */
	public boolean SearchABToBG() {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("Final_", 1);
		f.byField("TB_", TBType.AB.name());
		// These filters test with exists, so a key that is present with an empty value still adds
		// a filter on the empty value.
		if(this.dataIn().head().exists("SupCode_"))
			f.byField("SupCode_", this.dataIn().head().getString("SupCode_"));
		if(this.dataIn().head().exists("TBNo_"))
			f.byField("TBNo_", this.dataIn().head().getString("TBNo_"));
		if(this.dataIn().head().exists("TBDate_From"))
			f.byBetween("TBDate_", this.dataIn().head().getFastDate("TBDate_From"), this.dataIn().head().getFastDate("TBDate_To"));

		// Same creator rule as search: the caller's AppUser_ with ShowAllCus on, otherwise only
		// the current user's documents.
		if (ShowAllCus.isOn(this)) {
			f.byField("AppUser_", dataIn().head().getString("AppUser_"));
		} else {
			f.byField("AppUser_", this.getUserCode());			
			
		}
		
		f.add("select * from %s ", "TranA2H");
		f.setOrderText("order by TBDate_");
		MysqlQuery ds = f.open();

		while(ds.fetch()) {
			String appUser = ds.getString("AppUser_");
			ds.setValue("AppName", UserList.getName(appUser));
			String updateUser = ds.getString("UpdateUser_");
			ds.setValue("UpdateName", UserList.getName(updateUser));
		}

		this.dataOut().appendDataSet(ds);
		return true;
	}

	/**
	 * Lists lines of confirmed stock-in documents with head fields, receiver name and the current
	 * month's stock of the part in the head warehouse, then adds BManageNo through getODManageNo.
	 */
	public boolean Search_ABDetail() throws DataValidateException {
		BuildQuery f = new BuildQuery(this);
		DataRow headIn = dataIn().head();
		f.byField("h.CorpNo_", this.getCorpNo());
		f.byField("h.TB_", TBType.AB.name());
		f.byField("h.Final_", 1);
		if (headIn.hasValue("TBNo_")) {
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("It_")) {
			f.byField("b.It_", headIn.getInt("It_"));
		}
		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		if (headIn.hasValue("SupCode_")) {
			f.byField("h.SupCode_", headIn.getString("SupCode_"));
		}
		if (headIn.hasValue("PartCode_")) {
			f.byField("b.PartCode_", headIn.getString("PartCode_"));
		}
		if (headIn.hasValue("SearchText_")) {
			// SearchText_ is first split into a list. A non-empty list filters part codes as a
			// set; otherwise the raw text is matched against code, description and spec.
			List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
			if (items.size() > 0) {
				f.byRange("b.PartCode_", items.toArray(new String[] {}));                // 若能匹配到料号集合，优先匹配
			} else {
				f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
			}
		}
		f.add("select h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,h.SalesCode_,h.WHCode_,h.Status_,");
		f.add("h.PayType_,h.CashAmount_,h.Currency_,h.ExRate_,h.TOriAmount_,h.Final_,");
		f.add("h.Tax_,h.SupBCNo_,b.SupBCIt_,h.IsReturn_,h.PrintTimes_,h.RecCode_,h.ManageNo_,b.BoxOriUP_,b.BoxOriAmount_,");
		f.add("b.It_,b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,b.Remark_,");
		f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,b.PurNo_,b.PurIt_,");
		f.add("b.GoodUP_,b.Discount_,b.CWCode_,st.Stock_ as Stock,si.ShortName_ as RecName_");
		f.add("from %s h", "TranA2H");
		f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranA2B");
		f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
		// The stock join uses the current year-month, not the document's. It is a left join, so
		// lines without a stock row still appear.
		f.add("left join %s st on st.CorpNo_='%s' and st.CorpNo_=B.CorpNo_ and st.PartCode_=B.PartCode_ and st.CWCode_=h.WHCode_ and st.YM_=%s", "StockNum", this.getCorpNo(), new Datetime().getYearMonth());
		f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
		f.open();
		dataOut().appendDataSet(f.dataSet());
		getODManageNo();

		return true;
	}
	
	/**
	 * 打印商品封装条码--使用
	 */
	public boolean PrintPartBarCode() throws DataValidateException {
		// Returns label data (part codes, box code and quantity, list price) for each line of one
		// document, ordered by line; an empty or unknown number is rejected.
		String TBNo = dataIn().head().getString("TBNo_");
		if("".equals(TBNo)) {
			throw new DataValidateException("进货单号不允许为空！");
		}
		
		//查询标签条码需要内容
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_"
				+ ",p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_"
				+ " from %s b"
				+ " inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_" 
				+ " inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "TranA2B", "TranA2H"
				, "PartInfo");
		SqlWhere where = cdsTmp.addWhere();
		where.eq("b.CorpNo_", this.getCorpNo());
		where.eq("h.TBNo_", TBNo);
		where.build();
		cdsTmp.add("order by b.TBNo_,b.It_");
		cdsTmp.open();
		
		//按需要查询出结果集
		if(cdsTmp.eof()) {
			throw new DataValidateException(String.format("进货单号 %s 不存在！"
					, TBNo));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;
	}
	
	//采购查看供应商指定送货单协议
	public boolean Search_SupAB() {
		
		// Works like SearchABToBG, but also joins the supplier for its short name and honours
		// MaxRecord_. Under ShowAllCus it filters by creator only when AppUser_ is present.
		DataRow headIn = dataIn().head();
		
		BuildQuery f = new BuildQuery(this);
		
		f.byField("h.CorpNo_", this.getCorpNo());
		f.byField("h.TB_", TBType.AB.name());
		f.byField("h.Final_", true);
		
		if(this.dataIn().head().exists("SupCode_"))
			f.byField("h.SupCode_", headIn.getString("SupCode_"));
		if(this.dataIn().head().exists("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		if(this.dataIn().head().exists("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From")
					, headIn.getFastDate("TBDate_To"));
		if(this.dataIn().head().exists("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}

		
		if (ShowAllCus.isOn(this)) {
			if (dataIn().head().exists("AppUser_")) {
				f.byField("h.AppUser_", headIn.getString("AppUser_"));			
			}
		} else {
			f.byField("h.AppUser_", this.getUserCode());
		}
		
		f.add("select h.*,s.ShortName_ as SupName_ ");
		f.add("from %s h ", "TranA2H");
		f.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_ ", "supinfo");
		
		MysqlQuery ds = f.open();

		while(ds.fetch()) {
			String appUser = ds.getString("AppUser_");
			ds.setValue("AppName", UserList.getName(appUser));
			String updateUser = ds.getString("UpdateUser_");
			ds.setValue("UpdateName", UserList.getName(updateUser));
		}

		this.dataOut().appendDataSet(ds);
		return true;
		
	}
	
	//供应商工具导出送货单明细
	public boolean Download_ABDetail() {
		// Returns the basic columns of one document's lines for export. The number is not checked,
		// so an empty or unknown one yields no rows.
		DataRow headIn = dataIn().head();
		
		//单据明细内容
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", headIn.getString("TBNo_"));
		f.add("select It_,PartCode_,Desc_,Spec_,Unit_,Num_,");	
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
		f.add("from %s ", "TranA2B");
		
		MysqlQuery ds = f.open();
		dataOut().appendDataSet(ds);
		return true;
	}

    /**
     * body额外服务，带出历史进货单依据
     *
     */
    public boolean CopyFromHistoryAB() throws DataValidateException {
        // Copies the lines of an earlier stock-in as the starting point for a new one, with the
        // part master's warehouse. When prices are visible, GoodUP_ takes the stored OriUP_ and
        // OriUP_ becomes that price times the stored Discount_ to four decimals, e.g. 10 × 0.9
        // gives GoodUP_ 10 and OriUP_ 9. When prices are hidden, all three price fields are 0.
        DataRow headIn = this.dataIn().head();
        ReportOptions options = new ReportOptions(this);
        BuildQuery bq = new BuildQuery(this);

        String TBNo_ = headIn.getString("TBNo_");
        // Throws when the number equals the empty string.
        DataValidateException.stopRun("历史进货单号不允许为空！", TBNo_, "");
        boolean show = (options.getShowInUP() != TUserUPControl.upHide);

        bq.byField("b.CorpNo_", this.getCorpNo());
        bq.byField("b.TBNo_", TBNo_);
        bq.add("select b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,");
        bq.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,");
        bq.add("b.GoodUP_,b.Discount_,pi.CWCode_");
        bq.add("from %s b", "TranA2B");
        bq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        MysqlQuery ds = bq.open();// 带出进货单依据

        while (ds.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(ds.current());
            if (show) {
                dataOut().setValue("GoodUP_", ds.getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(ds.getDouble("OriUP_") * ds.getDouble("Discount_"), -4));
                dataOut().setValue("Discount_", ds.getDouble("Discount_"));
            } else {
                dataOut().setValue("GoodUP_", 0);
                dataOut().setValue("OriUP_", 0);
                dataOut().setValue("Discount_", 0);
            }
        }
        return true;
    }

    /**
     * Adds lines to an existing document that bring every negative stock back to zero, prices them
     * from the supplier's quotes, then saves and confirms the document. The document must already
     * exist, since its supplier and currency drive the pricing.
     */
    public boolean incNegative() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，进货单号不允许为空", "".equals(tbNo));
        MysqlQuery cdsNega = new MysqlQuery(this);
        //取出库存为负的商品
        cdsNega.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,-(ps.Stock_) as Num_,pi.InUP_ as GoodUP_,pi.CWCode_,");
        cdsNega.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.UPControl_");
        cdsNega.add("from %s ps", "PartStock");
        cdsNega.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartInfo");
        // Each part with negative stock becomes a line whose quantity is the stock's opposite,
        // e.g. stock -7 gives Num_ 7. Parts in status 2 are excluded.
        cdsNega.add("where pi.CorpNo_='%s' and ps.Stock_<0 and pi.Status_<>2 ", this.getCorpNo());
        // One row more than the 500 allowed is fetched, only to detect that more exist.
        cdsNega.setMaximum(501);
        cdsNega.open();
        DataValidateException.stopRun("不存在库存为负的商品", cdsNega.eof());
        DataSet cdsNega_All = new DataSet();
        // The rows are copied into a plain DataSet so the extra row can be deleted without
        // touching the query.
        cdsNega_All.appendDataSet(cdsNega);
        //超过500笔时提示继续导入，并去掉多取的一笔
        if (cdsNega_All.size() > 500) {
            // Over 500 rows, a message with a link to continue in a new document is returned and
            // the 501st row is dropped, keeping the save within MAX_SCALE.
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.reIncNegative");
            String message = String.format("库存为负的商品超过500笔记录，<a " + "href=\"%s\">继续导入</a> " +
                    "将建立新的进货单并继续导入余下商品", url.getSite());
            dataOut().head().setValue("Message_", message);

            cdsNega_All.last();
            cdsNega_All.delete();
        }

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // OpenTranDetail without AllowEof throws when the document does not exist.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        String supCode = cdsTranH.getString("SupCode_");
        boolean isMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");   // 此功能表示启用了多币别，是否启用了多币别 和用户选中的币别
        String currency_ = cdsTranH.getString("Currency_");
        String bandingCurrency_ = this.currencyRate.getDefaultCurrency(this);

        // The existing lines are copied first; new lines are appended after them and numbered by
        // position.
        DataSet dataSet = new DataSet();
        dataSet.appendDataSet(cdsTranB);
        //取原进货单明细，再追加库存为负的商品
        StringBuilder msg = new StringBuilder();

        // Prices for all candidate parts are prepared in one pass before the loop.
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        cdsNega_All.forEach((row) -> supPrice.prepare(row.getString("PartCode_")));
        cdsNega_All.first();


        while (cdsNega_All.fetch()) {
            // 商品编号
            String partCode = cdsNega_All.getString("PartCode_");
            dataSet.append();
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("Num_", cdsNega_All.getDouble("Num_"));    // 取负库存的数量
            dataSet.setValue("CWCode_", cdsNega_All.getString("CWCode_"));// 取货仓
            dataSet.setValue("Final_", false);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", cdsNega_All.getString("Desc_"));
            dataSet.setValue("Spec_", cdsNega_All.getString("Spec_"));
            dataSet.setValue("Unit_", cdsNega_All.getString("Unit_"));
            dataSet.setValue("Unit1_", cdsNega_All.getString("Unit1_"));
            dataSet.setValue("Rate1_", cdsNega_All.getString("Rate1_"));
            dataSet.setValue("UPControl_", cdsNega_All.getString("UPControl_"));
            dataSet.setValue("GoodUP_", cdsNega_All.getString("GoodUP_"));

            // 判断依据：是否启用了多币别，是否启用了多币别 和用户选中的币别
            if (isMenu && !currency_.equals(bandingCurrency_)) {
                // 以当前采购方式取采购价
                double _UP = supPrice.of(partCode).orGetCDPrice(currency_, dataSet.getDouble("Num_")).get();
                // In multi-currency mode with a non-default document currency, a part without a
                // quote in that currency is reported. The loop continues so that every such part
                // is collected, and the check after the loop aborts the whole run.
                if (_UP == 0) {
                    msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>", dataSet.getString("Desc_") + "," + dataSet.getString("Spec_"), partCode, currency_));
                    continue;
                }
                dataSet.setValue("GoodUP_", _UP);
                dataSet.setValue("OriUP_", _UP);
            } else {
                // Otherwise the price chain is the tier price at quantity 0, then the base price,
                // then the line's OriUP_, which is unset on these new lines.
                double oriUP = supPrice.of(partCode).orGetCDPrice(0).orGetBasePrice().orElse(dataSet.getDouble("OriUP_"));
                dataSet.setValue("OriUP_", oriUP);
            }
            // Discount_ is price over list price to two decimals, or 1 when either is zero. The
            // amount is Num_ × OriUP_, and Num1_ is Num_ / Rate1_, e.g. 24 units at 12 per box
            // gives 2 boxes.
            if (dataSet.getDouble("OriUP_") != 0 && dataSet.getDouble("GoodUP_") != 0) {
                dataSet.setValue("Discount_", Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            } else
                dataSet.setValue("Discount_", 1);
            dataSet.setValue("SpareNum_", 0);
            dataSet.setValue("IsFree_", false);
            // 记录金额ds.OriUP_*ds.Num_
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
            // 求包装数量.ds.Num1_
            if (dataSet.getDouble("Rate1_") != 0)
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            else
                dataSet.setValue("Num1_", 0);
        }
        // Any collected message aborts here, before anything is saved.
        DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

        //保存进货单
        dataIn().clear();
        // dataIn is replaced by the stored head plus the old and new lines, in the shape Save
        // expects, and Save then rewrites the document.
        dataIn().head().copyValues(cdsTranH.current());
        dataIn().appendDataSet(dataSet);

        //写进货单
        Save();

        //更新进货单状态
        TAppTranAB obj = Application.getBean(this, TAppTranAB.class);
        // Confirmation runs on a fresh bean, so its dataIn holds only the number and status,
        // leaving this service's input and output as Save left them.
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", 1);
        obj.update_status();
        return true;
    }


    /**
     * body 额外服务，按供应商报价重新取明细的原价、标准价与折扣
     *
     */
    public boolean RepairTranAB_OriUP() throws SupNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Recomputes prices for each input line without saving anything. It returns, by It_, the
        // quote price (tier at quantity 0, else base price), the list price and the discount.
        // Discount_ is not rounded here, e.g. 9 over 12 gives 0.75, and is 1 when either price is
        // 0.
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");

        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        dataIn().forEach((row) -> price.prepare(row.getString("PartCode_")));
        dataIn().first();

        while (dataIn().fetch()) {
            dataOut().append();
            String partCode = dataIn().getString("PartCode_");
            SupProductPrice productPrice = price.of(partCode);
            double oriUP = productPrice.orGetCDPrice(0).orGetBasePrice().get();

            dataOut().setValue("It_", dataIn().getInt("It_"));
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", oriUP / dataOut().getDouble("GoodUP_"));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }


    /**
     * 写入防伪资料
     */
    public boolean appendSecurityAB() throws WorkingException, DataException {
        // Registers one anti-counterfeit code against a stock-in line. It validates the code,
        // checks box capacity for one company, then either rebinds an existing code or creates a
        // new one, and records the scan in the transaction security table.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        // Codes longer than 20 characters are rejected.
        DataValidateException.stopRun("防伪码过长！", headIn.getString("SecurityCode_").length() > 20);
        DataValidateException.stopRun("进货单号不允许为空！", !headIn.hasValue("ABNo_"));
        DataValidateException.stopRun("进货单序不允许为空！", !headIn.hasValue("ABIt_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        String outBoxCode = headIn.getString("OutBoxCode_");

        // Scanner input containing any of the listed characters is rejected as a misread.
        if(securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                || securityCode.contains("%") || securityCode.contains("\ufffd") || securityCode.contains(",")
                || securityCode.contains("'")) {
            throw new DataValidateException("防伪码包含特殊符号，请重新扫描！");
        }
        // For one hard-coded company, the outer box code gets the same character check and is
        // stored with the code.
        if("212025".equals(getCorpNo())) {
            if(outBoxCode.contains("&") || outBoxCode.contains("^") || outBoxCode.contains("\\")
                    || outBoxCode.contains("%") || outBoxCode.contains("\ufffd") || outBoxCode.contains(",")
                    || outBoxCode.contains("'")) {
                throw new DataValidateException("外箱箱码包含特殊符号，请重新扫描！");
            }
        }

        String abNo = headIn.getString("ABNo_");
        String abIt = headIn.getString("ABIt_");
        String partCode = headIn.getString("PartCode_");

        String corpNo = this.getCorpNo();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        // Box capacity check for that company: a box holds Rate1_ codes for this line. With Rate1_
        // 12 and 12 codes already scanned into the box for the same line, the 13th is rejected.
        if("212025".equals(getCorpNo()) && !Utils.isEmpty(outBoxCode)) {
            MysqlQuery rate1 = new MysqlQuery(this);
            rate1.add("select Rate1_ from %s", "TranA2B");
            rate1.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", corpNo, abNo, abIt);
            rate1.openReadonly();
            MysqlQuery count = new MysqlQuery(this);
            count.add("select count(*) as count from %s", "partsecurity");
            count.add("where CorpNo_='%s' and ABNo_='%s' and ABIt_='%s' and OutBoxCode_='%s'", corpNo, abNo, abIt, outBoxCode);
            count.openReadonly();
            if ((count.getDouble("count") + 1) > rate1.getDouble("Rate1_")) {
                throw new DataValidateException(String.format("此外箱箱码 %s 的防伪码已被扫完，请换一个外箱箱码扫描！", outBoxCode, abNo));
            }
        }

        /**
         * 状态：0-入库后入伪码；1-销售出库，码已被销售使用；3-码报废；
         **/
        if (!ds.eof()) {
            // An existing code that has been sold (1) or scrapped (3) cannot be scanned again.
            DataValidateException.stopRun("此防伪码已扫描，不允许重复扫描！", ds.getInt("Status_") == 1);
            DataValidateException.stopRun("此防伪码已报废，不允许扫描！", ds.getInt("Status_") == 3);

            //判断单据的状态是否是关闭，如果为否，则不允许二次操作。
            // 已记录该防伪码，若防伪码对应的单据未结束，则不允许覆盖。
            MysqlQuery dsTran = new MysqlQuery(this);
            // Any unfinished (Final_ 0) scan record of this code blocks rescanning.
            // updateTransecurity sets records back to unfinished when a document is cancelled.
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(),
                    securityCode);
            dsTran.setMaximum(1);
            dsTran.open();

            boolean hasAB = true;
            // For the same hard-coded company, a code not yet bound to a stock-in is exempt from
            // that block.
            if("212025".equals(getCorpNo())) {
                // 未绑定进货单的防伪码不受草稿单据限制
                hasAB = !Utils.isEmpty(ds.getString("ABNo_"));
            }
            if (!dsTran.eof() && hasAB) {
                throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
            }

            // A code already bound to a different part is rejected; a code bound to no part can
            // take this one.
            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(String.format("该条码已绑定商品编号%s，不允许扫描！", ds.getString("PartCode_")));
            }

            // Rebinding moves the code to this document and line and puts it back to state 0.
            ds.edit();
            ds.setValue("PartCode_", partCode);
            if("212025".equals(corpNo)) {
                ds.setValue("OutBoxCode_", outBoxCode);
            }
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 写进货防伪明细
            addTransecurity(abNo, abIt, securityCode, partCode);

            // 防伪码带有批次码时写入商品条码
            if (ds.current().hasValue("LotNo_")) {
                // Codes carrying a lot number also get a part-barcode record, created only if none
                // exists for the code.
                addPartBarcode(abNo, abIt, securityCode);
            }
        }
        // 防伪码第一次登记
        else {
            // On first scan, the code record is created in state 0, with creator and editor set to
            // the current user.
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            if("212025".equals(corpNo)) {
                ds.setValue("OutBoxCode_", outBoxCode);
            }
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();

            // 写进货防伪明细
            addTransecurity(abNo, abIt, securityCode, partCode);
        }
        return true;
    }

    // 依进货单明细写入商品条码
    private void addPartBarcode(String abNo, String abIt, String securityCode) throws DataException {
        // Creates the part-barcode record for a code from the stock-in line's part data, unless
        // one already exists. The line must exist, and abIt must be numeric because it is parsed
        // to an int.
        var data = EntityOne.open(this, Trana2b.class, abNo, abIt)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s-%s", abNo, abIt)).get();
        EntityOne.open(this, Partbarcode.class, securityCode)
                .orElseInsert(row -> {
                    row.setBarcode_(securityCode);
                    row.setTBNo_(abNo);
                    row.setIt_(Integer.parseInt(abIt));
                    row.setPartCode_(data.getPartCode_());
                    row.setDesc_(data.getDesc_());
                    row.setSpec_(data.getSpec_());
                    row.setUnit_(data.getUnit_());
                });
    }

    // 写进货防伪明细
    private void addTransecurity(String abNo, String abIt, String securityCode, String partCode) {
        // Adds one scan record for a document, line and code, copying date, supplier and type from
        // the head. An existing record for the same three values is left as it is, so repeated
        // calls do not duplicate it.
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, escapeSql(abNo));
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, escapeSql(abNo));
        ds.add("and It_='%s' and SecurityCode_='%s'", escapeSql(abIt), escapeSql(securityCode));
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", abNo);
            ds.setValue("It_", abIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * Undoes a code's binding to a stock-in. The code must exist, match the part and be bound to a
     * document, and that document must still be unconfirmed. It deletes the scan records for that
     * line and code, deletes the part-barcode record, and clears the code's part, document, line
     * and warehouse.
     */
    public boolean deleteSecurityAB() throws DataValidateException {
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        String partCode = headIn.getString("PartCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        ds.open();

        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        DataValidateException.stopRun("退回失败，商品不一致！", !partCode.equals(ds.getString("PartCode_")));
        String abNo = ds.getString("ABNo_");
        // A code in state 0 with no document was never received, so there is nothing to return.
        DataValidateException.stopRun("退回失败，该防伪码未使用，请先入库再进行退回扫描！",
                ds.getInt("Status_") == 0 && "".equals(abNo));

        MysqlQuery dsAB = new MysqlQuery(this);
        dsAB.add("select Status_ from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(abNo));
        dsAB.open();
        // The bound document must exist and must not be confirmed (Status_ 1).
        DataValidateException.stopRun(String.format("进货单 %s 不存在，无法删除防伪码！", abNo), dsAB.eof());
        DataValidateException.stopRun(String.format("进货单 %s 已生效，不允许删除防伪码！", abNo),
                dsAB.getInt("Status_") == 1);

        //步骤1：删除防伪码
        deleteTransecurity(abNo, ds.getString("ABIt_"), securityCode);
        //步骤2：删除标签
        EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
        if (one.isPresent()) {
            one.delete();
        }
        //步骤3：更新主表
        ds.edit();
        // The code goes back to state 0 with no binding, the same shape as a code that was never
        // used.
        ds.setValue("PartCode_", "");
        ds.setValue("ABNo_", "");
        ds.setValue("ABIt_", 0);
        ds.setValue("CWCode_", "");
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Doubles backslashes and single quotes for use inside quoted SQL literals, e.g. O'Neil
     * becomes O''Neil; null stays null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Deletes the scan records of one document line. An empty securityCode deletes every code on
     * that line; a non-empty one deletes only that code.
     */
    private void deleteTransecurity(String tbNo, String it, String securityCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(tbNo), escapeSql(it));
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSql(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Sets every scan record of a document back to unfinished (Final_ false), which makes
     * appendSecurityAB treat those codes as held by a draft.
     */
    private void updateTransecurity(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Final_", false);
            ds.post();
        }
    }

    /**
     * Reads the head and lines of one document into the two given queries, clearing them first so
     * callers can reuse them. Lines are joined with the part master, which adds the part's default
     * warehouse as PartDefaultCW plus PartSource_. The inner join returns only lines whose part
     * exists in the master. A missing head throws unless AllowEof is true.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranA2H",
                getCorpNo(), escapeSql(tbNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataQueryException("找不到单据编号：%s", tbNo);
        cdsTranB.clear();
        cdsTranB.add(
                "select b.*,b.DefaultCW_,pi.DefaultCW_ as PartDefaultCW,pi.PartSource_ from %s b",
                "TranA2B");
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_",
                "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }

    /**
     * Plugin hook for cancellation. UpdateStatus0_lotNo replaces the built-in lot-number reversal
     * for lot-managed lines, and updateStatus0_verify adds checks before any change; by default it
     * does nothing.
     */
    public interface TAppTranAB_UpdateStatus0Impl extends PluginsImpl {

        boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB lotNo, MysqlQuery cdsTranH,
                                            MysqlQuery cdsTranB) throws DataException;

        default void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {

        }

    }

    // 撤销采购单
    // 此方式只适用于单已经审核通过，后来发现有错误，要全部撤销（从应付款，银行帐，提供原料数，库存数全部清除）
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Reverses a confirmed document back to draft. It undoes stock, MRP, purchase-order
        // receipts, outsourcing production quantities, lot numbers, anti-counterfeit codes,
        // payable and bank entries, storage locations and linked records. For cloud-warehouse
        // documents the state may become 3 instead of 0, and a document already in state 3 only
        // has its state reset. The output head is filled for the finance queues that update_status
        // runs.
        Optional<TAppTranAB_UpdateStatus0Impl> plugin = PluginsFactory.getPluginsOne(this, TAppTranAB_UpdateStatus0Impl.class);

        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // isAsync marks a call from the cloud-warehouse sync; it skips the permission check and
        // the block on cancelling stocked-in cloud documents.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        int status = cdsTranH.getInt("Status_");
        // checkCwCodeRepair is true when the head warehouse is a cloud warehouse.
        boolean checkCwCodeRepair = ObvoroCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        if (checkCwCodeRepair) {
            // A cloud-warehouse document already stocked in (state 1) can only be cancelled by the
            // async sync.
            if (status == 1 && !isAsync) {
                throw new DataValidateException("云仓已入库，不允许撤销!");
            }
            // A state-3 cancellation is handed to the cloud warehouse. Its company, sales code and
            // source details are put on the head query's head row, where update_status reads them
            // to queue a cancel message.
            if (status == 3) {
                String whCode = cdsTranH.getString("WHCode_");
                ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, whCode).orElseThrow(() -> new DataValidateException(String.format("找不到云仓%s", whCode)));
                CsmAccessEntity csmEntity = EntityOne.open(this, CsmAccessEntity.class, new String[]{contrast.getNet_corp_no_()}).isEmptyThrow(() -> new DataQueryException("请先接入云仓！")).get();
                String csmCorpNo = csmEntity.getCsm_corp_no_();
                cdsTranH.head().setValue("csmCorpNo", csmCorpNo);
                cdsTranH.head().setValue("net_corp_no_", getCorpNo());
                cdsTranH.head().setValue("src_no_", cdsTranH.getString("TBNo_"));
                cdsTranH.head().setValue("sales_code_", csmEntity.getSales_code_());
                cdsTranH.head().setValue("isAsyncTranIW", true);
            }
        }
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // Users without the cancel right are refused unless the call is async.
        DataValidateException.stopRun("您没有进货单撤销权限，不允许撤销单据！", !ps.isCancel() && !isAsync);

        ITransferAcc accBean = ITransferAcc.getBean(TBType.AB);
        // A document already transferred to the payable accounts cannot be cancelled.
        if (accBean != null && accBean.isToAccAP(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }
        // 处理插件
        if (plugin.isPresent()) {
            // Plugin checks run before any write, so they see the document exactly as stored.
            plugin.get().updateStatus0_verify(this, cdsTranH, cdsTranB);
        }
        // 如果单据已经被发票匹配过，就不允许撤销
        this.searchBA(this, tbNo);

        // 判断业务年月是否已经结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否已同步至u8
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            // When the external-sync plugin is present, it checks this number under the purchasein
            // kind before anything changes.
            u8.get().isSyncToU8(this, tbNo, List.of("purchasein"));
        }

        // 判断单据是否已经是未审核状态
        if (cdsTranH.getInt("Status_") == 0) {
            // Status_ 0 means the document is already a draft and -1 means it is voided. Both are
            // refused, and the void message names who voided it and when.
            throw new DataValidateException("不可以重复撤消单据！");
        }

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }

        // 同步工作流状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AB.name()
                )).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow enabled for this document type, the workflow state is updated to match the
        // cancellation.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // ERP同步
        boolean syncErp = EnableSyncERP.isOn(this);
        // ERP sync is skipped when the call comes from the ERP side (SyncERPToVine present).
        // Otherwise a document that ERP has locked into a settlement cannot be cancelled.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            if (cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException("ERP中此进货单已抛转结账单，不允许撤销！");
            }
        }

        String billNo = cdsTranH.getString("BillNo_");
        // verifyCP checks the payment bill and reports how the finance record was created. The
        // flag passed in says whether cash covers the whole amount, e.g. CashAmount_ 500 against
        // Amount_ 500 is true. createType goes to the output head for update_status.
        FinanceTools.CreateType createType = IBillSource.verifyCP(this, billNo, tbNo,
                cdsTranH.getDouble("CashAmount_") >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("SupCode_"));

        // 恢复物料采购锁定
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            // With anti-counterfeit codes enabled, the document's scan records go back to
            // unfinished, and each code returns to stock state unless a later document has scanned
            // it.
            updateTransecurity(tbNo);
            changePartSecurity(tbNo, false);
        }
        // 恢复OD状态
        if (!"".equals(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name())) {
            // A head ManageNo_ starting with the order type OD resets that order's ToAB_ flag to
            // 0.
            updateODToAB(this, cdsTranH.getString("ManageNo_"), 0);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // The stock detail book enforces warehouse access when the company enables it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // Stock movement log entries are appended per line as stock is reversed.
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // 获取批号维护类
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        // 批号来源
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this,
                DataRow.of("tb", TBType.AB.name()
                )).getHeadOutElseThrow().getInt("LotNoSource_");
        // A lot-number source of 0 is treated as 1, the document number.
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }

        // Collects supplier sales numbers once per document even when several lines share one, for
        // the UpdateSupBC calls made after the books are written.
        Set<String> bcNos = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // A line with an adjustment document blocks the whole cancellation; the message links
            // to that adjustment, which must be voided first.
            if (cdsTranB.current().hasValue("AdjustNo_")) {
                UIUrl url = new UIUrl();
                url.setText(cdsTranB.getString("AdjustNo_"))
                        .setSite("FrmTranGP.modify")
                        .putParam("tbNo", cdsTranB.getString("AdjustNo_"));
                throw new DataValidateException(String.format("当前单据存在调整记录 序%s, 如需撤销请先 撤销作废 进货调整单 %s", cdsTranB.getInt("It_"), url.toString()));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // Lot reversal for lot-managed parts is skipped for cloud-warehouse documents. A
            // plugin takes over when present. Otherwise, box-split lots from FrmPartLotNo are
            // reversed box by box, except for one hard-coded company. Failing both, one lot chosen
            // by the lot-number source is reversed for the line quantity.
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (!checkCwCodeRepair){
                    if (plugin.isPresent()) {
                        plugin.get().UpdateStatus0_lotNo(this, bean, cdsTranH, cdsTranB);
                    } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !"214021".equals(getCorpNo())) {
                        String purNo = cdsTranB.getString("PurNo_");
                        String purIt = cdsTranB.getString("PurIt_");
                        // 采购调整批号
                        MysqlQuery cdsTmp = new MysqlQuery(this);
                        // Box-split lots are found by document, part and purchase line; finding
                        // none aborts with a message asking for box data.
                        cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", escapeSqlValue(getCorpNo()), escapeSqlValue(tbNo),
                                escapeSqlValue(cdsTranB.getString("PartCode_")));
                        cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", escapeSqlValue(purNo), escapeSqlValue(purIt));
                        cdsTmp.openReadonly();
                        if (cdsTmp.eof()) {
                            throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                        // Any failure while reversing a lot is rethrown as a validation error
                        // carrying its message.
                        try {
                            while (cdsTmp.fetch()) {
                                bean.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTmp.getDouble("Num_"), -1);
                            }
                        } catch (Exception e) {
                            throw new DataValidateException(e.getMessage());
                        }
                    } else {
                        String lotNo;
                        // Lot source 1 uses the stock-in number, 2 the purchase number, and
                        // anything else the purchase management number from getPurManageNo. An
                        // empty result for source 2 or 3 aborts.
                        if (lotNoSource == 1) {
                            lotNo = tbNo;
                        } else if (lotNoSource == 2) {
                            // 采购单号
                            lotNo = cdsTranB.getString("PurNo_");
                            if (Utils.isEmpty(lotNo)) {
                                throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                            }
                        } else {
                            // 采购管理编号
                            lotNo = getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                            if (Utils.isEmpty(lotNo)) {
                                throw new DataValidateException(String.format("商品 %s,%s 启用批号管理，且批号来源是采购单管理编号，采购单管理编号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                            }
                        }
                        bean.updateNum_Status(tbNo, lotNo, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                    }
                }
            }

            // Stock and MRP reversal runs for non-cloud documents and for cloud documents in state
            // 1; a cloud document in state 3 never added stock through this code.
            if (status == 1 || !checkCwCodeRepair) {
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");

                // Async calls leave the stock books alone and, after execute, send the stock
                // change to the cloud queue instead.
                if (!isAsync) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    stockData.setInUP(oriUP);
                    // Stock and in-quantity are reversed in full, while the in-amount excludes
                    // gift quantity. Num_ 10, SpareNum_ 2 and OriUP_ 5 give stock -10 and amount
                    // (-10 − -2) × 5 = -40.
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);

                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                }

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                // On cancellation the MRP purchase quantity goes back up by the line quantity.
                data.setPurNum(cdsTranB.getDouble("Num_"));
            }

            // 抛转到采购订单，减少已匹配数
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                // Lines tied to a purchase order give back their received quantity as a negative
                // num, which can reopen a finished order line.
                UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));

                // 委外供应商，同步减少已入库数
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_")).isEmptyThrow(() -> new DataValidateException("供应商不存在！"));
                    // For an outsourcing order (DB) from a supplier flagged as outsourced, the
                    // production order's received quantity is reduced as well.
                    if (entity.get().getDepute_()) {
                        updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                    }
                }
            }

            // 若收仓条码编码不为空，则删除相关记录-FrmSupBarcode
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                // Serial numbers created from the supplier's barcodes for that sales line are
                // deleted.
                deleteBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"), cdsTranH.getString("SupCode_"));
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
        }

        cdsTranH.edit();
        // A cloud document in state 1 goes to state 3 to wait for the cloud side; everything else
        // returns to draft (0). The bill link and sync flags are cleared in both cases.
        if (status == 1 && checkCwCodeRepair) {
            cdsTranH.setValue("Status_", 3);
        } else {
            cdsTranH.setValue("Status_", 0);
        }
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 云仓单据状态为3时只重置单据状态，没有后续步骤，因此返回
        if (status == 3 && checkCwCodeRepair) {
            // A document that started in state 3 has nothing else to reverse, so the payable, bank
            // and follow-up steps are skipped.
            return true;
        }

        // Credit documents (PayType_ not 0) reduce the supplier's payable by the box amount and
        // the tax.
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
        }

        // 冲销银行及现金帐
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("SupCode_"))) {
            // Bank and cash entries are reversed only when the bill number contains the supplier
            // code. Cash documents reverse BoxAmount_ from cash. Others reverse bank and cash
            // amounts separately where non-zero, e.g. BankAmount_ 300 and CashAmount_ 200 post
            // -300 to the bank named in BankName_ and -200 to cash.
            um.addBook(new BankBook());

            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setOutAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            } else {
                // 结算,银行帐
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setOutAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }
                // 结算,现金帐
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode("现金");
                    data.setOutAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }
        // All collected stock, MRP, payable and bank entries are written here, inside the caller's
        // transaction.
        um.execute();

        // An async cloud cancellation queues the lines and date for the part-stock update.
        if (checkCwCodeRepair && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AB);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // 删除FSN库存
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            // With the FrmFurnitureBE menu, scan serial records for the supplier sales numbers on
            // this document are deleted.
            deleteScanbeserialnumber(cdsTranH);
        }

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        // The cancelled head and lines are uploaded for ERP sync under the TranAA name.
        sync.upload(dataIn(), "TranAA", ds);

        // 更新供应商条码
        for (String bcNo : bcNos) {
            // Each distinct supplier sales document is marked as not returned.
            UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, false);
        }
        // 修改预售商品团队可用量
        if (EnableForecastTeamMode.isOn(this)) {
            // With forecast team mode on, available quantities are recomputed asynchronously with
            // Status_ 0.
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 0);
            svr.setSubject("进货单撤销更新预售商品团队可用量" + tbNo);
            svr.exec();
        }
        // 跨月撤销进货单时，对新的月份单据重新跑一遍月结
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A negative month difference between the document date and today, i.e. a document
            // from an earlier month, queues a stock recalculation.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("进货单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        // 更新库存区域
        updateStorageRegion(cdsTranH, cdsTranB);

        // The cancellation is written to the one-year history log.
        String tempStr = String.format("%s 撤消了已生效的进货单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", getCorpNo());
        // Output head for update_status. TBNo_ holds the bill number and SrcNo_ the stock-in
        // number. PayAmount_ holds the cash amount, so isPay there means cash was paid.
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
        head.setValue("TB_", cdsTranH.getString("TB_"));
        head.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        head.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        head.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        return true;
    }

    /**
     * Same escaping as escapeSql, except that null becomes an empty string so the result can be
     * formatted straight into a query.
     */
    private static String escapeSqlValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 批量更新库位库存数量
     *
     * @param cdsTranH
     * @param cdsTranB
     */
    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // Removes this document's quantities from the storage-location totals after cancellation.
        // Each location detail for this document and part is subtracted from the matching summary
        // row (location, head warehouse, part) and then set to 0. Nothing happens when the
        // document has no location details.
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class,
                where -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class,
                    where -> {
                        where.eq("tb_no_", tbNo);
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataDetail = detailEntity.dataSet();
            EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class,
                    where -> {
                        where.eq("cw_code_",
                                cdsTranH.getString("WHCode_"));
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataSummary = summaryEntity.dataSet();
            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                double num = dataDetail.getDouble("num_");
                // locate positions the summary query, and recNo is 1-based, so the entity at recNo
                // − 1 is the matching one. Example: detail 4 at location A with summary 10 leaves
                // summary 6 and detail 0.
                if (dataSummary.locate("st_code_;cw_code_;part_code_",
                        new Object[]{stCode, cdsTranH.getString("WHCode_"), partCode})) {
                    PartRegionSummaryEntity partRegionSummaryEntity = summaryEntity
                            .get(dataSummary.recNo() - 1);
                    partRegionSummaryEntity.setNum_(partRegionSummaryEntity.getNum_() - num);
                    partRegionSummaryEntity.post();
                }
                PartRegionDetailEntity partRegionDetailEntity = detailEntity
                        .get(dataDetail.recNo() - 1);
                // Details are set to zero, not deleted, so the record of which locations the
                // document used is kept.
                partRegionDetailEntity.setNum_(0.0);
                partRegionDetailEntity.post();
            }
        }
    }

    /**
     * @param purNo：采购单号
     * @param purIt：采购单项次
     * @return
     */
    private String getPurManageNo(String purNo, String purIt) {
        // Purchase management number used for lot numbering. For one hard-coded company it is the
        // line-level ODManageNo_, otherwise the order head's ManageNo_. It is empty when no number
        // is given or nothing matches.
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        if ("214021".equals(getCorpNo())) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * Deletes this company's serial numbers that were generated from the barcodes on a supplier's
     * sales line. It applies only when the supplier is linked to a company that has the
     * FrmPartBarcode menu.
     */
    private void deleteBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode"))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        // The join runs from the sales line to the supplier's order line (by customer purchase
        // number and line), then to that order line's barcodes. The part_cus join keeps only parts
        // mapped for this company.
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_", "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_",
                "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        BatchScript bs = new BatchScript(this);
        while (ds.fetch()) {
            String serialNumber = ds.getString("Barcode_");
            // Each barcode runs as its own one-statement batch; the script is emptied before each
            // delete.
            bs.clean();
            bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'", "partserialnumber", getCorpNo(),
                    serialNumber);
            bs.exec();
        }
    }

    private void deleteScanbeserialnumber(MysqlQuery cdsTranH)
            throws SupNotFindException {
        // Deletes scan serial records for each distinct supplier sales number on this document.
        // Empty sales numbers are skipped, and a supplier without a linked company does nothing.
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();

        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if ("".equals(bcNo)) {
                continue;
            }
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select * from %s ", "scanbeserialnumber");
            ds1.add("where CorpNo_='%s' and SupCorpNo_='%s' and BCNo_='%s'", getCorpNo(), supCorpNo, bcNo);
            ds1.open();
            while (ds1.fetch()) {
                ds1.delete();
            }
        }
    }

    /**
     * @param supCode：供应商代码
     * @return 返回绑定供应商的ERPCorp代码
     */
    private String getSupVineCorp(String supCode) throws SupNotFindException {
        // Returns the supplier's linked company code, empty if it has none; a disabled or unknown
        // supplier throws.
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo",
                getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new SupNotFindException(supCode);
        }
        return cdsSup.getString("VineCorp_");
    }

    /**
     * Plugin hook called after a draft is voided; by default it deletes all box/lot detail rows of
     * the document.
     */
    public interface TAppTranAB_UpdateStatus3Impl extends PluginsImpl {
        /**
         * 作废时批量删除该单据的 t_proday_detail 记录
         *
         * @param self
         * @param cdsTranH
         * @param cdsTranB
         */
        default void UpdateStatus3_deleteProdayDetail(IHandle self, MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
            String tbNo = cdsTranH.getString("TBNo_");
            BatchScript bs = new BatchScript(self);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", self.getCorpNo(), tbNo);
            bs.exec();
        }
    }

    public interface TAppTranAB_searchProdayDetailImpl extends PluginsImpl {
        /**
         * Plugin that, when present, fully replaces the built-in generation in searchProdayDetail.
         */
        DataSet prodayDetail_cusSearch(IHandle self, DataRow headIn) throws DataException;
    }

    /**
     * 作废草稿状态的进货单
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws ServiceException, DataException {
        // Voids a draft and refuses documents that are already voided or confirmed. It sets state
        // -1, reverses MRP purchase quantities of lines without purchase orders, and releases
        // anti-counterfeit codes, purchase-receipt links, barcode bindings, lot records, box/lot
        // details and empty storage locations.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // Users without the recycle right are refused unless the call is async.
        DataValidateException.stopRun("您没有进货单作废权限，不允许作废单据！", !ps.isRecycle() && !isAsync);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // Confirmation is tested through Final_; a confirmed document must go through
        // UpdateStatus0 first.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            // Voiding fully unbinds codes from this document (differentiate true), unlike
            // cancellation, which only resets their state.
            changePartSecurity(ATBNo, true);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // The line query was just opened, so fetch starts at the first line. For each line, a line
        // without a purchase order gives back its MRP purchase quantity. Scan records are deleted,
        // except for one hard-coded company. Purchase-receipt lines pointing at this document are
        // unlinked by clearing do_no_.
        while (cdsTranB.fetch()) {
            if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                // 回冲“采购未发量”
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }

            if (CusMenus.isOrderMenu(this, "FrmPartSecurity") && !"212025".equals(getCorpNo())) {
                // 删除单身对应的防伪码记录
                deleteTransecurity(ATBNo, cdsTranB.getString("It_"), "");
            }
            // 清除与采购收货单的关系
            EntityMany.open(this, PurReceiptBEntity.class,
                            where -> where.eq("src_no_", cdsTranB.getString("PurNo_"))
                                    .eq("src_it_", cdsTranB.getString("PurIt_"))
                                    .eq("do_no_", ATBNo))
                    .updateAll(item -> item.setDo_no_(null));

        }
        // 清除绑定关系！
        deleteTranBarcode(ATBNo);
        // 删除该单的批号记录
        Application.getBean(this, LotNo_AB.class).delete(this, ATBNo);

        // um.execute writes the MRP reversals collected in the loop.
        um.execute();

        // Every registered plugin's hook runs, each using the default deletion unless it overrides
        // it.
        PluginsFactory.getPluginsList(this, TAppTranAB_UpdateStatus3Impl.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        // 删除进货单数量为零的库位记录
        deleteStorageRegion(cdsTranH, cdsTranB);

        String tempStr = String.format("%s 作废了草稿状态的进货单 %s", this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 作废时删除进货单数量为零的库位明细及库位汇总
     *
     * @param cdsTranH：进货单头信息
     * @param cdsTranB：进货单身信息
     */
    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // After voiding, deletes the location summaries that are now at zero for each location
        // this document used, and the document's zero-quantity details. Nothing happens when the
        // document has no location details.
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class,
                where -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class,
                    where -> {
                        where.eq("tb_no_", tbNo);
                        where.eq("part_code_", partCode);
                    });
            SqlQuery dataDetail = detailEntity.dataSet();
            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                // 库位汇总数量为零则删除
                EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this,
                        PartRegionSummaryEntity.class, where -> {
                            where.eq("st_code_", stCode);
                            where.eq("part_code_", partCode);
                            where.eq("num_", 0);
                        });

                // Only summary rows whose quantity is exactly 0 are removed.
                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                // Details with a non-zero quantity are kept.
                detailEntity.deleteIf(item -> item.getNum_() == 0);
            }

        }
    }

    /**
     * 作废变更防伪码的库存状态
     *
     * @param abNo：进货单号
     * @param differentiate：是否解除入库绑定
     */
    private void changePartSecurity(String abNo, boolean differentiate) {
        // Updates every code bound to a document. With differentiate true (void), the binding is
        // cleared and the part-barcode record deleted. With false (cancel), a code goes back to
        // state 0 and its lot total drops by one, but only if no later document has scanned it.
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and ABNo_='%s'", getCorpNo(), quoteText(abNo));
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsPart.fetch()) {
            dsPart.edit();
            String securityCode = dsPart.getString("SecurityCode_");

            if (differentiate) {
                dsPart.setValue("PartCode_", "");
                dsPart.setValue("CWCode_", "");
                dsPart.setValue("ABNo_", "");
                dsPart.setValue("ABIt_", 0);

                // 如果是入库解绑 绑定表里 清掉
                EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
                if (one.isPresent()) {
                    one.delete();
                }
            } else {
                // isExistOtherScan returns true when no later scan exists in another document.
                boolean notExistOtherScan = isExistOtherScan(ds, securityCode, abNo);
                if (notExistOtherScan) {
                    dsPart.setValue("Status_", 0);
                    TotalSecurityEntity.updateTotalSecurity(this, dsPart.getString("LotNo_"),
                            -1);
                }
            }
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    /**
     * 判断是否不存在其他单据的后续扫码记录
     *
     * @param ds2
     * @param securityCode：标签条码
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // 查询本次传入的tbNo的扫码记录，取其UID_
        ds2.clear();
        // Returns true when this document has no scan record of the code, or when no record with a
        // larger UID_ exists for the same code in another document. False means a later document
        // already used the code. ds2 is cleared and reused.
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), quoteText(securityCode));
        ds2.add("and TBNo_='%s'", quoteText(tbNo));
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        String uid = ds2.getString("UID_");

        // 查找本单之后其他单据的同一标签码记录
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", quoteText(securityCode), quoteText(tbNo));
        ds2.open();
        // An empty result means there is no later scan.
        return ds2.eof();
    }

    /**
     * @param tbNo：需要删除绑定关系关联的进货单号ABNo_
     */
    private void deleteTranBarcode(String tbNo) {
        // Deletes every barcode binding whose ABNo_ is this document.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and ABNo_='%s'", getCorpNo(), quoteText(tbNo));
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 更新订单单头的 ToAB_ 标记
     *
     * @param handle：user
     * @param toAB
     */
    public static void updateODToAB(IHandle handle, String odNo, int toAB) {
        // Sets ToAB_ on an order head; an unknown order is ignored.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), quoteText(odNo));
        ds.open();
        if (ds.eof()) {
            return;
        }
        ds.edit();
        ds.setValue("ToAB_", toAB);
        ds.post();
    }

    /**
     * Resets a workflow document to draft. The workflow step runs first, then the head goes to
     * Status_ 0 unless it is already confirmed. An empty or unknown number throws.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();

        // 取单据号
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }

        WorkflowConfig.updateFlowH_B(this, tbNo);

        // 开始进行数据处理
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranA2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), quoteText(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /**
     * Same escaping as escapeSql: backslashes and single quotes are doubled, and null is kept.
     */
    private static String quoteText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    //建立并返回进货单的生产明细数据
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, DataException {
        // Returns the box/lot detail rows of a document, first creating any that are missing. A
        // plugin replaces this entirely when present. Otherwise each lot-managed line gets boxes
        // numbered after today's highest box number for the same prefix. Existing rows are found
        // by OrdNo_ and OrdIt_ and are not created again.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("进货单号不允许为空！", "".equals(tbNo));
        Optional<TAppTranAB_searchProdayDetailImpl> cusSearch = PluginsFactory.getPluginsOne(handle, TAppTranAB_searchProdayDetailImpl.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        } else {
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select b.PartCode_,b.TBNo_,b.It_,b.PurNo_,b.PurIt_,b.Num_,p.BoxNum_,p.EnDesc_");
            dsB.add("from %s b", "TranA2B");
            dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), tbNo);
            dsB.openReadonly();

            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select ManageNo_ from %s", "TranA2H");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            dsH.openReadonly();

            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTmp.open();
            // The lot prefix is the head's ManageNo_, or today's date as yyMMdd when that is
            // empty.
            String manageNo = "";
            if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                manageNo = dsH.getString("ManageNo_");
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            // Finds the highest box number created today under this prefix; numbering continues
            // from it.
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), manageNo);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            int lastNo = 0;
            if (!max.eof()) {
                lastNo = Integer.parseInt(max.getString("BoxNo_"));
            }
            // Box numbers are the last three characters of 000 plus the counter: 7 gives 0007 then
            // 007, 42 gives 00042 then 042. Counters above 999 keep only their last three digits,
            // e.g. 1234 gives 234.
            String no = "000";
            while (dsB.fetch()) {
                //按包装量拆分箱
                if ("224023".equals(getCorpNo())) {
                    // For one hard-coded company, each stock-in line is split into boxes of
                    // BoxNum_ keyed by the stock-in number and line. Otherwise there is one row
                    // per line, keyed by its purchase line, which must exist.
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                        // The box count is the number of full boxes plus one for any remainder.
                        // Num_ 25 with BoxNum_ 10 gives 2 full boxes and a remainder of 5, so 3
                        // boxes of 10, 10 and 5.
                        int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                        double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2);
                        if (remainder > 0) {
                            size = size + 1;
                        }
                        for (int i = 1; i <= size; i++) {
                            cdsTmp.append();
                            cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                            cdsTmp.setValue("TBNo_", tbNo);
                            cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                            cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                            cdsTmp.setValue("OrdNo_", dsB.getString("TBNo_"));
                            cdsTmp.setValue("OrdIt_", dsB.getString("It_"));
                            String tmpString;
                            String newBoxNo;
                            lastNo = lastNo + 1;
                            tmpString = no + lastNo;
                            newBoxNo = tmpString.substring(tmpString.length() - 3);
                            cdsTmp.setValue("BoxNo_", newBoxNo);
                            cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                            if (i == size && remainder > 0) {
                                cdsTmp.setValue("Num_", remainder);
                            } else {
                                cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                            }
                            cdsTmp.setValue("AppDate_", new Datetime());
                            cdsTmp.setValue("AppUser_", handle.getUserCode());
                            cdsTmp.setValue("UpdateDate_", new Datetime());
                            cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                            cdsTmp.post();
                        }
                    }
                } else {
                    // Outside that company, every lot-managed line must have a purchase number.
                    if (Utils.isEmpty(dsB.getString("PurNo_"))) {
                        throw new DataValidateException(String.format("进货单%s存在采购单号为空的单身！", tbNo));
                    }
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                        cdsTmp.setValue("TBNo_", tbNo);
                        cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                        cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                        cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                        cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));
                        String tmpString;
                        String newBoxNo;
                        lastNo = lastNo + 1;
                        tmpString = no + lastNo;
                        newBoxNo = tmpString.substring(tmpString.length() - 3);
                        cdsTmp.setValue("BoxNo_", newBoxNo);
                        cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));
                        cdsTmp.setValue("Num_", dsB.getDouble("Num_"));
                        cdsTmp.setValue("AppDate_", new Datetime());
                        cdsTmp.setValue("AppUser_", handle.getUserCode());
                        cdsTmp.setValue("UpdateDate_", new Datetime());
                        cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                        cdsTmp.post();
                    }
                }
            }
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
            query.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
            query.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
            query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
            query.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), tbNo);
            query.add("order by d.PartCode_,d.BoxNo_");
            query.open();
            return query.setState(1).disableStorage();
        }
    }

    /**
     * Expands each line into one row per box, with Num1_ rounded up, e.g. 2.3 boxes gives 3 rows
     * each with Num1_ 1. Each box gets a code made from the current time plus ten random digits.
     * Nothing is stored.
     */
    public DataSet GetDetailDataBox(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        DataValidateException.stopRun("进货单号不允许为空！", Utils.isEmpty(headIn.getString("TBNo_")));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Spec_,b.Desc_,");
        dsB.add("b.Num1_,b.Rate1_,b.Unit_");
        dsB.add("from %s b", "TranA2B");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escapeSql(headIn.getString("TBNo_")));
        dsB.open();

        DataSet dataSet = new DataSet();
        String boxNo = "";
        while (dsB.fetch()) {
            dsB.setValue("Num1_", Utils.ceil(dsB.getDouble("Num1_")));
            for (int i = dsB.getInt("Num1_"); i > 0; i--) {
                dataSet.append();
                dataSet.copyRecord(dsB.current());

                //每箱一条记录，箱码为当前时间加10位随机数
                boxNo = new Datetime().format("s") + Utils.getNumRandom(10);
                dataSet.setValue("BoxNo", boxNo);
                dataSet.setValue("Num1_", 1);
            }
        }
        return dataSet.setState(1).disableStorage();
    }

    //查询已生效的进货单明细
    public boolean SearchABToBO() throws DataValidateException {
        // Lists lines of confirmed stock-in documents with part type, cost and stock plus the
        // supplier name; an empty result is an error.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AB'");
        f.byParam("h.Status_=1");
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.TBNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.PartType_,");
        f.add("b.GoodUP_,b.OriUP_,b.Unit1_,b.Rate1_,b.UPControl_,pi.CostUP_,pi.Code_,h.SupCode_,");
        f.add("b.SpareNum_,b.CWCode_,b.OriAmount_,st.Stock_,");
        f.add("b.Num_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // The inner join with the stock table drops lines whose part has no stock record.
        f.add("inner join %s st on b.CorpNo_=st.CorpNo_ and b.PartCode_=st.Code_ ", "PartStock");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("找不到进货订单", cdsTmp.eof());
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);

        //返回供应商名称
        BatchCache<SupInfoEntity> findSupBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            String supName = findSupBatch.getOrDefault(SupInfoEntity::getName_, dataOut.getString("SupCode_"));
            dataOut.setValue("SupName_", supName);
        }
        return true;
    }


    /**
     * For the cloud warehouse, finds the supplier by short name; if it is missing, creates it and
     * records the mapping remotely. Returns the local supplier code. The cloud company needs an
     * active access record (status_ 2), and the session user is switched to that record's
     * salesperson before any write.
     */
    public DataSet asyncSupInfo(IHandle handle, DataSet headIn) throws DataException, ServiceExecuteException {
        String csmCorpNo = headIn.getString("CorpNo_");

        //根据csm云仓账号获取相应的业务角色
        EntityOne<CsmAccessEntity> csmAccessEntity = EntityOne.open(handle, CsmAccessEntity.class, where -> {
                    where.eq("csm_corp_no_", csmCorpNo);
                    where.eq("status_", 2);
                })
                .isEmptyThrow(() -> new DataQueryException("该企业未接入云仓！"));

        EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
            where.eq("ShortName_", Utils.safeString(headIn.getString("ShortName_")));
        });

        //设置登陆用户为云仓绑定的业务员
        handle.getSession().setProperty("user_code", csmAccessEntity.dataSet().getString("sales_code_"));

        //查询供应商是否存在
        if (sup.isEmpty()) {
            // A new supplier is created through the supplier service from the incoming data, with
            // no linked company or entrust code and with isAsync set.
            DataRow row = new DataRow();
            row.copyValues(headIn.current());
            row.setValue("VineCorp_", null);
            row.setValue("isAsync", true);
            row.remove("EntrustCode_");

            //新增供应商
            DataSet dataOut = ScmServices.TAppSupInfo.Append.callLocal(handle, row).getDataOutElseThrow();
            String supCode = dataOut.head().getString("Code_");

            //调用企业云仓建立供应商对照关系
            CsmServices.SvrTranIS.updateContrastSup.callRemote(
                    new RemoteToken(handle, csmCorpNo),
                    DataRow.of("netCorpNo", handle.getCorpNo(), "netSupCode", supCode, "supCode", headIn.getString("Code_")));

            //返回结果
            return dataOut.setOk();
        } else {
            String supCode = sup.dataSet().getString("Code_");
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("Code_", supCode);
            return dataSet.setOk();
        }

    }

    /**
     * Same pattern for parts: creates the brand if it is missing, then finds the part by brand,
     * description and spec. A missing part is created in the access record's warehouse and its
     * mapping is recorded remotely. Returns the part data.
     */
    public DataSet asyncPartInfo(IHandle handle, DataSet headIn) throws DataQueryException, ServiceExecuteException {
        String csmCorpNo = headIn.getString("CorpNo_");

        //查询企业云仓账号与仓库的对应关系
        DataSet csmDataSet = EntityOne.open(handle, CsmAccessEntity.class, where -> {
                    where.eq("csm_corp_no_", csmCorpNo);
                    where.eq("status_", 2);
                })
                .isEmptyThrow(() -> new DataQueryException("该企业未接入云仓！"))
                .dataSet();

        String whCode = csmDataSet.getString("wh_code_");

        //设置登陆用户为云仓绑定的业务员
        handle.getSession().setProperty("user_code", csmDataSet.getString("sales_code_"));

        //判断是否存在此品牌
        DataSet brandData = ScmServices.TAppSCMBrand.Search.callLocal(handle, DataRow.of("Brand", headIn.getString("Brand_"))).getDataOutElseThrow();
        //不存在则新增品牌
        if (brandData.eof()) {
            ScmServices.TAppSCMBrand.Append.callLocal(handle, DataRow.of("Brand_", headIn.getString("Brand_")));
        }

        //查询商品是否存在
        EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, where -> {
            where.eq("Brand_", headIn.getString("Brand_"));
            where.eq("Desc_", headIn.getString("Desc_"));
            where.eq("Spec_", headIn.getString("Spec_"));
        });


        //若不存在则新增商品信息
        if (part.isEmpty()) {
            DataRow partRow = new DataRow();
            partRow.copyValues(headIn.current());
            partRow.setValue("CWCode_", whCode);

            DataRow headOut = StockServices.TAppPartStock.Append.callLocal(handle, partRow).getHeadOutElseThrow();
            DataSet partData = EntityOne
                    .open(handle, PartinfoEntity.class, headOut.getString("Code_"))
                    .dataSet();

            //建立对照
            CsmServices.SvrTranIS.updateContrastPart.callRemote(new RemoteToken(handle, csmCorpNo),
                    DataRow.of("netCorpNo", handle.getCorpNo(), "netPartCode", partData.getString("Code_"), "partCode", headIn.getString("Code_")));

            return partData.setOk();
        } else {
            return part.dataSet().setOk();
        }

    }

    //根据条形码打开进货单
    public DataSet scanBarcode(IHandle handle, DataRow headIn) throws TBNoNotFindException, PartNotFindException, DataException {
        // Opens a stock-in whose number was scanned as a barcode. It returns head fields plus
        // lines with a scan code and the quantity still to be put away.
        DataSet dataOut = new DataSet();
        String barCode = headIn.getString("barcode");
        if(Utils.isEmpty(barCode)){
            throw new DataValidateException("条形码失效，未找到对应的进货单号！");
        }

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        // Without AllowEof, an unknown number throws.
        OpenTranDetail(cdsTranH, cdsTranB,barCode,false);

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsTranH.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        dataOut.head().copyValues(cdsTranH.current(), "TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "SupCode_", "SupName_", "WHCode_");

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_"))
                    .isEmptyThrow(()->new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
            MysqlQuery dataDetail = new MysqlQuery(handle);
            // The quantity already put away is the sum of location details for this document and
            // part.
            dataDetail.add("select sum(num_) as Num from %s","t_part_region_detail");
            dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'",handle.getCorpNo(),barCode,cdsTranB.getString("PartCode_"));
            dataDetail.open();
            String scanCode;
            //扫描码优先级 条形码 > 追码 > 箱码 > 上一条形码
            if (!Utils.isEmpty(partinfoEntity.getBarcode_())) {
                scanCode = partinfoEntity.getBarcode_();
            } else if (!Utils.isEmpty(partinfoEntity.getIDCode_())) {
                scanCode = partinfoEntity.getIDCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getBoxCode_())) {
                scanCode = partinfoEntity.getBoxCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getOldBarcode_())) {
                scanCode = partinfoEntity.getOldBarcode_();
            } else {
                scanCode = "";
            }
            //扣除已理货的数量,避免重复理货
            cdsTranB.setValue("Barcode_", scanCode);
            cdsTranB.setValue("DescSpec_", cdsTranB.getString("Desc_") + "，" + cdsTranB.getString("Spec_"));
            // Remaining is line quantity minus put-away quantity, e.g. 10 received and 6 placed
            // leaves 4. The query's Num_ is only overwritten in memory.
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));
            dataOut.append();
            dataOut.copyRecord(cdsTranB.current(), "TBNo_", "It_", "PartCode_", "DescSpec_", "Num_", "OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_");
        }
        return dataOut.setOk();
    }

    /**
     * Creates a material issue (BA) for an outsourced supplier from a confirmed stock-in. Each
     * line is expanded through the BOM into components, merged by component and production order
     * number, and issued from the supplier's outsourcing warehouse. The BA head's ManageNo_ is the
     * stock-in number, which searchBA uses to block a second issue and to block cancellation.
     */
    public DataSet createBA(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            String deptCode = headIn.getString("DeptCode_");
            DataValidateException.stopRun("进货单号不允许为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("领料部门为空！请重新选择！", Utils.isEmpty(deptCode));
            if ("224023".equals(handle.getCorpNo())) {
                EntityOne.open(handle, ReceiveDispatchEntity.class, new String[]{headIn.getString("RDCode_")}).isEmptyThrow(() -> new DataQueryException("选择的收发类别不存在！请重新选择！"));
            }

            // Refuses when a non-voided issue already exists for this stock-in.
            this.searchBA(handle, tbNo);
            EntityOne<Trana2h> TranH = EntityOne.open(handle, Trana2h.class, (where) -> {
                where.eq("TBNo_", tbNo);
                where.eq("Status_", 1);
            }).isEmptyThrow(() -> new DataQueryException(String.format("进货单 %s 还未生效，请生效后再生成领料单！", tbNo)));
            EntityMany<Trana2b> TranB = EntityMany.open(handle, Trana2b.class, tbNo).isEmptyThrow(() -> new DataQueryException(String.format("进货单 %s 没有单身明细，无法生成领料单！", tbNo)));
            String supCode = TranH.get().getSupCode_();
            // The supplier must exist and have an outsourcing warehouse; either missing case
            // throws.
            String cwCode = EntityOne.open(handle, SupInfoEntity.class, new String[]{supCode}).getElseThrow(() -> new DataQueryException(String.format("供应商代码 %s 对应的供应商不存在！", supCode))).getCWCode_().orElseThrow(() -> new DataQueryException(String.format("委外供应商 %s 对应的委外仓别为空，请先在供应商资料维护委外仓别！", supCode)));
            DataValidateException.stopRun(String.format("委外供应商 %s 对应的委外仓别为空，请先在供应商资料维护委外仓别！", supCode), Utils.isEmpty(cwCode));
            // Purchase numbers and line numbers of all stock-in lines, used to fetch the final
            // purchase lines that carry production order links.
            List<Object[]> purNos = (List) TranB.stream().map((m) -> {
                return new Object[]{m.getPurNo_(), m.getPurIt_()};
            }).collect(Collectors.toList());
            DataSet dataPur = new DataSet();
            if (!Utils.isEmpty(purNos)) {
                EntityMany<Purb> entityPur = EntityMany.open(handle, Purb.class, (where) -> {
                    where.inGroup(Arrays.asList(new String[]{"TBNo_", "It_"}), purNos);
                    where.eq("Final_", true);
                });
                dataPur = entityPur.dataSet();
            }

            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            String BANo;
            if (Utils.isEmpty(corpCode)) {
                BANo = BuildTBNo.CreateOfTB(this, TBType.BA);
            } else {
                BANo = BuildTBNo.CreateOfTB(this, TBType.BA, corpCode);
            }

            // A newly generated number that already exists aborts the call instead of overwriting
            // the existing issue.
            EntityOne<Tranc2hEntity> entityBAH = EntityOne.open(handle, Tranc2hEntity.class, new String[]{BANo}).isPresentThrow(() -> new DataQueryException(String.format("领料单号 %s 已存在!", BANo)));
            entityBAH.orElseInsert((item) -> {
                item.setTB_(TBType.BA.name());
                item.setTBNo_(BANo);
                item.setID_(Utils.newGuid());
                item.setDeptCode_(deptCode);
                item.setStatus_(0);
                item.setExRate_(1.0D);
                item.setTOriAmount_(0.0D);
                item.setFinal_(false);
                item.setTax_(0.0D);
                item.setPayType_(1);
                item.setTBDate_(new FastDate());
                item.setCurrency_("CNY");
                item.setCostCorpNo_(corpCode);
                item.setWHCode_(cwCode);
                item.setManageNo_(tbNo);
                item.setRDCode_(headIn.getString("RDCode_"));
            });
            EntityMany<Tranc2bEntity> entityBAB = EntityMany.open(handle, Tranc2bEntity.class, new String[]{BANo});
            Iterator iterator = TranB.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    Trana2b trana2b = (Trana2b) iterator.next();
                    String partCode = trana2b.getPartCode_();
                    double num = trana2b.getNum_();
                    String purNo = trana2b.getPurNo_();
                    int purIt = trana2b.getPurIt_();
                    String ordNo = "";
                    String ordIt = "";
                    if (dataPur.locate("TBNo_;It_", new Object[]{purNo, purIt})) {
                        ordNo = dataPur.getString("ODNo_");
                        ordIt = dataPur.getString("ODIt_");
                    }

                    String ordNo1 = ordNo;
                    String ordIt1 = ordIt;
                    // The BOM export expands the line's part and quantity for this supplier into
                    // component rows with quantities.
                    DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(new Object[]{"product", partCode, "makeNum", num, "cusCode", supCode})).getDataOutElseThrow();

                    while (dsDetail.fetch()) {
                        String BACode = dsDetail.getString("PartCode_");
                        EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, new String[]{BACode}).isEmptyThrow(() -> new PartNotFindException(BACode));
                        // A component already issued for the same production order is merged: its
                        // quantity is added, then boxes and amount are recomputed. E.g. 5 + 3
                        // gives Num_ 8, which at Rate1_ 4 is Num1_ 2.
                        if (entityBAB.dataSet().locate("PartCode_;OrdNo_", new Object[]{BACode, ordNo})) {
                            entityBAB.updateAll((item) -> {
                                if (item.getPartCode_().equals(BACode) && item.getOrdNo_().equals(ordNo1)) {
                                    item.setNum_(Utils.roundTo(item.getNum_() + dsDetail.getDouble("Num_"), -4));
                                    item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                                    item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));
                                    if ("224023".equals(this.getCorpNo()) && item.getAxleNum_() != 0.0D) {
                                        // Company-specific weight and length: SingleWeight_ = Num_
                                        // / AxleNum_ to two decimals, and SingleLength_ =
                                        // ceil(weight × 1000 / Volume_ × 1000). E.g. 50 over 5
                                        // axles gives 10, and with Volume_ 8 the length is
                                        // 1,250,000.
                                        item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                                        if (part.get().getVolume_() != null && part.get().getVolume_() != 0.0D) {
                                            item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000.0D / part.get().getVolume_() * 1000.0D));
                                        }
                                    }

                                }
                            });
                        } else {
                            entityBAB.insert((item) -> {
                                item.setTBNo_(BANo);
                                // New component lines are numbered after the current line count;
                                // the box rate falls back to 1 when the part has none.
                                item.setIt_(entityBAB.dataSet().size() + 1);
                                item.setPartCode_(BACode);
                                item.setCWCode_(cwCode);
                                item.setDesc_(part.get().getDesc_());
                                item.setSpec_(part.get().getSpec_());
                                item.setUnit_(part.get().getUnit_());
                                item.setNum_(dsDetail.getDouble("Num_"));
                                item.setRate1_(part.get().getBoxNum_() == 0.0D ? 1.0D : part.get().getBoxNum_());
                                item.setNum1_(Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                                item.setCostUP_(part.get().getCostUP_());
                                item.setOriUP_(part.get().getInUP_());
                                item.setCurStock_(GetStockDetail.getStockNum(this, BACode, cwCode));
                                item.setOriAmount_(Utils.roundTo(item.getNum_() * item.getOriUP_(), -2));
                                item.setOrdNo_(ordNo1);
                                // 未关联订单时单序为空，按 0 处理
                                item.setOrdIt_(Utils.isEmpty(ordIt1) ? 0 : Integer.valueOf(ordIt1));
                                item.setProcCode_(dsDetail.getString("ProcCode_"));
                                item.setRemark_(dsDetail.getString("Remark_"));
                                if ("224023".equals(this.getCorpNo())) {
                                    item.setAxleNum_(dsDetail.getDouble("AxleNum_"));
                                    if (item.getAxleNum_() != 0.0D) {
                                        item.setSingleWeight_(Utils.roundTo(item.getNum_() / item.getAxleNum_(), -2));
                                        if (part.get().getVolume_() != null && part.get().getVolume_() != 0.0D) {
                                            item.setSingleLength_((double) Utils.ceil(item.getSingleWeight_() * 1000.0D / part.get().getVolume_() * 1000.0D));
                                        }
                                    }

                                }
                            });
                        }
                    }
                }

                // Having no component lines at all aborts before commit.
                if (entityBAB.dataSet().eof()) {
                    throw new DataQueryException("该进货单没有可生成领料单的明细！");
                }

                tx.commit();
                return entityBAH.dataSet().setState(1);
            }
        }
    }

    /**
     * Throws, with a link to the issue, when a non-voided material issue references this stock-in
     * number.
     */
    private void searchBA(IHandle handle, String tbNo) throws DataValidateException {
        EntityOne<Tranc2hEntity> entityBA = EntityOne.open(handle, Tranc2hEntity.class, (where) -> {
            where.eq("ManageNo_", tbNo);
            where.gt("Status_", -1);
        });
        if (entityBA.isPresent()) {
            StringBuilder msg = new StringBuilder("该进货单已生成如下领料单，请先将该领料单作废：");
            msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", entityBA.get().getTBNo_(), entityBA.get().getTBNo_()));
            throw new DataValidateException(msg.toString());
        }
    }

    /**
     * Deletes box/lot detail rows for a document and part, narrowed to one order number when
     * OrdNo_ is given.
     */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("料号不允许为空！", Utils.isEmpty(partCode));

        EntityMany.open(handle, ProdayDetailEntity.class, (where) -> {
            where.eq("TBNo_", tbNo).eq("PartCode_", partCode);
            if (headIn.hasValue("OrdNo_")) {
                where.eq("OrdNo_", headIn.getString("OrdNo_"));
            }
        }).deleteAll();

        return new DataSet().setOk();
    }


    /**
     * Inserts a free copy of one line directly after it. It reloads the document, refuses gift
     * lines and parts that already have a gift line, shifts later lines up by one, and saves
     * through modify. The copy has quantity 1, all of it free, no amount and no purchase link.
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")})
    public boolean copyBody(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        // 获取数据
        dataIn().head().setValue("TBNo_", tbNo);
        download();
        DataSet dataOut = dataOut();

        // 检查赠品是否存在
        Map<String, List<DataRow>> map = dataOut.records().stream().collect(Collectors.groupingBy(item -> String.join("`", item.getString("PartCode_"), item.getBoolean("IsFree_") ? "true" : "false")));

        // 复制当前记录给一个新变量
        DataRow copyRow = new DataRow();

        // The map built above groups lines by part and free flag, so a paid line can find an
        // existing gift for the same part with one lookup.
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getInt("It_") == it) {
                if (dataOut.getBoolean("IsFree_")) {
                    throw new DataQueryException("赠品不允许复制");
                }

                List<DataRow> records = map.get(String.join("`", dataOut.getString("PartCode_"), "true"));
                if (records != null && records.size() > 0) {
                    DataRow record = records.get(0);
                    throw new DataQueryException(String.format("商品编号：%s 已存在赠品，赠品序为：%s", record.getString("PartCode_"), record.getInt("It_")));
                }

                DataRow dataRow = dataOut.current();
                copyRow.copyValues(dataRow);

                copyRow.setValue("It_", it + 1);

                copyRow.setValue("Num_", 1);
                copyRow.setValue("Num1_", 1);
                copyRow.setValue("SpareNum_", 1);
                copyRow.setValue("OriAmount_", 0);
                copyRow.setValue("PurNo_", null);
                copyRow.setValue("PurIt_", 0);
            } else if (dataOut.getInt("It_") > it) {
                dataOut.setValue("It_", dataOut.getInt("It_") + 1);
            }
        }
        dataOut.append().copyRecord(copyRow);

        // Sorting by number and line puts the copy in place before the rows become Save's input.
        dataOut.setSort(new String[]{"TBNo_", "It_"});

        dataIn().appendDataSet(dataOut);
        dataIn().head().copyValues(dataOut.head());

        // modify rechecks the update right, and Save then deletes and re-inserts all lines.
        this.modify();

        return true;
    }


    /**
     * Lists a cloud supplier's outbound documents that this company can receive, with this company
     * named as customer.
     */
    @DataValidate(value = "RemoteCorpNo_", message = "云仓供应商不允许为空")
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取云仓供应商
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        // RemoteCorpNo_ is expected as two parts separated by a backtick, the second being the
        // cloud supplier's company. This company is sent as the customer, along with its customer
        // code at that supplier.
        headIn.setValue("CusCorpNo_", getCorpNo());

        // 根据供应商获取客户代码
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);

        // 远程获取数据
        ServiceSign svr = CsmServices.SvrTranOS.searchOSToAB.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        // 领退料则不需要过滤
        if (!headIn.getBoolean("IsReturn_")) {
            // Unless the query is for returns, documents already used as the supplier sales number
            // on a non-voided stock-in are removed from the result.
            while (dataOut.fetch()) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select h.TBNo_ from %s h", "TranA2H");
                ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
                ds.add("where b.CorpNo_='%s' and b.SupBCNo_='%s'", handle.getCorpNo(), Utils.safeString(dataOut.getString("TBNo_")));
                ds.add("and h.Status_>-1");
                ds.setMaximum(1);
                ds.openReadonly();

                if (!ds.eof()) {
                    // 排除掉已使用了的单据
                    dataOut.delete();
                }
            }
        }

        return dataOut.setOk();
    }

    @DataValidate(value = "RemoteCorpNo_", message = "云仓供应商不允许为空")
    public DataSet searchOSDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取云仓供应商
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        // Same request preparation as searchOSToAB, but the remote call returns document lines.
        headIn.setValue("CusCorpNo_", getCorpNo());

        // 根据供应商获取客户代码
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);

        // 远程获取数据
        ServiceSign svr = CsmServices.SvrTranOS.searchOSDetail.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        DataSet dataOut = svr.dataOut();

        // 领退料则不需要过滤
        if (!headIn.getBoolean("IsReturn_")) {
            // Unless the query is for returns, lines already imported into a confirmed stock-in
            // line with the same sales number and line are removed.
            while (dataOut.fetch()) {
                EntityMany<Trana2b> entityMany = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                    where.eq("SupBCIt_", dataOut.getInt("It_"));
                    where.eq("Final_", true);
                });
                if (entityMany.isPresent()) {
                    dataOut.delete();
                }
            }
        }

        return dataOut.setOk();
    }

    /*
     * 按法人分组创建进帐单
     *
     * @param dataIn 1.PartCode_ 2.Num_ 3.SpareNum_ 4.CorpNo_
     *
     * @return 返回进帐单号
     */
    public DataSet createABFromOS(IHandle handle, DataSet dataIn)
            throws PartNotFindException, DataValidateException, CorpNotFindException {
        // Creates one stock-in per supplier company from cloud-warehouse lines. Rows are sorted by
        // CorpNo_, and a document is built up while the company stays the same. It is submitted
        // through the stock-in append service when the company changes and after the last row. All
        // documents are created in one transaction, and the output lists each new ABNo_.
        String recCode = dataIn.head().getString("SupCode_");
        DataSet dataAB = new DataSet(), dataOut = new DataSet();
        DataRow headIn = dataAB.head();
        // With line warehouses enabled, each line takes its part's warehouse; otherwise it takes
        // the default inbound warehouse, which is the user setting or else the company default.
        boolean cwctrl = EnableTranDetailCW.isOn(handle);
        String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
        if (Utils.isEmpty(whCode)) {
            whCode = DefaultCWCode.getString(handle);
        }
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        String oldCorpNo = "";
        SupInfoEntity supInfo = null;
        dataIn.setSort("CorpNo_");
        try (Transaction tx = new Transaction(handle)) {
            for (dataIn.first(); dataIn.fetch(); ) {
                if (!oldCorpNo.equals(dataIn.getString("CorpNo_"))) {
                    // When the company changes with lines pending, those lines are submitted first
                    // and dataAB is cleared for the next supplier.
                    if (!dataAB.eof()) {
                        // 新增 进帐单
                        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                        if (svr.isFail())
                            throw new DataValidateException(svr.message());
                        dataOut.append();
                        dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
                        dataAB.clear();
                    }
                    // 读取供应商信息
                    supInfo = this.getSupCode(handle, dataIn.getString("CorpNo_"));
                }
                // Head values are rewritten for every row; they depend only on the current
                // supplier and the input head.
                headIn.setValue("SupCode_", supInfo.getCode_());
                headIn.setValue("RecCode_", recCode);
                headIn.setValue("SupBCNo_", dataIn.head().getString("SupBCNo_"));
                headIn.setValue("FastMail_", dataIn.head().getString("FastMail_"));
                headIn.setValue("Logistics_", dataIn.head().getString("Logistics_"));
                if (isOrderMenu) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // The exchange rate is the currency's latest rate, or 1 when the currency is not
                // found.
                headIn.setValue("ExRate_",
                        EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                                .map(CurrencyHeadEntity::getNewRate_)
                                .orElse(1.0));
                headIn.setValue("WHCode_", whCode);
                headIn.setValue("PayType_", 1);
                headIn.setValue("Tax_", 0);// 是否含税
                headIn.setValue("TOriAmount_", 0);// 原币含税合计
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);

                // 读取产品资料
                PartinfoEntity partInfo = EntityQuery
                        .findOne(handle, PartinfoEntity.class, dataIn.getString("PartCode_"))
                        .orElseThrow(() -> new PartNotFindException(dataIn.getString("PartCode_")));

                // 开始处理单身
                dataAB.append();
                // Line numbers restart at 1 for each document, because dataAB is cleared between
                // companies.
                dataAB.setValue("It_", dataAB.recNo());
                dataAB.copyRecord(dataIn.current(),
                        new String[]{"PartCode_", "SupBCNo_", "SupBCIt_", "Remark_"});
                dataAB.setValue("Desc_", partInfo.getDesc_());
                dataAB.setValue("Spec_", partInfo.getSpec_());
                dataAB.setValue("Unit_", partInfo.getUnit_());
                dataAB.setValue("Unit1_", partInfo.getBoxUnit_());
                // A part without a box rate gets 1, so Num1_ = Num_ / Rate1_ never divides by
                // zero.
                dataAB.setValue("Rate1_", partInfo.getBoxNum_() == 0.0 ? 1 : partInfo.getBoxNum_());
                dataAB.setValue("GoodUP_", partInfo.getInUP_());
                dataAB.setValue("OriUP_", partInfo.getInUP_());
                dataAB.setValue("Discount_", 1);
                dataAB.setValue("Num_", dataIn.getDouble("Num_"));
                dataAB.setValue("Num1_", dataAB.getDouble("Num_") / dataAB.getDouble("Rate1_"));
                dataAB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                dataAB.setValue("UPControl_", partInfo.getUPControl_());
                dataAB.setValue("CWCode_", cwctrl ? partInfo.getCWCode_() : whCode);
                // Gift rows (SpareNum_ above zero) get no amount; other rows get Num_ × OriUP_,
                // rounded by currency in multi-currency mode.
                if (dataIn.getDouble("SpareNum_") > 0) {
                    dataAB.setValue("OriAmount_", 0);
                } else if (isOrderMenu) {
                    dataAB.setValue("OriAmount_", currencyRate.formatAmount(handle, headIn.getString("Currency_"),
                            dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_")));
                } else {
                    dataAB.setValue("OriAmount_", dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_"));
                }
                oldCorpNo = dataIn.getString("CorpNo_");
            }

            if (!dataAB.eof()) {
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                if (svr.isFail())
                    throw new DataValidateException(svr.message());
                dataOut.append();
                dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
            }

            // The commit covers every document created by the append calls.
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Finds the local supplier linked to a company, creating one from the company's profile when
     * none exists, with a new S-prefixed code and marked final and enabled. An unknown company
     * throws.
     */
    private SupInfoEntity getSupCode(IHandle handle, String supCorpNo) throws CorpNotFindException {
        OurInfoEntity ourInfo = OurInfoList.get(supCorpNo)
                .orElseThrow(() -> new CorpNotFindException(supCorpNo));

        EntityOne<SupInfoEntity> cdsTmp = EntityOne.open(this, SupInfoEntity.class, where -> where.eq("VineCorp_", supCorpNo));
        cdsTmp.orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setCode_(ScmTools.createCustomerNo(this, "S"));
            item.setShortName_(ourInfo.getShortName_());
            item.setName_(ourInfo.getName_());
            item.setCurrency_(ourInfo.getCurrency_());
            item.setInitAmount_(0.0);
            item.setContact_(ourInfo.getContact_());
            item.setAddress_(ourInfo.getAddress_());
            item.setTel1_(ourInfo.getTel_());
            item.setSalesCode_(handle.getUserCode());
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setVineCorp_(supCorpNo);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setFinal_(true);
            item.setAccredit_(3);
            item.setRemark_("从云仓进货导入生成");
        });
        return cdsTmp.get();
    }

    /**
     * 供客户帐套导入本帐套（上游）的销售单：head 中 TBNo_ 为销售单号，CusCorpNo_ 为客户帐套；
     * 返回已生效销售单的明细，PartCode_ 为客户的料号，客户未登记对应商品时 SupBCPartCode_ 为空
     */
    @Override
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow head) {
        // Builds the result with SQL. SupBCPartCode_ is null when the customer has neither a
        // mapped part nor a part with the same code. PartCode_ is the mapped customer part when
        // one exists, otherwise the same code. Only confirmed sales documents (Status_ 1) are
        // returned.
        String tbNo = head.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("销售单号不允许为空！");
        String cusCorpNo = Utils.safeString(head.getString("CusCorpNo_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_ as SupBCNo_,b.It_ as SupBCIt_,");
        ds.add("case when coalesce(pc.CusPart_,pi.Code_) is null then null else b.PartCode_ end as SupBCPartCode_,");
        ds.add("coalesce(pc.CusPart_,pi.Code_) as PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,");
        ds.add("b.Rate1_,b.Num1_,b.Unit1_,b.OriUP_,b.UPControl_,b.Remark_,b.OrdNo_,b.OrdIt_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        ds.add("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", cusCorpNo);
        ds.add("left join %s pi on pi.CorpNo_='%s' and pi.Code_=b.PartCode_", "PartInfo", cusCorpNo);
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", Utils.safeString(handle.getCorpNo()),
                Utils.safeString(tbNo));
        // The customer on the sales document must be one whose linked company is the requesting
        // company.
        ds.add("and h.CusCode_ in (select Code_ from %s where CorpNo_=h.CorpNo_ and VineCorp_='%s')", "cusinfo",
                cusCorpNo);
        ds.add("order by b.It_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 通过批次查询对应申请单：dataSet 的单头或各行的 LotNo_ 为批号，返回各批号的明细及其申请单号 OrdNo_、序号 OrdIt_
     */
    @Override
    public DataSet searchSupBCLotNo(IHandle handle, DataSet taskId) {
        // The set removes lot numbers given in both the head and the rows. If no lot number is
        // given at all, a failure result is returned instead of an exception.
        Set<String> lotNos = new HashSet<>();
        if (taskId.head().hasValue("LotNo_"))
            lotNos.add(taskId.head().getString("LotNo_"));
        for (DataRow row : taskId) {
            if (row.hasValue("LotNo_"))
                lotNos.add(row.getString("LotNo_"));
        }
        if (lotNos.isEmpty())
            return new DataSet().setState(0).setMessage("批号不允许为空！");
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select d.LotNo_,d.BoxNo_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.PartCode_,p.Desc_,p.Spec_,d.Num_,");
        bq.add("h.TBDate_,h.SupCode_,h.Status_");
        bq.add("from %s d", "t_proday_detail");
        bq.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        bq.add("left join %s h on h.CorpNo_=d.CorpNo_ and h.TBNo_=d.OrdNo_", "PurH");
        bq.byField("d.CorpNo_", handle.getCorpNo());
        // Purchase heads are left-joined, so detail rows whose order number is not a purchase
        // order are still returned, with empty head fields.
        bq.byRange("d.LotNo_", lotNos.toArray());
        bq.setOrderText("order by d.LotNo_,d.OrdNo_,d.OrdIt_");
        return bq.openReadonly().setOk().disableStorage();
    }
}
