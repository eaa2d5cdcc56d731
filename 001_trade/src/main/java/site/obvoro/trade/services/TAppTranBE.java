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
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.UserAccreditVirautl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.queue.QueueAR;
import site.obvoro.common.queue.QueueCR;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "insert"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "append"));

        var save = new TranBESave(this);
        return save.append();
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException, CusNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "update"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "modify"));

        var save = new TranBESave(this);
        return save.modify();
    }

    public boolean download() throws TBNoNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
        MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体
        String tbNo = headIn.getString("TBNo_"); // 获得订单单号
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException("单号为空，请重新进入单据！");
        }
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        this.dataOut().head().copyValues(cdsTranH.current());

        String cardNo = cdsTranH.getString("CardNo_");

        // A null CardNo_ would throw here. The code relies on getString yielding an empty string
        // for a missing card.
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
        ServiceSign getDefVipCardSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
        if (getDefVipCardSvr.isFail()) {
            dataOut().setMessage(getDefVipCardSvr.message());
            return false;
        }
        DataSet dataOut = getDefVipCardSvr.dataOut();
        String defVipCard = dataOut.head().getString("CardNo_");
        // isNotDefVip is true when the bill's card differs from the default VIP card. A bill with
        // no card counts as not default unless the default card number is also empty.
        dataOut().head().setValue("isNotDefVip", !cardNo.equals(defVipCard));
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Each name falls back to the code itself when no customer matches, so a display name is
        // never blank just because the lookup missed.
        dataOut().head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("FastName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));

        String salesCode = cdsTranH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", UserList.getName(salesCode));

        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        // IsFree_ is declared before the body rows are appended so every row carries the column
        // the loop below sets.
        dataOut().fields().add("IsFree_");
        dataOut().appendDataSet(cdsTranB);

        dataOut().first();
        double totalAmount = 0;
        while (dataOut().fetch()) {
            // 计算数量大单位
            if ((dataOut().getDouble("Num1_") == 0) && (dataOut().getDouble("Rate1_") != 0))
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            // A line is flagged free whenever any spare quantity is present.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            // totalAmount is Num_ times GoodUP_ summed over lines, for example 3×10 + 2×5.5 = 41.
            // SpareNum_ is not deducted.
            totalAmount += dataOut().getDouble("Num_") * dataOut().getDouble("GoodUP_");
        }
        dataOut().head().setValue("totalAmount", totalAmount);
        return true;
    }

    /**
     * The handle and dataIn parameters are not read. Filters come from this service's own dataIn
     * head.
     */
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn().head();

        BuildQuery builder = new BuildQuery(this);
        builder.byField("bh.CorpNo_", this.getCorpNo());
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
        if (headIn.hasValue("Status_")) {
            // 小于等于-2时查询所有非作废的单据
            if (headIn.getInt("Status_") > -2) {
                builder.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                builder.byParam("bh.Status_>-1");
            }
        }
        if (headIn.hasValue("PrintTimes_")) {
            // PrintTimes_ 0 selects unprinted bills. Any other value selects bills printed at
            // least once, not an exact count.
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
        if (headIn.hasValue("FastMailEmpty")) {
            // FastMailEmpty 0 means no tracking number, 1 means one is present, and other values
            // add no filter.
            if (headIn.getInt("FastMailEmpty") == 0)
                builder.byParam("IFNULL(FastMail_,'')=''");
            else if (headIn.getInt("FastMailEmpty") == 1)
                builder.byParam("IFNULL(FastMail_,'')<>''");
        }
        Variant ADay = new Variant();
        // When history is hidden, only bills from the last ADay days up to today are listed.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            builder.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -1 * ADay.getInt()).toString()));
        }

        String searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            String[] links = new String[] { "bh.ManageNo_", "bh.Remark_", "bh.CardNo_", "bh.Contact_",
                    "bh.Tel_", "bh.Address_", "bh.OrderChannel_", "bh.Logistics_", "bh.FastMail_" };
            builder.byLink(links, searchText);
        }

        // 按管理编号查询
        if (headIn.hasValue("ManageNo_")) {
            builder.byField("bh.ManageNo_", headIn.getString("ManageNo_"));
        }

        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);

        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_")) {
            maxRecord = headIn.getInt("MaxRecord_");
        }

        // With user credit enabled, up to 50000 rows are fetched so the ObjType_ filter below can
        // still yield maxRecord rows after dropping customers the user may not see.
        builder.setMaximum(enableUserAccredit ? 50000 : maxRecord);//启用用户授信的，查询所有数据

        // 按仓库过滤
        if (headIn.hasValue("WHCode_")) {
            builder.byField("bh.WHCode_", headIn.getString("WHCode_"));
        }

        builder.add("select bh.* from %s bh", "TranB2H");
        builder.setOrderText("order by bh.TBNo_,bh.TBDate_");

        SqlQuery query = builder.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);
        for (query.first(); query.fetch(); ) {
            String cusCode = query.getString("CusCode_");
            // ObjType_ is set only for known customers. Rows whose customer is missing keep
            // whatever ObjType_ the query returned, and that value drives the credit filter below.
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

        // This filter needs ObjType_ already on every row, so it must stay after the loop above.
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);

        // 指定帐套按单号倒序显示
        if ("152025".equals(this.getCorpNo())) {
            query.setSort(new String[]{"TBNo_ DESC"});
        }
        // The result is returned read-only and detached from storage, so the display fields added
        // above are never written back.
        return query.setState(1).disableStorage();
    }


    // 状态修改：-1 作废，0 撤销，1 生效
    public boolean update_status() throws ServiceException, DataException {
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
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "cancel"))
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(), "update_status_0"));

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this); // 订单表头
            MysqlQuery cdsTranB = new MysqlQuery(this); // 订单表体

            // Commit happens only on success. Closing the transaction without a commit leaves the
            // status change out of the database, so the finance and cost queues below run only
            // after a committed change.
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result)
                tx.commit();
        }

        // 不是手动建立的单据，或金额不为0，就进行作废处理
        if (result) {
            DataRow head = this.dataOut().head();
            FinanceTools.CreateType createType = (FinanceTools.CreateType) head.getEnum("createType", FinanceTools.CreateType.class);
            // The reversal always posts to one queue or the other unless the bill is 手动建立 with
            // PayAmount_ of 0. QueueAR is used only when it is 手动建立 and PayAmount_ is non-zero;
            // every other non-manual bill goes to QueueCR whatever its amount.
            if (createType != FinanceTools.CreateType.手动建立 || head.getDouble("PayAmount_") != 0) {
                if (createType == FinanceTools.CreateType.手动建立 && head.getDouble("PayAmount_") != 0) {
                    new QueueAR().append_作废(this, head);
                } else {
                    new QueueCR().append_作废(this, head);
                }
            }

            // 移动加权 记录与计算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // The second argument follows the direction of the change: 0 for cancel here and 1
                // for finish in update_status_1. The cost queue is fed only under
                // moving-weighted-average costing.
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = new QueueCostPrice();
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    // 生效
    public boolean update_status_1() throws ServiceException, DataException {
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
            DataRow head = this.dataOut().head();
            // 销售即确认收入，或者金额不为0，就建立对应的单据
            boolean bool = FinanceTools.getIncome(this, head.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;//根据客户设置的确认收入方式设定入账形式
            if (bool || head.getDouble("PayAmount_") != 0) {
                // The inner test looks like the outer one but picks the queue. When income is
                // recognised on sale, or PayAmount_ is 0, QueueCR is used. QueueAR is reached only
                // when recognition is not on sale and PayAmount_ is non-zero.
                if (bool || head.getDouble("PayAmount_") == 0) {
                    new QueueCR().append_创建(this, head);
                } else {
                    new QueueAR().append_创建(this, head);
                }
            }

            // 移动加权 记录与计算成本
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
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
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "nullify"))
            return fail(String.format("用户 %s，权限不足，您不能执行 %s.%s", this.getUserCode(), this.getClass().getName(), "update_status_3"));

        // Unlike cancel and finish, nullify queues no finance or cost entries. It only commits
        // when UpdateStatus3 returns true.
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

    public boolean SearchBEInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        // Only finished bills are listed, and their body lines are returned ordered by bill and
        // then by line number.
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
        // An empty result stops the call with a message rather than returning an empty set.
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

}
