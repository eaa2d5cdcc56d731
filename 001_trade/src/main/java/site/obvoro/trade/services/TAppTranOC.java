/*
 * Handles web order documents stored as a TranOCH head with TranOCB lines: searching and opening
 * them with display names filled in, creating them from pushed platform orders, editing address,
 * remark and lock fields, and moving them between status levels. Orders can be converted into a
 * retail document through TranOC_toBE, into a sales order through TAppTranOD_append, or into a
 * draft logistics notice in t_oc_notice_h. Many write methods open the document through a TBStore
 * from TBFactory, use query 0 as the head and query 1 as the lines, then call store.save(). Both
 * conversions run the status change, new document, log and history inside one Transaction.
 * appendTranOC calls append and then modify on a second instance, so the head exists before lines
 * carrying its number are saved.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.Permission;

import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.mall.diaoyou.integral.IntegralQueue;
import site.obvoro.common.mall.diaoyou.material.MaterialQueue;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.taobao.qimen.QimenOaidTool;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.common.taobao.qimen.QimenOrderCreateImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.sales.TranOCLevels;
import site.obvoro.common.trade.sales.TranOCLogTool;
import site.obvoro.logistics.LogisticsFactoryImpl;

/**
 * Prototype scope makes each Application.getBean call return a fresh instance with its own dataIn
 * and dataOut. appendTranOC relies on this to drive a second instance without touching the
 * platform input of the current call.
 */
@Component
@Scope("prototype")
// 网单服务
@Permission("guest")
public class TAppTranOC extends CustomService {
    /**
     * Used only by filterOrder, which logs each platform order code it checks.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranOC.class);

    // 查找所有网单
    public boolean search() throws Exception {
        // Each head field the caller sends adds one condition, and absent fields add none. An
        // empty head lists every document of the corporation, limited only when MaxRecord_ is
        // given.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OutOrderCode_")) {
            f.byField("OutOrderCode_", headIn.getString("OutOrderCode_"));
        }
        if (headIn.hasValue("OrderChannel_")) {
            f.byField("OrderChannel_", headIn.getString("OrderChannel_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 acts as a wildcard that keeps every row above -1, and any other
            // value must match exactly. IsVerify_ below follows the same rule.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("IsVerify_")) {
            if (headIn.getInt("IsVerify_") == -2) {
                f.byParam("IsVerify_>-1");
            } else {
                f.byField("IsVerify_", headIn.getInt("IsVerify_"));
            }
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        if (headIn.hasValue("ShopCode_")) {
            f.byField("ShopCode_", headIn.getString("ShopCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Logistics_")) {
            f.byField("Logistics_", headIn.getString("Logistics_"));
        }
        if (headIn.hasValue("FastMail_")) {
            f.byField("FastMail_", headIn.getString("FastMail_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }

        // 设置开块时间
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is tested. TBDate_To is read as it stands, so a caller filtering by
            // date sends both bounds.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("baseArea")) {
            // baseArea is a region path split on '->', and its segments fill Area1_ to Area4_ in
            // order. For example 'A->B' filters Area1_='A' and Area2_='B'. Segments beyond the
            // fourth are ignored.
            String[] baseAreas = headIn.getString("baseArea").split("->");
            if (baseAreas.length > 0) {
                f.byField("Area1_", baseAreas[0]);
            }
            if (baseAreas.length > 1) {
                f.byField("Area2_", baseAreas[1]);
            }
            if (baseAreas.length > 2) {
                f.byField("Area3_", baseAreas[2]);
            }
            if (baseAreas.length > 3) {
                f.byField("Area4_", baseAreas[3]);
            }

        }

        String searchText = headIn.getString("SearchText_");
        // 设置关键字查询条件
        if (headIn.hasValue("SearchText_")) {
            // The keyword is applied through byLink across these fifteen columns, so one text box
            // can hit a customer code, a phone number, an address or a shop.
            String[] links = new String[]{"CusCode_", "SalesCode_", "AppUser_", "UpdateUser_", "ManageNo_",
                    "OutOrderCode_", "FastMail_", "BuyerMessage_", "Contact_", "Mobile_", "Remark_", "Address_",
                    "ShopCode_", "ShopName_", "BuyerNick_",};
            f.byLink(links, searchText);
        }

        // 是否已经转通知单
        if (headIn.hasValue("ToNotice_")) {
            f.byField("ToNotice_", headIn.getBoolean("ToNotice_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select * from %s", "TranOCH");
        f.setOrderText("order by TBDate_");

        MysqlQuery cdsTmp = f.open();
        // The rows are enriched after they are appended to the output. The loop below adds derived
        // columns that are not stored in TranOCH: user names, customer name, proxy name, type
        // label, TimeOut_ and Refuse_.
        DataSet dataSet = this.dataOut().appendDataSet(cdsTmp);

        // Both caches are built once and shared by every row of the loop, instead of one entity
        // lookup per row.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 用于查询拒收记录
        MysqlQuery ds = new MysqlQuery(this);
        dataSet.first();
        while (dataSet.fetch()) {
            dataSet.setValue("AppName_", UserList.getName(dataSet.getString("AppUser_")));
            dataSet.setValue("UpdateName_", UserList.getName(dataSet.getString("UpdateUser_")));
            dataSet.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataSet.getString("CusCode_")));

            // 查询员工名称
            String salesCode = dataSet.getString("SalesCode_");
            dataSet.setValue("SalesName_", UserList.getName(salesCode));

            // 获取代发商家代码或客户编码
            int deliverType = dataSet.getInt("DeliverType_");
            // A DeliverType_ of 1 resolves ProxyName_ from the supplier cache using ProxySupCode_.
            // A value of 2 resolves it from the customer cache using ProxyCusCode_. Any other
            // value leaves ProxyName_ unset.
            switch (deliverType) {
                case 1 -> {
                    String proxySupCode = dataSet.getString("ProxySupCode_");
                    dataSet.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                }
                case 2 -> {
                    String proxyCusCode = dataSet.getString("ProxyCusCode_");
                    dataSet.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
                }
            }

            boolean isBE = dataSet.getBoolean("IsBE_");
            // IsBE_ chooses the label: the retail member text when true, the wholesale customer
            // text otherwise.
            dataSet.setValue("TBType_", isBE ? "零售会员" : "批发客户");

            // TimeOut_ is true only when DeadLine_ is before now and Receiving_ is still 0. For
            // example, a past deadline with Receiving_ 1 gives false.
            boolean isTimeOut = dataSet.getDatetime("DeadLine_").before(new Datetime());
            int receiving = dataSet.getInt("Receiving_");
            dataSet.setValue("TimeOut_", isTimeOut && receiving == 0);

            // 是否含有拒收记录
            boolean isRefuse = this.isRefuse(ds, dataSet.getString("TBNo_"));
            // isRefuse above runs its two queries for every row, but its answer is only used when
            // DeliverType_ is above 0. It is reported only while Receiving_ is 0, and every other
            // document gets false.
            if (deliverType > 0) {
                dataSet.setValue("Refuse_", isRefuse && receiving == 0);
            } else {
                dataSet.setValue("Refuse_", false);
            }
        }
        return true;
    }

    // 是否有拒件记录
    private boolean isRefuse(MysqlQuery cdsTmp, String tbNo) {
        // Returns true when TradeMall holds rows for this document with the caller as SupCorpNo_
        // and every one of them has Status_ 3. For example, two rows both at 3 give true, two rows
        // with one at 3 give false, and no rows give false.
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTmp.open();
        if (cdsTmp.eof())
            return false;

        // The total row count is taken before the query is reused for the Status_ 3 subset. The
        // two counts are equal exactly when no row has another status.
        int size = cdsTmp.size();
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 3).build();
        cdsTmp.open();
        return size == cdsTmp.size();
    }

    // 填加网单信息
    public boolean append() throws ServiceException, DataException {
        // For the OBVORO channel a manage number is generated and placed on the input head before
        // the save operation runs. The save then sees it together with the other head fields.
        TBStore store = TBFactory.getBean(this, TBType.OC);
        DataRow headIn = dataIn().head();
        String orderChannel = headIn.getString("OrderChannel_");
        // 自建商城生成管理编号
        if (OrderChannel.OBVORO.name().equals(orderChannel)) {
            headIn.setValue("ManageNo_", getManageNo());
        }
        // The new document's TBNo_ ends up in this service's output head. appendTranOC reads it
        // from there right after calling append.
        return store.getSaveOperate(this).append();
    }

    // 修改网单信息
    public boolean modify() throws ServiceException, DataException {
        TBStore store = TBFactory.getBean(this, TBType.OC);
        return store.getSaveOperate(this).modify();
    }

    // 打开网单信息
    public boolean download() throws DataValidateException {
        // Returns the head in dataOut's head and the lines as records, with stock, user names,
        // customer, VIP and proxy names and the newest log entry added. An empty TBNo_ stops the
        // call.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，网单单号不允许为空", "".equals(tbNo));

        TBStore store = TBFactory.getBean(this, TBType.OC);
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Lines are reloaded with an inner join on PartInfo to pick up ReadmeUrl_. A line whose
        // part code has no PartInfo row is therefore left out of the result.
        cdsTranB.add("select b.*,pi.ReadmeUrl_ from %s b", "TranOCB");
        cdsTranB.add("inner join %s pi", "PartInfo");
        cdsTranB.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();

        while (cdsTranB.fetch()) {
            // Stock_ is a live total from GetStockTotal, with one call per line.
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
        }
        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        // The store's current head row is copied into the output head first. The name fields below
        // are then added on top of those values.
        record.copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        String appUser = cdsTranH.getString("AppUser_");
        record.setValue("AppName_", UserList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        record.setValue("UpdateName_", UserList.getName(updateUser));

        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SalesName_", UserList.getName(salesCode));

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        record.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));

        // VipName_ is looked up only for IsBE_ documents. An unknown card gives an empty name (see
        // getVipName).
        boolean isBE = dataOut.head().getBoolean("IsBE_");
        if (isBE) {
            String cardNo = dataOut.head().getString("CardNo_");
            record.setValue("VipName_", this.getVipName(cardNo));
        }

        // 处理代发客户或商家信息
        int deliverType = record.getInt("DeliverType_");
        switch (deliverType) {
            case 1 -> {
                String proxySupCode = record.getString("ProxySupCode_");
                // The supplier cache is built only in this branch. The customer cache created
                // above is reused by case 2.
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                record.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
            }
            case 2 -> {
                String proxyCusCode = record.getString("ProxyCusCode_");
                record.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
            }
        }

        // 打开该单日志
        this.getTradeLog(tbNo, record);
        return true;
    }

    /**
     * Reads only the newest tranoclogs row, ordered by AppDate_ and then UID_ descending with a
     * maximum of one. HasLog_ tells the client whether LogStatus_, AppDate_ and Log_ were filled.
     */
    private void getTradeLog(String tbNo, DataRow record) {
        MysqlQuery cdsLog = new MysqlQuery(this);
        cdsLog.add("select l.*,c.ShortName_ as CusName_,c.Code_ as CusCode_,Mobile_ from %s l", "tranoclogs");
        // The left join maps the log's CusCorpNo_ to a customer of this corporation through
        // VineCorp_. Because it is a left join, a log with no matching customer is still returned.
        cdsLog.add("left join %s c on c.CorpNo_='%s' and c.VineCorp_=l.CusCorpNo_", "cusinfo", this.getCorpNo());
        cdsLog.add("and c.CorpNo_=l.CorpNo_");
        cdsLog.addWhere().eq("l.CorpNo_", this.getCorpNo()).eq("l.TBNo_", tbNo).build();
        cdsLog.add("order by AppDate_ desc,UID_ desc");
        cdsLog.setMaximum(1);
        cdsLog.open();
        boolean hasLog = !cdsLog.eof();
        record.setValue("HasLog_", hasLog);
        if (hasLog) {
            record.setValue("LogStatus_", cdsLog.getString("Status_"));
            record.setValue("AppDate_", cdsLog.getString("AppDate_"));
            record.setValue("Log_", cdsLog.getString("Log_"));
        }
    }

