/*
 * Handles retail slips of type BE, which keep one header row in TranB2H and numbered line rows in
 * TranB2B, through public service methods that read dataIn() and fill dataOut(). Saving goes to
 * TranBESave. The download, search and print methods read a slip and add customer, member-card and
 * user names to it. update_status sends status changes to the private UpdateStatus0, UpdateStatus1
 * and UpdateStatus3. These open the slip through OpenTranDetail and post stock, member balance,
 * credit line and bank entries through one UpdateManager. Other methods cover terminal scan
 * buffers, waybills, sales summaries, and copying or importing slips. The status methods commit
 * their Transaction only when the private step returns true; update_status_0 and update_status_1
 * then queue finance and cost jobs.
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
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.corp.ReportTranBETel;
import site.obvoro.common.admin.options.corp.ReportTranBETitle;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AppTranOutTool;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ErrorListException;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.CrmTools;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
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
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.mall.MimrcMallUserOrder;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.mall.diaoyou.integral.IntegralQueue;
import site.obvoro.common.mall.diaoyou.material.MaterialQueue;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.queue.QueueAR;
import site.obvoro.common.queue.QueueCR;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.logistics.ILogisticsRequest;
import site.obvoro.logistics.LogisticsFactoryImpl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BC;
import site.obvoro.stock.lotNo.LotNo_BE;

/**
 * Prototype scope gives every lookup of this bean a new instance, so the dataIn()/dataOut() pair a
 * method works on belongs to that one call rather than being shared between requests.
 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /**
     * Checks the "insert" action on "sell.stock.out.retail" before any save work. A refusal is
     * returned through fail() with a message naming this class and method, not thrown, and
     * TranBESave is never built.
     */
    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "insert"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));

        var save = new TranBESave(this);
        return save.append();
    }

    /**
     * Same gate as append, but for the "update" action. Loading, validating and rewriting the slip
     * all happen inside TranBESave.modify.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, CusNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));

        var save = new TranBESave(this);
        return save.modify();
    }

    /**
     * Loads one slip for editing: the header goes to dataOut().head() and the lines become rows.
     * OpenTranDetail throws TBNoNotFindException when no header row matches the number, so nothing
     * is written to dataOut in that case.
     */
    public boolean download() throws TBNoNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
        MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体
        String tbNo = headIn.getString("TBNo_"); // 获得订单单号
        // A blank slip number is rejected before any query runs, so OpenTranDetail never gets an
        // empty key.
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException("单号为空，请重新进入单据！");
        }
        // Leaves cdsTranH on the header row and cdsTranB on all lines ordered by It_. Both are
        // read below without further positioning.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        this.dataOut().head().copyValues(cdsTranH.current());

        String cardNo = cdsTranH.getString("CardNo_");

        // An empty CardNo_ skips the card lookup. A card number with no matching VipCardEntity
        // leaves every member field unset, without an error.
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);

            if (vipcard != null) {
                dataOut().head().setValue("VipCardInfo_", vipcard.getName_() + "," + vipcard.getPhone_());
                dataOut().head().setValue("VipName_", vipcard.getName_());
                dataOut().head().setValue("VipPhone_", vipcard.getPhone_());
                dataOut().head().setValue("Discount_", vipcard.getDiscount_());
                dataOut().head().setValue("IntegralRate_", vipcard.getIntegralRate_());
                dataOut().head().setValue("Exchange_", vipcard.getExchange_());
                dataOut().head().setValue("DisAcountType_", vipcard.getDisAcountType_());
                dataOut().head().setValue("Values_", vipcard.getValues_());
                dataOut().head().setValue("UseValues_", vipcard.getUseValues_());
            }
        }
        // The default member card is asked for even when the slip has no card. If that call fails,
        // the method returns false with the service's message, though the header values are
        // already copied into dataOut.
        ServiceSign getDefVipCardSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
        if (getDefVipCardSvr.isFail()) {
            dataOut().setMessage(getDefVipCardSvr.message());
            return false;
        }
        DataSet dataOut = getDefVipCardSvr.dataOut();
        String defVipCard = dataOut.head().getString("CardNo_");
        // isNotDefVip is true whenever the slip's card number differs from the default card number
        // returned above, including when the slip's card is empty and the default is not.
        dataOut().head().setValue("isNotDefVip", !cardNo.equals(defVipCard));
        // One BatchCache instance is reused for the customer, the receiver and the fast-pay corp,
        // which are three lookups on the same entity with different codes taken from the header.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("FastName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));

        String salesCode = cdsTranH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", UserList.getName(salesCode));

        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        // IsFree_ is declared on the output set before the lines are appended, so every appended
        // row has the column the loop below fills.
        dataOut().fields().add("IsFree_");
        dataOut().appendDataSet(cdsTranB);

        dataOut().first();
        double totalAmount = 0;
        while (dataOut().fetch()) {
            // 计算数量大单位
            if ((dataOut().getDouble("Num1_") == 0) && (dataOut().getDouble("Rate1_") != 0))
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            totalAmount += dataOut().getDouble("Num_") * dataOut().getDouble("GoodUP_");
        }
        dataOut().head().setValue("totalAmount", totalAmount);
        return true;
    }

    /**
     * Lists slip headers matching the filters in the input head. Every row also gets customer,
     * card and user names and ObjType_, and the result set is returned directly instead of going
     * through dataOut().
     */
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        // The corp filter and the TB_ = BE filter below are always applied. Every other condition
        // is added only when its input key has a value.
        builder.byField("bh.CorpNo_", this.getCorpNo());
        // Only TBDate_From is tested. TBDate_To is read as it stands and passed to byBetween as
        // the upper bound.
        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("bh.TB_", TBType.BE.name());
        if (headIn.hasValue("CusCode_"))
            builder.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("CardNo_"))
            builder.byField("bh.CardNo_", headIn.getString("CardNo_"));
        if (headIn.hasValue("TBNo_"))
            builder.byField("bh.TBNo_", headIn.getString("TBNo_"));
        // app user
        if (ShowAllCus.isOn(this)) {
            // When ShowAllCus is on, AppUser_ is an optional filter. When it is off, the else
            // branch ignores any AppUser_ input and restricts rows to slips entered by the current
            // user.
            if (headIn.hasValue("AppUser_"))
                builder.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else
            builder.byField("bh.AppUser_", this.getUserCode());

        if (headIn.hasValue("SalesCode_"))
            builder.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("PayType_"))
            builder.byField("bh.PayType_", headIn.getInt("PayType_"));
        // 订单类型
        if (headIn.hasValue("OrdType_")) {
            builder.byField("bh.OrdType_", headIn.getInt("OrdType_"));
        }
        // 订单渠道
        if (headIn.hasValue("OrderChannel_")) {
            builder.byField("bh.OrderChannel_", headIn.getString("OrderChannel_"));
        }
        if (headIn.hasValue("FastMail_")) {
            builder.byField("bh.FastMail_", headIn.getString("FastMail_"));
        }
        // A Status_ above -2 matches exactly, so 0 gives cancelled slips and 1 gives effective
        // ones. A value of -2 or below matches every status above -1, which returns both 0 and 1
        // but never -1.
        if (headIn.hasValue("Status_")) {
            // 小于等于-2时查询所有非作废的单据
            if (headIn.getInt("Status_") > -2) {
                builder.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                builder.byParam("bh.Status_>-1");
            }
        }
        // PrintTimes_ 0 selects slips never printed. Any other input value selects slips printed
        // at least once, whatever the count asked for.
        if (headIn.hasValue("PrintTimes_")) {
            if (headIn.getInt("PrintTimes_") == 0) {
                builder.byField("bh.PrintTimes_", 0);
            } else {
                builder.byParam("bh.PrintTimes_ > 0");
            }
        }
        if (headIn.hasValue("Logistics_")) {
            builder.byField("bh.Logistics_", headIn.getString("Logistics_"));
        }
        if (headIn.hasValue("Contact_")) {
            builder.byField("bh.Contact_", headIn.getString("Contact_"));
        }
        if (headIn.hasValue("Tel_")) {
            builder.byField("bh.Tel_", headIn.getString("Tel_"));
        }
        // FastMailEmpty 0 keeps slips whose tracking number is null or empty, and 1 keeps those
        // that have one. Any other value adds no condition.
        if (headIn.hasValue("FastMailEmpty")) {
            if (headIn.getInt("FastMailEmpty") == 0)
                builder.byParam("IFNULL(FastMail_,'')=''");
            else if (headIn.getInt("FastMailEmpty") == 1)
                builder.byParam("IFNULL(FastMail_,'')<>''");
        }
        // HideHistory fills ADay with a day count when history hiding is on. Slips dated earlier
        // than today minus that many days are then excluded; ADay 30 keeps only slips dated within
        // the last 30 days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            builder.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -1 * ADay.getInt()).toString()));
        }

        String searchText = headIn.getString("SearchText_");
        // The same search text is matched through byLink against nine header columns, from
        // ManageNo_ to FastMail_.
        if (headIn.hasValue("SearchText_")) {
            String[] links = new String[] { "bh.ManageNo_", "bh.Remark_", "bh.CardNo_", "bh.Contact_",
                    "bh.Tel_", "bh.Address_", "bh.OrderChannel_", "bh.Logistics_", "bh.FastMail_" };
            builder.byLink(links, searchText);
        }

        // 按管理编号查询
        if (headIn.hasValue("ManageNo_")) {
            builder.byField("bh.ManageNo_", headIn.getString("ManageNo_"));
        }

        // With user accredit enabled, the SQL cap is raised to 50000 so the later
        // UserAccreditVirautl.filter works on a large candidate set. maxRecord (default 100, or
        // MaxRecord_) is then passed to that filter instead of the query.
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);

        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_")) {
            maxRecord = headIn.getInt("MaxRecord_");
        }

        builder.setMaximum(enableUserAccredit ? 50000 : maxRecord);//启用用户授信的，查询所有数据

        // 按仓库过滤
        if (headIn.hasValue("WHCode_")) {
            builder.byField("bh.WHCode_", headIn.getString("WHCode_"));
        }

        // The table is aliased bh, which is why every filter above is written with the bh. prefix.
        builder.add("select bh.* from %s bh", "TranB2H");
        builder.setOrderText("order by bh.TBNo_,bh.TBDate_");

        // The query is opened read-only. The loop below only adds display columns to the rows that
        // are returned.
        SqlQuery query = builder.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);
        // For each row, ObjType_ and CusName come from the customer cache, with CusName falling
        // back to the raw code. CardName_ and CardName both get the card's name or, failing that,
        // the card number. AppName, UpdateName and SalesName_ are resolved through UserList.
        for (query.first(); query.fetch(); ) {
            String cusCode = query.getString("CusCode_");
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                query.setValue("ObjType_", cusInfo.getObjType_());
                query.setValue("CusName", cusInfo.getShortName_());
            }, () -> query.setValue("CusName", cusCode));
            String vipcard = query.getString("CardNo_");
            cardCache.get(vipcard).ifPresentOrElse(item -> {
                query.setValue("CardName_", item.getName_());
                query.setValue("CardName", item.getName_());
            }, () -> {
                query.setValue("CardName_", vipcard);
                query.setValue("CardName", vipcard);
            });
            String appUser = query.getString("AppUser_");
            query.setValue("AppName", UserList.getName(appUser));
            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName", UserList.getName(updateUser));
            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", UserList.getName(salesCode));
        }

        // This filter runs after the loop because it keys on the ObjType_ column that the loop has
        // just filled from the customer cache.
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);

        // 指定帐套按单号倒序显示
        if ("152025".equals(this.getCorpNo())) {
            // For one corp code only, the rows are re-sorted in memory by descending slip number,
            // replacing the ascending TBNo_ order from SQL.
            query.setSort(new String[]{"TBNo_ DESC"});
        }
        return query.setState(1).disableStorage();
    }


    // 状态修改：-1 作废，0 撤销，1 生效
    public boolean update_status() throws ServiceException, DataException {
        // Sends the requested Status_ to one of three handlers: -1 voids, 0 cancels and 1 makes
        // the slip effective. Each handler first needs its own passport right here (recycle,
        // cancel or finish), then checks SecurityPolice again with its own action name. Any other
        // value fails with the received number in the message.
        DataRow headIn = this.dataIn().head();
        int status = headIn.getInt("Status_");
        switch (status) {
            case -1:
                PassportRecord ps1 = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun("您没有零售单作废权限，不允许作废！", !ps1.isRecycle());
                return update_status_3();

            case 0:
                PassportRecord ps2 = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun("您没有零售单撤销权限，不允许撤销！", !ps2.isCancel());
                return update_status_0();

            case 1:
                PassportRecord ps3 = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun("您没有零售单生效权限，不允许生效！", !ps3.isFinish());
                return update_status_1();

            default:
                return fail("错误的调用方式，NewStatus = " + Utils.intToStr(status));
        }
    }


    // 撤销
    public boolean update_status_0() throws ServiceException, DataException {
        // Requires the "cancel" action. The transaction wraps only the reversal in UpdateStatus0;
        // the finance and cost queue jobs further down run after the commit.
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "cancel"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "update_status_0"));

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        boolean result;
        // The commit happens only when UpdateStatus0 returns true. A false result or an exception
        // leaves the transaction uncommitted when try-with-resources closes it.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
            MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体

            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result)
                tx.commit();
        }

        // 不是手动建立的单据，或金额不为0，就进行作废处理
        if (result) {
            // Reads back the head UpdateStatus0 wrote: createType, plus PayAmount_ as cash plus
            // bank. A manual slip paid 0 queues nothing. A manual slip paid 50 queues a QueueAR
            // void. A non-manual slip queues a QueueCR void whatever it was paid.
            DataRow head = this.dataOut().head();
            FinanceTools.CreateType createType = head.getEnum("createType", FinanceTools.CreateType.class);
            if (createType != FinanceTools.CreateType.手动建立 || head.getDouble("PayAmount_") != 0) {
                if (createType == FinanceTools.CreateType.手动建立 && head.getDouble("PayAmount_") != 0) {
                    new QueueAR().append_作废(this, head);
                } else {
                    new QueueCR().append_作废(this, head);
                }
            }

            // 移动加权 记录与计算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Only the moving-weighted-average cost method queues a recalculation. The 0 in
            // CostPriceData marks the cancel direction; update_status_1 passes 1 for the same slip
            // number.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    // 生效
    public boolean update_status_1() throws ServiceException, DataException {
        // Requires the "finish" action. UpdateStatus1 does all the posting inside the transaction,
        // and the receivable queue jobs run only after it commits.
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "finish"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "update_status_1"));

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
            MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体

            result = this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result)
                tx.commit();
        }

        if (result) {
            // bool is true when the customer's income setting recognises income on sale; then
            // QueueCR creates the document whatever the payment. Otherwise a non-zero PayAmount_
            // (cash + bank + fast, as UpdateStatus1 wrote it) queues QueueAR, and a zero payment
            // queues nothing.
            DataRow head = this.dataOut().head();
            // 销售即确认收入，或者金额不为0，就建立对应的单据
            boolean bool = FinanceTools.getIncome(this, head.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;//根据客户设置的确认收入方式设定入账形式
            if (bool || head.getDouble("PayAmount_") != 0) {
                if (bool || head.getDouble("PayAmount_") == 0) {
                    new QueueCR().append_创建(this, head);
                } else {
                    new QueueAR().append_创建(this, head);
                }
            }

            // 移动加权 记录与计算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Same cost queue as cancelling, with direction flag 1 for a slip that has just become
            // effective.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    // 作废
    public boolean update_status_3() throws DataValidateException, TBNoNotFindException, CusNotFindException {
        // Requires the "nullify" action. Unlike the other handlers, the refusal message also names
        // the current user code.
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "nullify"))
            return fail(String.format("用户 %s，权限不足，您不能执行 %s.%s", this.getUserCode(), this.getClass().getName(), "update_status_3"));

        // UpdateStatus3 throws on a slip that is already voided or effective, so those cases leave
        // the transaction uncommitted. The return inside the try runs after the commit, and
        // close() runs after that.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
            MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体

            String tbNo = headIn.getString("TBNo_");
            boolean result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Returns the lines of effective BE slips (Final_ = 1) joined to their headers and ordered by
     * slip number, then It_. An empty result raises DataValidateException instead of returning
     * false.
     */
    public boolean SearchBEInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        builder.byField("h.Final_", 1);
        builder.byField("h.TB_", TBType.BE.name());
        if (headIn.hasValue("CusCode_"))
            builder.byField("h.CusCode_", headIn.getString("CusCode_"));
        // 按仓库过滤
        if (headIn.hasValue("WHCode_")) {
            builder.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        builder.add("select b.* from %s b ", "TranB2B");
        builder.add("inner join %s h ", "TranB2H");
        builder.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        builder.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = builder.open();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Builds a receipt for printing as a new DataSet: header fields in its head and one row per
     * line. Guest permission is enough, and the corp number comes from the input rather than the
     * session, so one corp's slips can be printed from outside that session.
     */
    @Permission("guest")
    @DataValidates({@DataValidate(value = "CorpNo_", message = "帐套代码"), @DataValidate(value = "TBNo_", name = "零售单号")})
    public DataSet GetPrintReport1(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        String corpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");

        // 主表
        MysqlQuery cdsTmp3 = new MysqlQuery(handle);
        // The header is inner-joined to cusinfo. A slip whose customer code has no cusinfo row
        // returns no row, and that is reported as TBNoNotFindException like a missing slip.
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.BankAmount_,h.BankName_,");
        cdsTmp3.add("h.FastCorpNo_,h.FastAmount_,h.ManageNo_,h.Remark_,h.TOriAmount_,h.PayAmount_,h.GiveAmount_,");
        cdsTmp3.add("h.AppDate_,h.AppUser_,h.CardNo_,h.QRCode_");
        cdsTmp3.add("from %s h", "TranB2H");
        cdsTmp3.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // Both values are escaped with quoteText because they are placed straight into the SQL
        // text.
        cdsTmp3.add("where h.CorpNo_='%s' and h.TBNo_='%s'", quoteText(corpNo), quoteText(tbNo));
        cdsTmp3.openReadonly();
        if (cdsTmp3.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 返回对象
        DataSet cdsTranB = new DataSet();
        DataRow cdsTranH = cdsTranB.head();

        //二维码处理
        String qrcode = cdsTmp3.getString("QRCode_");
        // A slip printed for the first time has no QRCode_, so a code is requested from the remote
        // QR service. It holds the corp and slip number as JSON, is long-lived, expires in one
        // year and decodes through FrmRetailDecoder. On success the code is saved to the slip so
        // later prints reuse it; on failure the error is only logged and the receipt prints
        // without a code.
        if (Utils.isEmpty(qrcode)) {
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(corpNo);
            qrEntity.setData_(DataRow.of("corp_no_", corpNo, "tb_no_", tbNo).json());
            qrEntity.setName_("零售小票二维码");
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmRetailDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            ServiceSign svrQR = AdminServices.SvrQRCode.create.callRemote(new CenterToken(handle), qrHeadIn);
            if (svrQR.isFail()) {
                log.error("零售小票二维码生成失败 {}", svrQR.message(), KnowallLog.of("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.dataOut().getString("code_");
                EntityOne.open(handle, Tranb2h.class, tbNo).update(item -> item.setQRCode_(value));
                qrcode = value;
            }
        }
        String qrUrl = "";
        // The link is the external base joined with "/i", then "." and the code; base B and code K
        // give "B/i.K". An empty code leaves QRCode_ as an empty string.
        if (Utils.isNotEmpty(qrcode)) {
            String build = UrlRecord.builder(String.join("/", Original.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }

        // The receiver defaults to the buying customer. A non-empty RecCode_ on the header
        // replaces it, and RecName_ below is read from whichever code won.
        String recCode = cdsTmp3.getString("CusCode_");
        if (!"".equals(cdsTmp3.getString("RecCode_"))) {
            recCode = cdsTmp3.getString("RecCode_");
        }

        // 读取收货人基本信息
        MysqlQuery cdsAddr = new MysqlQuery(handle);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_='%s' and Code_='%s'",
                "cusinfo", corpNo, recCode);
        cdsAddr.openReadonly();
        // 报表主身信息赋值
        cdsTranH.setValue("CorpNo_", corpNo);
        cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("QRCode_", qrUrl);
        cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
        cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));
        cdsTranH.setValue("RecCode_", recCode);
        cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
        cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));
        {
            // Title_ stays empty when the handle has no corp number. Otherwise the trimmed
            // ReportTranBETitle value for this corp is used, falling back to the corp's name from
            // OurInfoList when that value is blank. FootRemark_ is set in the same branch.
            String vReportTranBETitle = "";
            if (Utils.isNotEmpty(handle.getCorpNo())) {
                ReportOptions app = new ReportOptions(handle);
                cdsTranH.setValue("FootRemark_", app.getReportTranBCFoot());
                vReportTranBETitle = Utils.trim(Application.getBean(ReportTranBETitle.class).getOtherValue(handle, corpNo));
                if ("".equals(vReportTranBETitle)) {
                    vReportTranBETitle = OurInfoList.getName(corpNo);
                }
            }
            cdsTranH.setValue("Title_", vReportTranBETitle);
        }
        cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));
        cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("PayAmount_"));

        // ManageNo_ is replaced by a cash line of PayAmount_ minus GiveAmount_, so paying 100 with
        // 20 change shows 80. When BankAmount_ is non-zero, PayAmount_ becomes pay plus bank (100
        // + 50 = 150), and the text lists raw cash and the bank amount instead.
        cdsTranH.setValue("ManageNo_", String.format("现金：%s", cdsTmp3.getDouble("PayAmount_") - cdsTmp3.getDouble("GiveAmount_")));
        if (cdsTmp3.getDouble("BankAmount_") != 0) {
            cdsTranH.setValue("PayAmount_", cdsTranH.getDouble("PayAmount_") + cdsTmp3.getDouble("BankAmount_"));
            cdsTranH.setValue("ManageNo_", String.format("现金:%s,%s:%s", cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"), cdsTmp3.getDouble("BankAmount_")));
        }

        cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));
        cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));
        // CusBookAmount_ prefers the value UpdateStatus0/1 cached in Redis under corp-card-slip,
        // negated. Without a cached value it falls back to the card's current end amount rounded
        // to two decimals, also negated.
        String redisAmount = Redis.getValue(String.join("-", corpNo, cdsTmp3.getString("CardNo_"), tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            cdsTranH.setValue("CusBookAmount_", -Double.parseDouble(redisAmount));
        } else {
            cdsTranH.setValue("CusBookAmount_", -Utils.roundTo(TradeTools.getVipEndAmount(handle, cdsTmp3.getString("CardNo_")), -2));
        }

        // The phone shown prefers the corp's FastTel_ over Tel_. A non-blank ReportTranBETel
        // option then overrides both, but only when the handle carries a corp number.
        String vReportTranBETel = "";
        OurInfoEntity bookInfo = OurInfoList.get(corpNo).orElse(null);
        if (bookInfo != null) {
            if (!"".equals(bookInfo.getFastTel_()))
                vReportTranBETel = bookInfo.getFastTel_();
            else
                vReportTranBETel = bookInfo.getTel_();
        }
        if (Utils.isNotEmpty(handle.getCorpNo())) {
            String value = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(handle));
            if (Utils.isNotEmpty(value)) vReportTranBETel = value;
        }
        cdsTranH.setValue("Tel1_", vReportTranBETel);

        cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));
        double vipValue = 0;
        double vipUseValues = 0;
        double vipDoValues = 0;
        double integral = 0;

        // For a known card, Values_, UseValues_ and the remainder DoValues_ are printed. For
        // points-discount cards, Integral_ is TOriAmount_ / IntegralRate_ rounded, so 250 at rate
        // 10 gives 25. A zero rate throws WorkingException rather than dividing.
        String cardNo = cdsTmp3.getString("CardNo_");
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(handle, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                vipValue = vipcard.getValues_();
                vipUseValues = vipcard.getUseValues_();
                vipDoValues = vipcard.getValues_() - vipcard.getUseValues_();
                if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.积分优惠) {
                    if (vipcard.getIntegralRate_() == 0) {
                        throw new WorkingException("积分率不能为0，请检查！");
                    }
                    integral = Utils.round(cdsTranH.getDouble("TOriAmount_") / vipcard.getIntegralRate_());
                }
            }
        }

        cdsTranH.setValue("Values_", vipValue);
        cdsTranH.setValue("UseValues_", vipUseValues);
        cdsTranH.setValue("DoValues_", vipDoValues);
        cdsTranH.setValue("Integral_", integral);

        // 读取零售数量与正常零售金额
        double tNum = 0;
        double tCouponAmount = 0;
        double totalAmount = 0;

        // 产品明细
        MysqlQuery cdsTmp1 = new MysqlQuery(handle);
        // Lines are read in table order. Each one adds a receipt row and feeds the three totals
        // kept below.
        cdsTmp1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", corpNo, tbNo);
        cdsTmp1.open();
        while (cdsTmp1.fetch()) {
            cdsTranB.append();
            cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
            cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
            cdsTranB.setValue("Name_", cdsTmp1.getString("Desc_") + "，" + cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
            cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
            cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
            cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));
            cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);
            // Free lines show a fixed text in the display column OriAmount instead of their amount
            // text. OriAmount_ keeps the number either way.
            if (cdsTranB.getBoolean("IsFree_")) {
                cdsTranB.setValue("OriAmount", "赠品");
            } else {
                cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));
            }

            // Only lines with UPControl_ ≥ 0 count toward TNum. The coupon amount adds Num_ ×
            // GoodUP_ × (1 − Discount_) for lines without spare quantity, so 2 × 50 × (1 − 0.9)
            // adds 10.
            if (cdsTmp1.getInt("UPControl_") >= 0) {
                tNum += cdsTmp1.getDouble("Num_");
            }
            if (cdsTmp1.getDouble("SpareNum_") == 0) {// 有赠品不能算入优惠券抵扣
                tCouponAmount += cdsTmp1.getDouble("Num_") * cdsTmp1.getDouble("GoodUP_") * (1 - cdsTmp1.getDouble("Discount_"));
            }
            cdsTranB.setValue("Discount_", cdsTmp1.getDouble("Discount_"));
            cdsTranB.post();

            // 累计节省金额
            if (cdsTmp1.getDouble("OriUP_") > 0) {
                // Lines with a positive OriUP_ add the higher of GoodUP_ and OriUP_ times Num_.
                // TotalReduce is that sum minus TOriAmount_, floored at 0: GoodUP_ 100, OriUP_ 90,
                // Num_ 2 and TOriAmount_ 180 give 200 − 180 = 20.
                double goodUP = Math.max(cdsTmp1.getDouble("GoodUP_"), cdsTmp1.getDouble("OriUP_"));
                totalAmount += goodUP * cdsTmp1.getDouble("Num_");
            }
        }
        cdsTranH.setValue("TNum", tNum);
        cdsTranH.setValue("TCouponAmount_", Utils.roundTo(tCouponAmount, -2));

        double totalReduce = totalAmount - cdsTranH.getDouble("TOriAmount_");
        if (totalReduce < 0) {
            totalReduce = 0;
        }
        cdsTranH.setValue("TotalReduce", Utils.roundTo(totalReduce, -2));
        // setOk marks the built set as successful and returns it as the service result.
        return cdsTranB.setOk();
    }

    /**
     * Fills the shipping-note print. The header comes from TranB2H, receiver details come from the
     * member card, and the lines get formatted quantities and package counts. It returns true even
     * when the slip does not exist, in which case the head stays empty.
     */
    public boolean getBEOutShop() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        // The escaped slip number is reused in both queries below, inside N'...' literals.
        String BENo = quoteText(headIn.getString("TBNo_"));

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
        cdsTmp.add("h.CardNo_,h.PayType_,h.AppUser_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.BankAmount_,h.FastCorpNo_,h.FastAmount_");
        cdsTmp.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "TranB2H", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BENo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // Receiver code, name, contact, address and phone all come from the slip's member
            // card. With no matching card, all five are set to empty strings, so the print
            // template always finds the fields.
            String cardNo = cdsTmp.getString("CardNo_");//零售卡号
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                cdsTranH.setValue("RecCode_", vipcard.getCode_());
                cdsTranH.setValue("RecName_", vipcard.getName_());
                cdsTranH.setValue("Contact_", vipcard.getName_());
                cdsTranH.setValue("Address_", vipcard.getAddress_());
                cdsTranH.setValue("Tel1_", vipcard.getPhone_());
            } else {
                cdsTranH.setValue("RecCode_", "");
                cdsTranH.setValue("RecName_", "");
                cdsTranH.setValue("Contact_", "");
                cdsTranH.setValue("Address_", "");
                cdsTranH.setValue("Tel1_", "");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));

            // 报表主身信息赋值
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));

            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));

            // The payment text is built in parts. PayType_ 0 prints all of TOriAmount_ as cash;
            // otherwise a cash part appears only for non-zero CashAmount_. A bank part and a
            // fast-pay collector part (named by customer short name) follow when non-zero. The
            // text ends with the card balance, negated and rounded to two decimals.
            String payInfo = "";
            if (cdsTmp.getInt("PayType_") == 0) {
                payInfo = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                payInfo = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            }

            if (cdsTmp.getDouble("BankAmount_") != 0) {
                payInfo += String.format("刷卡支付 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }

            // 代收金额打印
            if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                payInfo += String.format("%s代收 %s 元, ", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
            }
            cdsTranH.setValue("PayType", payInfo + String.format("累计余款：%s 元", Utils.formatFloat("#,##0.00", -Utils.roundTo(TradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2))));

            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
        }

        // 转明细
        double TotalNum = 0;
        // The header query object is cleared and reused for the lines, so nothing from the header
        // query may be read after this point.
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), BENo);
        cdsTmp.open();
        // OutNum shows "Num(Spare)" for lines with spare quantity, such as "5(1)". The part code
        // "{04}" is printed with Num_ 0. PackageNum_ is Num_ / BoxNum_ rounded to three decimals
        // (25 / 12 gives 2.083), or Num_ when BoxNum_ is 0. A line that is entirely spare gets a
        // fixed prefix on its remark.
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "SpareNum_", "OriUP_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_");

            if (cdsTmp.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            if (cdsTmp.getDouble("BoxNum_") != 0) {
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }
	/**
	 * Escapes a value for a single-quoted SQL literal: each backslash is doubled and each single
	 * quote doubled, so O'Neil becomes O''Neil. Null becomes an empty string, so callers always
	 * get a string to format.
	 */
	private static String quoteText(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Same shape as getBEOutShop, but the receiver comes from cusinfo instead of the member card.
	 * It adds card name and phone, AppDate_, per-brand subtotals and the line Discount_.
	 */
	public boolean getDetailData1() {
		DataRow headIn = this.dataIn().head();
		StringBuilder BrandRemark = new StringBuilder();
		ReportOptions app = new ReportOptions(this);
		MysqlQuery cdsTmp = new MysqlQuery(this);
		MysqlQuery cdsAddr = new MysqlQuery(this);
		MysqlQuery cdsBrand = new MysqlQuery(this);
		DataRow cdsTranH = dataOut().head();
		DataSet cdsTranB = dataOut();

		String beNo = quoteText(headIn.getString("TBNo_"));
		cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
		cdsTmp.add("h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
		cdsTmp.add("h.PayType_,h.AppUser_,h.AppDate_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.Tel_,h.Contact_,");
		cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.CardNo_,vc.Name_ as CardName_,vc.Phone_");
		cdsTmp.add("from %s h", "TranB2H");
		cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
		// The member card is left-joined, so a slip without a matching card still returns its
		// header, with empty card name and phone.
		cdsTmp.add("left join %s vc on vc.CorpNo_='%s' and h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_",
				"vipcard",getCorpNo());
		cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), beNo);
		cdsTmp.open();
		if (!cdsTmp.eof()) {
			// 收货地址资料
			String RecCode;
			// The receiver code is RecCode_ when set, otherwise the customer. Its cusinfo row
			// supplies the contact, the address and the phone.
			if (!"".equals(cdsTmp.getString("RecCode_"))) {
				RecCode = cdsTmp.getString("RecCode_");
			} else {
				RecCode = cdsTmp.getString("CusCode_");
			}
			cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
			cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), quoteText(RecCode));
			cdsAddr.open();

			// Sums OriAmount_ per PartInfo.Brand_ over this slip's lines. Each brand becomes "
			// brand  amount" plus a currency suffix in BrandRemark_.
			cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB2B");
			cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
			cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_ ", getCorpNo(), beNo);
			cdsBrand.open();

			cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
			cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
			cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
			cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
			cdsTranH.setValue("RecCode_", RecCode);
			cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
			cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
			cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
			cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
			cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
			// The printed phone is Tel1_ when non-empty, otherwise Mobile_.
			if (!"".equals(cdsAddr.getString("Tel1_"))) {
				cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
			} else {
				cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
			}
			cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
			cdsTranH.setValue("PrintUser_", getSession().getUserName());
			cdsTranH.setValue("CorpName_", app.getCorpName());
			cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
			cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTranH.setValue("SalesName", UserList.getName(salesCode));
			cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
			cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
			cdsTranH.setValue("CardNo_", cdsTmp.getString("CardNo_"));
			cdsTranH.setValue("CardName_", cdsTmp.getString("CardName_"));
			cdsTranH.setValue("Phone_", cdsTmp.getString("Phone_"));
			// 付款类型
			String str;
			// Same cash, bank, fast-pay and card balance composition as getBEOutShop, so both
			// prints show identical payment text for one slip.
			if (cdsTmp.getInt("PayType_") == 0) {
				str = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
			} else {
				if (cdsTmp.getDouble("CashAmount_") != 0) {
					str = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
				} else {
					str = "";
				}
			}
			if (cdsTmp.getDouble("BankAmount_") != 0) {
				str += String.format("刷卡支付 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
			}
			if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
				BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
				str += String.format("%s代收 %s 元, ",
						cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
						Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
			}
			cdsTranH.setValue("PayType",
					str + String.format("累计余款：%s 元", Utils.formatFloat("#,##0.00",
							-Utils.roundTo(TradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2))));
			String appUser = cdsTmp.getString("AppUser_");
			cdsTranH.setValue("AppUser_", UserList.getName(appUser));
			cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
			cdsBrand.first();
			while (cdsBrand.fetch()) {
				BrandRemark.append("  ").append(cdsBrand.getString("Brand_")).append("  ")
						.append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append("元");
			}
			cdsTranH.setValue("BrandRemark_", BrandRemark.toString());
		}

		// 单身资料
		double TotalNum = 0;
		// The line query matches getBEOutShop plus Discount_. It is read with fetch(), while
		// getBEOutShop walks with eof()/next(), and both visit every line once.
		cdsTmp.clear();
		cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_,pi.BoxUnit_,");
		cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.Discount_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_");
		cdsTmp.add("from %s b", "TranB2B");
		cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), beNo);
		cdsTmp.open();
		while (cdsTmp.fetch()) {
			cdsTranB.append();
			cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
					"SpareNum_", "OriUP_", "Discount_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_");
			if (cdsTmp.getDouble("SpareNum_") != 0) {
				cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"),cdsTmp.getString("SpareNum_")));
			} else {
				cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
			}
			// As in getBEOutShop, the "{04}" part prints zero quantity while OutNum still shows
			// the stored quantity text.
			if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
				cdsTranB.setValue("Num_", 0);
			} else {
				cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
			}

			// boxRate
			if (cdsTmp.getDouble("BoxNum_") != 0) {
				cdsTranB.setValue("PackageNum_", Utils.roundTo((cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_")), -3));
			} else {
				cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
			}

			// 当不控制金额的的产品 需要扣除数量
			if (cdsTmp.getInt("UPControl_") >= 0) {
				TotalNum += cdsTmp.getDouble("Num_");
			}

			// A line is marked as wholly free only when its spare quantity equals its full
			// quantity and is above zero; a partly free line keeps its remark unchanged.
			if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
				cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
			}
			cdsTranB.post();
		}
		cdsTranH.setValue("TNum", TotalNum);
		return true;
	}

	/**
	 * Lists BE slip headers with the customer short name and user names. Its filters test exists()
	 * rather than hasValue(), unlike search.
	 */
	public boolean Search_CusBE() {
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		f.byField("h.TB_", TBType.BE.name());
		if (headIn.exists("CusCode_")) {
			f.byField("h.CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.exists("TBNo_")) {
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		}
		// When ShowAllCus is off, rows are limited to the current user. An AppUser_ input then
		// adds a second condition on the same column rather than replacing the first.
		if (!ShowAllCus.isOn(this)) {
			f.byField("h.AppUser_", getUserCode());
		}
		if (headIn.exists("AppUser_")) {
			f.byField("h.AppUser_", headIn.getString("AppUser_"));
		}
		if (headIn.exists("TBDate_From")) {
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		// With no MaxRecord_ input, the query keeps BuildQuery's own limit.
		if (headIn.exists("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}
		// The inner join to cusinfo drops slips whose customer code has no cusinfo row.
		f.add("select h.*,c.ShortName_ as CusName_ ");
		f.add("from %s h ", "TranB2H");
		f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
		MysqlQuery cdsTmp = f.open();

		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTmp.setValue("SalesName", UserList.getName(salesCode));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;
	}

	/**
	 * Returns the stored lines of one slip, without re-pricing. No lines, including an unknown
	 * slip number, raises DataValidateException.
	 */
	public boolean Download_BEDetail() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
		f.add("from %s ", "TranB2B");
		f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", getCorpNo(), quoteText(headIn.getString("TBNo_")));
		MysqlQuery cdsTmp = f.open();
		DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
		dataOut().appendDataSet(cdsTmp);
		return true;
	}

	/**
	 * Prepares lines for a new slip from an existing one, re-priced for the given customer. It
	 * returns rows only and writes nothing. Customer, warehouse and source slip number are all
	 * required, and each missing one returns fail() with its own message.
	 */
	public boolean CopyFromCusBE() throws CusNotFindException, DataValidateException {
		DataRow headIn = this.dataIn().head();
		Variant Discount = new Variant();
		// 客户资料提取
		String CusCode = headIn.getString("CusCode_");
		if ("".equals(CusCode)) {
			return fail("客户代码不允许为空！");
		}
		String cwCode = headIn.getString("CWCode_");
		if ("".equals(cwCode)) {
			return fail("仓别代码不允许为空！");
		}
		String CopyBENo = headIn.getString("TBNo_");
		if ("".equals(CopyBENo)) {
			return fail("被复制的订单编号不允许为空！");
		}

		boolean cwctrl = EnableTranDetailCW.isOn(this);
		// 依客户代码获取价格欄位
		String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
		// GetUPFieldByCusCode returns the PartInfo price column for this customer and writes the
		// customer's discount into Discount. A zero discount is treated as 1, meaning full price.
		if (Discount.getDouble() == 0) {
			Discount.setValue(1.0);
		}

		BuildQuery f = new BuildQuery(this);
		// 单身
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", CopyBENo);
		f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,pi.CWCode_,");
		f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
		// The column name returned above is placed into the select, so OriUP_ here is the
		// customer's undiscounted price from PartInfo, not the price stored on the source slip.
		f.add("pi.%s as OriUP_,", UPField);
		f.add("pi.UPControl_ from %s b ", "TranB2B");
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
		MysqlQuery cdsTmp = f.open();
		// 移动资料
		cdsTmp.first();
		// Every source line becomes one output row. Description, spec and unit are taken from
		// PartInfo, while quantities and the secondary unit are taken from the source line.
		while (!cdsTmp.eof()) {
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
			// OriUP_ is the part price times the discount, rounded to four decimals. The discount
			// itself goes into Discount_ so the caller can recompute it.
			this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
			this.dataOut().setValue("Discount_", Discount.getDouble());
			// GoodUP_ is the list price: GoodUP_ 100 with Discount_ 0.9 gives OriUP_ 90.
			this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
			this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
			// With detail warehouse control off, stock is read for the warehouse given in the
			// input. With it on, stock is read for the part's own CWCode_, which is also returned
			// in the next line.
			this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
					!cwctrl ? cwCode : cdsTmp.getString("CWCode_")));// 取出即时库存量
			this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_")); // 返回料品资料中的仓别
			this.dataOut().post();
			cdsTmp.next();
		}
		return true;
	}

	// 查询已生效的客户退回单
	public boolean SearchBEToAI() throws DataValidateException {
		// Lists effective (Final_ = 1) BE slip headers with entry and update user names, ordered
		// by date. No match raises DataValidateException.
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("Final_", 1);
		f.byField("TB_", TBType.BE.name());
		if (headIn.hasValue("CusCode_")) {
			f.byField("CusCode_", headIn.getString("CusCode_"));
		}
		if (headIn.hasValue("TBNo_")) {
			f.byField("TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}
		if (headIn.hasValue("ManageNo_")) {
			f.byField("ManageNo_", headIn.getString("ManageNo_"));
		}
		f.add("select * from %s ", "TranB2H");
		f.setOrderText("order by TBDate_");
		MysqlQuery cdsTmp = f.open();
		DataValidateException.stopRun("找不到符合条件的客户退回单，请重新查询！", cdsTmp.eof());
		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", UserList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
		}
		dataOut().appendDataSet(cdsTmp);
		return true;

	}

	// 下载已生效客户退回单的单身及库存
	public boolean Download_BEDetails() throws DataValidateException {
		// Returns the lines of one effective slip with their discount fields and current stock. It
		// and PartCode_ narrow the result to a single line or a single part.
		DataRow headIn = this.dataIn().head();
		// 单据编号
		String TBNo = headIn.getString("TBNo_");
		DataValidateException.stopRun("单据编号不允许为空，请确认！", "".equals(TBNo));
		BuildQuery f = new BuildQuery(this);
		// 给具体的sql语句
		f.byField("h.CorpNo_", getCorpNo());
		// Only effective slips qualify, so a draft slip number gives the "not found" error below.
		f.byField("h.Final_", 1);
		f.byField("h.TBNo_", TBNo);
		if (headIn.hasValue("It_")) {
			f.byField("b.It_", headIn.getString("It_"));
		}
		if (headIn.hasValue("PartCode_")) {
			f.byField("b.PartCode_", headIn.getString("PartCode_"));
		}
		f.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,pi.AllowDiscount_,");
		f.add("b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
		f.add("b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_ ");
		f.add("from %s h", "TranB2H");
		f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranB2B");
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
		f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
		MysqlQuery cdsTmp = f.open();
		DataValidateException.stopRun("找不到符合条件的客户退回单，请重新查询！", cdsTmp.eof());
		dataOut().appendDataSet(cdsTmp);
		// 更新库存
		while (dataOut().fetch()) {
			// Stock is looked up per line for that line's own CWCode_, not the header warehouse.
			dataOut().setValue("Stock", GetStockDetail.getStockNum(this, dataOut().getString("PartCode_"),
					dataOut().getString("CWCode_")));
		}
		return true;
	}
    /**
     * Builds per-card sales rows through downloadDetail_VipSalesTotal, sums them, sorts them by
     * the optional Sort key, and then appends one total row.
     */
    public boolean Download_VipSalesTotal() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_VipSalesTotal(allowViewProfit);
        double num = 0;
        double backNum = 0;
        double amount = 0;
        double backAmount = 0;
        double costAmount = 0;
        // The totals are summed before the total row is appended, so the total never counts
        // itself.
        dataOut().first();
        while (dataOut().fetch()) {
            num += dataOut().getDouble("Num_");
            backNum += dataOut().getDouble("BackNum_");
            amount += dataOut().getDouble("Amount_");
            backAmount += dataOut().getDouble("BackAmount_");
            costAmount += dataOut().getDouble("CostAmount_");
        }
        // Sort accepts "Amount", "BackAmount", "Profit" or "ProfitRate", each sorted descending.
        // Any other value keeps the query order.
        if (dataIn().head().hasValue("Sort")) {
            if ("Amount".equals(dataIn().head().getString("Sort")))
                dataOut().setSort(new String[]{"Amount_ DESC"});
            else if ("BackAmount".equals(dataIn().head().getString("Sort")))
                dataOut().setSort(new String[]{"BackAmount_ DESC"});
            else if ("Profit".equals(dataIn().head().getString("Sort")))
                dataOut().setSort(new String[]{"Profit_ DESC"});
            else if ("ProfitRate".equals(dataIn().head().getString("Sort")))
                dataOut().setSort(new String[]{"ProfitRate_ DESC"});
        }
        dataOut().first();
        // No total row is added when there are no card rows.
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("Name_", "合计：");
            dataOut().setValue("Num_", num);
            dataOut().setValue("BackNum_", backNum);
            dataOut().setValue("Amount_", amount);
            dataOut().setValue("BackAmount_", backAmount);

            // Cost, profit and rate appear on the total only with AllowViewProfit. Profit is
            // amount − returns − cost, and the rate is profit / (amount − returns) × 100 to one
            // decimal: 1000, 100 and 600 give 300 and 33.3. A net amount of zero leaves the rate
            // unset.
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", costAmount);
                dataOut().setValue("Profit_", amount - backAmount - costAmount);
                if (amount - backAmount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(
                            dataOut().getDouble("Profit_") / (amount - backAmount) * 100, -1));
                }
            }
        }
        return true;
    }

    //跟据会员的消费金额要查看每张单据的明细
    public boolean Download_VipSalesTotalDetail() {
        // Lists one member card's effective BE and AI lines, with AI lines negated. Each row gets
        // a profit and rate when AllowViewProfit is on. An unknown card code returns fail() before
        // any query runs.
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        String vipcode = headIn.getString("Code_");
        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, vipcode).orElse(null);
        if (vipcard == null) {
            return this.fail("您输入的会员卡号不存在，请核查!");
        }
        dataOut.head().setValue("VipName_", vipcard.getName_());
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // 查询
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f2.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.byParam("H.TB_='BE' or H.TB_='AI'");
        f2.byField("H.CardNo_", headIn.getString("Code_"));
        // Without ShowAllCus, only slips whose salesperson is the current user are included.
        if (!ShowAllCus.isOn(this)) {
            f2.byField("H.SalesCode_", getUserCode());
        }
        if (headIn.hasValue("Brand_"))
            f2.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f2.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f2.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f2.byField("pi.Class3_", headIn.getString("Class3_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f2.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Only lines marked Final_ are counted, so draft slips add nothing.
        f2.byField("B.Final_", true);
        f2.add("select B.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,");
        if (allowViewProfit) {
            f2.add("case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f2.add("else B.Num_*B.CostUP_ end as CostAmount_,");
        }
        // Quantity and amount exclude the spare quantity, and AI lines are negated. An AI line
        // with Num_ 3, SpareNum_ 1 and OriUP_ 20 gives Num_ −2 and Amount_ −40.
        f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_) ");
        f2.add("else (B.Num_-B.SpareNum_) end as Num_,");
        f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f2.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end as Amount_ ");
        f2.add("from %s B inner join %s H ", "TranB2B", "TranB2H");
        f2.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
        f2.add("inner join %s pi on pi.CorpNo_=H.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        dataOut.appendDataSet(f2.open());
        dataOut.setSort(new String[]{"Amount_ DESC"});
        dataOut.first();
        while (dataOut.fetch()) {
            if (allowViewProfit) {
                // Profit is Amount_ − CostAmount_ rounded to two decimals. The rate is profit /
                // Amount_ × 100, also to two decimals, and is skipped for a zero amount.
                double profit = Utils.roundTo(dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"), -2);
                dataOut.setValue("Profit_", profit);
                if (dataOut.getDouble("Amount_") != 0) {
                    double profitRate = Utils.roundTo(dataOut.getDouble("Profit_") / dataOut.getDouble("Amount_") * 100, -2);
                    dataOut.setValue("ProfitRate_", profitRate);
                }
            }
        }
        return true;
    }

    /**
     * Removes the accounting entries of a slip that is not yet effective. Every problem is
     * collected in err, and checkErrors throws them together, so the method returns true only when
     * nothing was added.
     */
    public boolean RepairBE() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        ErrorListException err = new ErrorListException();
        String TBNo = headIn.getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select * from %s", "TranB2H");
        f.open();
        if (!f.dataSet().eof()) {
            // An effective slip is refused. Only non-final slips go to FinanceTools.deleteAccBook,
            // and a false result from it is recorded as a repair failure.
            if (f.dataSet().getBoolean("Final_")) {
                err.add("此单已确认，不需修复！");
            } else {
                if (!FinanceTools.deleteAccBook(this, TBNo)) {
                    err.add("此单修复失败，请重新修复！");
                }
            }
        } else
            err.add("此单号未找到，不允许修复，请核查！");
        // 如果有任何异常信息，则在此抛出
        err.checkErrors();
        return true;
    }

    // 取当前终端机上的临时单头数据
    public boolean getTempCustomers() throws DataValidateException {
        // Lists the scan-buffer heads of one slip type, each with the number of scanned rows under
        // it. TB_ is required, and an empty list raises DataValidateException.
        DataRow headIn = dataIn().head();
        String tb = headIn.getString("TB_"); // 单据类别不允许为空
        DataValidateException.stopRun("单据类别不允许为空！", "".equals(tb));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        // SearchText_ is compared to CusName_ with byField, so it matches only an exact name.
        if (headIn.hasValue("SearchText_"))
            f.byField("CusName_", headIn.getString("SearchText_"));
        f.add("select UID_,CusName_,AppDate_,AppUser_,Type_ from %s", "scanbe_head");
        f.setOrderText("order by AppDate_");
        MysqlQuery ds = f.open();
        DataValidateException.stopRun("当前还没有从智能终端导入的商品，请您先从智能终端导入后再执行此操作！", ds.eof());
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", UserList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", UserList.getName(updateUser));
            String salesCode = ds.getString("SalesCode_");
            ds.setValue("SalesName", UserList.getName(salesCode));
            // Runs one count query per head through getScanCount.
            ds.setValue("Count", getScanCount(ds.getInt("UID_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Counts scanbe_detail rows whose PID_ is this head's UID_. It counts stored barcode/part
     * rows, not the quantity scanned: one barcode scanned ten times counts as 1.
     */
    private int getScanCount(int uid) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Count from %s", "scanbe_detail");
        ds.add("where CorpNo_='%s' and PID_=%d", getCorpNo(), uid);
        ds.open();
        return ds.getInt("Count");
    }

    /**
     * Finds or creates a scan-buffer head for this corp, slip type and customer name, and returns
     * its UID_. Calling it twice with the same name returns the existing head instead of adding a
     * second one.
     */
    public boolean appendTempCustomer() {
        DataRow headIn = dataIn().head();
        String cusName = headIn.getString("CusName_");
        if ("".equals(cusName)) {
            return fail("顾客名称不允许空！");
        }
        String tb = headIn.getString("TB_");
        if ("".equals(tb)) {
            return fail("单据类别不允许为空！");
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        f.byField("CusName_", cusName);
        f.add("select * from %s", "scanbe_head");
        MysqlQuery ds = f.open();
        // A new head records Type_, the current time and the current user. An existing head is
        // returned untouched.
        if (ds.eof()) {
            //如果没有此客户则新增
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TB_", tb);
            ds.setValue("CusName_", cusName);
            ds.setValue("Type_", headIn.getInt("Type_"));
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("AppUser_", getUserCode());
            ds.post();
        }
        dataOut().head().setValue("UID_", ds.getValue("UID_"));
        return true;
    }

    //字段：UID_,TB_,Barcode_,PartCode_,Num_,Type_
    public boolean saveTempBarcode() {
        // Adds one scan to a buffer head. The quantity defaults to 1, and a box barcode multiplies
        // it by the part's BoxNum_. A repeat of the same head, barcode and part adds to the
        // existing row instead of making a new one.
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        String tb = headIn.getString("TB_");
        if ("".equals(uid)) {
            return fail("UID不允许为空！");
        }
        String barcode = headIn.getString("Barcode_");

        String partCode = headIn.getString("PartCode_");
        if ("".equals(partCode)) {
            return fail("商品编号不允许为空！");
        }
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("UID_", uid);
        f1.add("select * from %s", "scanbe_head");
        // The head and the part must both exist for this corp, otherwise fail() returns before
        // anything is written.
        MysqlQuery ds1 = f1.open();
        if (ds1.eof()) {
            return fail("UID 不存在！");
        }
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("pi.CorpNo_", getCorpNo());
        f2.byField("pi.Code_", partCode);
        f2.add("select pi.BoxNum_,pi.BoxCode_,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f2.add("from %s pi", "PartInfo");
        MysqlQuery ds2 = f2.open();
        if (ds2.eof()) {
            return fail("商品编号不存在！");
        }

        // With a Num_ input and a box barcode, the quantity is Num_ × BoxNum_, so 2 boxes of 12
        // give 24. Without Num_, a box barcode counts as one box (12) and any other barcode as 1.
        double num = 1d;
        if (headIn.exists("Num_")) {
            num = headIn.getDouble("Num_");
            if (ds2.getString("BoxCode_").equals(barcode))//如果盒码，则要乘以倍数
                num = ds2.getDouble("BoxNum_") * num;
        } else {
            if (ds2.getString("BoxCode_").equals(barcode))
                num = ds2.getDouble("BoxNum_");
        }

        BuildQuery f3 = new BuildQuery(this);
        f3.add("select * from %s", "scanbe_detail");
        f3.byField("CorpNo_", getCorpNo());
        f3.byField("PID_", uid);
        f3.byField("Barcode_", barcode);
        f3.byField("PartCode_", partCode);
        MysqlQuery ds3 = f3.open();
        // A new row takes its unit price from the slip type: AE uses InUP_ and BE uses ListUP_.
        // Any other type uses OutUP_ when Type_ is "0" and OutUP2_ otherwise. An existing row only
        // has its quantity increased; its price is never changed.
        if (ds3.eof()) {
            ds3.append();
            ds3.setValue("CorpNo_", getCorpNo());
            ds3.setValue("PID_", uid);
            ds3.setValue("Barcode_", barcode);
            ds3.setValue("PartCode_", partCode);
            ds3.setValue("Num_", num);
            if (TBType.AE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("InUP_"));
            } else if (TBType.BE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("ListUP_"));
            } else {
                if("0".equals(headIn.getString("Type_"))){
                    ds3.setValue("OriUP_", ds2.getDouble("OutUP_"));
                }else {
                    ds3.setValue("OriUP_", ds2.getDouble("OutUP2_"));
                }
            }
            ds3.setValue("AppUser_", getUserCode());
            ds3.setValue("AppDate_", new Datetime());
        } else {
            ds3.edit();
            ds3.setValue("Num_", ds3.getDouble("Num_") + num);
        }
        ds3.post();
        return true;
    }

    //根据临时单据，跟据客户编号获得出货价，并返回单据明细数据及库存
    public boolean getTempScanDetail() throws CusNotFindException, DataValidateException {
        // Returns a scan buffer's head fields and its lines with part data, prices and stock. UID_
        // is required, and a buffer without lines raises DataValidateException.
        DataRow headIn = dataIn().head();
        DataRow row = dataIn().head();
        String uid = row.getString("UID_");
        if ("".equals(uid)) {
            return fail("UID不允许为空！");
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.add("select CusName_,Type_,TB_ from %s", "scanbe_head");
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("UID_", uid);
        MysqlQuery ds1 = f1.open();
        if (ds1.eof()) {
            return fail("UID 不存在！");
        }

        dataOut().head()
                .setValue("CusName_", ds1.getValue("CusName_"));
        dataOut().head()
                .setValue("Type_", ds1.getValue("Type_"));
        dataOut().head()
                .setValue("TB_", ds1.getValue("TB_"));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("d.CorpNo_", getCorpNo());
        f2.byField("d.PID_", uid);
        f2.add("select d.PartCode_,d.Num_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.BoxUnit_ as Unit1_,p.BoxNum_ as Rate1_,");
        f2.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,d.AppUser_,d.AppDate_,d.Barcode_,d.OriUP_");
        f2.add("from %s d", "scanbe_detail");
        f2.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        MysqlQuery cdsTmp = f2.open();
        DataValidateException.stopRun("没有找到对应的商品信息，请您选择其他明细进行查看！", cdsTmp.eof());
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("Barcode_", cdsTmp.getString("Barcode_"));
            dataOut().setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            dataOut().setValue("AppUser_", cdsTmp.getString("AppUser_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            //显示数量的录入人名
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", UserList.getName(appUser));
            // With a customer code, each line is re-priced from the customer's price column.
            // GoodUP_ keeps the undiscounted price, and OriUP_ becomes that price times the
            // customer discount, rounded to four decimals.
            if (headIn.hasValue("CusCode_")) {
                //获取客户类别
                String CusCode = headIn.getString("CusCode_");
                //读取单价字段、折让率
                Variant Discount = new Variant();
                // The customer's price field and discount are fetched again for every line, inside
                // the loop.
                String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
                // 先取原价，折扣在下面统一计算
                if ("OutUP_".equals(UPField))
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OutUP_"));
                else if ("OutUP2_".equals(UPField))
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OutUP2_"));
                else if ("ListUP_".equals(UPField))
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("ListUP_"));
                else if ("InUP_".equals(UPField))
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("InUP_"));
                else {
                    // A price field other than the four known columns sets a message but does not
                    // stop the loop.
                    this.setMessage("客户单价类别错误，请核对！");
                }
                dataOut().setValue("GoodUP_", dataOut().getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
            } else {
                // Without a customer code, the price stored at scan time is returned as OriUP_
                // next to the part's four price columns, so the caller can choose.
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                dataOut().setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsTmp.getDouble("OutUP2_"));
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("ListUP_", cdsTmp.getDouble("ListUP_"));
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // Stock is read for the input warehouse when one is given, otherwise as the corp total
            // for the part.
            if (headIn.hasValue("CWCode_")) {
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Deletes every buffer row for one part under one head, across all its barcodes. Unlike most
     * methods here, it reads the keys UID and PartCode without the trailing underscore.
     */
    public boolean deleteScanOneDetail() {
        DataRow row = dataIn().head();
        String uid = row.getString("UID");
        String partCode = row.getString("PartCode");
        if ("".equals(uid)) {
            return fail("UID不允许为空！");
        }

        //删除该商品的扫描明细
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byField("PID_", uid);
        f2.byField("PartCode_", partCode);
        f2.add("select * from %s", "scanbe_detail");
        MysqlQuery ds2 = f2.open();
        // Deletes row by row through the query, so each delete goes through MysqlQuery rather than
        // a single SQL statement.
        while (ds2.fetch()) {
            ds2.delete();
        }
        return true;
    }

    /**
     * Returns buffer lines with part data. An empty PartCode_ returns every line under the head,
     * not an error.
     */
    public boolean getScanOneDetail() {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        String partCode = headIn.getString("PartCode_");
        if ("".equals(uid)) {
            return fail("UID不允许为空！");
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("sd.CorpNo_", getCorpNo());
        f.byField("sd.PID_", uid);
        if (!("".equals(partCode)))
            f.byField("sd.PartCode_", partCode);
        f.add("select sd.PartCode_,sd.OriUP_,sd.Num_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f.add("from %s sd", "scanbe_detail");
        f.add("inner join %s pi on sd.PartCode_=pi.Code_ and sd.CorpNo_=pi.CorpNo_", "PartInfo");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Overwrites quantity and price on the first buffer row for this head and part. Other rows for
     * the same part under different barcodes are left unchanged, and a missing row still returns
     * true.
     */
    public boolean saveoneSeacDetail() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID");
        String partCode = headIn.getString("PartCode");
        double num = headIn.getDouble("Num_");
        double oriup = headIn.getDouble("OriUP_");
        if ("".equals(uid))
            return this.fail("UID不允许为空！");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PID_", uid);
        f.byField("PartCode_", partCode);
        f.add("select * from %s", "scanbe_detail");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Num_", num);
            ds.setValue("OriUP_", oriup);
            ds.post();
        }
        return true;
    }

    /**
     * Voids every draft slip of the corp (Final_ false, Status_ 0) one at a time through
     * UpdateStatus3, and writes a history line per slip. An exception from UpdateStatus3 ends the
     * loop at that slip.
     */
    public boolean update_status0() throws DataValidateException, TBNoNotFindException, CusNotFindException {
        // 作废所有未生效且未确认的零售单
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", false);
        f.byField("Status_", 0);
        f.add("select * from %s", "TranB2H");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            String TBNo = cdsTmp.getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.UpdateStatus3(cdsTranH, cdsTranB, TBNo);
            String tempStr = String.format("%s 在 %s 作废了零售单 %s", this.getSession().getUserName(), new Datetime(), cdsTmp.getString("TBNo_"));
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 按业务员汇总展会零售信息
     *业务员 SalesCode_ String
     * 已收 ActualAmount_ double
     * 优惠 PreferentialAmount_ double
     * 样品 SpareAmount_ double
     * 实现利润 Profit_ double
     * 利润率 ProfitRate_ double
     */
    public boolean salesBE() {
        // Groups effective BE and AI lines in the date range by salesperson, using AppUser_ when
        // SalesCode_ is blank. AI values are subtracted, so returns reduce each total.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        DataRow headIn = dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");

        // 汇总已生效的展会零售单
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        // ActualAmount_ sums GoodUP_ × Num_ and OriAmount_ sums the stored line amounts, both only
        // for UPControl_ ≥ 0. PreferentialAmount_ in SQL sums the amounts of UPControl_ < 0 lines,
        // and SpareAmount_ sums OriUP_ × SpareNum_.
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then -b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("sum(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("sum(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then -(b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_");
        // The cost column exists only with AllowViewProfit, and it is read below only under the
        // same flag.
        if (allowViewProfit)
            f.add(",sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.Num_*b.CostUP_ when pi.UPControl_>=0 and h.TB_='AI' then -(b.Num_*b.CostUP_) else 0 end) as CostAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // The GROUP BY is passed through setOrderText, the slot BuildQuery appends after the WHERE
        // clause. Its expression must match the select expression for the grouping to work.
        f.setOrderText("group by (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) ");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("SalesCode_", ds.getString("SalesCode_"));
            String salesCode = ds.getString("SalesCode_");
            this.dataOut().setValue("SalesName_", UserList.getName(salesCode));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            // The output discount is Actual − Ori − the SQL PreferentialAmount_. Actual 1000, Ori
            // 900 and UPControl_ < 0 lines of −50 give 1000 − 900 + 50 = 150.
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
            if (allowViewProfit) {
                double oriAmount = ds.getDouble("OriAmount_");
                double costAmount = ds.getDouble("CostAmount_");
                // Profit is OriAmount_ − CostAmount_. The rate is profit / OriAmount_ × 100 to one
                // decimal, and it is left unset when OriAmount_ is 0.
                double profit = oriAmount - costAmount;
                if (oriAmount != 0) {
                    double profitRate = (profit / oriAmount) * 100;
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo(profitRate, -1));
                }
                this.dataOut().setValue("Profit_", profit);
            }
        }

        return true;
    }

    /**
     * 零售汇总查询中的零售明细
     * 单据类别 TB_ String
     * 单据编号 TBNo_ String
     * 单据日期 TBDate_ Datetime
     * 商品代码 PartCode_ String
     * 商品名称 Desc_ String
     * 规格 Spec_ String
     * 单位 Unit_ String
     * 数量 Num_ Double
     * 已收 ActualAmount_ double
     * 优惠 PreferentialAmount_ double
     * 样品 SpareAmount_ double
     */
    public boolean salesBEDetail() {
        // Lists the lines behind one salesperson row of salesBE, with the same date range and the
        // same salesperson derivation.
        DataRow headIn = dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");
        String salesCode = headIn.getString("SalesCode_");
        // 汇总已生效的展会零售单
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        // The salesperson expression is used as the field name so the filter chooses the same
        // person that salesBE grouped on.
        f.byField("(case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end)", salesCode);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        f.add("h.TB_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        // Here both the BE and AI branches give the same unsigned value, so return lines appear
        // with positive amounts, unlike the signed totals in salesBE.
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then (b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_ ");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", ds.getString("TB_"));
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getDatetime("TBDate_"));
            this.dataOut().setValue("PartCode_", ds.getString("PartCode_"));
            this.dataOut().setValue("Desc_", ds.getString("Desc_"));
            this.dataOut().setValue("Spec_", ds.getString("Spec_"));
            this.dataOut().setValue("Unit_", ds.getString("Unit_"));
            this.dataOut().setValue("Num_", ds.getDouble("Num_"));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            // The discount uses the same formula as salesBE, applied per line.
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
        }
        this.dataOut().head().setValue("SalesCode_", salesCode);
        this.dataOut().head().setValue("SalesName_", UserList.getName(salesCode));
        return true;
    }

    /**
     * Appends the lines of one draft BE slip to another draft BE slip, re-priced for the target
     * customer, in one transaction. Every check that can stop the copy runs before the first line
     * is written.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // Only BE to BE is accepted. Both the source and the target are opened with
            // CustomCredential.
            DataValidateException.stopRun("暂只支持从BE单复制", !TBType.BE.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到BE单", !TBType.BE.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);

            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.BE);
            target.open(dataIn.getString("targetTBNo"), true);

            // The target must not be confirmed (Status_ 1) or effective (Final_). The source may
            // be in any state as long as it has lines.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();
            cdsSrcB.first();
            // The first source part already present in the target stops the whole copy, so no line
            // is copied twice.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 仓库信息获取
            TWHControl whs = TWHControl.getWHControl(this);
            // The target's header warehouse is the fallback that getBodyWH uses below for each
            // line's warehouse.
            String WHCode = cdsTarH.getString("WHCode_");
            double discount = 0;
            {
                // 根据打折后的信息来进行获取
                String vipcode = cdsTarH.getString("CardNo_");
                // The target's card must exist and belong to the target's customer. Only a
                // percentage-discount card gives a discount here; any other card type leaves it at
                // 0, which becomes 1 further down.
                VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, vipcode).orElse(null);
                DataValidateException.stopRun(String.format("系统中不存在会员卡号 %s，无法获取会员打折信息！", vipcode), vipcard == null);
                String cusCode = cdsTarH.getString("CusCode_");
                if (!cusCode.equals(vipcard.getCusCode_())){
                    throw new WorkingException(String.format("当前客户 %s 与会员 %s 不匹配，零售单无法复制！",cusCode,vipcode));
                }
                if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.打折优惠)
                    discount = vipcard.getDiscount_();
            }
            boolean CWCtrl = EnableTranDetailCW.isOn(this);

            // 得到单头的折扣及单价字段
            Variant Discount = new Variant();
            Variant GetLastUP = new Variant();
            String CusCode = cdsTarH.getString("CusCode_");
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            // The customer's price column is chosen once for all lines. The discount written into
            // the Discount variant is not used below; the card discount is used instead.
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);
            double TotalAmount = 0;
            cdsSrcB.first();
            // Each line gets a new GUID UpdateKey_, CostUP_ 0, Final_ false, and It_ equal to its
            // record number after append, which continues after the target's existing lines.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("CusPart_", partCode);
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

                // 取得单身仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                // Body warehouse mode must yield a warehouse for every line. With detail warehouse
                // control on, the part's own CWCode_ replaces it.
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));

                BuildQuery bqPart = new BuildQuery(this);
                bqPart.byField("CorpNo_", this.getCorpNo());
                bqPart.byField("Code_", partCode);
                // The chosen price column is read from PartInfo as OriUP_ along with ListUP_. A
                // part missing from PartInfo stops the copy.
                bqPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                MysqlQuery cdsPart = bqPart.open();
                String err = String.format("系统中不存在商品编号 %s，无法添加！", partCode);
                DataValidateException.stopRun(err, cdsPart.eof());

                // 读仓别信息重新洗入
                if (CWCtrl)
                    cwCode = cdsPart.getString("CWCode_");
                cdsTarB.setValue("CWCode_", cwCode);

                double oriUP = cdsPart.getDouble("OriUP_");
                discount = discount == 0 ? 1 : discount;
                cdsTarB.setValue("Discount_", discount);
                // OriUP_ is price × discount without rounding. For VIP pricing with a non-zero
                // result, GoodUP_ becomes the part's ListUP_; otherwise it equals OriUP_.
                cdsTarB.setValue("OriUP_", oriUP * discount);
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0)
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                else
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));

                //获取当前仓别当前商品的库存量
                if (AvailableStockOption.isOn(this)) {
                    // CurStock_ is the available quantity when AvailableStockOption is on,
                    // otherwise the on-hand quantity, for the line's final warehouse.
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }
                // Lines with any spare quantity get amount 0. Otherwise the amount is Num_ ×
                // OriUP_ rounded to two decimals, so 3 × 19.9 gives 59.7.
                if (cdsTarB.getDouble("SpareNum_") == 0)
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                else
                    cdsTarB.setValue("OriAmount_", 0);
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                TotalAmount = TotalAmount + cdsTarB.getDouble("OriAmount_");
            }

            // The target's TOriAmount_ grows by the sum of the copied amounts, and its existing
            // lines are not repriced.
            cdsTarH.edit();
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + TotalAmount);
            cdsTarH.post();

            tx.commit();
        }
        return true;
    }

    /*
     * 参数 TBNo_
     *
     * 销售Head tranDEH
     *
     * 销售明细Body tranDEB
     *
     * */

    /**
     * 从线上订货单直接生成零售单
     *
     * @throws DataValidateException
     * @throws WorkingException
     * @throws ServiceExecuteException
     */
    public boolean importFromOE() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Marks an online order (TranDEH) as accepted and returns its header and lines with stock.
        // It notifies the ordering user and appends to the order's tracking log in Mongo. No
        // TranB2H or TranB2B row is written here.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));

        //查询是否已落地生成零售单，
        BuildQuery f1 = new BuildQuery(this);
        // Any TranB2H row whose ManageNo_ equals this order number means a slip was already made
        // from it, and the import is refused.
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("ManageNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * from %s ", "TranB2H");
        MysqlQuery cdsTmp1 = f1.open();
        if (!cdsTmp1.eof()) {
            //已落地生成零售单，返回给前台提示，不允许重复操作
            return fail("此单已被生成零售单，不允许重复操作！");
        }

        // 查询在线订货头
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byField("TBNo_", tbNo);
        f2.add("select * from %s ", "TranDEH");
        f2.open();
        // The order header is copied to the output head and then set to Process_ 1. sendMessage
        // later moves it to 3 when the generated slip becomes effective.
        MysqlQuery cdsTranH = f2.open();
        dataOut().head().copyValues(cdsTranH.current());
        //设置成已处理
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 1);
        cdsTranH.post();

        BuildQuery f3 = new BuildQuery(this);
        f3.byField("b.CorpNo_", getCorpNo());
        f3.byField("b.TBNo_", tbNo);
        f3.add("select b.*,");
        f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_");
        f3.add("from %s b", "TranDEB");
        f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTranB = f3.open();
        dataOut().appendDataSet(cdsTranB);
        dataOut().first();

        // Each returned line's Stock_ is the corp-wide available quantity or on-hand quantity,
        // depending on AvailableStockOption.
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        while (dataOut().fetch()) {
            if (avaiStockOption) {
                dataOut().setValue("Stock_",
                        GetStockTotal.getAvaiNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            } else {
                dataOut().setValue("Stock_",
                        GetStockTotal.getStockNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            }
        }

        // 发送消息通知
        String corpNo = cdsTranH.getString("CorpNo_");
        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String remark = cdsTranH.getString("Remark_");
        String userCode = cdsTranH.getString("AppUser_");
        // 发送消息，用户订货单
        MessageQueue queue = new MessageQueue(userCode);
        // The message goes to the order's AppUser_ within the ordering corp CusCorpNo_, not within
        // this corp.
        queue.setCorpNo(cusCorpNo);
        String shortName = OurInfoList.getShortName(corpNo);
        queue.setSubject("在线采购单【%s】已被上游【%s】接收", tbNo, shortName);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("订货单号：%s ", tbNo);
        queue.append("<br />");
        queue.append("总金额：%s ", cdsTranH.getDouble("TOriAmount_", -2));
        queue.append("<br />");
        queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看").setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
        queue.send(this);

        // 记录流水
        String tempStr = String.format("%s 将在线订货单【%s】生成零售单", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);


        //处理追踪
        MongoQuery mongo = new MongoQuery(this);
        // The order's Mongo document is created on first use. Otherwise its existing message_
        // child rows are loaded first, so the new entry is added after them instead of replacing
        // them.
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), Utils.safeString(tbNo));
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        String bookname = OurInfoList.getShortName(getCorpNo());
        tempStr = String.format("供应商【%s】已接收您的订单，正在备货", bookname);
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
        return true;
    }

    /*
     * 电子订单 设置物流
     *
     */
    public boolean setLogistics() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        // Sets courier, tracking number, contact, weight, postage and address on a slip header. It
        // then pushes the tracking data to the order's source platform when the management number
        // says where it came from.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        // Only voided slips are refused, so effective slips can still have their logistics
        // changed.
        DataValidateException.stopRun("作废状态不允许修改物流信息", status == -1);
        cdsTranH.edit();
        String logistics = headIn.getString("Logistics_");
        String fastMail = headIn.getString("FastMail_");
        boolean custom = "172019".equals(getCorpNo()) || "172020".equals(getCorpNo()) || "172021".equals(getCorpNo());
        // For three corp codes only, a tracking number given without a courier gets a courier name
        // from its leading digits. "42601…" matches the second branch and "41…" the third; a
        // number that matches no prefix leaves the courier blank.
        if (custom && !"".equals(fastMail) && "".equals(logistics)) {
            // 按快递单号前缀识别物流公司，较长的前缀先判断
            if (fastMail.startsWith("3")) {
                logistics = "申通快递";
            } else if (fastMail.startsWith("4260")) {
                logistics = "顺丰快递";
            } else if (fastMail.startsWith("4")) {
                logistics = "中通快递";
            } else if (fastMail.startsWith("7016")) {
                logistics = "汇通快递";
            } else if (fastMail.startsWith("824")) {
                logistics = "顺丰快递";
            } else if (fastMail.startsWith("8")) {
                logistics = "圆通快递";
            }
        }
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("FastMail_", fastMail);
        cdsTranH.setValue("Contact_", headIn.getString("Contact_"));
        cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));

        String address = "";
        // Area1_ to Area4_ are skipped when they hold the two placeholder texts. Area5_ is taken
        // whenever present. Parts are joined without separators, so "A", a placeholder and "C"
        // give "AC", and Address_ is replaced only when the result is non-empty.
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_"))) {
            cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            address = headIn.getString("Area1_");
        }
        if (headIn.hasValue("Area2_") && !"请选择".equals(headIn.getString("Area2_")) && !"(无)".equals(headIn.getString("Area2_"))) {
            cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            address = address + headIn.getString("Area2_");
        }
        if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_")) && !"(无)".equals(headIn.getString("Area3_"))) {
            cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            address = address + headIn.getString("Area3_");
        }
        if (headIn.hasValue("Area4_") && !"请选择".equals(headIn.getString("Area4_")) && !"(无)".equals(headIn.getString("Area4_"))) {
            cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            address = address + headIn.getString("Area4_");
        }
        if (headIn.hasValue("Area5_")) {
            cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            address = address + headIn.getString("Area5_");
        }
        if (!Utils.isEmpty(address)) {
            cdsTranH.setValue("Address_", address);
        }
        cdsTranH.post();

        //同步到企业Erp
        String manageNo = cdsTranH.getString("ManageNo_");
        // ManageNo_ starting with "OC" plus a tracking number sends the confirmation to
        // SvrQimenDeliveryConfirm. A failure throws after the header post above.
        if (manageNo.startsWith("OC") && !"".equals(fastMail)) {
            DataRow qmHeadIn = new DataRow();
            qmHeadIn.setValue("tbNo", manageNo);
            qmHeadIn.setValue("logisticsName", logistics);
            qmHeadIn.setValue("fastMail", fastMail);
            MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
        }
        // Mall orders are synced only when the management number carries the MO prefix, a tracking
        // number exists and the order came through the OBVORO_C_MALL channel.
        if (manageNo.startsWith(TBType.MO.name()) && !Utils.isEmpty(fastMail)
                && OrderChannel.OBVORO_C_MALL.name().equals(cdsTranH.getString("OrderChannel_"))) {
            new MimrcMallUserOrder(this).syncMallShop(manageNo, logistics, fastMail, false);
        }

        return true;
    }

    /*
     * 只是修改快递公司信息
     *
     */
    public boolean modifyLogistics() throws TBNoNotFindException, DataValidateException {
        // Changes only the courier name and update stamps of a slip that is not voided. An empty
        // Logistics_ input raises DataValidateException.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun("作废状态不允许修改物流信息", status == -1);

        DataValidateException.stopRun("物流公司不允许为空！", !headIn.hasValue("Logistics_"));
        cdsTranH.edit();

        String logistics = headIn.getString("Logistics_");
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        cdsTranH.post();
        return true;
    }

    /**
     * 【电商】获取在线单据详情
     *
     * @throws DataValidateException
     * @throws WorkingException
     */
    public boolean getTranBE() throws DataValidateException, WorkingException {
        // Gathers what an electronic waybill print needs: the slip, its template and online shop
        // fields, its lines, and the settings of the courier outlet whose name matches the slip's
        // Logistics_.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空", Utils.isEmpty(tbNo));

        DataRow headOut = this.dataOut().head();

        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select bh.*,et.BuildText_,et.Template_,och.ShopName_,och.PayTime_ as OCPayTime_,och.AppDate_ as OCAppDate_ from %s bh", "TranB2H");
        tranBEH.add("left join %s et on et.CorpNo_='%s' and bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage", getCorpNo());
        tranBEH.add("left join %s och on och.CorpNo_='%s' and bh.CorpNo_=och.CorpNo_ and bh.ManageNo_=och.ManageNo_",
                "TranOCH", getCorpNo());
        tranBEH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
        tranBEH.open();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", tranBEH.eof());
        headOut.copyValues(tranBEH.current());

        MysqlQuery tranBEB = new MysqlQuery(this);
        tranBEB.add("select tb.*,pi.Barcode_,pi.DefaultCW_ from %s tb", "TranB2B");
        tranBEB.add("inner join %s pi on pi.CorpNo_=tb.CorpNo_ and pi.Code_=tb.PartCode_", "PartInfo");
        tranBEB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
        // Lines with the part code "{05}" are left out of the returned lines.
        tranBEB.add("and tb.PartCode_<>'{05}'");
        tranBEB.open();
        dataOut().appendDataSet(tranBEB);

        //判断是否已配置电子面单和自动打印
        //1.分析物流公司
        String logistics = tranBEH.getString("Logistics_");
        // A slip without a courier throws WorkingException. A courier name with no matching outlet
        // row raises DataValidateException.
        if (Utils.isEmpty(logistics)) {
            throw new WorkingException("物流公司不允许为空");
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s'", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", Utils.safeString(logistics));
        cdsTmp.open();
        DataValidateException.stopRun("没有找到对应的网点，请重新确认！", cdsTmp.eof());

        //2.分析物流状态
        int status = cdsTmp.getInt("Status_");
        // Any outlet status other than 1 always stops here, because stopRun is given true.
        if (status != 1) {
            DataValidateException.stopRun("当前物流网点设置启用", true);
        }

        //3.分析是否有打印机
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        // A printer name is required unless the outlet's LogisticsCode_ is "SF".
        if (!"SF".equals(logisticsCode)) {
            DataValidateException.stopRun("请先在物流维护设置好打印机", "".equals(cdsTmp.getString("PrintName_")));
        }

        headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
        headOut.setValue("LogisticsCode_", logisticsCode);
        headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
        headOut.setValue("Company_", cdsTmp.getString("Company_"));
        headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
        headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));
        headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));
        headOut.setValue("CityName", cdsTmp.getString("Area2_"));
        headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));
        headOut.setValue("Address", cdsTmp.getString("Address_"));
        headOut.setValue("Remark", cdsTmp.getString("Remark_"));
        headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
        headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));
        headOut.setValue("CustomTemplateUrl_", cdsTmp.getString("CustomTemplateUrl_"));
        //顺丰特殊订单
        headOut.setValue("SFType_", cdsTmp.getString("SFType_"));
        headOut.setValue("Insure_", cdsTmp.getString("Insure_"));
        headOut.setValue("Packaging_", cdsTmp.getBoolean("Packaging_"));
        headOut.setValue("Overweight_", cdsTmp.getBoolean("Overweight_"));
        headOut.setValue("KeepFresh_", cdsTmp.getBoolean("KeepFresh_"));
        String shopCode = tranBEH.getString("ShopCode_");
        // owner_id is the linked shop's owner id when a LinkShopInfoEntity exists for ShopCode_,
        // otherwise the shop code itself.
        String ownerId = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(h -> h.getOwner_id_()).orElse(shopCode);
        headOut.setValue("owner_id", ownerId);
        return true;
    }

    /**
     * 选择物流单后更新电子面单
     *
     * @return true
     * @throws Exception 抛异常
     */
    public boolean modifyFastMail() throws Exception {
        // Stores the chosen courier and tracking number on the slip and its waybill template row.
        // It then notifies the original online order, if any, and records the change in its order
        // history.
        DataRow headIn = this.dataIn().head();

        DataValidateException.stopRun("TBNo_ 不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");

        // 查询源单据
        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select * from %s", "TranB2H");
        tranBEH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        tranBEH.open();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", tranBEH.eof());

        String fastMail = headIn.getString("FastMail_");
        String logistics = headIn.getString("Logistics_");

        tranBEH.edit();
        tranBEH.setValue("FastMail_", fastMail);
        tranBEH.setValue("Logistics_", logistics);
        tranBEH.setValue("UpdateUser_", this.getUserCode());
        tranBEH.setValue("UpdateDate_", new Datetime());
        tranBEH.post();

        // 查询电子面单
        MysqlQuery template = new MysqlQuery(this);
        template.add("select * from %s", "t_o2o_electronictemplage");
        template.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        template.open();

        // A slip with no template row gets one, with zero electronic-print and invoice-print
        // counters, so updatePrint can later increment them.
        if (template.eof()) {
            template.append();
            template.setValue("CorpNo_", getCorpNo());
            template.setValue("TBNo_", tbNo);
            template.setValue("IsElectronic_", 0);
            template.setValue("IsInvoice_", 0);
            template.setValue("Remark_", "");
            template.setValue("AppUser_", this.getUserCode());
            template.setValue("AppDate_", new Datetime());
        } else {
            template.edit();
        }
        template.setValue("FastMail_", fastMail);
        template.setValue("BuildText_", headIn.getString("BuildText_"));
        template.setValue("Template_", headIn.getString("Template_"));
        template.setValue("UpdateUser_", this.getUserCode());
        template.setValue("UpdateDate_", new Datetime());
        template.post();

        String manageNo = tranBEH.getString("ManageNo_");
        // With a management number, an active online order (Status_ 1) and a tracking number,
        // delivery is confirmed under that order's own TBNo_. A mall-channel slip also syncs the
        // tracking data to the mall.
        if (!"".equals(manageNo)) {
            MysqlQuery tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", manageNo).eq("Status_", 1).build();
            tranOCH.open();

            if (!tranOCH.eof() && !"".equals(fastMail)) {
                // 存在有效的订单且物流单号不为空时，向奇门发送物流单号
                String ocNo = tranOCH.getString("TBNo_");
                // 调奇门方法
                DataRow qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo);
                qmHeadIn.setValue("logisticsName", logistics);
                qmHeadIn.setValue("fastMail", fastMail);
                MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
            }

            String orderChannel = tranBEH.getString("OrderChannel_");
            if (OrderChannel.OBVORO_C_MALL.name().equals(orderChannel)) {
                new MimrcMallUserOrder(this).syncMallShop(manageNo, logistics, fastMail, false);
            }
        }
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format("零售单 %s 获取电子面单 %s", tbNo, fastMail));
        }

        return true;
    }

    /**
     * 零售单获取可用的物流单
     *
     * @return true
     */
    public boolean getLogistics() {
        // Lists the corp's couriers at Level_ 0 whose outlet setting is enabled (Status_ 1).
        MysqlQuery logistics = new MysqlQuery(this);
        logistics.add("select l.FastCode_,l.Name_ from %s l", "LogisticsUsed");
        logistics.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        logistics.add("where l.CorpNo_='%s' and l.Level_=0 and o.Status_=1", getCorpNo());
        logistics.open();

        this.dataOut().appendDataSet(logistics);
        return true;
    }

    /**
     * 更新打印版次，打印张数
     *
     * @return true
     * @throws WorkingException 发生异常时抛出
     */
    public boolean updatePrint() throws WorkingException {
        // Each dataIn row names one slip whose electronic waybill or invoice was printed. A
        // missing slip or a blank ManageNo_ throws before the commit, so none of the batch's
        // counters are saved.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = this.dataIn();
            while (dataSet.fetch()) {
                String tbNo = dataSet.getString("TBNo_");

                MysqlQuery tranh = new MysqlQuery(this);
                tranh.add("select * from %s", "TranB2H");
                tranh.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
                tranh.open();
                if (tranh.eof()) {
                    throw new WorkingException(String.format("零售单号 %s 数据不存在", tbNo));
                }
                String manageNo = tranh.getString("ManageNo_");
                if (Utils.isEmpty(manageNo)) {
                    throw new WorkingException(String.format("零售单号 %s 的管理编号不允许为空", tbNo));
                }
                // An electronic-waybill print adds 1 to the header's PrintTimes_. search uses that
                // column to tell printed slips from unprinted ones.
                if (dataSet.getInt("IsElectronic_") == 1) {
                    tranh.edit();
                    tranh.setValue("PrintTimes_", tranh.getInt("PrintTimes_") + 1);
                    tranh.post();
                }

                MysqlQuery template = new MysqlQuery(this);
                template.add("select * from %s", "t_o2o_electronictemplage");
                template.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", dataSet.getString("TBNo_")).build();
                template.open();

                // The template counters and the order-history lines are updated only when a
                // template row exists. Without one, only the header counter changes.
                if (!template.eof()) {
                    template.edit();
                    if (dataSet.getInt("IsElectronic_") == 1) {
                        template.setValue("IsElectronic_", template.getInt("IsElectronic_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format("零售单 %s 打印电子面单", tbNo));
                    }
                    if (dataSet.getInt("IsInvoice_") == 1) {
                        template.setValue("IsInvoice_", template.getInt("IsInvoice_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format("零售单 %s 打印发货单", tbNo));
                    }
                    template.setValue("UpdateUser_", this.getUserCode());
                    template.setValue("UpdateDate_", new Datetime());
                    template.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Checks a scanned security code before shipping. It must exist with its part, have Status_ 1,
     * and not sit on any draft (Final_ 0) slip. The part code, description and spec are returned
     * for the scanned code.
     */
    public boolean checkCode() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("Barcode_"));
        String securityCode = headIn.getString("Barcode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_ from %s s", "partsecurity");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("s.CorpNo_", this.getCorpNo()).eq("s.SecurityCode_", securityCode).build();
        ds.open();
        DataValidateException.stopRun("出库失败，不存在此防伪码！", ds.eof());
        // Status_ 1 is the value validatePartSecurity sets back on cancel. isCwCodeAndAddStatus
        // moves codes to 2 when a slip takes effect, so a shipped code fails here.
        DataValidateException.stopRun("该防伪码还未入库，不允许进行出货扫描！", ds.getInt("Status_") != 1);

        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.addWhere().eq("CorpNo_", this.getCorpNo()).eq("SecurityCode_", securityCode).eq("Final_", 0).build();
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new WorkingException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        }

        this.dataOut().append();
        this.dataOut().setValue("Code_", ds.getString("PartCode_"));
        this.dataOut().setValue("Desc_", ds.getString("Desc_"));
        this.dataOut().setValue("Spec_", ds.getString("Spec_"));
        return true;
    }

    /**
     * 导出零售单配件明细
     *
     * @return true
     * @throws DataValidateException 主要是输入内容验证
     */
    public boolean getExportDetail() throws DataValidateException {
        // Exports header and line data for the slip numbers in dataIn's rows. An empty dataIn
        // raises DataValidateException.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("单号不允许为空！", dataIn.eof());

        List<String> tbNos = new ArrayList<>();
        while (dataIn.fetch()) {
            tbNos.add(dataIn.getString("TBNo_"));
        }

        BuildQuery query = new BuildQuery(this);
        query.add("select h.TBDate_,h.TBNo_,h.ManageNo_,h.Logistics_,h.FastMail_,h.Contact_,h.Tel_,h.Address_,");
        query.add("c.ShortName_ as CusName_,v.Name_ as VipName_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,");
        query.add("b.SpareNum_,b.OriAmount_,b.Remark_ from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The card is inner-joined, so slips whose CardNo_ has no vipcard row are left out of the
        // export.
        query.add("inner join %s v on h.CorpNo_=v.CorpNo_ and h.CardNo_=v.Code_", "vipcard");
        query.byField("b.CorpNo_", this.getCorpNo());
        query.byRange("b.TBNo_", tbNos.toArray(new String[]{}));
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    /**
     * 按店铺汇总
     *
     * @return true
     */
    public boolean countByShop() {
        // Sums effective BE and AI lines with UPControl_ ≥ 0 per online shop, found through an
        // active TranOCH order that shares the slip's ManageNo_. Brand and class filters are
        // optional.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        DataRow headIn = this.dataIn().head();

        BuildQuery query = new BuildQuery(this);
        query.byField("h1.CorpNo_", this.getCorpNo());
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");
        // The date range applies only when both BeginDate_ and EndDate_ are non-blank. Either one
        // alone is ignored.
        if (!"".equals(dateFrom) && !"".equals(dateTo))
            query.byBetween("h1.TBDate_", dateFrom, dateTo);
        query.byRange("h1.TB_", new String[]{"BE", "AI"});
        query.byField("h1.Final_", true);
        query.byParam("p.UPControl_>=0");
        if (headIn.hasValue("Brand_"))
            query.byField("p.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            query.byField("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            query.byField("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            query.byField("p.Class3_", headIn.getString("Class3_"));

        // Slips without a shop are grouped under a fixed label, the same text countByShopDetail
        // accepts to select them.
        query.add("select (case when ifnull(h2.ShopName_,'')='' then '空' else h2.shopName_ end) as ShopName_,");
        if (allowViewProfit) {
            query.add("sum(case when left(h1.TB_,1)='A' then -B.Num_*B.CostUP_/h1.ExRate_ ");
            query.add("else B.Num_*B.CostUP_/h1.ExRate_ end) as CostAmount_,");
        }
        // Sales and returns are kept in separate positive columns: Num_/Amount_ for BE and
        // BackNum_/BackAmount_ for AI. Spare and cost columns are signed, and cost is divided by
        // the header's ExRate_.
        query.add("sum(case when left(h1.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        query.add("sum(case when left(h1.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");
        query.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        query.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
        query.add("sum(case when left(h1.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        query.add("sum(case when left(h1.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_");
        query.add("from %s h1", "TranB2H");
        query.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        query.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");
        query.setOrderText("group by ifnull(h2.ShopName_,'')");
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    /**
     * 按店铺汇总详情
     *
     * @return true
     * @throws DataValidateException 被动校验异常
     */
    public boolean countByShopDetail() throws DataValidateException {
        // Lists the lines behind one countByShop row. A blank shop name raises
        // DataValidateException, and the fixed no-shop label selects slips without a shop.
        DataRow headIn = this.dataIn().head();

        String shopName = headIn.getString("ShopName_");
        DataValidateException.stopRun("店铺不允许为空！", "".equals(shopName));
        String dateFrom = headIn.getDatetime("DateFrom_").getDate();
        String dateTo = headIn.getDatetime("DateTo_").getDate();

        BuildQuery query = new BuildQuery(this);
        query.byField("h1.CorpNo_", this.getCorpNo());
        query.byBetween("h1.TBDate_", dateFrom, dateTo);
        query.byRange("h1.TB_", new String[]{"BE", "AI"});
        query.byField("h1.Final_", true);
        query.byParam("p.UPControl_>=0");

        if ("空".equals(shopName))
            query.byParam("ifnull(h2.ShopName_,'')=''");
        else
            query.byField("h2.ShopName_", shopName);

        query.add("select h1.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OriUP_,h1.ManageNo_,");
        // AI lines are negated here. CostAmount_ is always returned, whatever AllowViewProfit
        // says.
        query.add("(case when left(h1.TB_,1)='A' then -b.Num_ else b.Num_ end) as Num_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.Num_*B.CostUP_/h1.ExRate_ else b.Num_*b.CostUP_/h1.ExRate_ end) as CostAmount_");
        query.add("from %s h1", "TranB2H");
        query.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        query.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    /**
     * Opens a slip header and its lines by number for the current corp. The caller gets both
     * queries open and positioned for editing. A missing header throws TBNoNotFindException, while
     * an empty line set is allowed.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        cdsTranH.add("select * from %s", "TranB2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        cdsTranB.add("select * From %s", "TranB2B");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.open();
    }

    /**
     * Reverses an effective slip to status 0. It undoes stock, lot numbers, security codes, member
     * points and balance, receipts and credit, and fills dataOut's head for update_status_0's
     * receivable queue. Called only inside update_status_0's transaction.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException,
            DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The paid amount here is cash + bank, without FastAmount_. UpdateStatus1 includes
        // FastAmount_, so the PayAmount_ each writes to dataOut is computed differently.
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");

        String billNo = cdsTranH.getString("BillNo_");
        // verifyCR receives whether cash + bank covers Amount_ and returns how the receivable was
        // created. The caller uses it to pick QueueAR or QueueCR.
        FinanceTools.CreateType createType = IBillSource.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("CusCode_"));
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // A completed cashier handover recorded after this slip's last update forbids cancelling,
        // because the handover already counted it.
        boolean result = TradeServices.TAppHandover.existFinalHandoverRecord
                .callLocal(this, DataRow.of("updateDate", cdsTranH.getDatetime("UpdateDate_"))).getHeadOutElseThrow()
                .getBoolean("result");

        DataValidateException.stopRun(String.format("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！", tbNo),
                result);

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // 若業務關賬， 不允許撤銷的
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // A slip already transferred to accounts receivable cannot be cancelled.
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BE);
        if (accBean != null && accBean.isToAccAR(this, tbNo)) {
            throw new WorkingException("此单已抛转至财务不允许撤销！");
        }

        // The status checks come after the handover, closing and transfer checks, so those errors
        // are reported first.
        if (cdsTranH.getInt("Status_") == 0)
            return this.fail("不可以重复撤消单据！");

        if (cdsTranH.getInt("Status_") == -1)
            return fail(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));

        UpdateManager um = new UpdateManager(this);
        // 更新库存
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // The two stock books post against the slip date's month. Warehouse access checks follow
        // the corp setting.
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();


        LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        // Every line is set back to non-final. Lot-numbered parts are collected in a Set so each
        // part is released once, however many lines it has.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }

            // Virtual products are skipped for stock. For others, num 5, spare 1 and OriUP_ 10
            // give stock +5, OutNum −5 and OutAmount −40, the negatives of what UpdateStatus1
            // posted.
            if (!tot.filterVirtualProduct(cdsTranB, false)) {
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutNum(num * -1);
                stockData.setOutAmount((num - spareNum) * oriUP * -1);

                // 记录收发异动表
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }

            // With the part-security menu ordered, each line's security codes are restored and
            // their scan records un-finalised.
            if (isMenusSecurity) {
                this.validatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
            }
        }

        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 更改主表状态
        cdsTranH.edit();
        // BillNo_ is cleared and ToBill_ reset, so a new bill transfer is needed after the slip
        // becomes effective again.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 扣除积分
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            // A card gets a reversal record with negated TOriAmount_ and WorthCash_, carrying the
            // new status 0.
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"),
                    "零售单据撤消", -cdsTranH.getDouble("TOriAmount_"),
                    -cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }

        // 返还储值
        double amount = cdsTranH.getDouble("TOriAmount_");
        // 回写对帐单
        um.addBook(new ASAmountBook());

        // 返还会员卡的储值金额
        um.addBook(new VipAmountBook());
        // The card balance entry adds −TOriAmount_, undoing the +TOriAmount_ that UpdateStatus1
        // posted.
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setAddAmount(amount * -1);

        // Receipts are reversed only when the bill number contains the customer code. PayType_ 0
        // reverses all of TOriAmount_ as cash; other pay types reverse the bank and cash parts
        // separately when non-zero.
        if (!Utils.isEmpty(billNo)
                && billNo.contains(cdsTranH.getString("CusCode_"))) {
            // 返回客户收款
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode("现金");
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * -1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode(cdsTranH.getString("BankName_"));
                    data3.setInAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data3 = um.add(new BankData());
                    data3.setDate(cdsTranH.getFastDate("TBDate_"));
                    data3.setBankCode("现金");
                    data3.setInAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }

        // 返还可用额度
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        // 信用额度金额 = 原币金额【TOriAmount_】- 现金支付金额【CashAmount_】- 刷卡支付金额【BankAmount_】
        // - 网络支付金额总额【FastAmount_】
        double creditAmount = amount - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_")
                - cdsTranH.getDouble("FastAmount_");
        // Credit given back is the part not paid on the spot: TOriAmount_ 500 with cash 100, bank
        // 200 and fast 50 returns 150.
        clData.setAmount(creditAmount * -1);

        // A fast-pay corp gets its FastAmount_ credit back as a separate entry.
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            // 扣减 甲方 信用额度
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
        }

        // Every book and data row added above is posted here in one step.
        um.execute();

        // 更新ERP
        SyncERP syncERP = new SyncERP(this);
        // The header and all lines are uploaded to the upper system as "TranBC".
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        syncERP.upload(this.dataIn(), "TranBC", ds);

        // Serial scans tied to the slip are released only when the FrmFurnitureBE menu is ordered.
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            this.clearScanRecord(tbNo);
        }

        // 跨月回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A slip dated in an earlier month gets an asynchronous stock recalculation queued for
            // its number.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("零售单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 撤消了已生效的零售单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 外部平台单据，撤销后记录订单历史
        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单撤销.appendHistory(this, manageNo, String.format("零售单 %s 撤销成功", tbNo));
        }

        // Mall queues are pushed only when MimrcMall is open. They are pushed after all local
        // updates have run, but inside the caller's transaction.
        if (MimrcMall.isOpen(this)) {
            // 走到这里说明零售单撤销成功，可入队推送口令相关信息
            MaterialQueue.recycle.push(this, tbNo);
            // 走到这里说明零售单撤销成功，可入队推送积分相关信息
            IntegralQueue.recycle.push(this, tbNo);
        }

        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        //拓展信息放在redis里面
        double billAmount = Utils.roundTo(amount-payAmount-cdsTranH.getDouble("FastAmount_"),-2);

        // The balance cached for receipts is the current month's EndAmount_ plus −(TOriAmount_ −
        // cash − bank − fast), rounded. 200 − 150 − 0 gives −50, and EndAmount_ 300 caches 250.
        // GetPrintReport1 reads it back under the same corp-card-slip key.
        billAmount=billAmount *-1;
        if(billAmount!=0){
            MysqlQuery cdsAmount=new MysqlQuery(this);
            cdsAmount.add(
                    "select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof()?billAmount:cdsAmount.getDouble("EndAmount_")+billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("CardNo_"), tbNo),
                    Utils.formatFloat("#.##", endAmount),180L);
        }

        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", this.getCorpNo());
        // 生成的应收单号，如果没有是引用的原单号
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createType);
        // update_status_0 reads these fields after commit. TBNo_ holds the bill number and SrcNo_
        // holds the slip number.
        head.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        head.setValue("CardNo_", cdsTranH.getString("CardNo_"));
        head.setValue("Amount_", amount);
        head.setValue("PayAmount_", payAmount);
        head.setValue("TB_", cdsTranH.getString("TB_"));

        return true;
    }

    /**
     * Undoes the effect of isCwCodeAndAddStatus for one line. Each security code tied to it
     * returns to Status_ 1 unless another slip scanned it later, and the line's scan records are
     * set non-final.
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String beNo, String beIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) { // 此零售单号之前有无扫描过，有就变成正常
            String securityCode = ds.getString("SecurityCode_");
            // isExistOtherScan returns true when no later scan by another slip exists. Only then
            // is the code set back to normal.
            boolean notExistOtherScan = this.isExistOtherScan(ds2, securityCode, beNo);

            ds.edit();
            if (notExistOtherScan)
                ds.setValue("Status_", 1); // 正常
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // ds2 was cleared and re-queried inside isExistOtherScan, so it is cleared again before
        // reading this line's scan records.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    // 清空零售单上对应的扫描记录
    private void clearScanRecord(String beNo) {
        // Sets BENo_ to null on every serial scan record tied to the slip, so the serials are free
        // again.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and BENo_='%s'", this.getCorpNo(), beNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BENo_", null);
            ds.post();
        }
    }

    /**
     * Makes a draft slip effective. It validates dates, status, payment, scans, customer and card,
     * then posts each line to stock with its cost and lot numbers. Finally it recomputes header
     * totals and posts member balance and credit in one UpdateManager step. Called only inside
     * update_status_1's transaction.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException,
            DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // A slip dated in a month after the current one is refused. Any earlier month is accepted,
        // and such a slip triggers a stock recalculation further down.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof()))
            return fail(String.format("\u5355\u636e\u65e5\u671f %s \u5927\u4e8e\u5f53\u6708\uff0c\u4e0d\u5141\u8bb8\u751f\u6548", cdsTranH.getFastDate("TBDate_")));

        // 初始化
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        // tot is prepared with the customer and slip so that updateCostUP can later build the
        // amount, the profit and the sales-protection errors.
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");
        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 如果已经确认就不可以再重复确认
        if (cdsTranH.getInt("Status_") == 1)
            return fail("\u4e0d\u53ef\u4ee5\u91cd\u590d\u786e\u8ba4\u5355\u636e\uff01");

        // 如果是作废的单据，不允许操作
        if (cdsTranH.getInt("Status_") == -1)
            return fail("\u4e0d\u53ef\u4ee5\u786e\u8ba4\u5df2\u4f5c\u5e9f\u5355\u636e\uff01");

        // 验证金额是否相等
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        // Cash-only slips (PayType_ 0) need cash + bank + fast to equal TOriAmount_ exactly. 60 +
        // 40 against 100 passes, while against 99.99 it fails.
        if (cdsTranH.getInt("PayType_") == 0 && payAmount != cdsTranH.getDouble("TOriAmount_"))
            return fail("\u5f53\u524d\u96f6\u552e\u5355\u4e3a\u73b0\u91d1\u4ea4\u6613\u65b9\u5f0f\uff0c\u5fc5\u987b\u8fdb\u884c\u7ed3\u8d26\uff0c\u4e14\u7ed3\u8d26\u91d1\u989d\u4e0e\u96f6\u552e\u91d1\u989d\u9700\u4e00\u81f4");

        //验证物流码扫描数量
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Scan counts must match line quantities before anything is changed.
            validatePartSecurity(tbNo);
        }

        // 验证销售会员的卡号是否已关联正确的客户
        validateCusVip(cdsTranH.getString("CusCode_"), cdsTranH.getString("CardNo_"));

        // 准备单头信息
        cdsTranH.edit();
        // Setting TBDate_ to today before posting makes the book month and the stock date below
        // use the effective day.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // 最后把单据日期设置成生效日
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs == TWHControl.whcNone)
            cdsTranH.setValue("WHCode_", "\u4ed3\u5e93");
        cdsTranH.post();
        // The header is posted before the warehouse and empty-line checks. A failure there leaves
        // the edit uncommitted in the caller's transaction.
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode)) {
            return fail("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
        }

        if (cdsTranB.eof()) {
            return fail("\u5355\u8eab\u8bb0\u5f55\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u5355\u636e\uff01");
        }

        // 准备更新账表
        UpdateManager um = new UpdateManager(this);
        // The book month comes from TBDate_ after the optional reset above, not from the date the
        // slip was entered with.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        var stockLog = new StockNumLogAppend();

        //批号管理
        LotNo_BE bean = Application.getBean(this, LotNo_BE.class);
        // 用一个新的MapString，记录商品代码，把出货数量累计在一起，最后循环判断每个批号的状态
        Map<String, Double> map = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        // 循环处理更新功能
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Duplicates are keyed by part plus a free flag. One part may appear once as paid and
            // once as free, but twice as paid stops the process.
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format("\u5355\u636e\u4e2d\u5305\u542b\u4e86\u91cd\u590d\u5546\u54c1 %s[%s]\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff0c\u8bf7\u786e\u8ba4\uff01",
                        cdsTranB.getString("PartCode_"),
                        cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }
            //校验金额比例
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("\u5e8f%d, \u5355\u4ef7\u4e0d\u5141\u8bb8\u4e3a0\uff01", cdsTranB.getInt("It_")));
            }
            // Prices may differ by at most 10% relative to OriUP_. GoodUP_ 100, Discount_ 0.9 and
            // OriUP_ 80 give |90 − 80| / 80 = 0.125 and are refused, while OriUP_ 85 gives 0.059
            // and passes. A zero GoodUP_ skips the check.
            int it = cdsTranB.getInt("It_");
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");
            if (goodUP != 0) {
                double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                if (diff > 0.1)
                    throw new DataValidateException(String.format("\u5e8f %d \u4ef7\u683c\u5f02\u5e38\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58", it));
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);

            // 按仓库管控方式设置出货仓别
            switch (whs) {
                // No warehouse control and header control both copy the header warehouse onto the
                // line. Body control demands a line warehouse, and any other mode leaves the line
                // as it is.
                case whcNone -> {
                    // 不启用仓库时，把单头的仓别赋给单身
                    cdsTranB.setValue("CWCode_", whCode);
                }
                case whcHead -> {
                    // 以零售单单头的仓别为准，更新出货仓别
                    cdsTranB.setValue("CWCode_", whCode);
                }
                case whcBody -> {
                    // 以单身仓别为准，未填入出货仓时不允许过帐
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("\u4ed3\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a");
                }
                default -> {
                }
            }

            // 如果为非虚产品时才计算
            if (!tot.filterVirtualProduct(cdsTranB, false)) {
                // 更新成本单价、出货数量
                tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
            }
            // Cost and final flag are posted per line before the stock entry, so a later exception
            // leaves earlier lines edited inside the uncommitted transaction.
            cdsTranB.post();

            // 更新收发存
            double num = -cdsTranB.getDouble("Num_");
            // num and spareNum are negated, so Num_ 5, SpareNum_ 1 and OriUP_ 10 give stock −5,
            // OutNum 5 and OutAmount (−5 + 1) × 10 × −1 = 40. A StockData row is added for every
            // line here.
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            // 此处免费商品的销售额应该为0，计算时减掉免费商品的数量
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            // 传负数过去，直接累加，不用减了
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);

            // The stock movement log gets the negative quantity with direction flag 1. Cancelling
            // logs +num with 0.
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);

            // Security codes must sit in the line's warehouse, after which they are marked as
            // shipped.
            if (isMenusSecurity) {
                //根据打包明细，更新物流码状态及扫描记录
                isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"),
                        tbNo,
                        cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"),
                        cdsTranH.getString("CardNo_"),
                        cdsTranB.getString("Remark_"));
            }

            //生成map、存储商品信息用于更改批号明细
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // Quantities of lot-numbered parts are summed per part in first-seen order.
                // checkLotNo then judges each part's total once.
                if (map.containsKey(cdsTranB.getString("PartCode_"))) {
                    map.put(cdsTranB.getString("PartCode_"), map.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    map.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }

        //批号管理
        for (var partCode : map.keySet()) { // 遍历map里的值
            if (bean.checkLotNo(this, tbNo, partCode, map.get(partCode))) { // 判断同一批号商品的数量并返回结果
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }

        // Sales-protection conflicts collected by updateCostUP fail the whole slip, listing every
        // affected item.
        if (tot.getSaleErrors().count() > 0) {
            return fail(String.format("\u4ee5\u4e0b\u5546\u54c1\u5df2\u542f\u52a8\u533a\u57df\u4e13\u5356\u4fdd\u62a4\uff0c\u5f53\u524d\u5ba2\u6237\u6388\u6743\u540d\u5355\u4e4b\u5185\uff1a%s%s", "\r\n", tot.getSaleErrors().text()));
        }

        // 准备单头更新
        cdsTranH.edit();
        // Amounts come from tot. Stored value used (WorthCash_) is subtracted from both
        // TOriAmount_ and profit, and postage is added: 500 − 50 + 10 gives 460.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        // 特殊用来支付会员卡
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") - cdsTranH.getDouble("WorthCash_"));

        //处理使用电子卡金额
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }

        // 加上运费
        if (cdsTranH.getDouble("PostFee_") != 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }
        // The card record is written with the final TOriAmount_ and status 1. UpdateStatus0 writes
        // the mirror record with negated amounts.
        if (!"".equals(cdsTranH.getString("CardNo_"))) { // 如果使用储值卡支付，需要扣卡
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), "\u96f6\u552e\u5355\u636e\u751f\u6548",
                    cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }
        // 清空抛转单号并标记为待抛转
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        cdsTranH.post();

        double amount = cdsTranH.getDouble("TOriAmount_"); // 零售单转换的金额
        // 更新账表
        um.addBook(new ASAmountBook()); // 更新客户期初以及变更明细
        // The card balance gets +TOriAmount_ for the effective day's month.
        um.addBook(new VipAmountBook()); // 更新VIP的期初与变更
        VipAmountData data = um.add(new VipAmountData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setCardNo(cdsTranH.getString("CardNo_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setAddAmount(amount);
        // 处理信用额度
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        // 先处理商户的信用额度
        CreditLineData clData = um.add(new CreditLineData());
        // The customer's credit is charged only for the unpaid part: 460 − 400 paid (cash + bank +
        // fast) gives 60. A fast-pay corp is separately charged its FastAmount_.
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        clData.setAmount(amount - payAmount);
        // 再处理快速支付扣款
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
        }
        // The books are posted in one step, and only then is the month's lock status updated.
        um.execute();
        // 处理是否要进行锁定作业
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 向上级同步单据
        SyncERP sync = new SyncERP(this);
        // The header and all lines are uploaded as "TranBC", the same name UpdateStatus0 uses for
        // the reversal.
        final DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBC", ds);

        // 如果跨期的情况下，需要把库存自动回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // The slip month is compared with the current month. An earlier month gets its stock
            // recalculated asynchronously, as when cancelling.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("\u96f6\u552e\u5355\u8de8\u6708\u751f\u6548\u5e93\u5b58\u56de\u7b97" + tbNo);
            svr.exec();
        }

        // 记录日志
        String tempStr = String.format("%s \u786e\u8ba4\u4e86\u8349\u7a3f\u72b6\u6001\u7684\u96f6\u552e\u5355 %s",
                getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        //同步电商那边的状态
        String manageNo = cdsTranH.getString("ManageNo_");
        // An order-number management number notifies the ordering customer. A mall-channel "MO"
        // number pushes courier and tracking data with the true flag; setLogistics and
        // modifyFastMail pass false.
        if (manageNo.startsWith(TBType.DE.name())) {
            sendMessage(manageNo);
        }
        String orderChannel = cdsTranH.getString("OrderChannel_");
        if (manageNo.startsWith(TBType.MO.name()) && OrderChannel.OBVORO_C_MALL.name().equals(orderChannel)) {
            new MimrcMallUserOrder(this)
                    .syncMallShop(manageNo, cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"), true);
        }

        if (MimrcMall.isOpen(this)) {
            //保存材料订单号用于更新材料状态
            MaterialQueue.append.push(this, tbNo);
            //轧差选项推当前确认返积分
            IntegralQueue.append.push(this, tbNo);
        }
        //处理奇门订单发货状态
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format("\u96f6\u552e\u5355 %s \u751f\u6548\u6210\u529f", tbNo));
        }

        //同步更新官网订单状态
        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        // 计算会员卡结余并缓存到 Redis
        double billAmount = Utils.roundTo(amount - payAmount, -2);
        // The cached balance is EndAmount_ plus (TOriAmount_ − payAmount). Here payAmount already
        // includes FastAmount_, so nothing else is subtracted. 460 − 400 with EndAmount_ 100
        // caches 160.
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", getCorpNo(), cdsTranH.getString("CardNo_"), tbNo), Utils.formatFloat("#.##", endAmount), 180L);
        }

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        // update_status_1 reads CusCode_ and PayAmount_ from this head after commit to choose the
        // receivable queue.
        headOut.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);
        return true;
    }

    /**
     * Marks the security codes of one line as shipped and finalises its scan records. A code
     * stored for another warehouse throws, and the slip does not become effective.
     */
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String beNo, String beIt, String descDesc, String tbDate, String cardNo, String remark) throws WorkingException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new WorkingException(String.format("\u5546\u54c1[%s]\u4e8c\u8005\u4ed3\u522b\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01", descDesc));
            }
            String securityCode = ds.getString("SecurityCode_");

            // Status 2 is set only when no later scan by another slip exists. Otherwise the code's
            // status is left to that later slip.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, beNo);

            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }

            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            // remark is reassigned on every row, so prefixes pile up. Line remark "r" with row
            // remarks "a" then "b" stores "a,r" and then "b,a,r".
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark)) {
                remark = ds2.getString("Remark_") + "," + remark;
            }

            ds2.edit();
            // Each scan record takes the slip date, the line warehouse and the card number as
            // ObjCode_, and is set final.
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Final_", true);
            ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    /**
     * Returns true when the code has no scan record on this slip, or when no record with a higher
     * UID_ on another slip scanned it. It returns false when such a later scan exists. ds2 is
     * cleared and reused, so callers re-query it before reading it.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        //查询当前单据
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;//当前无此条码
        }
        String uid = ds2.getString("UID_");
        //查询之后的记录
        ds2.clear();
        // UID_ order stands for scan order here: only records added after this slip's own scan
        // count.
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;//之后没有其他单据扫描此条码
        } else {
            return false;
        }
    }

    /**
     * For each line of the slip, a line with scan records must have exactly Num_ scans; Num_ 3
     * with 2 scans is refused. A line without scans is refused only when its part has any security
     * code at all in the corp.
     */
    private void validatePartSecurity(String tbNo) throws WorkingException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // Quantities are read as int for the comparison with the count.
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new WorkingException(String.format("%s-%s \u5546\u54c1[%s,%s] \u51fa\u8d27\u6570\u91cf %s \u5df2\u626b\u63cf\u6570\u91cf %s\uff0c\u4e8c\u8005\u4e0d\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01"
                            , tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                if (existsScan(ds, partCode)) {
                    throw new WorkingException(String.format("%s-%s \u5546\u54c1[%s,%s] \u8fd8\u672a\u626b\u63cf\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\uff01"
                            , tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Stops at one row: only whether the part has any security code matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Sets the source online order to Process_ 3 and tells its ordering user that shipping has
     * begun. It also appends the same event to the order's Mongo log. A missing order ends it
     * silently.
     */
    private void sendMessage(String tbNo) {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranDEH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            return;
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 3);
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String userCode = cdsTranH.getString("AppUser_");

        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        queue.setSubject("您的在线采购单【%s】已经开始出货", tbNo);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("订货单号：%s ", tbNo);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName("点击查看").setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
        queue.send(this);

        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        dataLog.setValue("content_", "订单已备货完成，正在出库，请注意查收");
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
    }

    /**
     * The customer must exist with SalesMode_ 1, and the card must exist, belong to that customer
     * and not have Status_ 2. Each failure raises DataValidateException with its own message.
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", "".equals(cardNo));
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        DataValidateException.stopRun(String.format("当前客户%s不是零售客户，零售单无法生效！", cusCode), cusInfo == null);
        DataValidateException.stopRun("该客户不是零售客户，不允许执行！", cusInfo.getSalesMode_() != 1);
        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_())) {
            DataValidateException.stopRun(String.format("当前客户 %s 与会员 %s 不匹配，零售单无法生效！", cusCode, cardNo), true);
        }
        DataValidateException.stopRun(String.format("当前会员%s已停用，零售单无法生效！", cardNo), vipcard.getStatus_() == 2);
    }

    // 作废零售单
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException, CusNotFindException {
        // Voids a draft slip. A voided or effective slip throws DataValidateException; an
        // effective one must be cancelled first.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        //处理整单标记作废
        cdsTranH.edit();
        // ERPControl_ is reset to 0 here as in UpdateStatus1, so the header change is flagged
        // again for the upper system.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        // Any exception from cancelling the waybill is kept as a message and as LogisticsNotice_,
        // and the void goes on. When the call returns normally and a tracking number exists, a
        // notice to check the parcel is stored instead, even if cancelWaybill returned without
        // calling the courier.
        try {
            //如果有快递单号需要取消
            cancelWaybill(cdsTranH);
            String fastMail = cdsTranH.getString("FastMail_");
            if (!Utils.isEmpty(fastMail)) {
                cdsTranH.setValue("LogisticsNotice_", "快递单号已取消，尽快联系发货人员确认包裹是否已发出。");
            }
        } catch (Exception e) {
            this.setMessage(e.getMessage());
            cdsTranH.setValue("LogisticsNotice_", e.getMessage());

        }
        cdsTranH.post();
        //生成机器可以执行的删除语句
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
			BatchScript bs = new BatchScript(this);
			bs.add("update %s set BCNo_='',BCIt_=0,UpdateUser_='%s',UpdateDate_='%s'", "partsecurity", getUserCode(), new Datetime());
			bs.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), tbNo);
			bs.addSemicolon();
			if (!cdsTranB.eof()) {
				bs.add("delete from %s where CorpNo_='%s' and (", "transecurity", getCorpNo());
				while (cdsTranB.fetch()) {
					bs.add("(TBNo_='%s' and It_='%s')", tbNo, cdsTranB.getString("It_"));
					if (cdsTranB.recNo() != cdsTranB.size())
						bs.add(" or ");
				}
				bs.add(")");
				bs.addSemicolon();
			}
			bs.exec();
		}
        // 删除会员流水信息
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));
        // After the header post, the card records are deleted, history is written, mall queues are
        // pushed and the slip's lot-number data is removed.
        String tempStr = String.format("%s 作废了草稿状态的零售单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 记录奇门订单作废历史
        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单作废.appendHistory(this, manageNo, String.format("零售单 %s 作废成功", tbNo));
        }
        if (MimrcMall.isOpen(this)) {
            MaterialQueue.recycle.push(this, tbNo);
            IntegralQueue.recycle.push(this, tbNo);
        }
        PushMallB2C.updateTranB2H(getSession(), cdsTranH.current());
        // 删除该单据已扫码的批号信息
        Application.getBean(this, LotNo_BE.class).delete(this, tbNo);
        // Every state problem is reported by throwing, so any return from this method is true.
        return true;
    }

    /**
     * Cancels the courier waybill of a slip through the courier's request object. It returns
     * without doing anything when the courier or tracking number is blank, no enabled outlet has
     * that name, or the outlet has no LogisticsCode_. A refused cancel throws WorkingException
     * with the courier's message.
     */
    private void cancelWaybill(MysqlQuery cdsTranH) throws ServiceException {
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            return;
        }
        String fastMail = cdsTranH.getString("FastMail_");
        if (Utils.isEmpty(fastMail)) {
            return;
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        //根据名称查询物流类型
        cdsTmp.add("select ol.LogisticsCode_,ol.CustomerName_,ol.CustomerPwd_ from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return;
        }
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode)) {
            return;
        }
        DataRow record = new DataRow();
        record.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        record.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", fastMail);
        String shopCode = cdsTranH.getString("ShopCode_");

        // The request object is chosen by courier code and the slip's ShopCode_, together with the
        // outlet's customer name and password from the record.
        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode,
                shopCode);
        if (!logisticsRequest.cancel(record)) {
            throw new WorkingException("电子面单取消失败，" + logisticsRequest.getMessage());
        }
    }

    /**
     * 导出完成业绩
     */
    private void downloadDetail_VipSalesTotal(boolean allowViewProfit) {
        // Fills dataOut with one row per member card, holding sales and returns of effective BE
        // and AI lines, net of spare quantity. Profit columns are added only when allowViewProfit
        // is true.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("H.TB_='BE' or H.TB_='AI'");
        // 判断是否可以查看所有客户
        if (!ShowAllCus.isOn(this)) {
            // Without ShowAllCus, only slips whose salesperson is the current user count, as in
            // Download_VipSalesTotalDetail.
            f.byField("H.SalesCode_", getUserCode());
        }
        if (headIn.hasValue("Phone_"))
            f.byField("v.Phone_", headIn.getString("Phone_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"v.Name_", "v.Phone_", "v.Remark_", "h.TBNo_"}, headIn.getString("SearchText_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("B.Final_", true);
        // EffectValues_ is the card's Values_ minus UseValues_. The card must belong to the slip's
        // customer because the join also matches CusCode_.
        f.add("select H.CardNo_ as Code_,v.Name_,(v.Values_-v.UseValues_) as EffectValues_,");
        if (allowViewProfit) {
            f.add("sum(case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f.add("else B.Num_*B.CostUP_ end) as CostAmount_,");
        }
        f.add("sum(case when H.TB_='AI' then 0 else B.Num_-B.SpareNum_ end) as Num_,");
        f.add("sum(case when H.TB_='AI' then B.Num_-B.SpareNum_ else 0 end) as BackNum_,");
        f.add("sum(case when H.TB_='AI' then 0 else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_,");
        f.add("sum(case when H.TB_='AI' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as BackAmount_");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", "TranB2H", "TranB2B");
        f.add("inner join %s v on v.CorpNo_=H.CorpNo_ and v.Code_=H.CardNo_ and v.CusCode_=H.CusCode_ ", "vipcard");
        f.setOrderText("group by H.CardNo_,v.Name_");
        MysqlQuery cdsAmount = f.open();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A Code_ already in dataOut has its quantities and amounts added to the existing row.
            // A new one is copied in whole. Cost is re-rounded to two decimals on merge.
            if (!dataOut().locate("Code_", cdsAmount.getString("Code_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));//销售
                dataOut().setValue("BackNum_", dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));//退货
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));//售价
                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));//退货
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_",
                            Utils.roundTo(
                                    dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"), -2));//成本
                }
            }
            // 计算利润
            if (allowViewProfit) {
                // Profit is (Amount_ − BackAmount_) − CostAmount_ rounded to two decimals. The
                // rate is to one decimal: 800 − 100 − 420 gives 280 and 40.0. A net amount of zero
                // leaves the rate unset.
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_",
                        Utils.roundTo(amount - dataOut().getDouble("CostAmount_"), -2));//利润
                if (amount != 0)
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));//利润率
            }
            // Detail rows are marked is_total −1. The total row appended by Download_VipSalesTotal
            // does not set it.
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 保存备注
     */
    public boolean saveRemark() throws DataValidateException {
        // Replaces the slip's remark. An empty remark clears the field without adding a history
        // entry; a non-empty one is also passed to HistoryRemark.save.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", Utils.isEmpty(tbNo));
        String remark = headIn.getString("Remark_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();
        DataValidateException.stopRun("零售单不存在！" + tbNo, ds.eof());
        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();
        // 备注不为空时记录历史备注
        if (!Utils.isEmpty(remark)) {
            HistoryRemark.save(this, tbNo, remark);
        }
        return true;
    }

    /**
     * 获取历史改备注内容
     */
    public boolean getHistoryRemark() throws DataValidateException {
        // Returns the stored remark history rows of one slip, with the entering user's name added
        // as AppName_.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("零售单号不允许为空！", Utils.isEmpty(tbNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "t_oc_history_remark");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", UserList.getName(appUser));
        }
        return true;
    }

    /**
     * 获取多张零售单合并后的打印信息
     */
    public boolean getMergePrintData() throws DataValidateException {
        // Merges the lines of several slips into one pick list per part, with summed quantity, a
        // group_concat of the slip numbers in Remark_, stock, and shortfall. PartStock is
        // inner-joined, so parts without a stock row are left out.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("打印数据为空！", dataIn.eof());

        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.TBNo_", items.toArray(new String[0]));
        f.add("select b.PartCode_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,group_concat(b.TBNo_) as Remark_,p.Stock_");
        f.add("from %s b", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartStock");
        f.setOrderText("group by b.PartCode_ order by b.Desc_,b.Spec_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            dataOut().setValue("It_", dataOut().recNo());
            // It_ numbers the merged rows from 1. OweNum is Num_ − Stock_ floored at 0, so 10
            // needed with 4 in stock gives 6, and 3 needed with 8 in stock gives 0.
            dataOut().setValue("OweNum", dataOut().getDouble("Num_") - dataOut().getDouble("Stock_"));
            if (dataOut().getDouble("OweNum") < 0) {
                dataOut().setValue("OweNum", 0);
            }
        }
        // 抬头公司名称
        ReportOptions app = new ReportOptions(this);
        // The corp name for the print header comes from ReportOptions.
        dataOut().head().setValue("CorpName_", app.getCorpName());
        return true;
    }
}
