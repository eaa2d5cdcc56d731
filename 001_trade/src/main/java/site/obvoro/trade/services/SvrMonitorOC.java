/*
 * Runs the monitoring and processing service for online order headers (TranOCH) and their lines
 * (TranOCB) of the current corp. It searches and annotates orders, splits an order's lines into
 * one new order per proxy supplier, switches orders to headquarters shipping, and moves an order's
 * Receiving_ value through its stages: 1 on delivery, 2 on receipt, 3 on return. Most methods that
 * change data open a TBStore for the order and edit its header (query 0) and lines (query 1).
 * Related TradeMall rows, keyed by SupCorpNo_ and TBNo_, are set to Status_ 3 along the way, and
 * TranOCLogTool writes one log entry per action. Payment searching and confirmation read the RB
 * documents in APDeptH whose ManageNo_ holds the order number.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.TradeZoneEnum;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.sales.TranOCLevels;
import site.obvoro.common.trade.sales.TranOCLogTool;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so the dataIn
 * and dataOut each method reads and fills are not shared between lookups.
 */
@Component
@Scope("prototype")
public class SvrMonitorOC extends CustomService {

    /**
     * Applies a filter only when its head field has a value. The corp and Status_ 1 filters are
     * always added. Each result row then gets display columns computed from its own fields and
     * from TradeMall.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // ManageNo_ is trimmed and matched through byLink, while TBNo_, CusCode_ and the other
            // code fields above use exact byField matches.
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Area1_ is ignored when it is blank after trimming or equal to either of the two literal
        // option texts checked here.
        String area1 = headIn.getString("Area1_").trim();
        if (!"".equals(area1) && !"请选择".equals(area1) && !"(无)".equals(area1)) {
            f.byField("Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // One search text is matched by byLink against seven columns at once, so a hit in any
            // of them keeps the row.
            f.byLink(new String[]{"CusCode_", "SalesCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_", "Logistics_"}, headIn.getString("SearchText_"));
        }
        // 发货方式
        if (headIn.hasValue("DeliverType_")) {
            // The value -2 selects every delivery type above -1. Any other value, for example 1,
            // is matched exactly.
            if (headIn.getInt("DeliverType_") == -2) {
                // 筛选全部发货方式
                f.byParam("DeliverType_>-1");
            } else {
                f.byField("DeliverType_", headIn.getInt("DeliverType_"));
            }
        }
        // 超期
        if (headIn.hasValue("Day")) {
            // Day gives a minimum age. For example, Day=3 keeps orders whose UpdateDate_ is at or
            // before the current time minus three days.
            f.byParam(String.format("UpdateDate_<='%s'", new Datetime().inc(Datetime.DateType.Day, -headIn.getInt("Day"))));
        }
        // 收货状态
        if (headIn.hasValue("Receiving_")) {
            // The same rule as DeliverType_: -2 selects every Receiving_ above -1, and other
            // values match exactly.
            if (headIn.getInt("Receiving_") == -2) {
                // 筛选全部收货状态
                f.byParam("Receiving_>-1");
            } else {
                f.byField("Receiving_", headIn.getInt("Receiving_"));
            }
        }
        // 记录笔数
        if (headIn.hasValue("MaxRecord_")) {
            // Without MaxRecord_, the row limit is whatever BuildQuery uses by default.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Status_", 1);
        f.add("select * from %s h", "TranOCH");
        // Sorting by date, then order number, gives a stable order among orders on the same day.
        f.setOrderText("order by TBDate_,TBNo_");
        MysqlQuery cdsTmp = f.open();
        // The rows are copied into dataOut and then edited there, so the added columns exist only
        // in the response.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        // Both caches turn codes into short names for every row, so the loop does not run one
        // lookup query per row.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        // isRefuse reuses this single query for every row and clears it before each use.
        MysqlQuery ds = new MysqlQuery(this);

        dataOut.first();
        while (dataOut.fetch()) {
            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName_", UserList.getName(salesCode));

            // 代发单位名称
            int deliverType = dataOut.getInt("DeliverType_");
            // Only types 1 and 2 set ProxyName_. For type 1 it comes from the supplier cache and
            // for type 2 from the customer cache. Other types leave it unset.
            switch (deliverType) {
                case 1:
                    // 代发供应商
                    String proxySupCode = dataOut.getString("ProxySupCode_");
                    dataOut.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                    break;
                case 2:
                    // 代发下游
                    String proxyCusCode = dataOut.getString("ProxyCusCode_");
                    dataOut.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
                    break;
            }
            // 销售类别
            boolean isBE = dataOut.getBoolean("IsBE_");
            // IsBE_ chooses between the two sales-type labels written to TBType_.
            dataOut.setValue("TBType_", isBE ? "零售会员" : "批发客户");

            // 计算是否超时
            boolean isTimeOut = dataOut.getDatetime("DeadLine_").before(new Datetime());
            int receiving = dataOut.getInt("Receiving_");
            dataOut.setValue("TimeOut_", isTimeOut && receiving == 0);

            // 判断是否为拒绝单
            boolean isRefuse = this.isRefuse(ds, dataOut.getString("TBNo_"));
            // Refuse_ can be true only for proxy orders (type 1 or 2) that are not yet shipped.
            // Headquarters orders always get false.
            if (deliverType > 0) {
                // 只有代发单需要显示
                dataOut.setValue("Refuse_", isRefuse && receiving == 0);
            } else {
                dataOut.setValue("Refuse_", false);
            }
        }
        return true;
    }

    /**
     * 若当前单据的商城数据均为拒绝状态，则返回 true
     */
    private boolean isRefuse(MysqlQuery cdsTmp, String tbNo) {
        // Returns true only when TradeMall holds at least one row for this supplier corp and
        // order, and every such row has Status_ 3. For example, 2 rows with 2 at status 3 gives
        // true, 2 rows with 1 at status 3 gives false, and no rows gives false. The query must be
        // cleared first because it still holds the previous row's SQL.
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return false;
        }
        // This is the count of all mall rows. The second query counts only the Status_ 3 rows, and
        // the two counts are compared.
        int size = cdsTmp.size();

        cdsTmp.clear();
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        // The status condition is appended as raw SQL after the built WHERE clause, so it is
        // joined to it with "and".
        cdsTmp.add("and Status_=3");
        cdsTmp.open();

