/*
 * Serves the OE (online order) document type as a set of service methods. They list and load
 * orders, delete lines and change status, bind an order's CusCorpNo_ account to a local customer
 * or member card, copy lines between orders, and query purchase-order detail for printing. Most
 * methods read their filters from the head of dataIn(), build SQL through BuildQuery or MysqlQuery
 * limited to the current corp, and write rows or head values into dataOut(). Changes to a document
 * go through a TBStore taken from TBFactory for TBType.OE: open the number, work on its head query
 * (index 0) or body query (index 1), then save. The binding methods and copyTicket do their writes
 * inside one Transaction and commit only after every check and remote call has passed.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.options.corp.OEDefaultBusiness;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Workplan;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.mis.other.HistoryLevel;

@LastModified(name = "王小明", date = "2023-09-27")
@Component
@Scope("prototype")
public class TAppTranOE extends CustomService {

    /**
     * Lists OE heads of the current corp, inner-joined to cusinfo on CusCode_, applying each
     * filter present in the request head, then fills display names on every row; it returns true
     * in every path, and no match leaves dataOut empty.
     */
    public boolean search() {
        var headIn = dataIn().head();
        var f = new BuildQuery(this);
        // 关联单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 状态
        if (headIn.hasValue("Status_")) {
            // Status_ -2 acts as a wildcard for every status above -1; any other value must match
            // exactly.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("h.Status_", headIn.getInt("Status_"));
            }
        }
        // 处理
        if (headIn.hasValue("Process_")) {
            // Process_ -1 selects every process value above -1 rather than rows equal to -1, so -1
            // itself cannot be asked for exactly.
            if (headIn.getInt("Process_") == -1) {
                f.byParam("h.Process_>-1");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        // 申请人
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        // 管理编号
        if (headIn.hasValue("ManageNo_")) {
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // TBDate_
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked for presence; TBDate_To is passed to the range as it is.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // iMax
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 屏选
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink against the five listed head columns.
            f.byLink(new String[]{"h.CusCode_", "h.AppUser_", "h.UpdateUser_", "h.ManageNo_", "h.Remark_"},
                    headIn.getString("SearchText_"));
        }

        // 卖家信息
        if (headIn.hasValue("CusCorpNo_")) {
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        }
        // 客户
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        // 客户类型
        if (headIn.hasValue("CusType_") && headIn.getInt("CusType_") > -1) {
            // A negative CusType_ such as -1 means no customer-type filter.
            f.byField("h.CusType_", headIn.getInt("CusType_"));
        }
        // 会员卡号
        if (headIn.hasValue("CardNo_")) {
            f.byField("h.CardNo_", headIn.getString("CardNo_"));
        }
        // 业务员
        if (headIn.hasValue("SalesCode_")) {
            // Filters on the joined cusinfo row (alias c), not on the head.
            f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        }

        //授权处理
        if (PdmTools.enableUserAccredit(this)) {
            // With user accreditation on, a row is kept only when the user has an UserAccredit
            // entry whose ObjCode_ is a prefix of the customer's ObjType_; for example ObjCode_
            // 'A1' admits ObjType_ 'A1B2' but not 'A2'.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        
        // 本方单位
        f.byField("h.CorpNo_", getCorpNo());

        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.CusCorpNo_,h.CardNo_,h.CusType_,");
        f.add("h.TOriAmount_,h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.Process_,h.ReceiveDate_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_");
        f.add("from %s h", "TranDEH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");

        f.setOrderText("order by TBDate_");
        var cdsTmp = f.open();
        //判断负责人
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        // Users other than the configured default business user do not get rows with a blank
        // CusCode_; those rows are deleted from dataOut after the query, not filtered out in SQL.
        var defaultBusiness = this.getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));
        if (!defaultBusiness) {
            dataOut.first();
            while (dataOut.fetch()) {
                var cusCode = dataOut.getString("CusCode_");
                if ("".equals(cusCode)) {
                    dataOut.delete();
                }
            }
        }
        // 处理名称
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            // 申请人名称
            dataOut.setValue("AppName_", UserList.getName(dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName_", UserList.getName(dataOut.getString("UpdateUser_")));
            // 客户名称
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            //会员卡名称
            var vineCorp = dataOut.getString("CusCorpNo_");
            var cardNo = dataOut.getString("CardNo_");
            // Only rows with a card number call getCardName, which runs one query per such row.
            if (!"".equals(cardNo)) {
                dataOut.setValue("CardName_", getCardName(vineCorp, cardNo));
            }
        }
        return true;
    }

    /**
     * Looks up the member card's Name_ in vipcard for the current corp by card code and VineCorp_,
     * taking at most one row; it returns an empty string when nothing matches, so callers can
     * always set the value.
     */
    private String getCardName(String vineCorp, String cardNo) {
        var f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cardNo);
        f.byField("VineCorp_", vineCorp);
        f.add("select Name_ from %s", "vipcard");
        f.setMaximum(1);
        var cdsTmp = f.open();
        return cdsTmp.eof() ? "" : cdsTmp.getString("Name_");
    }

    public boolean append() throws ServiceException, DataException {
        TBStore store = TBFactory.getBean(this, TBType.OE);
        // Delegates to the save operation of the OE store and returns its result.
        return store.getSaveOperate(this).append();
    }

    public boolean modify() throws ServiceException, DataException {
        TBStore store = TBFactory.getBean(this, TBType.OE);
        // Delegates to the same save operation as append, in modify mode.
        return store.getSaveOperate(this).modify();
    }

    /**
     * Deletes one body line, chosen by It_, from an existing OE document and saves it. A blank
     * TBNo_ stops with a validation error and an unknown one throws TBNoNotFindException; an It_
     * that matches no line deletes nothing, yet the document is still saved.
     */
    public boolean deleteBody() throws ServiceException, DataException {
        var headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun("调用错误，传入的在线订货单号不允许为空！", "".equals(tbNo));
        TBStore store = TBFactory.getBean(this, TBType.OE);

        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        // The cursor is moved to the first row so that locate searches the whole body.
        cdsTranB.first();
        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }

        store.save();
        return true;
    }

    /**
     * Returns one OE document: the head is copied into dataOut's head with user, customer and card
     * names added, and the body lines come joined to PartInfo, with stock and a free-goods flag
     * added to each line.
     */
    public boolean download() throws DataQueryException {
        var headIn = dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        TBStore store = TBFactory.getBean(this, TBType.OE);
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        // The count returned by store.open is not checked here; an empty head query is what
        // signals that the document was not found.
        if (cdsTranH.eof()) {
            throw new DataQueryException("找不到单据 %s", tbNo);
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_");
        f.add("from %s b", "TranDEB");
        // This is an inner join, so body lines whose PartCode_ has no PartInfo row are left out of
        // the result.
        f.add("inner join %s pi", "PartInfo");
        f.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");

        MysqlQuery cdsTranB = f.open();

        DataSet dataOut = dataOut();
        dataOut.head().copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        // 申请人名称
        var appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", UserList.getName(appUser));
        var updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", UserList.getName(updateUser));
        // 客户名称
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        //会员卡名称
        var cardNo = cdsTranH.getString("CardNo_");
        var vineCorp = cdsTranH.getString("CusCorpNo_");
        // Unlike search, the card name is looked up here even when CardNo_ is blank.
        var cadName = getCardName(vineCorp, cardNo);
        dataOut.head().setValue("CardName_", cadName);
        //受托处理名称
        Map<String, DataRow> entrustMap = new LinkedHashMap<>();
        //获取托管信息
        if ("csm".equals(ServerConfig.getAppOriginal())) {
            var entrust = CsmServices.SvrEntrustCus.list.callLocal(this).dataOut();
            // Keyed by code_; a later item with the same code replaces the earlier one.
            entrust.forEach(item -> entrustMap.put(item.getString("code_"), item));
        }
        // 处理名称
        dataOut.first();
        while (dataOut.fetch()) {
            // IsFree_ is true only for a positive SpareNum_: 2 spare units gives true, 0 gives
            // false.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
            // Stock is read through GetStockTotal once for every line.
            dataOut.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), dataOut.getString("PartCode_")));
            //获取托管名称
            var entrustCode = dataOut.getString("EntrustCode_");
            if (!Utils.isEmpty(entrustCode)) {
                // Codes missing from the map leave the three entrust fields unset on that line.
                if (!entrustMap.isEmpty() && entrustMap.containsKey(entrustCode)) {
                    var dataRow = entrustMap.get(entrustCode);
                    dataOut.setValue("EntrustName_", dataRow.getString("short_name_"));
                    dataOut.setValue("EntrustCorp_", dataRow.getString("net_corp_no_"));
                    dataOut.setValue("GroupCode_", dataRow.getString("group_code_"));
                }
            }
        }
        return true;
    }

    /**
     * 撤销单据，已被供应商接收时不允许撤销
     */
    public boolean updateStatus0() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();

        TBStore store = TBFactory.getBean(this, TBType.OE);
        String tbNo = headIn.getString("TBNo_");
        // A blank number stops with a validation error, and an unknown number throws
        // TBNoNotFindException before any status is touched.
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        //供应商接收完成后不允许反审核
        if (isPush(tbNo, store)) {
            // This returns through fail before updateTo0, so nothing is changed or saved.
            return fail("此单已被供应商接收确认，不允许撤销！");
        }
        store.getStatusOperate().updateTo0();

        store.save();
        return true;
    }

    /**
     * Tells whether the order has been taken up downstream. The result is true when an OrdH row in
     * the store's corp has CusOrdNo_ equal to the number and Status_ other than -1; failing that,
     * it is true when a TranB2H row has the number as ManageNo_ with Status_ other than -1. Rows
     * with Status_ -1 never count.
     */
    private boolean isPush(String tbNo, TBStore store) {
        var f1 = new BuildQuery(this);
        f1.byField("CorpNo_", store.getCorpNo());
        f1.byField("CusOrdNo_", tbNo);
        f1.byParam("Status_<>-1");
        f1.add("select * from %s", "OrdH");
        var cdsTmp1 = f1.open();
        if (!cdsTmp1.eof()) {
            return true;
        } else {
            // The second query runs only when the first finds nothing.
            var f2 = new BuildQuery(this);
            f2.byField("CorpNo_", store.getCorpNo());
            f2.byField("ManageNo_", tbNo);
            f2.byParam("Status_<>-1");
            f2.add("select * from %s", "TranB2H");
            var cdsTmp2 = f2.open();
            return !cdsTmp2.eof();
        }

    }

    /**
     * Sets an OE document to status 1 after the same blank and not-found checks; unlike the revoke
     * and void paths, it does not call isPush.
     */
    public boolean updateStatus1() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();

        TBStore store = TBFactory.getBean(this, TBType.OE);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        store.getStatusOperate().updateTo1();
        store.save();
        return true;
    }

    /**
     * 作废单据，已被供应商接收时不允许作废
     */
    public boolean updateStatus3() throws ServiceException, DataException {
        var headIn = dataIn().head();
        var store = TBFactory.getBean(this, TBType.OE);
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);
        //供应商接收完成后不允许反审核
        if (isPush(tbNo, store)) {
            return fail("此单已被供应商接收确认，不允许作废！");
        }
        // This is reached only when isPush is false; otherwise fail returns first and the status
        // stays as it was.
        store.getStatusOperate().updateTo3();
        store.save();
        return true;
    }

    /*供应商接收订单查询*/
    public boolean searchToOD() throws DataValidateException {
        // Lists the Status_ 1 OE heads of one customer that no final OD order in OrdH refers to
        // yet.
        var headIn = dataIn().head();
        var f = new BuildQuery(this);
        var cusCode = headIn.getString("CusCode_");
        // CusCode_ is required; a blank value stops with a validation error.
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        f.byField("h.CusCode_", cusCode);
        // 买家卖家
        if (headIn.hasValue("CusCorpNo_")) {
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        }
        // 单号
        if (headIn.hasValue("TBNo_")) {
            // These filters use column names without an alias; TranDEH is the only table in the
            // outer FROM, so they apply to the head.
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        // 申请人
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        // 管理编号
        if (headIn.hasValue("ManageNo_")) {
            f.byField("ManageNo_", headIn.getString("ManageNo_"));
        }
        // TBDate_
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // iMax
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 屏选
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"CusCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_"}, headIn.getString("SearchText_"));
        }

        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,h.TOriAmount_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_ ");
        f.add("from %s h", "TranDEH");
        // Drops heads that a Final_ 1 OD row of the same corp and customer already refers to
        // through CusOrdNo_. That OD's TBDate_ must lie between TBDate_From and TBDate_To, and
        // both values are formatted into the SQL whether or not the caller sent them.
        f.byParam(String.format("not exists (select TBNo_ from %s oh where oh.CorpNo_=h.CorpNo_ and Oh.TBDate_ between '%s' and '%s' and oh.TB_='OD' and oh.CusCode_=h.CusCode_ and oh.CusOrdNo_=h.TBNo_ and oh.Final_=1)",
                "OrdH", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")));
        var cdsTmp = f.open();
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        // 处理名称
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            // 申请人名称
            dataOut.setValue("AppName_", UserList.getName(dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName_", UserList.getName(dataOut.getString("UpdateUser_")));
            // 客户名称
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        return true;
    }

    /*获取企业标签的相关信息*/
    public boolean getBookInfo() throws DataValidateException, DataQueryException, CorpNotFindException {
        // Fills dataOut's head with the registered corp information (OurInfoList) of the
        // document's CusCorpNo_, the manager phone as Mobile_, and the caller's CusCode_ with its
        // short name. A corp with no entry throws CorpNotFindException.
        var headIn = dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));

        var store = TBFactory.getBean(this, TBType.OE);
        // The count returned by store.open is not checked here.
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        var cusCorpNo = cdsTranH.getString("CusCorpNo_");
        var ourInfo = OurInfoList.get(cusCorpNo)
                .orElseThrow(() -> new CorpNotFindException(cusCorpNo));
        var headOut = dataOut().head();
        headOut.copyValues(new DataRow().loadFromEntity(ourInfo));
        headOut.setValue("Mobile_", ourInfo.getManagerPhone_());
        headOut.setValue("CusCorpNo_", cusCorpNo);
        //获取单据及客户信息
        var cusCode = headIn.getString("CusCode_");
        // CusCode_ is taken from the request, not from the document head.
        headOut.setValue("CusCode_", cusCode);
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));
        return true;
    }


    /*查询客户资料*/

    public boolean searchCusInfo() {
        // Searches the current corp's cusinfo rows with SalesMode_ 0. The search can be narrowed
        // by mobile, by salesperson, or by free text over seven columns, and each row gets its
        // salesperson's name.
        DataRow headIn = dataIn().head();
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("SalesMode_", 0);
        if (headIn.hasValue("Mobile_")) {
            f.byField("Mobile_", headIn.getString("Mobile_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Code_", "ShortName_", "Name_", "Contact_", "Tel1_", "Mobile_", "Address_"}, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "cusinfo");
        // Ascending Disable_ puts active customers (0) before disabled ones (1).
        f.setOrderText("order by Disable_");
        var cdsTmp = f.open();
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        // 处理名称
        dataOut.first();
        while (dataOut.fetch()) {
            // 业务人名称
            var salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName_", UserList.getName(salesCode));
        }
        return true;
    }

    /**
     * Returns one customer's code, short name, address, salesperson and mobile in dataOut's head,
     * renamed to CusCode_ and CusName_, and adds SalesName_; a blank CusCode_ stops with a
     * validation error.
     */
    public boolean getCusInfo() throws DataValidateException, ServiceExecuteException {
        var headIn = dataIn().head();
        var cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", cusCode);
        f.setMaximum(1);
        f.add("select Code_ as CusCode_,ShortName_ as CusName_,Address_,SalesCode_,Mobile_");
        f.add("from %s ", "cusinfo");
        var cdsTmp = f.open();
        var headOut = dataOut().head();
        headOut.copyValues(cdsTmp.current());
        headOut.setValue("SalesName_", UserList.getName(headOut.getString("SalesCode_")));
        return true;
    }

    /**
     * Binds the OE document's CusCorpNo_ account to an existing local customer and creates a link
     * card for the pair.
     */
    public boolean setCusInfo() throws DataValidateException {
        //授权处理
        var defaultBusiness = this.getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));
        if (!defaultBusiness) {
            return fail("您的帐号不是默认业务人员，没有权限执行客户关联操作！");
        }


        var headIn = dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));
        var cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", cusCode);
        f.add("select * from %s", "cusinfo");
        f.setMaximum(1);
        var cdsCus = f.open();
        // A disabled customer stops with a validation error, and one already bound to a VineCorp_
        // fails with that account named in the message.
        DataValidateException.stopRun("当前客户已被停用，系统无法绑定，请您前往客户资料维护确认是否启用客户资料！", cdsCus.getBoolean("Disable_"));
        if (!"".equals(cdsCus.getString("VineCorp_"))) {
            return fail(String.format("当前客户已经绑定帐套 %s ，不允许再次绑定！", cdsCus.getString("VineCorp_")));
        }
        var store = TBFactory.getBean(this, TBType.OE);
        // The count returned by store.open is not checked here.
        store.open(tbNo);
        MysqlQuery cdsTmp = store.getQuery(0);
        var cusCorpNo = cdsTmp.getString("CusCorpNo_");
        // All local writes below share one transaction. Commit is reached only after getSupCode
        // and the remote link-card append have both succeeded, because either one throws when it
        // fails.
        try (Transaction tx = new Transaction(this)) {
            cdsCus.edit();
            cdsCus.setValue("VineCorp_", cusCorpNo);
            // Binding also re-enables the customer and sets it Final_.
            cdsCus.setValue("Disable_", false);
            cdsCus.setValue("Final_", true);
            cdsCus.post();

            // Every TranDEH head of this corp from the same CusCorpNo_ moves to the bound customer
            // with CusType_ 0, not just the document named by TBNo_.
            var cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranDEH");
            cdsTranH.add("where CorpNo_='%s' and CusCorpNo_='%s'", this.getCorpNo(), cusCorpNo);
            cdsTranH.open();
            cdsTranH.first();
            while (cdsTranH.fetch()) {
                cdsTranH.edit();
                cdsTranH.setValue("CusCode_", cusCode);
                cdsTranH.setValue("CusType_", 0);
                cdsTranH.post();
            }

            //添加互联卡
            var appHeadIn = new DataRow();
            appHeadIn.setValue("CusCode_", cusCorpNo);
            appHeadIn.setValue("SupCode_", this.getCorpNo());
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", true);
            // 99 * 12 = 1188 months from today, so the account end date lies 99 years ahead.
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 99 * 12));
            // Customer binding sends CusUPLevel_ 2; member binding in setVipInfo sends 3.
            appHeadIn.setValue("CusUPLevel_", 2);
            appHeadIn.setValue("DownCusCode_", cusCode);
            // getSupCode reads the downstream corp's supinfo for the row that points back at this
            // corp, and throws when there is none.
            appHeadIn.setValue("UpSupCode_", getSupCode(cusCorpNo));
            appHeadIn.setValue("Remark_", "关联下游客户自动建立");
            // The append runs remotely with a center token built from this handle.
            var svr = AdminServices.TAppLinkCard.Append.callRemote(new CenterToken(this), appHeadIn);
            DataValidateException.stopRun(svr.message(), svr.isFail());
            var linkCardNo = svr.dataOut().head().getString("CardNo_");
            // The new card number goes back to the caller in dataOut's head.
            dataOut().head().setValue("CardNo_", linkCardNo);

            //添加历史记录表
            var tempStr = String.format("%s 执行关联下游客户【%s】操作，系统新建了互联卡【%s】，上游帐套【%s】，下游帐套【%s】，", this.getSession().getUserName(), cusCode, linkCardNo, this.getCorpNo(), cusCorpNo);
            // A one-year history entry records the user, the customer, the new card and both
            // accounts.
            HistoryLevel.Year1.append(this, tempStr);
            tx.commit();
        }
        return true;
    }

    /**
     * Returns the Code_ under which the given corp's supinfo holds the current corp, matched by
     * VineCorp_. When several rows match, the first one is used; when none match, it stops with a
     * validation error.
     */
    public String getSupCode(String cusCorpNo) throws DataValidateException {
        var cdsSup = new MysqlQuery(this);
        cdsSup.add("select * from %s where CorpNo_='%s' and VineCorp_='%s'", "supinfo", cusCorpNo, getCorpNo());
        cdsSup.open();
        DataValidateException.stopRun("下游没有存储你的供应商信息，建立互联卡失败", cdsSup.eof());
        return cdsSup.getString("Code_");
    }

    /**
     * Lists the current corp's member cards with Status_ below 2, renaming Code_, Name_ and Phone_
     * to CardNo_, CardName_ and Mobile_; a Mobile_ filter is matched against the Phone_ column.
     */
    public boolean searchVipInfo() {
        var headIn = dataIn().head();
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam("Status_<2");
        if (headIn.hasValue("Mobile_")) {
            f.byField("Phone_", headIn.getString("Mobile_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Code_", "PYCode_", "Name_", "Tel1_", "Phone_", "Address_"}, headIn.getString("SearchText_"));
        }
        f.add("select Code_ as CardNo_,Name_ as CardName_,Phone_ as Mobile_,");
        f.add("Address_,CusCode_,VineCorp_");
        f.add("from %s", "vipcard");
        var cdsTmp = f.open();
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        dataOut.first();
        return true;
    }

    /**
     * Returns one member card by number in dataOut's head, together with its customer's short
     * name; a blank card number stops with a validation error.
     */
    public boolean getVipInfo() throws DataValidateException {
        var headIn = dataIn().head();
        var cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));

        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", cardNo);
        f.add("select Code_ as CardNo_,Name_ as CardName_,CusCode_,Address_,Phone_ as Mobile_");
        f.add("from %s ", "vipcard");
        f.setMaximum(1);
        var cdsTmp = f.open();
        var headOut = dataOut().head();
        headOut.copyValues(cdsTmp.current());
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));
        return true;
    }

    /**
     * Binds the OE document's CusCorpNo_ to a member card and creates a link card, following the
     * same steps as setCusInfo but with member data in place of customer data.
     */
    public boolean setVipInfo() throws DataValidateException, DataQueryException {
        //授权处理
        var defaultBusiness = this.getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));
        if (!defaultBusiness) {
            return fail("您的帐号不是默认业务人员，没有权限执行客户关联操作！");
        }
        var headIn = dataIn().head();
        var tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));
        var cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));

        // A card number with no VipCardEntity throws DataQueryException.
        var entity = EntityOne.open(this, VipCardEntity.class, cardNo).
                isEmptyThrow(() -> new DataQueryException(String.format("%s会员卡号不存在！", cardNo))).get();

        // Status_ 2 blocks binding, and so does a VineCorp_ that is already set.
        if (entity.getStatus_() == 2) {
            throw new DataQueryException("当前会员已被停用，系统无法绑定，请您前往 会员管理 启用会员资料！");
        }
        if (!Utils.isEmpty(entity.getVineCorp_())) {
            throw new DataQueryException(String.format("当前会员已经绑定帐套 %s ，不允许再次绑定！", entity.getVineCorp_()));
        }
        var store = TBFactory.getBean(this, TBType.OE);
        store.open(tbNo);
        MysqlQuery cdsTmp = store.getQuery(0);
        var cusCorpNo = cdsTmp.getString("CusCorpNo_");
        try (Transaction tx = new Transaction(this)) {
            entity.setVineCorp_(cusCorpNo);
            // Binding sets the card's Status_ to 1.
            entity.setStatus_(1);
            entity.post();

            // All heads from this CusCorpNo_ get the card number and CusType_ 1.
            var cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranDEH");
            cdsTranH.add("where CorpNo_='%s' and CusCorpNo_='%s'", this.getCorpNo(), cusCorpNo);
            cdsTranH.open();
            cdsTranH.first();
            while (cdsTranH.fetch()) {
                cdsTranH.edit();
                cdsTranH.setValue("CardNo_", cardNo);
                cdsTranH.setValue("CusType_", 1);
                cdsTranH.post();
            }

            //添加互联卡
            var appHeadIn = new DataRow();
            appHeadIn.setValue("CusCode_", cusCorpNo);
            appHeadIn.setValue("SupCode_", this.getCorpNo());
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", true);
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 99 * 12));
            // Member cards send CusUPLevel_ 3 and no DownCusCode_.
            appHeadIn.setValue("CusUPLevel_", 3);
            appHeadIn.setValue("UpSupCode_", getSupCode(cusCorpNo));
            appHeadIn.setValue("Remark_", "关联下游会员自动建立");
            var svr = AdminServices.TAppLinkCard.Append.callRemote(new CenterToken(this), appHeadIn);
            DataValidateException.stopRun(svr.message(), svr.isFail());
            var linkCardNo = svr.dataOut().head().getString("CardNo_");
            dataOut().head().setValue("CardNo_", linkCardNo);

            //添加历史记录表
            var tempStr = String.format("%s 执行关联下游会员【%s】操作，系统新建了互联卡【%s】，上游帐套【%s】，下游帐套【%s】，", this.getSession().getUserName(), cardNo, linkCardNo, this.getCorpNo(), cusCorpNo);
            HistoryLevel.Year1.append(this, tempStr);
            tx.commit();
        }
        return true;
    }

    /**
     * Returns the CusCode_ of a member card whose Status_ lies in the range 0 to 1; a blank
     * number, or no such card, stops with a validation error.
     */
    public boolean getCusCodeByCard() throws DataValidateException {
        var headIn = dataIn().head();
        var cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", cardNo);
        f.byRange("Status_", 0, 1);
        f.add("select CusCode_ from %s", "vipcard");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(String.format("找不到会员卡号 【%s】 对应的客户代码！", cardNo), cdsTmp.eof());
        dataOut().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
        return true;
    }


    /**
     * Appends every body line of a source OE document to a target OE document with the same
     * CusCorpNo_, and adds the copied OriAmount_ to the target's TOriAmount_, all within one
     * transaction.
     */
    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从在线订货单复制", !TBType.OE.name().contains(srcTB));
            String tarTB = dataIn.getString("targetTB");
            // targetTB must be exactly the name of TBType.OE.
            DataValidateException.stopRun("暂只支持复制到在线订货单", !TBType.OE.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.OE);
            // Both documents are opened through CustomCredential; a source with no lines stops the
            // copy.
            source.open(dataIn.getString("srcTBNo"), true);
            if (source.getBody().size() == 0) {
                throw new DataValidateException(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()));
            }

            CustomCredential target = new CustomCredential(this, TBType.OE);
            target.open(dataIn.getString("targetTBNo"), true);
            // A target with Status_ 1, or with Final_ set, cannot be changed.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));
            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // Source and target must carry the same CusCorpNo_.
            DataValidateException.stopRun("调用错误，您复制与粘贴的单据所选客户不一致！", !cdsSrcH.getString("CusCorpNo_").equals(cdsTarH.getString("CusCorpNo_")));
            //1.判断当前单据是否存在重复商品
            cdsSrcB.first();
            // Every part code is checked before any line is appended, so a PartCode_ already
            // present in the target aborts the copy with no line added.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");

                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            //3.变量,记数汇总金额
            double totalAmount = 0;
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // It_ takes the record number of the appended row, or 1 when that number is 0.
                cdsTarB.setValue("It_", cdsTarB.recNo() == 0 ? 1 : cdsTarB.recNo());
                // Only the listed columns are copied; CorpNo_, TBNo_ and It_ come from the target.
                cdsTarB.copyRecord(cdsSrcB.current(), "PartCode_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_");
                cdsTarB.post();

                //汇总金额
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }

            //4.更新单头信息
            cdsTarH.edit();
            // The copied sum is added to the existing total: a target at 100 that receives lines
            // of 30 and 20 ends at 150.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /** 获取订单明细
     * @param handle 服务桥
     * @param headIn 单头数据
     * @return 数据集
     */
    public DataSet searchCusDADetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // isCustomer is true for one fixed corp code only; for that corp, review columns come from
        // t_reviewod, while every other corp takes ManageNo_, Num_ and Remark_ from the purchase
        // tables.
        boolean isCustomer = handle.getCorpNo().equals("214021");
        // SupCorpNo_ is turned into the local supplier code; an unknown or disabled link throws
        // DataQueryException.
        var supCode = getSupVineCorp(headIn.getString("SupCorpNo_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.PartCode_,b.TBNo_,b.It_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,");
        if (isCustomer) {
            query.add("r.ManageNo_,r.CusName_,r.ConfigKHXH_,r.ConfigML_,r.ConfigGG_,r.ModelCode_,");
            query.add("r.Num_,r.Maitou_,r.ConfigBZGY_,r.ConfigTDYQ_,r.ConfigSCYQ_,r.OutDate_,r.Remark_,");
        } else
            query.add("h.ManageNo_,b.Num_,b.Remark_,");
        query.add("b.ODNo_,b.ODIt_,b.OriAmount_,b.Desc_,b.Spec_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        if (isCustomer) {
            // This is an inner join, so for the isCustomer corp, purchase lines with no review row
            // of the same ODManageNo_ are dropped.
            query.add("inner join %s r on b.CorpNo_=r.CorpNo_", "t_reviewod");
            query.add("and b.ODManageNo_=r.ManageNo_");
        }
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_")) {
            String[] split = headIn.getString("TBNo_").split("`");
            where.eq("b.TBNo_", split[0]).eq("b.It_", split[1]);
        }
        where.eq("h.SupCode_", supCode)
                .eq("h.Status_", 1);
        if (headIn.hasValue("ManageNo_")) {
            where.eq(isCustomer ? "b.ODManageNo_" : "h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // SearchText_ opens an AND group of four LIKE conditions joined by OR.
        if (headIn.hasValue("SearchText_"))
            where.AND()
                    .like("h.TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("h.AppUser_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("h.UpdateUser_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by TBDate_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        // Without isPrint, the query is returned as it is; the print path below adds work-plan
        // links and customer logos.
        if (!headIn.getBoolean("isPrint")) {
            return query.setOk();
        }
        // Opens this corp's customer records in MongoDB once; each row then locates its logo in
        // them.
        MongoQuery mongo = new MongoQuery(handle);
        mongo.add("select * from %s", MongoTable.getCusInfo());
        mongo.add("where corpNo_='%s'", handle.getCorpNo());
        mongo.open();
        // Map keyed by short name; when two customers share a short name, the first one is kept.
        var cusMap = EntityQuery.findMany(handle, CusInfoEntity.class)
                .stream().collect(Collectors.toMap(CusInfoEntity::getShortName_, i -> i, (a, b) -> a));
        while (query.fetch()) {
            // 查看派工单
            EntityMany<Workplan> open = EntityMany.open(handle, Workplan.class, w -> {
                w.eq("OrdNo_", query.getString("ODNo_"))
                        .eq("OrdIt_", query.getString("ODIt_"));
            });
            // Rows that have a work plan get wkUrl pointing at the first plan's wpInfo page on the
            // external host.
            if (open.isPresent()) {
                var wkNo = open.get(0).getTBNo_();
                var host = Original.external();
                var url = String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(), wkNo);
                query.setValue("wkUrl", url);
            }
            // 查询客户LOGO
            query.setValue("PartImageUrl_", "");
            // Logos are looked up only for the isCustomer corp, and only when both the map and the
            // Mongo data are non-empty; every other row keeps the empty PartImageUrl_.
            if (isCustomer && !cusMap.isEmpty() && !mongo.eof()) {
                String cusName = query.getString("CusName_");
                String shortName;
                // The short name is the text of CusName_ before the first '-', or failing that
                // before the first '/'; for example 'ABC-East' gives 'ABC'.
                if (cusName.contains("-"))
                    shortName = cusName.split("-")[0];
                else if (cusName.contains("/"))
                    shortName = cusName.split("/")[0];
                else
                    shortName = cusName;
                if (cusMap.containsKey(shortName)) {
                    String code = cusMap.get(shortName).getCode_();
                    // locate moves the Mongo cursor to the matching customer code, and the stored
                    // logoImage_ is decoded with UTF-8 before it is set.
                    if (!mongo.eof() && mongo.locate("cusCode_", code)) {
                        if (!Utils.isEmpty(mongo.getString("logoImage_")))
                            query.setValue("PartImageUrl_", Utils.decode(mongo.getString("logoImage_"), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return query.setOk();
    }


    /**
     * 打印前校验订单是否已派工
     *
     * @param handle 服务桥
     * @param headIn 单头数据
     */
    public DataSet verifyCusDADetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // tbNos is a JSON array of 'number`line' strings, the same form searchCusDADetail reads
        // from TBNo_.
        String[] tbNos = new Gson().fromJson(headIn.getString("tbNos"), String[].class);
        BatchCache<Purb> pur = EntityQuery.findBatch(handle, Purb.class);
        BatchCache<Workplan.Ix_Workplan> wk = EntityQuery.findBatch(handle, Workplan.Ix_Workplan.class);
        // A set, so each management number appears only once in the message; the order of the
        // numbers in the message is not fixed.
        Set<String> msgSet = new HashSet<>();
        for (String tbNo : tbNos) {
            var split = tbNo.split("`");
            // A missing purchase line throws straight away instead of being reported in the
            // message.
            Purb b = pur.get(split[0], split[1])
                    .orElseThrow(() -> new DataQueryException("采购订单 %s-%s 不存在！", split[0], split[1]));
            // Lines not tied to an order (ODNo_ or ODIt_ null) are skipped.
            if (b.getODNo_() != null && b.getODIt_() != null) {
                // Looks up a work plan by order number, line as text and the fixed third key "1";
                // when none is found, the line's ODManageNo_ is collected.
                var workplan = wk.get(b.getODNo_(), String.valueOf(b.getODIt_()), "1");
                if (workplan.isEmpty()) {
                    msgSet.add(b.getODManageNo_());
                }
            }
        }
        DataSet dataOut = new DataSet();
        if (msgSet.isEmpty()) {
            return dataOut.setOk();
        }
        var manageNos = msgSet.stream().collect(Collectors.joining(","));
        dataOut.setMessage(String.format("管理编号 [%s] 未派工, 不允许打印！", manageNos));
        // Returns the data set marked as an error, carrying the message that lists the numbers.
        return dataOut.setError();
    }

    /**
     * Finds the supinfo row whose VineCorp_ is the given corp and whose Disable_ is 0, and returns
     * its local Code_; when there is no such row, it throws DataQueryException.
     */
    private String getSupVineCorp(String supCorp) throws DataQueryException {
        var sup = EntityOne.open(this, SupInfoEntity.class, where -> where.eq("VineCorp_", supCorp)
                        .eq("Disable_", 0))
                .get();
        if (Objects.isNull(sup)) {
            throw new DataQueryException(String.format("找不到互联供应商 %s", supCorp));
        }
        return sup.getCode_();
    }

}