    // 删除网单明细
    public boolean deleteBody() throws ServiceException, DataException {
        // Removes the one line whose It_ equals the input It_, then saves. When no line matches,
        // nothing is deleted but the store is still saved. An unknown document throws
        // TBNoNotFindException.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，传入的网单单号不允许为空！", "".equals(tbNo));

        TBStore store = TBFactory.getBean(this, TBType.OC);
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();
        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }
        store.save();
        return true;
    }

    // 网单返回0级
    public boolean updateStatus0() throws ServiceException, DataException {
        // Returning to status 0 is refused by isOrdhStatus while a sales order created from this
        // web order is still live. That check runs before any revocation or status change.
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        // 查询订单是否已经转成销售订单
        this.isOrdhStatus(tbNo);

        // 转单成功回单时撤销
        if (headIn.hasValue("ManageNo_")) {
            // When ManageNo_ is sent, the retail document bearing that manage number is reverted
            // first. TossSal_ is then cleared on the store's own head query, so it is written by
            // the same store.save as the status change.
            String manageNo = headIn.getString("ManageNo_");
            // 撤销转单信息
            this.revocation(manageNo);
            // 设置网单转销售单的标记为 false
            MysqlQuery ds = store.getQuery(0);
            ds.edit();
            ds.setValue("TossSal_", false);
            ds.post();
        }
        store.getStatusOperate().updateTo0();
        store.save();
        return true;
    }

    // 查找网单是否已经转成订单
    private void isOrdhStatus(String tbNo) throws WorkingException {
        // Looks for an OrdH row of TB_ 'OD' with Status_ above -1 whose ManageNo_ equals this web
        // order's number. appendToOD writes that link into every sales order it creates. A hit
        // throws WorkingException naming the sales order.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", "OD").eq("ManageNo_", tbNo).build();
        ds.add("and Status_>-1");
        ds.openReadonly();
        if (!ds.eof()) {
            throw new WorkingException(
                    String.format("网单：%s 已转成销售订单: %s 撤销时请将销售订单作废！", tbNo, ds.getString("TBNo_")));
        }
    }

    /**
     * Acts on the first TranB2H row with this manage number and Status_ above -1. A row at status
     * 1 is taken back to 0 and then to 3, a row at 0 goes straight to 3, and other statuses are
     * left alone. Each call ends in isOkElseThrow, so a refused step raises instead of continuing.
     */
    private void revocation(String manageNo) throws ServiceException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).build();
        ds.add("and Status_>-1");
        ds.open();
        if (ds.eof()) {
            return;
        }
        String tbNo = ds.getString("TBNo_");
        if (ds.getInt("Status_") == 1) {
            TradeServices.TAppTranBE.update_status_0.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
            TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
        } else if (ds.getInt("Status_") == 0) {
            TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
        }
    }

    // 网单转1级
    public boolean updateStatus1() throws ServiceException, DataException {
        // Message_ returns whatever message the store collected during the status change and save,
        // so the caller can show it.
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        store.getStatusOperate().updateTo1();
        store.save();
        this.dataOut().head().setValue("Message_", store.getMessage());
        return true;
    }

    // 网单转3级
    public boolean updateStatus3() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only existence is checked here. Unlike updateStatus0, no sales order check or revocation
        // happens before the status operation.
        store.getStatusOperate().updateTo3();
        store.save();
        return true;
    }

    // 计算网单毛利，差价为 0 的明细不参与毛利运算
    public boolean getProfit() throws DataValidateException, TBNoNotFindException, PartNotFindException {
        // Profit is the sum over lines of Num_ × (OriUP_ − the part's OutUP2_). For example, 3
        // units at 12 against an OutUP2_ of 10 add 6. A line priced below OutUP2_ lowers the sum.
        // A part absent from PartinfoEntity throws PartNotFindException and no total is returned.
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        DataSet dataSet = store.getQuery(1);
        double sum = 0.00;
        while (dataSet.fetch()) {
            double num = dataSet.getDouble("Num_");
            double oriUP = dataSet.getDouble("OriUP_");
            String partCode = dataSet.getString("PartCode_");
            double goodUP = this.getGoodUP(partCode);
            double profit = num * (oriUP - goodUP);
            sum += profit;
        }
        this.dataOut().head().setValue("Profit_", sum);
        return true;
    }

    // 网单转到客户
    public boolean updateToCus() throws ServiceException, DataException {
        // Both the document number and the target customer code are required. TranOCProcess
        // changes the opened store, and store.save writes the change.
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        String code = headIn.getString("Code_");
        DataValidateException.stopRun("调用错误，传入的客户编号不允许为空！", "".equals(code));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        TranOCProcess tranoc = new TranOCProcess(store);
        tranoc.updateToCus(code);
        store.save();
        return true;
    }

    // 搜索历史地址
    public boolean searchAddress() throws DataValidateException {
        // Returns address combinations from this corporation's documents of type OC dated within
        // the last three months. A row is included when the keyword matches TBNo_, FastMail_,
        // ManageNo_, Contact_, Mobile_ or Tel_.
        DataRow headIn = dataIn().head();
        String searchText = headIn.getString("SearchText_");
        DataValidateException.stopRun("搜索条件不允许为空", Utils.isEmpty(searchText));

        BuildQuery f = new BuildQuery(this);
        f.add("select TBNo_,Mobile_,Contact_,Tel_,Logistics_,Area1_,Area2_,Area3_,Area4_,Area5_ from %s", "TranOCH");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.OC.name());
        // 设置开块时间
        f.byBetween("TBDate_", new FastDate().inc(Datetime.DateType.Month, -3), new FastDate());
        // 查询条件
        f.byLink(new String[]{"TBNo_", "FastMail_", "ManageNo_", "Contact_", "Mobile_", "Tel_"}, searchText);
        // 分组
        f.setOrderText("group by Mobile_,Contact_,Tel_,Logistics_,Area1_,Area2_,Area3_,Area4_,Area5_");
        // The group by clause is supplied through setOrderText, so it sits where an order clause
        // would go. It collapses rows that share the same contact, phones, logistics and five area
        // parts.
        DataSet dataOut = f.open();
        this.dataOut().appendDataSet(dataOut);
        return true;
    }

    // 复制地址信息
    public boolean copyAddress() throws DataValidateException {
        // Copies the contact, mobile, phone, logistics code and five area parts from originTBNo
        // onto targetTBNo within the same corporation. Address_ is then rebuilt from the copied
        // parts.
        DataRow headIn = dataIn().head();
        String targetTBNo = headIn.getString("targetTBNo");
        String originTBNo = headIn.getString("originTBNo");
        DataValidateException.stopRun("目标网单单号不允许为空", Utils.isEmpty(targetTBNo));
        DataValidateException.stopRun("源网单单号不允许为空", Utils.isEmpty(originTBNo));

        // 获取源单地址信息
        MysqlQuery origin = new MysqlQuery(this);
        origin.add("select * from %s", "TranOCH");
        origin.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", originTBNo).build();
        origin.open();
        // Both documents must exist. Either check failing stops the call before the target row is
        // edited.
        DataValidateException.stopRun("源网单不存在", origin.eof());

        // 目标地址
        MysqlQuery target = new MysqlQuery(this);
        target.add("select * from %s", "TranOCH");
        target.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", targetTBNo).build();
        target.open();
        DataValidateException.stopRun("目标网单不存在", target.eof());

        // 更新目标单地址信息
        target.edit();
        target.setValue("Contact_", origin.getString("Contact_"));
        target.setValue("Mobile_", origin.getString("Mobile_"));
        target.setValue("Tel_", origin.getString("Tel_"));
        target.setValue("LogisticsCode_", origin.getString("LogisticsCode_"));
        String area1 = origin.getString("Area1_");
        target.setValue("Area1_", area1);
        String area2 = origin.getString("Area2_");
        target.setValue("Area2_", area2);
        String area3 = origin.getString("Area3_");
        target.setValue("Area3_", area3);
        String area4 = origin.getString("Area4_");
        target.setValue("Area4_", area4);
        String area5 = origin.getString("Area5_");
        // The detail part goes through purifyDetailAddress, together with the four higher parts,
        // before it is stored. Address_ below is built from the processed text.
        area5 = Application.getBean(QimenOrderCreateImpl.class).purifyDetailAddress(area1, area2, area3, area4, area5);
        target.setValue("Area5_", area5);
        // Address_ is the plain concatenation of the five parts. For example 'P','C','D','' and
        // 'Road 5' give 'PCDRoad 5'.
        String address = area1 + area2 + area3 + area4 + area5;
        target.setValue("Address_", address);
        target.post();
        return true;
    }

    // 远程获取客户单价类型
    private String getUPFieldByCusCode(String cusCode, String supCorpNo) throws WorkingException {
        // Calls the customer service remotely as the given corporation and returns the name of the
        // customer's OutUPLevel_. A failed call throws WorkingException naming both the
        // corporation and the code.
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(String.format("%s 没有找到客户代码 %s ", supCorpNo, cusCode));
        } else {
            CusInfoEntity cus = svr.dataOut().head().asEntity(CusInfoEntity.class);
            // UpdateBEGoodUP uses this enum name directly as a line column name. The level names
            // must therefore match price columns present on the TranOCB rows.
            return cus.getOutUPLevel_().name();
        }
    }

    // 获取商品销售单价
    private double getGoodUP(String partCode) throws PartNotFindException {
        // Returns OutUP2_ of the part. A part code with no PartinfoEntity throws
        // PartNotFindException, which aborts getProfit.
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getOutUP2_();
    }

    // 获取VIP名称
    private String getVipName(String cardNo) {
        // An unknown card number yields an empty name rather than an error.
        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
        return vipcard == null ? "" : vipcard.getName_();
    }

    // 修改电商订单地址信息
    public boolean modifyTranOC() throws DataValidateException {
        // Rewrites Area2_ to Area5_ from the input while keeping the stored Area1_. It then
        // rebuilds Address_, replaces Remark_ and sets IsVerify_ to 1.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // 重新计算收件人地址
        String address = cdsTranH.getString("Area1_");
        // Area2_ is required unless the stored Area1_ is '海外其它地区'. An empty value or one of the
        // texts '请选择' and '(无)' counts as not given.
        String area2 = headIn.getString("Area2_").trim();
        DataValidateException.stopRun("城市信息不允许为空",
                !"海外其它地区".equals(cdsTranH.getString("Area1_"))
                        && ("".equals(area2) || "请选择".equals(area2) || "(无)".equals(area2)));
        address += area2;
        String area3 = headIn.getString("Area3_").trim();
        // Area3_ and Area4_ are optional. Empty, '请选择' or '(无)' are stored as empty and skipped in
        // Address_. For example, stored Area1_ 'X' with input 'Y', '请选择', '' and 'Road 1' saves
        // Address_ 'XYRoad 1'.
        if (!"".equals(area3) && !"请选择".equals(area3) && !"(无)".equals(area3)) {
            address += area3;
        } else {
            area3 = "";
        }
        String area4 = headIn.getString("Area4_").trim();
        if (!"".equals(area4) && !"请选择".equals(area4) && !"(无)".equals(area4)) {
            address += area4;
        } else {
            area4 = "";
        }
        String area5 = headIn.getString("Area5_").trim();
        DataValidateException.stopRun("详细地址不允许为空", "".equals(area5));
        address += area5;

        cdsTranH.edit();
        cdsTranH.setValue("Area2_", area2);
        cdsTranH.setValue("Area3_", area3);
        cdsTranH.setValue("Area4_", area4);
        cdsTranH.setValue("Area5_", area5);
        cdsTranH.setValue("Address_", address);
        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        cdsTranH.setValue("IsVerify_", 1);
        cdsTranH.post();
        return true;
    }

    // 网单转零售单
    public boolean changeTranOCToBE() throws IOException, ServiceException, DataException {
        // Converts the web order into a retail document. It requires an existing document, at
        // least one line and an unlocked head. UpdateBEGoodUP also requires Status_ 0, so a
        // document already at status 1 stops there before anything is converted.
        DataRow headIn = dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        // 读取订单明细
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        String code = cdsTranH.getString("CusCode_");
        String cardNo = cdsTranH.getString("CardNo_");
        // If either CusCode_ or CardNo_ is empty, both are replaced from getDefaultVipCard, so the
        // pair comes from one source.
        if (Utils.isEmpty(code) || Utils.isEmpty(cardNo)) {
            DataRow head = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this, new DataRow()).getHeadOutElseThrow();
            cardNo = head.getString("CardNo_");
            code = head.getString("CusCode_");
        }

        DataValidateException.stopRun(String.format("网单 %s 商品为空，不允许转单！", tbNo), cdsTranB.eof());
        // Prices are rewritten by UpdateBEGoodUP in its own transaction before the conversion
        // transaction below opens.
        DataValidateException.stopRun("转零售单失败，网单已被锁定！", cdsTranH.getBoolean("Locked_"));

        // 修改订单明细零售价
        this.UpdateBEGoodUP(cdsTranH, cdsTranB, code);

        // 生成零售单
        try (Transaction tx = new Transaction(this)) {
            // 订单状态改为 1
            cdsTranH.edit();
            // The head takes the resolved customer and card, leaves proxy delivery (DeliverType_
            // 0), becomes status 1 and is marked IsBE_ and Final_.
            cdsTranH.setValue("CusCode_", code);
            cdsTranH.setValue("CardNo_", cardNo);
            cdsTranH.setValue("DeliverType_", 0);
            cdsTranH.setValue("Status_", 1);
            // 非微商城订单生成零售单即出货
            if (OrderChannel.OBVORO_C_MALL.name().equals(cdsTranH.getString("OrderChannel_"))) {
                // OBVORO_C_MALL orders get Receiving_ 1, and every other channel gets 2.
                // changeTranOCToOD always uses 2.
                cdsTranH.setValue("Receiving_", 1);
            } else {
                cdsTranH.setValue("Receiving_", 2);
            }
            cdsTranH.setValue("IsBE_", true);
            cdsTranH.setValue("Final_", true);
            cdsTranH.post();
            // The head is saved before appendToBE because TranOC_toBE receives only the document
            // number, so the converted head must already be in place.
            store.save();

            // 向零售模块导入数据
            this.appendToBE(tbNo);

            // 转换信息记录
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.all_receipt);
            // Writes a TranOCLogTool entry at level all_receipt for this corporation and user.
            // download later reads the newest entry of this log as LogStatus_ and Log_.
            logTool.setLog("网单 %s 已转为 %s", tbNo, "零售单");
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            // 处理转订单历史记录数据
            String manageNo = cdsTranH.getString("ManageNo_");
            // The history entry is keyed by ManageNo_, which for pushed orders is the platform
            // order code set in createOCH.
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format("网单 %s 生效成功", tbNo));

            // 如果是 在线支付 则更新店铺余额表和店铺支付记录
            if (cdsTranH.getInt("PayType_") > 0) {
                // A PayType_ above 0 takes the online branch and any other value the offline one,
                // both with ShopCode_ and TOriAmount_. createOCH stores PayType_ '2', so pushed
                // orders take the online branch.
                new ShopBalanceTool(store).online(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            } else {
                // 如果是 货到付款 则更新店铺余额表和店铺订单交易详情表
                new ShopBalanceTool(store).offline(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            }

            // 如果是商城扣减和订单中使用的积分
            if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.OBVORO_C_MALL.name()) && cdsTranH.getDouble("Integral_") > 0) {
                // Points are deducted only for OBVORO_C_MALL orders whose Integral_ is above 0.
                // This is done by posting a negative VC entry on the card: Integral_ 50 posts
                // Value_ -50.
                DataRow vipHeadIn = new DataRow();
                vipHeadIn.setValue("Code_", cardNo);
                vipHeadIn.setValue("TB_", "VC");
                vipHeadIn.setValue("Value_", -cdsTranH.getDouble("Integral_"));
                vipHeadIn.setValue("Remark_", "OC单生效扣减积分");
                vipHeadIn.setValue("ocToBE", true);
                CrmServices.TAppVipCard.Append1.callLocal(store, vipHeadIn).isOkElseThrow();
            }

            // 订单同步至素材库
            if (MimrcMall.isOpen(this)) {
                // Both queues receive the document number only when MimrcMall.isOpen reports true
                // for this corporation.
                MaterialQueue.append.push(store, tbNo);
                IntegralQueue.append.push(this, tbNo);
            }
            // None of the writes since the transaction opened are committed unless this line is
            // reached. An exception in any step closes the transaction without committing.
            tx.commit();
        }
        return true;
    }

    // 零售换算商品零售单价
    private void UpdateBEGoodUP(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String cusCode) throws DataValidateException, CusNotFindException, WorkingException {
        // Sets every line's GoodUP_ to the value of the line column named by the customer's
        // OutUPLevel_. The price level lookup is made remotely against this same corporation,
        // because the caller passes its own number.
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun("单据必须为草稿状态才能进行修改！", cdsTranH.getInt("Status_") != 0);
            // The level is fetched once for the customer, not per line. The status guard above
            // runs first, so a non-draft document never triggers the remote call.
            String upField = this.getUPFieldByCusCode(cusCode, this.getCorpNo());
            while (cdsTranB.fetch()) {
                double goodUP = cdsTranB.getDouble(upField);
                cdsTranB.edit();
                cdsTranB.setValue("GoodUP_", goodUP);
                cdsTranB.post();
            }

            tx.commit();
        }
    }

    // 电商订单生成
    public boolean appendTranOC() throws ServiceException, DataException {
        // Entry point for a pushed platform order, whose input head TBNo_ is stored as ManageNo_.
        // The default VIP card is fetched first, even when the order turns out to exist already.
        DataRow head = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this, new DataRow()).getHeadOutElseThrow();
        String cardNo = head.getString("CardNo_");
        String cusCode = head.getString("CusCode_");

        DataRow headInH = dataIn().head(); // 电商订单头信息
        String manageNo = headInH.getString("TBNo_"); // 管理编号
        MysqlQuery tranOCH = new MysqlQuery(this);
        tranOCH.add("select * from %s", "TranOCH");
        tranOCH.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", manageNo).build();
        tranOCH.add("and Status_>-1");
        tranOCH.open();
        // An existing order with this manage number and Status_ above -1 is only updated.
        // OutOrderCode_, BuyerMessage_ and Remark_ change, a non-empty remark goes to history, and
        // its lines stay untouched.
        if (!tranOCH.eof()) {
            // 修改
            tranOCH.edit();
            tranOCH.setValue("OutOrderCode_", headInH.getString("OutOrderCode_"));
            tranOCH.setValue("BuyerMessage_", headInH.getString("BuyerMessage_"));
            tranOCH.setValue("Remark_", headInH.getString("Remark_"));
            tranOCH.post();
            if (!Utils.isEmpty(headInH.getString("Remark_"))) {
                HistoryRemark.save(this, tranOCH.getString("TBNo_"), headInH.getString("Remark_"));
            }
            return true;
        }

        // dataInB holds the pushed lines. dataSet collects the head and lines of the new document,
        // and its head is filled by createOCH.
        DataSet dataInB = this.dataIn(); // 获取转订单明细信息
        DataSet dataSet = new DataSet(); // 创建转订单明细信息
        DataRow headIn = dataSet.head(); // 创建转订单头信息
        this.createOCH(headInH, manageNo, headIn, cusCode, cardNo);

        // 转订单，存储至 TranOC
        TAppTranOC objOC = Application.getBean(this, TAppTranOC.class);
        //设置网单的头信息
        objOC.dataIn().head().copyValues(headIn);
        // A separate TAppTranOC instance runs append and then modify, so its dataIn can be loaded
        // and cleared without disturbing this call's input. append must come first because its
        // output head supplies the new TBNo_.
        objOC.append(); // 创建电商单
        String ocNo = objOC.dataOut().head().getString("TBNo_");

        // 填加备注信息
        if (!Utils.isEmpty(headIn.getString("Remark_"))) {
            HistoryRemark.save(this, ocNo, headInH.getString("Remark_"));
        }
        // 获取电商单明细 并将其传出
        boolean isLock = this.createOCB(dataInB, dataSet, ocNo, manageNo);
        // 修改网单
        objOC.dataIn().clear();
        objOC.dataIn().head().setValue("CardNo_", cardNo);
        objOC.dataIn().head().setValue("TBNo_", ocNo);
        objOC.dataIn().head().setValue("TBDate_", headInH.getString("TBDate_"));
        objOC.dataIn().head().setValue("Remark_", headInH.getString("Remark_"));
        // A Locked_ of true on the input wins. Otherwise the order is locked exactly when
        // createOCB skipped a line for an unknown part, so an incomplete order cannot be converted
        // until checked.
        boolean headInLock = headInH.getBoolean("Locked_");
        if (headInLock) {
            objOC.dataIn().head().setValue("Locked_", headInH.getBoolean("Locked_"));
        } else {
            objOC.dataIn().head().setValue("Locked_", isLock);
        }
        objOC.dataIn().appendDataSet(dataSet);
        // modify saves the head values set above together with the lines that createOCB built for
        // the new number.
        objOC.modify();
        // 检查近期是否有重复推送的平台订单
        this.filterOrder(manageNo, ocNo);

        // 保存电子面单模板
        if (headInH.hasValue("Template_") && headIn.hasValue("FastMail_")) {
            // Template_ is tested on the input head but FastMail_ on the built head, which
            // createOCH fills only when the input carried one.
            this.appendTemplate(ocNo, headInH.getString("Template_"), headInH.getString("FastMail_"));
        }
        this.dataOut().head().setValue("TBNo_", ocNo);
        return true;
    }

    /**
     * Keeps one t_o2o_electronictemplage row per corporation and FastMail_. The first time it
     * inserts a row with defaults and this document number, and later calls only update Template_
     * and the update stamp.
     */
    private void appendTemplate(String ocNo, String template, String fastMail) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "t_o2o_electronictemplage");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("FastMail_", fastMail).build();
        cdsTmp.open();

        // The insert branch sets the creation fields. Both branches then share the FastMail_,
        // Template_ and update assignments below.
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("TBNo_", ocNo);
            cdsTmp.setValue("IsElectronic_", 0);
            cdsTmp.setValue("IsInvoice_", 0);
            cdsTmp.setValue("Remark_", "");
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
        } else {
            cdsTmp.edit();
        }
        cdsTmp.setValue("FastMail_", fastMail);
        cdsTmp.setValue("Template_", template);
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();
    }


    // 获取该单的历史备注信息
    public boolean getHistoryRemark() throws DataValidateException {
        // Lists every history remark row of the document and resolves AppName_ from AppUser_. No
        // ordering is requested, so the database order is returned.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("网单单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_history_remark");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        this.dataOut().appendDataSet(ds);
        // The loop walks the output itself, so the names are written into the rows the caller
        // receives.
        while (this.dataOut().fetch()) {
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", UserList.getName(appUser));
        }
        return true;
    }

    // 网单保存备注信息
    public boolean saveRemark() throws DataValidateException {
        // Remark_ on the head is overwritten even with an empty value. Only a non-empty remark is
        // added to history and passed on to the matching retail document.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("网单单号不允许为空！", Utils.isEmpty(tbNo));

        String remark = headIn.getString("Remark_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranOCH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        DataValidateException.stopRun("网单不存在！" + tbNo, ds.eof());

        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();

        // saveRemarkToBE locates the retail document through the head's ManageNo_, so both
        // documents share the same remark history text.
        if (!Utils.isEmpty(remark)) {
            // 添加历史备注表
            HistoryRemark.save(this, tbNo, remark);
            // 同步修改零售单备注
            this.saveRemarkToBE(remark, ds.getString("ManageNo_"));
        }
        return true;
    }

    // 通过管理编号查询已生效的网单信息
    public boolean getOcByManageNo() {
        // Returns only status 1 rows for the given manage number, which lets a caller check
        // whether a platform order already took effect.
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "TranOCH");
        query.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("ManageNo_", manageNo)
                .eq("Status_", 1)
                .build();
        query.open();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /**
     * Updates the first TranB2H row of TB_ 'BE' with this manage number and a Status_ other than
     * -1, and only while its FastMail_ is empty. The remark is also written to that document's own
     * history.
     */
    private void saveRemarkToBE(String remark, String manageNo) {
        MysqlQuery be = new MysqlQuery(this);
        be.add("select * from %s", "TranB2H");
        be.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).eq("TB_", TBType.BE.name()).build();
        // 排除已作废的单据
        be.add("and Status_<>-1");
        be.open();
        if (!be.eof() && Utils.isEmpty(be.getString("FastMail_"))) {
            be.edit();
            be.setValue("Remark_", remark);
            be.post();
            HistoryRemark.save(this, be.getString("TBNo_"), remark);
        }
    }

    // 修改订单锁定状态
    public boolean updateLock() throws DataValidateException {
        // Both TBNo_ and Locked_ must be present, and a status 1 document cannot change. The
        // request must also flip the current value: locking a locked order or unlocking an
        // unlocked one is rejected.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("网单单号不允许为空！", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("目标状态不允许为空！", !headIn.hasValue("Locked_"));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "TranOCH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        DataValidateException.stopRun(String.format("%s 网单不存在！", tbNo), cdsTranH.eof());
        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun("已生效订单不允许锁定/解锁", status == 1);
        if (headIn.getBoolean("Locked_")) {
            boolean isLock = cdsTranH.getBoolean("Locked_");
            DataValidateException.stopRun("不允许重复重复锁定", isLock);
        }
        if (!headIn.getBoolean("Locked_")) {
            boolean isLock = cdsTranH.getBoolean("Locked_");
            DataValidateException.stopRun("不允许重复重复解锁", !isLock);
        }
        cdsTranH.edit();
        cdsTranH.setValue("Locked_", headIn.getBoolean("Locked_"));
        cdsTranH.post();
        return true;
    }

    /**
     * ManageNo_ may hold several platform order codes joined by '|'. For example 'A1|A2' is
     * checked as A1 and A2. Each code is searched for as a substring in the ManageNo_ of this
     * corporation's other documents with Status_ above -1 dated within the last 14 days.
     */
    private void filterOrder(String platform_order_code, String ocNo) {

        // 单号序列以 | 分隔
        String[] orders = platform_order_code.split("\\|");
        // 抓取订阅人员
        MysqlQuery cdsSub = new MysqlQuery(this);
        // Subscribers are the ProjectAttn users of this corporation attached to the
        // OCExceptionNotification project through SenderMail. With no subscription row the method
        // returns before any duplicate search.
        cdsSub.add("select s.Subject_,p.MailUser_ as UserCode_ from %s s", "SenderMail");
        cdsSub.add("left join %s p on s.Project_=p.Project_ and p.CorpNo_='%s'", "ProjectAttn", this.getCorpNo());
        cdsSub.add("where s.Project_='%s'", "OCExceptionNotification");
        cdsSub.open();
        if (cdsSub.eof())
            return;
        for (String order : orders) {
            log.info("线上订单号 {}", order);
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s'", "TranOCH", this.getCorpNo());
            // The window runs from the date 14 days ago to today, and between includes both ends.
            // The query is rebuilt for each code.
            cdsTmp.add("and TBDate_ between '%s' and '%s'", new Datetime().inc(Datetime.DateType.Day, -14).getDate(), new Datetime().getDate());
            cdsTmp.add("and TBNo_<>'%s' and Status_>-1", ocNo);
            cdsTmp.open();
            boolean repeated = false;
            while (cdsTmp.fetch()) {
                if (cdsTmp.getString("ManageNo_").contains(order)) {
                    repeated = true;
                    break;
                }
            }
            if (repeated) {
                while (cdsSub.fetch()) {
                    String userCode = cdsSub.getString("UserCode_");
                    // A subscription row whose left join found no user has an empty UserCode_ and
                    // is skipped instead of sending a message to nobody.
                    if (Utils.isEmpty(userCode))
                        continue;

                    MessageQueue queue = new MessageQueue();
                    queue.setUserCode(userCode);
                    queue.setSubject(String.format("14天内网单 %s 对应的平台订单 %s 出现重复推送", ocNo, order));
                    StringBuilder content = new StringBuilder();
                    content.append(String.format("网单单号 %s", ocNo));
                    content.append("<br/>");
                    content.append(String.format("平台单号 %s", order));
                    content.append("<br/>");
                    content.append("为了避免出现重复发货的情况，请您前往<a href='TFrmTranBE' target='_blank'>零售单</a>进行人工核查订单！");
                    content.append("<br/>");
                    content.append(String.format("该消息来源于【%s】订阅，如不需要请<a href='TFrmAutoMail'>点此</a>前往取消订阅。", cdsSub.getString("Subject_")));
                    queue.setContent(content.toString());
                    queue.send(this);
                }
            }
        }
    }

    /**
     * Builds the lines of the new document from the pushed lines. Description, spec, unit and
     * ListUP_ (stored as GoodUP_) come from PartInfo, while OriUP_, quantity and the free flag
     * come from the input. Returns true when any part code was not found.
     */
    private boolean createOCB(DataSet dsB, DataSet dataSet, String ocNo, String manageNo) {
        boolean isLock = false;
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            MysqlQuery cdsPart = new MysqlQuery(this);
            cdsPart.add("select Desc_,Spec_,Unit_,ListUP_ from %s", "PartInfo");
            cdsPart.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
            cdsPart.open();
            // An unknown part is not added. It is recorded in the platform order history under the
            // manage number, and the order is flagged for locking.
            if (cdsPart.eof()) {
                isLock = true;
                QimenOrderAction.商品异常.appendHistory(this, manageNo, String.format("商品编号 %s 不存在，建议核对商品信息后，重新审核订单",
                        partCode));
                continue;
            }

            dataSet.append();
            dataSet.setValue("CorpNo_", this.getCorpNo());
            dataSet.setValue("TBNo_", ocNo);
            // It_ is the row's position in the new set, so skipped parts leave no gap. Three
            // pushed lines with an unknown middle part yield two consecutively numbered rows.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", cdsPart.getString("Desc_"));
            dataSet.setValue("Spec_", cdsPart.getString("Spec_"));
            dataSet.setValue("Unit_", cdsPart.getString("Unit_"));
            dataSet.setValue("OriUP_", dsB.getDouble("OriUP_"));
            dataSet.setValue("IsFree_", dsB.getBoolean("IsFree_"));
            dataSet.setValue("Num_", dsB.getDouble("Num_"));
            dataSet.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
            dataSet.setValue("Margin_", 0);
            dataSet.setValue("MarginAmount_", 0);
            dataSet.setValue("Final_", false);
            // OriAmount_ is OriUP_ × Num_ from the values just set. For example 15.5 × 2 gives 31.
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        }
        return isLock;
    }

    /**
     * Fills the head of a new pushed order. The customer and card come from the default VIP card,
     * IsBE_ is true, DeliverType_ is 0 and ManageNo_ is the platform order code. Optional platform
     * fields are copied only when the input has them.
     */
    private void createOCH(DataRow headInH, String platform_order_code, DataRow headIn, String cusCode, String cardNo) {
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("IsBE_", true);
        headIn.setValue("DeliverType_", 0);
        headIn.setValue("ManageNo_", platform_order_code);
        headIn.setValue("OutOrderCode_", headInH.getString("OutOrderCode_"));
        headIn.setValue("ShopCode_", headInH.getString("ShopCode_"));
        headIn.setValue("ShopName_", headInH.getString("ShopName_"));
        headIn.setValue("Area1_", headInH.getString("Area1_"));
        headIn.setValue("Area2_", headInH.getString("Area2_"));
        headIn.setValue("Area3_", headInH.getString("Area3_"));
        headIn.setValue("Area4_", headInH.getString("Area4_"));
        headIn.setValue("Area5_", headInH.getString("Area5_"));

        headIn.setValue("Contact_", headInH.getString("Contact_"));
        headIn.setValue("Mobile_", headInH.getString("Mobile_"));
        headIn.setValue("Tel_", headInH.getString("Tel_"));
        headIn.setValue("QimenOaid_", headInH.getString("QimenOaid_"));
        headIn.setValue("OwnerCode_", headInH.getString("OwnerCode_"));

        headIn.setValue("Remark_", headInH.getString("Remark_"));
        // PayType_ is fixed at '2' for pushed orders. changeTranOCToBE sends any PayType_ above 0
        // to ShopBalanceTool.online.
        headIn.setValue("PayType_", "2"); // 支付类型

        headIn.setValue("LogisticsCode_", headInH.getString("LogisticsCode_")); // 线上物流编号
        // 线上物流ID
        if (headInH.hasValue("FastMail_")) {
            headIn.setValue("FastMail_", headInH.getString("FastMail_"));
        }

        if (headInH.hasValue("Logistics_")) {
            headIn.setValue("Logistics_", headInH.getString("Logistics_"));
        }

        headIn.setValue("BuyerMessage_", headInH.getString("BuyerMessage_"));

        // 平台的支付时间
        if (headInH.hasValue("PayTime_")) {
            headIn.setValue("PayTime_", headInH.getString("PayTime_"));
        }
        // 平台的买家昵称
        if (headInH.hasValue("BuyerNick_")) {
            headIn.setValue("BuyerNick_", headInH.getString("BuyerNick_"));
        }
        if (headInH.hasValue("ErpPlatform_")) {
            headIn.setValue("ErpPlatform_", headInH.getString("ErpPlatform_"));
        }
        if (headInH.hasValue("OrderType_")) {
            headIn.setValue("OrderType_", headInH.getString("OrderType_"));
        }

        // 未指定订单渠道时默认为淘宝
        String orderChannel = headInH.getString("OrderChannel_");
        // An empty OrderChannel_ is stored as TB, so later channel comparisons never see an empty
        // value for pushed orders.
        if ("".equals(orderChannel)) {
            orderChannel = OrderChannel.TB.name();
        }
        headIn.setValue("OrderChannel_", orderChannel);
    }

    // 将电商单映入零售单
    private void appendToBE(String tbNo) throws CusNotFindException, DataValidateException {
        // Runs TranOC_toBE with a dataset holding only the document number. Its records are
        // appended to this service's output, and its state and message are copied over, so the
        // conversion result reaches the caller of changeTranOCToBE.
        TranOC_toBE objBE = new TranOC_toBE(this);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet result = objBE.execute(dataIn);
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * Takes the highest OBVORO manage number dated today, read as a number, and adds 1, formatted
     * without decimals. With none yet today it starts at the date in yyyyMMdd form followed by
     * 00001.
     */
    private String getManageNo() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select max(ManageNo_) as manageNo from %s", "TranOCH");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and OrderChannel_='%s'", OrderChannel.OBVORO.name());
        ds.add("and TBDate_='%s'", new FastDate());
        ds.open();
        String manageNo = String.format("%s00001", new Datetime().format("yyyyMMdd"));
        if (!"".equals(ds.getString("manageNo"))) {
            // For example, a maximum ending in 00007 gives the same digits ending in 00008.
            manageNo = Utils.formatFloat("##", ds.getDouble("manageNo") + 1);
        }
        return manageNo;
    }

    // 创建物流通知单
    public boolean createNoticeOC()
            throws DataValidateException, TBNoNotFindException, WorkingException, ApiException {
        // Creates a draft t_oc_notice_h row from a web order and then flags the order ToNotice_.
        // Orders already flagged or Locked_ are refused, and so is a manage number that already
        // has a notice with Status_ above -1.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，传入的网单单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranOCH");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        DataValidateException.stopRun(String.format("网单 %s 已转过通知单，不允许重复转通知单！", tbNo), dsH.getBoolean("ToNotice_"));
        DataValidateException.stopRun("转通知单失败，网单已被锁定！", dsH.getBoolean("Locked_"));

        // 更新电商单，物流名称
        String logisticsCode = dsH.getString("LogisticsCode_");
        // Logistics_ is refreshed from LogisticsCode_ before the copy below, so the notice
        // receives the resolved name. An empty code returns '' and keeps the stored Logistics_.
        String logisticsName = this.getLogisticsName(logisticsCode);
        if (!Utils.isEmpty(logisticsName)) {
            dsH.edit();
            dsH.setValue("Logistics_", logisticsName);
            dsH.post();
        }

        String manageNo = dsH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_notice_h");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).build();
        ds.add("and Status_>-1");
        ds.open();

        DataValidateException.stopRun(String.format("管理编号 %s 已存在通知单，不允许重复！", manageNo), !ds.eof());
        String onNo = BuildTBNo.CreateOfTB(this, TBType.ON);
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", onNo);
        ds.setValue("TBDate_", new FastDate());
        ds.setValue("ManageNo_", manageNo);
        ds.setValue("Status_", 0); // 草稿
        ds.setValue("Final_", false);
        // These head fields are copied unchanged. The receiver fields are set separately below
        // because they may be replaced by decrypted values.
        ds.copyRecord(dsH.current(), new String[]{"OrderChannel_", "ShopCode_", "ShopName_", "Remark_", "OwnerCode_", "QimenOaid_", "ErpPlatform_", "OrderType_", "BuyerNick_", "Logistics_", "BuyerMessage_",});
        String ownerCode = dsH.getString("OwnerCode_");
        String deliveryOrderCode = dsH.getString("OutOrderCode_");
        String oaid = dsH.getString("QimenOaid_");
        String mobile = dsH.getString("Mobile_");
        String contact = dsH.getString("Contact_");
        String area1 = dsH.getString("Area1_");
        String area2 = dsH.getString("Area2_");
        String area3 = dsH.getString("Area3_");
        String area4 = dsH.getString("Area4_");
        String area5 = dsH.getString("Area5_");
        // 校验手机号码是否脱敏，以及获取cainiao token
        if (mobile.contains("*") && !Utils.isEmpty(oaid)) {
            // A mobile containing '*' is treated as masked, and decryption is attempted only when
            // an oaid exists and a cainiao token is available. Without a token the masked values
            // are written as they are.
            String token = Application.getBean(LogisticsFactoryImpl.class).getCainiaoToken(this);
            // 没有获取到 token 不进行解密
            if (!Utils.isEmpty(token)) {
                // 拿 oaid 解密收件人信息
                ReceiverinfoQueryResponse.ReceiverInfo receiver = QimenOaidTool.decrypt(ownerCode, deliveryOrderCode, oaid);
                // Decryption replaces the contact, mobile, Area1_ and the detail address, while
                // Area2_ to Area4_ keep their stored values. A null result throws instead of
                // writing masked data.
                if (receiver == null) {
                    throw new WorkingException(String.format("发货单 %s 解密失败，请稍后再试。", deliveryOrderCode, oaid));
                }
                contact = receiver.getName();
                mobile = receiver.getMobile();
                area1 = receiver.getProvince();
                area5 = receiver.getDetailAddress();
                area5 = Application.getBean(QimenOrderCreateImpl.class).purifyDetailAddress(area1, area2, area3, area4, area5);
            }
        }
        String tel = dsH.getString("Tel_");
        // The notice's Tel_ merges both numbers. With only one set, that one is used. With both
        // set, the result is 'mobile / tel', for example 'M / T'.
        if ("".equals(mobile)) {
            mobile = dsH.getString("Tel_");
        } else {
            if (!"".equals(tel)) {
                mobile = String.format("%s / %s", mobile, tel);
            }
        }
        ds.setValue("Contact_", contact);
        ds.setValue("Tel_", mobile);
        ds.setValue("Area1_", area1);
        ds.setValue("Area2_", area2);
        ds.setValue("Area3_", area3);
        ds.setValue("Area4_", area4);
        ds.setValue("Area5_", area5);

        String address = area1 + area2 + area3 + area4 + area5;
        ds.setValue("Address_", address);
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.post();

        this.dataOut().head().setValue("TB_", TBType.ON.name());
        this.dataOut().head().setValue("TBNo_", onNo);

        // 写回电商单中
        dsH.edit();
        // ToNotice_ is set only after the notice row is posted. Any earlier exception leaves the
        // order unflagged and eligible for another attempt.
        dsH.setValue("ToNotice_", true);
        dsH.post();
        return true;
    }

    /**
     * Searches LogisticsUsed entries at Level_ 0 linked to a t_o2o_logistics row with this code
     * and Status_ 1. No match stops the call with a configuration message.
     */
    private String getLogisticsName(String logisticsCode) throws DataValidateException {
        if (Utils.isEmpty(logisticsCode)) {
            return "";
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select l.Name_,o.Default_ from %s l", "LogisticsUsed");
        query.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        query.addWhere()
                .eq("l.CorpNo_", this.getCorpNo())
                .eq("l.Level_", 0)
                .eq("o.LogisticsCode_", logisticsCode)
                .eq("o.Status_", 1)
                .build();
        query.open();

        DataValidateException.stopRun(String.format("当前物流代码 %s 没有符合条件的物流网点，请检查物流网点配置是否正确。", logisticsCode), query.eof());
        // 存在多个物流名称时，获取其中一个设置为默认的物流名称
        String logisticsName = null;
        // With several matches the first row flagged Default_ is taken. With a single match, or
        // when none is flagged, the first row's name is used.
        if (query.size() > 1) {
            query.first();
            while (query.fetch()) {
                boolean isDefault = query.getBoolean("Default_");
                if (isDefault) {
                    logisticsName = query.getString("Name_");
                    break;
                }
            }
        }
        // The cursor is moved back to the first row because the default search may have left it
        // past the end.
        query.first();
        if (Utils.isEmpty(logisticsName)) {
            logisticsName = query.getString("Name_");
        }
        return logisticsName;
    }

    // 网单转出至客户(生成销售单)
    public boolean changeTranOCToOD() throws ServiceException, DataException {
        // Converts the web order into a sales order for the customer in Code_. It requires an
        // existing document, at least one line and an unlocked head.
        DataRow headIn = this.dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.OC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        // 读取订单明细
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(String.format("调用错误，传入的客户编号 %s 不允许为空！", code), "".equals(code));
        DataValidateException.stopRun(String.format("网单 %s 商品为空，不允许转单！", tbNo), cdsTranB.eof());
        DataValidateException.stopRun("转销售订单失败，网单已被锁定！", cdsTranH.getBoolean("Locked_"));
        try (Transaction tx = new Transaction(this)) {
            // 订单状态改为 1
            cdsTranH.edit();
            cdsTranH.setValue("CusCode_", code);
            // CardNo_ is cleared and IsBE_ is set to false, the reverse of changeTranOCToBE.
            // Receiving_ is set to 2.
            cdsTranH.setValue("CardNo_", null);
            cdsTranH.setValue("DeliverType_", 0);
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Receiving_", 2);
            cdsTranH.setValue("IsBE_", false);
            cdsTranH.setValue("Final_", true);
            cdsTranH.post();
            // The head is saved before appendToOD, which reloads the lines by document number and
            // reads the saved head values.
            store.save();

            // 存储数据到销售订单
            this.appendToOD(cdsTranH, tbNo);

            // 转换信息记录
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.all_receipt);
            logTool.setLog("网单 %s 已转为%s", tbNo, "销售订单");
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            // 处理转订单历史记录数据
            String manageNo = cdsTranH.getString("ManageNo_");
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format("网单 %s 生效成功", tbNo));
            tx.commit();
        }

        return true;
    }

    // 生成销售订单
    private void appendToOD(MysqlQuery cdsTranH, String tbNo) throws ServiceException, DataException {
        // Reloads the lines joined to PartInfo for CWCode_ and box data. Lines whose part has no
        // PartInfo row are left out of the sales order.
        DataValidateException.stopRun("网单单号为空，无法生成销售订单", "".equals(tbNo));
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // BoxNum_ and BoxUnit_ are aliased to Rate1_ and Unit1_ so that copyRecord in createOD can
        // take them under the sales order's column names.
        cdsTranB.add("select b.*,pi.CWCode_,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_");
        cdsTranB.add("from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();

        DataSet dataOut = this.dataOut();
        this.createOD(dataOut, cdsTranH, cdsTranB);
        // TossSal_ marks the web order as converted, and updateStatus0 clears it again when the
        // conversion is undone.
        cdsTranH.edit();
        cdsTranH.setValue("TossSal_", true); // 更改为已转销售订单
        cdsTranH.post();
    }

    // 创建销售订单内容
    private void createOD(DataSet dataOut, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws ServiceException, DataValidateException {
        // Builds the input for TAppTranOD_append from the head and the reloaded lines, then
        // records the new sales order number in dataOut.
        DataSet dataIn = new DataSet();
        String localWH = Application.getBean(LocalDefaultWHOut.class).getValue(this);
        // The user's local default outbound warehouse is used when set. Otherwise the
        // corporation's DefaultCWCode is used.
        String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
        String cusCode = cdsTranH.getString("CusCode_");
        String salesCode = cdsTranH.getString("SalesCode_");
        String address = cdsTranH.getString("Address_");
        String contact = cdsTranH.getString("Contact_");

        // 若手机号和电话号同时存在则归到一起传入
        String mobile = cdsTranH.getString("Mobile_");
        String tel = cdsTranH.getString("Tel_");
        // Mobile and phone are merged the same way as for notices: only one set gives that one,
        // and both give 'mobile / tel'.
        if ("".equals(mobile)) {
            mobile = cdsTranH.getString("Tel_");
        } else {
            if (!"".equals(tel)) {
                mobile = String.format("%s / %s", mobile, tel);
            }
        }
        String tbNo = cdsTranH.getString("TBNo_");
        String manageNo = cdsTranH.getString("ManageNo_");
        String logistics = cdsTranH.getString("Logistics_");
        String fastMail = cdsTranH.getString("FastMail_");
        String shopName = cdsTranH.getString("ShopName_");

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer must exist in the cache. Otherwise CusNotFindException stops the conversion
        // before any line is built.
        String freightWay = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFreightWay_();
        // The sales order remark packs the original remark, manage number, shop, receiver, merged
        // phone and TOriAmount_ into one text.
        String remark = String.format("%s，订单编号：%s，店铺：%s，收货人：%s，手机：%s，网单金额：%s", cdsTranH.getString("Remark_"), manageNo, shopName, contact, mobile, cdsTranH.getString("TOriAmount_"));

        // 设置销售订单头参数
        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.OD.name());
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("RecCode_", cusCode);
        headIn.setValue("SalesCode_", salesCode);
        headIn.setValue("PayType_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("CashAmount_", 0);
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("FreightWay_", freightWay);
        headIn.setValue("Address_", address);
        headIn.setValue("Contact_", contact);
        headIn.setValue("Tel_", mobile);
        headIn.setValue("Remark_", remark);
        // The sales order's ManageNo_ is the web order's TBNo_. This is the link that isOrdhStatus
        // searches for.
        headIn.setValue("ManageNo_", tbNo);
        headIn.setValue("Logistics_", logistics);
        headIn.setValue("FastMail_", fastMail);
        // When EnableTranDetailCW is on, each line takes the part's CWCode_. Otherwise every line
        // uses the head warehouse.
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        cdsTranB.first();
        double toriAmount = 0;
        double boxOriAmount = 0;
        // commonCusCode falls back to the customer itself, so the common price lookup then
        // searches the same customer.
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        // 往来客户内码
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
        // Every part code is prepared on the price helper before the loop, so price.of can answer
        // for each line as it is reached.
        cdsTranB.forEach(item -> price.prepare(item.getString("PartCode_")));
        while (cdsTranB.fetch()) {
            dataIn.append();
            ProductPrice productPrice = price.of(cdsTranB.getString("PartCode_"));
            dataIn.copyRecord(cdsTranB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num_"});
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));

            // 依次取客户价、通用客户价、最近价、基础价，都没有时沿用网单单价
            dataIn.setValue("OriUP_", productPrice
                    .orGetCCPrice(cdsTranB.getDouble("Num_"))
                    .orGetCommonCCPrice(cdsTranB.getDouble("Num_"))
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .orElse(cdsTranB.getDouble("OriUP_")));
            dataIn.setValue("GoodUP_", productPrice.getGoodPrice());
            // BoxOriUP_ is OriUP_ × Rate1_ and is computed before a Rate1_ of 0 is replaced by 1.
            // For example, OriUP_ 5 with Rate1_ 12 gives 60.
            dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Rate1_"));
            double discount = 1;
            // Discount_ is OriUP_ / GoodUP_ when both are non-zero, and 1 otherwise. For example,
            // 8 against 10 gives 0.8. The plain setValue after the block stores the ratio itself.
            if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                discount = dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_");
                dataIn.setValue("Discount_", Utils.formatFloat("0.##", discount));
            }
            dataIn.setValue("Discount_", discount);
            dataIn.setValue("MakeNum_", 0);
            dataIn.setValue("UPControl_", 0);
            dataIn.setValue("InNum_", 0);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            dataIn.setValue("Final_", false);
            dataIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));

            // A Rate1_ of 0 becomes 1 so the Num1_ division cannot be by zero. For example, Num_
            // 24 with Rate1_ 12 gives Num1_ 2.
            if (dataIn.getDouble("Rate1_") == 0) {
                dataIn.setValue("Rate1_", 1);
            }
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));

            // Free lines keep their unit price but move the quantity to SpareNum_ and contribute 0
            // to both totals. Other lines add OriUP_ × Num_ and BoxOriUP_ × Num1_.
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            if (isFree) {
                dataIn.setValue("IsFree_", true);
                dataIn.setValue("SpareNum_", dataIn.getDouble("Num_"));
                dataIn.setValue("OriAmount_", 0);
                dataIn.setValue("BoxOriAmount_", 0);
            } else {
                dataIn.setValue("IsFree_", false);
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
                dataIn.setValue("BoxOriAmount_", dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_"));
            }
            if (cwCtrl) {
                dataIn.setValue("CWCode_", cdsTranB.getString("CWCode_"));
            } else {
                dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            }
            toriAmount += dataIn.getDouble("OriAmount_");
            boxOriAmount += dataIn.getDouble("BoxOriAmount_");
        } // 转销售单明细循环

        dataIn.head().setValue("TOriAmount_", toriAmount);
        dataIn.head().setValue("BoxAmount_", boxOriAmount);
        // The new sales order number comes back in the service's head. A failure throws, and
        // inside changeTranOCToOD's transaction nothing is then committed.
        String tbNo1 = CrmServices.TAppTranOD_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        dataOut.head().setValue("TB_", TBType.OD.name());
        dataOut.head().setValue("TBNo_", tbNo1);
    } // 转销售单
}