        return size == cdsTmp.size();
    }

    /**
     * 获取拆分供应商列表
     */
    public boolean analyse() throws DataValidateException {
        // Returns the order's lines, each with a proposed proxy supplier, a Split_ flag, and
        // sup_list: a JSON object of candidate codes mapped to names. Clients read these before
        // they call split().
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        // stopRun throws the message when the condition is true. Here that means an empty TBNo_
        // stops the call before the store is opened.
        DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

        // Throughout this service, store query 1 holds the order lines and query 0 holds the
        // header.
        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);
        MysqlQuery cdsTranB = store.getQuery(1);

        DataSet dataOut = this.dataOut().appendDataSet(cdsTranB);

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            // A LinkedHashMap keeps insertion order, so the JSON lists HQ0001 first and then
            // suppliers from the newest purchase to the oldest. If a supplier code equals HQ0001,
            // its entry keeps the first position but takes the supplier's name.
            Map<String, String> supMaps = new LinkedHashMap<>();
            String partCode = dataOut.getString("PartCode_");
            List<String> items = this.getProxySupList(partCode);

            boolean isFree = dataOut.getBoolean("IsFree_");
            // 代发供应商
            dataOut.setValue("ProxySupCode_", "HQ0001");
            dataOut.setValue("ProxySupName_", "总部发货");
            dataOut.setValue("Split_", false);

            supMaps.put("HQ0001", "总部发货");
            // 仅当有供应商代发、且非赠品时需要选择
            if (items.size() > 0 && !isFree) {
                String proxySupCode = items.get(0);
                dataOut.setValue("ProxySupCode_", proxySupCode);
                dataOut.setValue("ProxySupName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                dataOut.setValue("Split_", true);
            }

            // 供应商明细
            for (String supCode : items) {
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
                supMaps.put(supCode, supName);
            }
            dataOut.setValue("sup_list", new Gson().toJson(supMaps));
        }
        return true;
    }

    /**
     * Collects the distinct supplier codes that appear on PartSupplyB lines for this part in the
     * current corp, newest PartSupplyH date first. The list is empty when the part has no supply
     * records.
     */
    private List<String> getProxySupList(String partCode) {
        List<String> items = new ArrayList<>();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.SupCode_,h.TBDate_,b.PartCode_,b.OriUP_ from PartSupplyB b", "PartSupplyH");
        cdsTmp.add("inner join PartSupplyH h on b.TBNo_=h.TBNo_");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode).build();
        // 去除重复数据
        cdsTmp.add("group by h.SupCode_");
        // 根据最后一次采购时间排序
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        while (cdsTmp.fetch()) {
            // Each row gives one supplier code. The group by allows only one row per SupCode_, so
            // codes do not repeat.
            items.add(cdsTmp.getString("SupCode_"));
        }
        return items;
    }

    /**
     * 拆分供应商
     */
    public boolean split() throws ServiceException, DataException {
        // Input is a head TBNo_ plus one row per line, holding It_ and the chosen ProxySupCode_.
        // The lines for each supplier move to a newly created and activated order. The original
        // order is cancelled if no lines remain, then saved. All of this happens inside one
        // transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

            DataSet dataIn = this.dataIn();
            // 依据代发供应商分组
            Set<String> supSet = new HashSet<>();
            // The first pass only collects the distinct supplier codes. For example, rows S2, S2
            // and HQ0001 give the set {S2, HQ0001}.
            while (dataIn.fetch()) {
                String proxySupCode = dataIn.getString("ProxySupCode_");
                supSet.add(proxySupCode);
            }

            TBStore store = TBFactory.getBean(this, TBType.OC);
            store.open(tbNo);
            MysqlQuery cdsTranH = store.getQuery(0);
            // 原有的代发供应商
            String PROXY_SUPCODE = cdsTranH.getString("ProxySupCode_");
            MysqlQuery cdsTranB = store.getQuery(1);

            // 依据供应商分拆出新单：一个供应商对应一张新单
            Map<String, DataSet> items = new HashMap<>();
            for (String proxySupCode : supSet) {
                // A group whose supplier equals the original order's ProxySupCode_ stops the whole
                // split before any new order is created.
                DataValidateException.stopRun("拆分单据的代发供应商不能与原有单据重复", proxySupCode.equals(PROXY_SUPCODE));

                DataSet dataSet = new DataSet();
                // Each new order starts from a copy of the original header. Only the delivery
                // fields below are overridden.
                dataSet.head().copyValues(cdsTranH.current());
                // HQ0001 turns the new order into a headquarters order (DeliverType_ 0) and keeps
                // the copied proxy fields. Any other code makes a supplier proxy order
                // (DeliverType_ 1) whose ProxyCorpNo_ is that supplier's VineCorp_.
                if ("HQ0001".equals(proxySupCode)) {
                    // 改成总部发货
                    dataSet.head().setValue("DeliverType_", 0);
                } else {
                    dataSet.head().setValue("DeliverType_", 1);
                    dataSet.head().setValue("ProxySupCode_", proxySupCode);
                    dataSet.head().setValue("ProxyCorpNo_", this.getSupCorpNo(proxySupCode));
                }

                // The cursor is rewound because the collecting pass left dataIn at its end.
                dataIn.first();
                while (dataIn.fetch()) {
                    String supCode = dataIn.getString("ProxySupCode_");
                    if (proxySupCode.equals(supCode)) {
                        dataSet.append();
                        dataSet.setValue("It_", dataIn.getInt("It_"));
                    }
                }

                // 将该供应商商品信息移动至一张新单上
                dataSet.first();
                // Each It_ row is overwritten with the full matching original line, and that line
                // is deleted from the original. For example, It_ 1 and 2 move to the S2 order and
                // It_ 3 moves to the HQ0001 order, which leaves the original with no lines.
                while (dataSet.fetch()) {
                    String it = dataSet.getString("It_");
                    // The original lines are rewound before each locate, so every search starts
                    // from the first line.
                    cdsTranB.first();
                    if (cdsTranB.locate("It_", it)) {
                        dataSet.edit();
                        dataSet.copyRecord(cdsTranB.current());
                        // 删除供应商对应的商品
                        cdsTranB.delete();
                    }
                }
                // Java's HashMap has no defined iteration order, so the new orders may be created
                // in any supplier order.
                items.put(proxySupCode, dataSet);
            }

            // 依据供应商新增网单
            for (String proxySupCode : items.keySet()) {
                // Each call creates and activates one order through the trade services. Any
                // failure throws, so commit is never reached.
                this.createToOC(items.get(proxySupCode));
            }

            // 若原单明细已全部拆出，则作废原单
            if (cdsTranB.eof()) {
                // Once every line has moved out, the original is first set to status 0 and then to
                // status 3.
                store.getStatusOperate().updateTo0();
                store.getStatusOperate().updateTo3();
            }

            // 更新原有网单资料
            store.save();

            // The commit comes after the original order is saved, so the new orders and the
            // changed original are committed together.
            tx.commit();
        }
        return true;
    }

    /**
     * Looks up the supplier's VineCorp_ in supinfo for the current corp. Returns an empty string
     * when the supplier code is not found.
     */
    private Object getSupCorpNo(String proxySupCode) {
        String supCorpNo = "";

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select VineCorp_ from %s", "supinfo");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", proxySupCode).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            supCorpNo = cdsTmp.getString("VineCorp_");
        }

        return supCorpNo;
    }

    // 依据供应商代发，新增拆分出的网单
    private void createToOC(DataSet dataIn) throws DataValidateException, TBNoNotFindException, PartNotFindException, ServiceExecuteException {
        // The append service returns the new order number. Writing it into the head makes the
        // following modify and status calls act on the new order.
        String tbNo = TradeServices.TAppTranOC.append.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        dataIn.head().setValue("TBNo_", tbNo);

        this.appendToOC(dataIn);
    }

    // 依据供应商代发，保存拆分出的网单明细并生效
    private void appendToOC(DataSet dataIn) throws DataValidateException, TBNoNotFindException, PartNotFindException, ServiceExecuteException {
        // modify saves the lines onto the new order before updateStatus1 sets it to status 1.
        // Either call throws if it fails.
        TradeServices.TAppTranOC.modify.callLocal(this, dataIn).isOkElseThrow();
        TradeServices.TAppTranOC.updateStatus1.callLocal(this, dataIn).isOkElseThrow();
    }

    // 获取网单导出数据
    public DataSet getExportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Builds export rows for every order number listed in dataIn: each line joined with its
        // header's supplier, date, address and contact fields. Rows are sorted so lines group by
        // proxy supplier, then date, then order. Empty input throws.
        DataValidateException.stopRun("调用错误，网单单号不允许为空", dataIn.eof());

        List<Object> list = new ArrayList<>();
        // Every input row contributes its TBNo_ to the IN list, and duplicates are kept.
        dataIn.forEach(row -> list.add(row.getString("TBNo_")));

        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,h.ProxySupCode_,h.TBDate_,h.Address_,h.Contact_,h.Mobile_ from %s b ", "TranOCB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranOCH");
        query.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .in("b.TBNo_", list)
                .build();
        query.add("order by h.ProxySupCode_,h.TBDate_,h.TBNo_");
        // The query is opened read-only and then written with SupName_ in memory. The result is
        // only returned, never saved.
        query.openReadonly();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 对应供应商名称
        while (query.fetch()) {
            query.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("ProxySupCode_")));
        }
        // The state is set to 1 and storage is disabled on the returned dataset.
        return query.setState(1).disableStorage();
    }

    /**
     * 当供应商或下游选择有误，则取消其代发，将其改为总部发货即可
     */
    public boolean changeToHQ() throws DataValidateException, WorkingException, ServiceExecuteException {
        // Each input TBNo_ is reset to headquarters shipping, its mall rows are closed and the
        // ordering corps are notified, and a permanent history entry is written. One transaction
        // covers all the orders, so a failed check on any order stops the method before commit.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 打开网单
                TBStore store = TBFactory.getBean(this, TBType.OC);
                // A new store is opened for each order, so every row in dataIn is loaded
                // independently.
                store.open(tbNo);
                MysqlQuery cdsTranH = store.getQuery(0);

                // 更新网单
                this.updateTranOCH(cdsTranH, tbNo);
                // updateTranOCH only posts the edit in memory, and this save writes it to the
                // database.
                cdsTranH.save();

                // 更新商城槽口
                MysqlQuery cdsTMall = new MysqlQuery(this);
                // A new query is passed in because updateTradeMall adds its SQL without clearing.
                this.updateTradeMall(cdsTMall, tbNo);

                // The history text names the acting user and the order.
                String tmpStr = String.format("%s 将网单 %s 改为总部发货", this.getUserCode(), tbNo);
                HistoryLevel.Forever.append(this, tmpStr);
            }

            tx.commit();
        }
        return true;
    }

    private void updateTranOCH(MysqlQuery cdsTranH, String tbNo) throws DataValidateException {
        // The edit is refused when the order is missing, already headquarters shipping
        // (DeliverType_ 0), or already received (Receiving_ 2). Shipped orders (Receiving_ 1) can
        // still be changed.
        DataValidateException.stopRun("网上订单号不存在，请确认", cdsTranH.eof());

        // 代发类型为总部发货时不允许更改
        int deliverType = cdsTranH.getInt("DeliverType_");
        DataValidateException.stopRun("订单已是总部发货，不允许重复变更发货类型", deliverType == 0);

        // 若已确认收货则不允许变更
        int receiving = cdsTranH.getInt("Receiving_");
        DataValidateException.stopRun("订单已是收货状态，不允许变更为总部发货", receiving == 2);

        // 清空相关物流信息
        cdsTranH.edit();
        // Delivery type, receiving stage and both logistics fields are reset, so the order goes
        // back to an unshipped headquarters order.
        cdsTranH.setValue("DeliverType_", 0);
        cdsTranH.setValue("Receiving_", 0);
        cdsTranH.setValue("Logistics_", null);
        cdsTranH.setValue("FastMail_", null);
        // If the order was active (Status_ 1), it is set back to status 0 with Final_ false, and a
        // sup_repeal log entry records this.
        if (cdsTranH.getInt("Status_") == 1) {
            // 若单据已生效，则撤单
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            // 添加日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_repeal);
            logTool.setLog("网单 %s 已确认撤单", tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
        }
        cdsTranH.setValue("ProxySupCode_", null);
        cdsTranH.setValue("ProxyCusCode_", null);
        // ProxyCorpNo_ becomes the order's own corp, where repeal() sets it to null instead.
        cdsTranH.setValue("ProxyCorpNo_", this.getCorpNo());
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        // 清空发货附件
        String json = cdsTranH.getString("ImageUrl_");
        // ImageUrl_ holds a JSON dataset whose rows carry Url_. Each stored file is deleted from
        // MongoOSS before the count and the JSON are cleared.
        DataSet dataImage = new DataSet();
        dataImage.setJson(json);
        while (dataImage.fetch()) {
            String url = dataImage.getString("Url_");
            MongoOSS.delete(url);
        }
        cdsTranH.setValue("ImageNum_", 0);
        cdsTranH.setValue("ImageUrl_", null);

        cdsTranH.post();
    }

    private void updateTradeMall(MysqlQuery cdsMall, String tbNo) throws WorkingException, ServiceExecuteException {
        // Runs for one order: every mall row is set to Status_ 3 and logged. Only rows that were
        // at status 1 or 2 also send a message to the ordering corp. The method returns at once
        // when there are no mall rows.
        cdsMall.add("select * from %s ", "TradeMall");
        cdsMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsMall.open();
        // 若商城数据不存在则退出
        if (cdsMall.eof()) {
            return;
        }

        cdsMall.first();
        while (cdsMall.fetch()) {
            // 状态为1、2的商城数据，需要通知下单方
            int status = cdsMall.getInt("Status_");
            // Rows at 0 or 3 are closed without a message. For example, a row at status 2 gets a
            // message and is then closed.
            if (status > 0 && status < 3) {
                MessageQueue queue = new MessageQueue();
                String corpNo = cdsMall.getString("CorpNo_");
                queue.setCorpNo(corpNo);
                // The message goes to the first user code found for the ordering corp (CorpNo_ on
                // the mall row).
                String userCode = UserTool.getFirstUserCode(this, corpNo);
                queue.setUserCode(userCode);
                queue.setSubject("网单 %s 已转为总部发货", tbNo);
                // 生成连接
                queue.append("订单编号：%s ", tbNo);
                queue.append("<br />");
                // 查看商城订单明细的链接
                UrlRecord url = new UrlRecord();
                url.setName("点击查看");
                url.setSite("FrmTradeMall.modify");
                url.putParam("tbNo", tbNo);
                url.putParam("supCorpNo", this.getCorpNo());
                queue.append(String.format("订单明细：<a href='%s'>%s</a> ", url.getUrl(), url.getName()));
                // The message is sent before the row is updated, so each row at status 1 or 2
                // sends one message.
                queue.send(this);
            }
            // 将商城数据更新成已关闭状态
            cdsMall.edit();
            cdsMall.setValue("Status_", 3);
            cdsMall.setValue("UpdateUser_", this.getUserCode());
            cdsMall.setValue("UpdateDate_", new Datetime());
            cdsMall.post();

            // 记录日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_delivery);
            // One sup_delivery log entry is written per mall row, including rows that sent no
            // message.
            String corpName = OurInfoList.getShortName(this.getCorpNo());
            logTool.setLog("网单 %s 改为总部 %s(%s)发货了", tbNo, corpName, this.getCorpNo());
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
        }
    }

    /**
     * 发货
     */
    public boolean delivery() throws ServiceException, DataException {
        // Requires TBNo_, Logistics_ and FastMail_. Type 1 orders are converted by appendToAB.
        // Type 2 orders have their line prices recalculated and the delivery confirmed through the
        // Qimen service. Every type then gets Receiving_ 1 and the logistics details.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

            String logistics = headIn.getString("Logistics_");
            DataValidateException.stopRun("物流公司不允许为空", "".equals(logistics));

            String fastMail = headIn.getString("FastMail_");
            DataValidateException.stopRun("快递单号不允许为空", "".equals(fastMail));

            TBStore store = TBFactory.getBean(this, TBType.OC);
            store.open(tbNo);

            MysqlQuery cdsTranH = store.getQuery(0);
            int deliverType = cdsTranH.getInt("DeliverType_");
            // Type 0 and any other value skip this step and only update the header and mall rows
            // below.
            switch (deliverType) {
                case 1:
                    // 代发供应商
                    String supCode = cdsTranH.getString("ProxySupCode_");
                    // A type 1 order must name its supplier before it is converted. The conversion
                    // result is also written into dataOut.
                    DataValidateException.stopRun("供应商代发，发货单位不允许为空", "".equals(supCode));

                    // 将新单转成送货单
                    this.appendToAB(tbNo);
                    break;
                case 2:
                    // 代发下游
                    String cusCode = cdsTranH.getString("ProxyCusCode_");
                    DataValidateException.stopRun("店家代发，发货单位不允许为空", "".equals(cusCode));

                    // 按利润率重新计算金额
                    double margin = TranOCUserProfit.getProfitMargin(this, this.getCorpNo());
                    // When a proxy customer exists, the column name comes from the name of that
                    // customer's OutUPLevel_ enum constant. That name must match one of the
                    // PartInfo price columns selected below, or getDouble reads an unknown field.
                    String upField = "ListUP_";
                    // 若指定了代发下游，则按其会员价格等级取价
                    if (!"".equals(cdsTranH.getString("ProxyCusCode_"))) {
                        upField = this.getUPFieldByCusCode(cdsTranH.getString("ProxyCusCode_"), this.getCorpNo());
                    }
                    MysqlQuery cdsTranB = new MysqlQuery(this);
                    cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ", "TranOCB");
                    cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
                    cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
                    cdsTranB.open();
                    cdsTranB.first();
                    while (cdsTranB.fetch()) {
                        // goodUP is the price-level base price, and oriUP is the line's original
                        // selling price.
                        double goodUP = cdsTranB.getDouble(upField);
                        double oriUP = cdsTranB.getDouble("OriUP_");
                        boolean isFree = cdsTranB.getBoolean("IsFree_");
                        double oriAmount = 0d;
                        if (!isFree) {
                            // For example, OriUP_ 100, base 60, margin 0.3 and Num_ 2 give
                            // ((100-60)*0.3+60)*2 = 144. Free lines get 0.
                            oriAmount = ((oriUP - goodUP) * margin + goodUP) * cdsTranB.getDouble("Num_");
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("GoodUP_", goodUP);
                        cdsTranB.setValue("Margin_", margin);
                        cdsTranB.setValue("MarginAmount_", oriAmount);
                        cdsTranB.post();
                    }

                    // These keys are the parameter names the Qimen delivery confirmation expects.
                    // A failure throws and stops the method before commit.
                    DataRow qmHeadIn = new DataRow();
                    qmHeadIn.setValue("tbNo", tbNo);
                    qmHeadIn.setValue("logisticsName", logistics);
                    qmHeadIn.setValue("fastMail", fastMail);
                    MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
                    break;
                default:
                    break;
            }

            // 更新网单
            cdsTranH.edit();
            // Receiving_ 1 marks the order as shipped, and receipt() later moves it to 2.
            cdsTranH.setValue("Receiving_", 1);
            cdsTranH.setValue("Logistics_", logistics);
            cdsTranH.setValue("FastMail_", fastMail);
            cdsTranH.post();
            store.save();

            // 代发下游之外的单据，将商城状态更新为已关闭
            if (deliverType != 2) {
                // Type 2 mall rows stay open because receipt() requires one of them to be at
                // Status_ 2 before it accepts the receipt.
                MysqlQuery cdsTMall = new MysqlQuery(this);
                cdsTMall.add("select * from %s", "TradeMall");
                cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
                cdsTMall.open();
                while (cdsTMall.fetch()) {
                    cdsTMall.edit();
                    cdsTMall.setValue("Status_", 3);
                    cdsTMall.post();
                }
            }

            tx.commit();
        }
        return true;
    }

    /**
     * 确认收货
     */
    public boolean receipt() throws ServiceException, DataException {
        // Sets Receiving_ 2, saves the order, and then creates the follow-on document for the
        // delivery type. The receipt is logged against the order's ProxyCorpNo_.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

            TBStore store = TBFactory.getBean(this, TBType.OC);
            store.open(tbNo);

            MysqlQuery cdsTranH = store.getQuery(0);
            // The order is saved before conversion, so each converter reads the order already
            // marked as received.
            cdsTranH.edit();
            cdsTranH.setValue("Receiving_", 2);
            cdsTranH.post();
            store.save();

            int deliverType = cdsTranH.getInt("DeliverType_");
            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // Type 0 creates a BE document for a retail order (IsBE_) or a BC document otherwise.
            // Type 1 always creates BC, and type 2 creates an RB document.
            switch (deliverType) {
                case 0:
                    // 总部发货
                    if (isBE)
                        // 零售会员直接拆单
                        this.appendToBE(tbNo);
                    else
                        // 批发客户转成送货单
                        this.appendToBC(tbNo);
                    break;
                case 1:
                    // 代发供应商
                    appendToBC(tbNo);
                    break;
                case 2:
                    // 代发下游
                    MysqlQuery cdsTmall = new MysqlQuery(this);
                    cdsTmall.add("select * from %s tm", "TradeMall");
                    // Joining the header lets the extra condition require that the mall row's
                    // CorpNo_ equals the order's ProxyCorpNo_ and that its Status_ is 2.
                    cdsTmall.add("left join %s oh on oh.CorpNo_='%s' and tm.SupCorpNo_=oh.CorpNo_ and tm.TBNo_=oh.TBNo_", "TranOCH", this.getCorpNo());
                    cdsTmall.addWhere().eq("tm.SupCorpNo_", this.getCorpNo()).eq("tm.TBNo_", tbNo).build();
                    // 请确保ProxyCorpNo_已填写
                    cdsTmall.add("and oh.ProxyCorpNo_=tm.CorpNo_ and tm.Status_=2");
                    cdsTmall.open();

                    // 下游还没有发货，请先联系下游发货后再确认收货！
                    DataValidateException.stopRun("下游还没有发货，请先联系下游发货后再确认收货！", cdsTmall.eof());

                    // This is reached only when such a mall row exists. An empty result throws
                    // before any RB document is created.
                    this.appendToRB(tbNo);
                    break;
                // For any other delivery type, Receiving_ is set to 2 but no document is
                // converted.
                default:
            }

            // 确认收货后记录日志
            String proxyCorpNo = cdsTranH.getString("ProxyCorpNo_");
            // The log's second corp is taken from the header, so for headquarters orders it is
            // whatever ProxyCorpNo_ holds.
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), proxyCorpNo, tbNo, TranOCLevels.all_receipt);
            logTool.setLog("网单 %s 已确认收货", tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            tx.commit();
        }
        return true;
    }

    /**
     * 确认撤单
     */
    public boolean repeal() throws DataValidateException {
        // Turns the order back into an inactive retail order (Status_ 0, Final_ false, IsBE_
        // true). It clears every proxy and logistics field, closes all mall rows, and logs a
        // sup_repeal entry.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

        // The store is opened before the transaction, so only the writes below are inside it.
        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);

        try (Transaction tx = new Transaction(this)) {
            // 将网单清空代发信息，改为零售销售
            cdsTranH.edit();
            // Unlike changeToHQ(), there are no checks on delivery type or receiving stage here.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("IsBE_", true);
            // 清空原有物流信息
            cdsTranH.setValue("Receiving_", 0);
            cdsTranH.setValue("ProxyCusCode_", null);
            cdsTranH.setValue("ProxySupCode_", null);
            cdsTranH.setValue("ProxyCorpNo_", null);
            cdsTranH.setValue("Logistics_", null);
            cdsTranH.setValue("FastMail_", null);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // The header query is saved directly, not through store.save(), because only the
            // header changes here.
            cdsTranH.save();

            // 更新商城槽口
            MysqlQuery cdsTMall = new MysqlQuery(this);
            // Every mall row for this order is closed, whatever its current status.
            cdsTMall.add("select * from %s", "TradeMall");
            cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTMall.open();
            while (cdsTMall.fetch()) {
                cdsTMall.edit();
                cdsTMall.setValue("Status_", 3);
                cdsTMall.setValue("UpdateUser_", this.getUserCode());
                cdsTMall.setValue("UpdateDate_", new Datetime());
                cdsTMall.post();
            }

            // 记录撤单日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_repeal);
            // The log records the acting user as its AppUser.
            logTool.setLog("网单 %s 已确认撤单", tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            tx.commit();
        }
        return true;
    }

    /**
     * 确认退货
     */
    public boolean returns() throws ServiceException, DataException {
        // Requires Reason_. For an order already received (Receiving_ 2), it voids the documents
        // created at receipt before anything else. It then sets Receiving_ 3, copies the reason
        // onto the mall rows and logs sup_returns.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);

        // Both values are read before any change, so the voiding step uses the order's state as it
        // was before the return.
        int deliverType = cdsTranH.getInt("DeliverType_");
        int receiving = cdsTranH.getInt("Receiving_");

        String reason = headIn.getString("Reason_");
        DataValidateException.stopRun("退货原因不允许为空", "".equals(reason));

        // For example, a shipped order with Receiving_ 1 skips voiding and is only marked as
        // returned.
        if (receiving == 2) {
            // 已收货
            switch (deliverType) {
                case 0:
                    // 总部发货
                    boolean isBE = cdsTranH.getBoolean("IsBE_");
                    // TossSal_ shows that a sales document exists. IsBE_ decides whether that is
                    // the BE or the BC one.
                    boolean tossSal = cdsTranH.getBoolean("TossSal_");
                    // 已转销售单时，将零售或批发的单据作废
                    if (tossSal) {
                        if (isBE)
                            // 零售会员，将单据修改成已作废
                            this.modifyBE(tbNo);
                        else
                            // 批发客户，将单据修改成已作废
                            this.modifyBC(tbNo);
                    }
                    break;
                case 1:
                    // 代发供应商，已转销售单时将批发单据作废
                    if (cdsTranH.getBoolean("TossSal_"))
                        this.modifyBC(tbNo);
                    break;
                case 2:
                    // 代发下游，将应收单修改成已作废
                    boolean tossAcc = cdsTranH.getBoolean("TossAcc_");
                    // TossAcc_ shows that an RB document exists to void.
                    if (tossAcc)
                        this.modifyRB(tbNo);
                    break;
            }
        }

        // The voiding calls above run before this transaction opens. Only the order, mall and log
        // writes are inside it.
        try (Transaction tx = new Transaction(this)) {
            cdsTranH.edit();
            cdsTranH.setValue("Receiving_", 3);
            cdsTranH.setValue("Reason_", reason);
            cdsTranH.post();
            store.save();

            // 更新商城槽口
            MysqlQuery cdsTMall = new MysqlQuery(this);
            cdsTMall.add("select * from %s", "TradeMall");
            cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTMall.open();
            while (cdsTMall.fetch()) {
                cdsTMall.edit();
                cdsTMall.setValue("Status_", 3);
                // The return reason is copied onto every mall row as its Remark_.
                cdsTMall.setValue("Remark_", reason);
                cdsTMall.post();
            }

            // 记录退货日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_returns);
            logTool.setLog("网单 %s 已确认退货", tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            tx.commit();
        }

        return true;
    }

    // 获取下游客户的会员价格等级对应的单价字段
    private String getUPFieldByCusCode(String cusCode, String supCorpNo) throws WorkingException {
        // Reads one customer record from the given corp through a remote service call. A failed
        // call throws a WorkingException that names the corp.
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail())
            throw new WorkingException(String.format("%s 帐套信息不存在", supCorpNo));
        // The name of the enum constant is returned and used by delivery() as a price column name.
        return svr.dataOut().head().asEntity(CusInfoEntity.class).getOutUPLevel_().name();
    }

    // 将应收退货单作废
    private void modifyRB(String tbNo) throws ServiceException {
        // Only the first APDeptH row whose ManageNo_ equals the order number is read and voided.
        MysqlQuery tranRB = new MysqlQuery(this);
        tranRB.add("select * from %s", "APDeptH");
        tranRB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranRB.open();

        TBStatusEnum status = tranRB.getEnum("Status_", TBStatusEnum.class);
        // An active document is first set back to not active and then voided. Any other status
        // goes straight to voided. Either call throws if it fails.
        if (status == TBStatusEnum.已生效) {
            FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of("TBNo_", tranRB.getString("TBNo_"), "Status_", TBStatusEnum.未生效)).isOkElseThrow();
        }
        FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of("TBNo_", tranRB.getString("TBNo_"), "Status_", TBStatusEnum.已作废)).isOkElseThrow();
    }

    /**
     * Voids the TranB2H document linked to the order through ManageNo_. It sends the same two-step
     * status change through the BE service.
     */
    private void modifyBE(String tbNo) throws ServiceException {
        MysqlQuery tranBE = new MysqlQuery(this);
        tranBE.add("select * from %s", "TranB2H");
        tranBE.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranBE.open();

        int status = tranBE.getInt("Status_");
        // Only status 1 is set back to 0 first. Any other status is sent straight to status 3.
        if (status == 1) {
            // 已生效的单据，先将其改为未生效
            TradeServices.TAppTranBE.update_status_0.callLocal(this, DataRow.of("TBNo_", tranBE.getString("TBNo_"))).isOkElseThrow();
        }
        // 零售单据改成已作废
        TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of("TBNo_", tranBE.getString("TBNo_"))).isOkElseThrow();
    }

    /**
     * Voids the TranB1H document linked to the order through ManageNo_. An active document is set
     * back to status 0 before it is set to status 3.
     */
    private void modifyBC(String tbNo) throws ServiceException {
        MysqlQuery tranBC = new MysqlQuery(this);
        tranBC.add("select * from %s", "TranB1H");
        tranBC.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranBC.open();

        // 已生效的销售单先改为未生效，再改为已作废
        int status = tranBC.getInt("Status_");
        if (status == 1) {
            TradeServices.TAppTranBC.updateStatus0.callLocal(this, DataRow.of("TBNo_", tranBC.getString("TBNo_"))).isOkElseThrow();
        }
        TradeServices.TAppTranBC.updateStatus3.callLocal(this, DataRow.of("TBNo_", tranBC.getString("TBNo_"))).isOkElseThrow();
    }

    /**
     * Removes one delivery attachment, selected by It_, from the order's ImageUrl_ JSON and
     * deletes its file from MongoOSS. A missing TBNo_ or It_ throws.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，订单单号不允许为空", "".equals(tbNo));

        String it = headIn.getString("It_");
        DataValidateException.stopRun("调用错误，图片编号不允许为空", "".equals(it));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        // ImageUrl_ is stored as a JSON dataset, one row per attachment, with It_ and Url_.
        String json = cdsTranH.getString("ImageUrl_");
        DataSet dataImage = new DataSet();
        dataImage.setJson(json);
        // 图片记录存在
        if (dataImage.locate("It_", it)) {
            // The stored file is deleted before the JSON row is removed.
            String url = dataImage.getString("Url_");
            MongoOSS.delete(url);
            // 修改网单附件信息
            cdsTranH.edit();
            dataImage.delete();

            String tempStr = String.format("%s 删除发货附件【%s】", this.getUserCode(), tbNo);
            // This history entry is kept at the Year1 level, while changeToHQ() uses Forever.
            HistoryLevel.Year1.append(this, tempStr);

            // The remaining rows are renumbered to their record positions, which closes the gap
            // left by the deleted attachment.
            dataImage.first();
            while (dataImage.fetch()) {
                dataImage.setValue("It_", dataImage.recNo());
            }
            // ImageNum_ is set to the new row count, and ImageUrl_ is written back from the
            // dataset's string form.
            cdsTranH.setValue("ImageNum_", dataImage.size());
            cdsTranH.setValue("ImageUrl_", dataImage.toString());
            cdsTranH.post();
            return true;
        }
        // This is reached when no attachment has the given It_. fail reports the message.
        return this.fail("删除失败，找不到图片记录");
    }

    /**
     * Fills dataOut for printing: the header goes into the head together with the corp name, the
     * head and foot texts and user names, and the order lines with ReadmeUrl_ become the body
     * rows.
     */
    public boolean exportPdf() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);

        DataSet dataOut = this.dataOut();

        DataRow record = dataOut.head();
        // The header values are copied first, so the fields set below replace any columns of the
        // same name.
        record.copyValues(cdsTranH.current());

        // The corp name and both remark texts come from ReportOptions. The remarks use the TranBC
        // report head and foot settings.
        ReportOptions app = new ReportOptions(this);
        record.setValue("CorpName_", app.getCorpName());
        record.setValue("HeadRemark", app.getReportTranBCHead());
        record.setValue("FootRemark", app.getReportTranBCFoot());

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,pi.ReadmeUrl_ from %s b", "TranOCB");
        cdsTranB.add("inner join %s pi", "PartInfo");
        cdsTranB.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();

        cdsTranB.open();
        // The inner join keeps only lines whose PartCode_ exists in PartInfo for the same corp.
        dataOut.appendDataSet(cdsTranB);

        // 制单人
        String appUser = cdsTranH.getString("AppUser_");
        // Each code is turned into a display name through UserList. The last one names the user
        // who runs the export.
        record.setValue("AppName_", UserList.getName(appUser));

        // 最后修改人
        String updateUser = cdsTranH.getString("UpdateUser_");
        record.setValue("UpdateName_", UserList.getName(updateUser));

        // 业务员
        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SalesName_", UserList.getName(salesCode));

        // 打印人
        record.setValue("PrintUser_", UserList.getName(this.getUserCode()));

        return true;
    }

    // --------------------------------------------------------------------
    // 转 TranAB 单据
    // --------------------------------------------------------------------
    private void appendToAB(String tbNo) throws ServiceException, DataException {
        // Used by delivery() for supplier proxy orders. The converter only needs the order number
        // in its head.
        TranOC_toAB objAB = new TranOC_toAB(this);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet result = objAB.execute(dataIn);

        // 返回转换结果
        DataSet dataOut = this.dataOut();
        // The converter's rows, state and message become this service's output, so the caller sees
        // the conversion result.
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    // --------------------------------------------------------------------
    // 转 TranBC 单据
    // --------------------------------------------------------------------
    private void appendToBC(String tbNo) throws ServiceException, DataException {
        // 转 TranBC 批发单
        TranOC_toBC objBC = new TranOC_toBC(this);
        // Used by receipt() for wholesale headquarters orders and for every supplier proxy order.
        // The output is passed through the same way as in appendToAB.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet result = objBC.execute(dataIn);

        // 返回转换结果
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    // --------------------------------------------------------------------
    // 转 TranBE 单据
    // --------------------------------------------------------------------
    private void appendToBE(String tbNo) throws CusNotFindException, DataValidateException {
        // 转换零售会员
        TranOC_toBE objBE = new TranOC_toBE(this);
        // Used by receipt() only for retail headquarters orders (IsBE_ true).
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);

        // The result's rows, state and message are copied into dataOut.
        DataSet result = objBE.execute(dataIn);
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    // --------------------------------------------------------------------
    // 转 RB 应收单据
    // --------------------------------------------------------------------
    private void appendToRB(String tbNo) throws ServiceException, DataException {
        // Used by receipt() for type 2 orders, after the check that a mall row at Status_ 2
        // exists.
        TranOC_toRB objRB = new TranOC_toRB(this);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet result = objRB.execute(dataIn);

        // 返回转换结果
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * 地区 区间售价
     */
    public boolean proxyArea() throws DataValidateException {
        // The order number is read from the head key tbNo, while the other methods use TBNo_.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("tbNo");

        // 打开网单
        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        // Non-retail orders return an empty result with success.
        if (isBE) {
            // 区域层级
            String[] levels = "-1,0,1,2".split(",");
            // The four levels run from the narrowest area match (-1) to the widest (2), so results
            // list the closest customers first.
            DataSet dataOut = this.dataOut();
            // The same margin is written on every returned row.
            double margin = TranOCUserProfit.getProfitMargin(this, this.getCorpNo());
            for (String level : levels) {
                // A customer can appear under more than one level, because levels -1 and 0 do not
                // filter on AreaLevel_.
                DataSet cdsTmp = this.filterCusArea(level, cdsTranH);
                while (cdsTmp.fetch()) {
                    dataOut.append();
                    dataOut.copyRecord(cdsTmp.current());
                    dataOut.setValue("Margin_", margin);
                    // RouterName_ is the level text joined with the routerList entry for that
                    // level.
                    dataOut.setValue("RouterName_", level + TradeZoneEnum.routerList.get(level));
                }
            }
        }
        return true;
    }

    private DataSet filterCusArea(String areaLevel, MysqlQuery cdsTranH) {
        // The four area values of the order header are the match values for the levels below.
        String area1 = Utils.safeString(cdsTranH.getString("Area1_"));
        String area2 = Utils.safeString(cdsTranH.getString("Area2_"));
        String area3 = Utils.safeString(cdsTranH.getString("Area3_"));
        String area4 = Utils.safeString(cdsTranH.getString("Area4_"));

        // Selects enabled customers of the current corp that have a non-empty VineCorp_.
        MysqlQuery dsArea = new MysqlQuery(this);
        dsArea.add("select VineCorp_,Code_,ShortName_,Mobile_,AreaLevel_,");
        dsArea.add("Area1_,Area2_,Area3_,Area4_,Area5_,Address_,AppDate_");
        dsArea.add("from %s", "cusinfo");
        dsArea.add("where CorpNo_='%s' and Disable_=false", this.getCorpNo());
        dsArea.add("and VineCorp_ is not null and VineCorp_<>''");
        // Levels 1 and 2 also require AreaLevel_ to equal the level. Levels -1 and 0 accept any
        // area level.
        if (Integer.parseInt(areaLevel) > 0) {
            dsArea.add("and AreaLevel_=%s", areaLevel);
        }

        // Each wider level drops one area field. For example, level 1 matches Area1_ and Area2_,
        // and level 2 matches only Area1_.
        switch (areaLevel) {
            case "-1":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                dsArea.add("and Area4_='%s'", area4);
                break;
            case "0":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                break;
            case "1":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                break;
            case "2":
                dsArea.add("and Area1_='%s'", area1);
                break;
        }
        // The result is read-only and proxyArea() only copies from it.
        dsArea.openReadonly();
        return dsArea;
    }

    public boolean getLogs() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        // hasValue is used here, so an absent or empty TBNo_ throws.
        DataValidateException.stopRun("网单单号不允许为空", !headIn.hasValue("TBNo_"));

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsLog = new MysqlQuery(this);
        cdsLog.add("select l.*,c.ShortName_ as CusName_,c.Code_ as CusCode_,Mobile_ from %s l", "tranoclogs");
        // Each log's CusCorpNo_ is matched to a cusinfo row whose VineCorp_ equals it, within the
        // same corp, to supply the customer code, name and mobile.
        cdsLog.add("left join %s c on c.CorpNo_='%s' and c.VineCorp_=l.CusCorpNo_", "cusinfo", this.getCorpNo());
        cdsLog.add("and c.CorpNo_=l.CorpNo_");
        cdsLog.addWhere().eq("l.CorpNo_", this.getCorpNo()).eq("l.TBNo_", tbNo).build();
        // Newest entries come first. UID_ orders entries written at the same AppDate_.
        cdsLog.add("order by AppDate_ desc,UID_ desc");
        cdsLog.open();

        // An order with no logs throws instead of returning an empty list.
        DataValidateException.stopRun("网单暂无操作日志", cdsLog.eof());

        this.dataOut().appendDataSet(cdsLog);
        return true;
    }


    /**
     * 待请款单筛选
     */
    public boolean searchAmount() {
        // Lists received type 2 proxy orders that are active and have a TradeMall row at Status_
        // 2, together with the mall's MarAmount_. filterTranOC then narrows them by payment state.
        DataRow headIn = this.dataIn().head();

        // The value -2 means every payment state. It is passed unchanged to filterTranOC, whose 0
        // and 2 branches do their own filtering.
        int isPay = headIn.getInt("IsPay_");

        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byField("h.ManageNo_", headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("ProxyCusCode_")) {
            f.byField("h.ProxyCusCode_", headIn.getString("ProxyCusCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        String area1 = headIn.getString("Area1_").trim();
        if (!"".equals(area1) && !"请选择".equals(area1) && !"(无)".equals(area1)) {
            f.byField("Area1_", headIn.getString("Area1_"));
        }
        // 已付款/未付款
        if (headIn.getInt("IsPay_") > -2) {
            // Only 1 maps to h.IsPay_ true. For example, 0 or 2 both add h.IsPay_ = false.
            f.byField("h.IsPay_", isPay == 1);
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // These fixed filters are always added: mall status 2, received, delivery type 2, current
        // corp and active order.
        f.byField("tm.Status_", 2);
        f.byField("h.Receiving_", 2);
        f.byField("h.DeliverType_", 2);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);

        f.add("select h.*,tm.MarAmount_ from %s h", "TranOCH");
        // A right join from TradeMall keeps mall rows. The h.* filters still require a matching
        // header.
        f.add("right join %s tm on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TradeMall");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        // dataOut is filled only through filterTranOC, so its result decides which rows are
        // returned.
        this.filterTranOC(isPay, cdsTmp, dataOut);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        // ProxyName_ is the proxy customer's short name from the cache.
        while (dataOut.fetch()) {
            String proxyCusCode = dataOut.getString("ProxyCusCode_");
            dataOut.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
        }
        return true;
    }

    /*
        按付款状态筛选网单
     */
    private void filterTranOC(int isPay, MysqlQuery cdsTmp, DataSet dataOut) {
        // For isPay 0 or 2, it finds the order numbers whose RB documents are cited by cash
        // receipt lines on a not-yet-active receipt. 0 keeps the orders outside that set and 2
        // keeps only those inside it. Any other value copies every row. For example, with set {A}
        // and rows A and B, 0 returns B and 2 returns A.
        if (isPay == 0 || isPay == 2) {
            MysqlQuery cdsAR = new MysqlQuery(this);
            // The distinct ManageNo_ values of RB documents form the order-number set.
            cdsAR.add("select distinct rb.ManageNo_ from %s rb", "APDeptH");
            cdsAR.add("inner join %s ab on rb.CorpNo_=ab.CorpNo_ and rb.TBNo_=ab.Subject_", "ARCashB");
            cdsAR.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_", "ARCashH");
            cdsAR.add("where rb.CorpNo_='%s' and rb.TB_='RB'", this.getCorpNo());
            // 未生效
            cdsAR.add("and ah.Status_=%s", TBStatusEnum.未生效.ordinal());
            // The status filter compares against the enum's ordinal, so the order of the enum
            // constants matters here.
            cdsAR.open();
            if (isPay == 0) {
                // When the set is empty, isPay 0 keeps every row unchanged.
                if (cdsAR.eof()) {
                    dataOut.appendDataSet(cdsTmp);
                } else {
                    while (cdsTmp.fetch()) {
                        // Only the columns of the source query are copied into each new output
                        // row.
                        if (!cdsAR.locate("ManageNo_", cdsTmp.getString("TBNo_"))) {
                            dataOut.append();
                            dataOut.copyRecord(cdsTmp.current(), cdsTmp.fields());
                        }
                    }
                }
            } else {
                // When the set is empty, isPay 2 returns no rows.
                if (!cdsAR.eof()) {
                    while (cdsTmp.fetch()) {
                        if (cdsAR.locate("ManageNo_", cdsTmp.getString("TBNo_"))) {
                            dataOut.append();
                            dataOut.copyRecord(cdsTmp.current(), cdsTmp.fields());
                        }
                    }
                }
            }
        } else {
            // 筛选全部
            dataOut.appendDataSet(cdsTmp);
        }
    }

    /**
     * 确认付款
     */
    public boolean confirmPay() throws Exception {
        // Builds one receipt document from the active RB documents of the comma-separated orders
        // in tbNos. It saves the receipt through the AR service and returns its TBNo_ in the head,
        // all inside one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String bankCode = headIn.getString("bankCode");
            String objCode = headIn.getString("cusCode");
            // 获取到客户名称以及对应的银行信息
            String objName = headIn.getString("cusCode_name");

            // When no bank record matches, the bank code itself is used as BankName_.
            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class, bankCode).orElse(null);
            String bankName = (result == null) ? bankCode : result.getName_();

            DataSet ds = new DataSet();
            // An empty tbNos string gives one empty number, which matches no rows.
            String[] tbNos = headIn.getString("tbNos").split(",");
            double sumAmount = 0D;
            for (int i = 0; i < tbNos.length; i++) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                // Only RB documents at the active status (by enum ordinal) are read for each
                // order.
                cdsTmp.add("select oc.UID_,oc.TBNo_ as tranOCNo,oc.IsPay_,rb.OriAmount_,rb.TBNo_ from %s oc", "TranOCH");
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", "APDeptH");
                cdsTmp.addWhere().eq("oc.CorpNo_", this.getCorpNo()).eq("oc.TBNo_", tbNos[i]).build();
                // 已生效
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", TBStatusEnum.已生效.ordinal());
                cdsTmp.open();
                while (cdsTmp.fetch()) {
                    // An order already marked IsPay_ stops the whole payment, and nothing is
                    // saved.
                    DataValidateException.stopRun(String.format("网单%s已经付款了！", cdsTmp.getString("tranOCNo")), cdsTmp.getBoolean("IsPay_"));
                    // The RB amount is negated. For example, -150 and -50 become line amounts of
                    // 150 and 50, and sumAmount becomes 200.
                    double oriAmount = -cdsTmp.getDouble("OriAmount_");
                    ds.append();
                    // It_ is the order's position in tbNos plus one, so two RB rows of the same
                    // order share one It_.
                    ds.setValue("It_", i + 1);
                    ds.setValue("Amount_", oriAmount);
                    ds.setValue("Subject_", cdsTmp.getString("TBNo_"));
                    sumAmount += oriAmount;
                }
            }
            // The receipt header is filled on the head of the same dataset that holds the lines,
            // and both are saved together.
            DataRow tranARIn = ds.head();
            tranARIn.setValue("IsBE_", false);
            tranARIn.setValue("ObjCode_", objCode);
            tranARIn.setValue("ObjName_", objName);
            tranARIn.setValue("BankName_", bankName);
            tranARIn.setValue("TBDate_", new Datetime().getDate());
            tranARIn.setValue("DueDate_", new Datetime().getDate());
            tranARIn.setValue("SalesCode_", this.getUserCode());
            tranARIn.setValue("Remark_", "网单付款");
            tranARIn.setValue("Subject_", "网单付款");
            tranARIn.setValue("Offset_", 1);
            tranARIn.setValue("Final_", 0);
            // 处理原币
            tranARIn.setValue("OriAmount_", sumAmount);
            tranARIn.setValue("Amount_", sumAmount);
            // The currency is fixed to CNY with an exchange rate of 1, matching the equal
            // OriAmount_ and Amount_ above.
            tranARIn.setValue("Currency_", "CNY");
            tranARIn.setValue("ExRate_", 1);
            // The save throws when it fails, so the commit below runs only after the receipt is
            // created.
            DataSet dataOut = FinanceServices.TAppTranAR.save.callLocal(this, ds).getDataOutElseThrow();
            // The new receipt number is returned to the caller in the head.
            this.dataOut().head().setValue("TBNo_", dataOut.getString("TBNo_"));
            tx.commit();
        }
        return true;
    }
}
