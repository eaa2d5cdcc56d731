/*
 * Serves notice documents kept as a header in t_oc_notice_h and lines in t_oc_notice_b, keyed by
 * company number and TBNo_. It covers searching, loading, editing lines, status changes, print
 * counts, logistics and waybill data. Most methods read TBNo_ from the input head and first call
 * openTranDetail, which loads the header and its lines into two queries and throws
 * TBNoNotFindException when no header matches. Status changes run through updateStatus inside one
 * transaction, which dispatches to one helper per target status. Several methods also reach
 * TranOCH records that share the header's ManageNo_, and modifyFastMail may call a
 * delivery-confirm service.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.taobao.qimen.QimenOrderAction;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance for each lookup of this service.
 */
@Component
@Scope("prototype")
public class SvrTranNoticeOC extends CustomService {

    /**
     * Adds one condition for each head field that is present, always restricted to the caller's
     * company. Absent fields add nothing, so an empty head returns every notice of the company
     * ordered by TBDate_. The rows are appended to dataOut and the method returns true.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        //时间和单号部分
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("OrderChannel_"))
            f.byField("OrderChannel_", headIn.getString("OrderChannel_"));
        //按手工单号
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());

        //按状态查找
        if (headIn.hasValue("Status_")) {
            // -2 is a pseudo status meaning any status above -1, which excludes voided (-1)
            // notices; for example, 0 and 1 both pass. Any other value must match exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        //按平台查找
        if (headIn.hasValue("ShopName_"))
            f.byField("ShopName_", headIn.getString("ShopName_"));
        //按平台店铺查找
        if (headIn.hasValue("ShopCode_"))
            f.byField("ShopCode_", headIn.getString("ShopCode_"));
        // 按物流查询
        if (headIn.hasValue("Logistics_"))
            f.byField("Logistics_", headIn.getString("Logistics_"));
        //按物流单号查找
        if (headIn.hasValue("FastMail_"))
            f.byField("FastMail_", headIn.getString("FastMail_"));
        //按制作人查询
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        //按打单次数查询
        if (headIn.hasValue("PrintTimes_")) {
            // 0 selects notices that were never printed; any other value, for example 3, selects
            // every notice printed at least once rather than exactly three times.
            if (headIn.getInt("PrintTimes_") == 0)
                f.byField("PrintTimes_", 0);
            else
                f.byParam("PrintTimes_ > 0");
        }
        //按单号是否为空查询
        if (headIn.hasValue("FastMailEmpty")) {
            // 0 selects a missing waybill number and 1 selects a filled one; any other value adds
            // no condition.
            if (headIn.getInt("FastMailEmpty") == 0)
                f.byParam("FastMail_='' or FastMail_ is null");
            else if (headIn.getInt("FastMailEmpty") == 1)
                f.byParam("FastMail_<>'' and FastMail_ is not null");
        }
        //关键字查找
        String searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            // The keyword is matched against all twelve of these columns in one byLink call.
            String[] links = new String[]{
                    "AppUser_",
                    "UpdateUser_",
                    "ManageNo_",
                    "FastMail_",
                    "BuyerMessage_",
                    "Contact_",
                    "Mobile_",
                    "Remark_",
                    "Address_",
                    "ShopCode_",
                    "ShopName_",
                    "BuyerNick_"};
            f.byLink(links, searchText);
        }

        // Without MaxRecord_, the row limit is whatever BuildQuery uses by default.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select * from %s", "t_oc_notice_h");
        f.setOrderText("order by TBDate_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /*
     * 打开单据，返回单头及全部明细资料
     */
    public boolean download() throws DataValidateException, TBNoNotFindException {
        // Copies the header into the output head and adds display names for the creator and the
        // last updater through UserList. It then appends the lines.
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);

        dataOut().head().copyValues(dsH.current());
        //查询制单人姓名
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", UserList.getName(appUser));
        //查询更新人姓名
        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        //明细资料
        dataOut().appendDataSet(dsB);
        // Marks IsFree_ true on every line fetched from the output.
        while (dataOut().fetch()) {
            dataOut().setValue("IsFree_", true);
        }
        return true;
    }

    public boolean modify() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);
        dsH.edit();
        // TBDate_ is written unconditionally, so the caller must always send it.
        dsH.setValue("TBDate_", dataIn().head().getFastDate("TBDate_"));
        if (dataIn().head().hasValue("Logistics_"))
            dsH.setValue("Logistics_", dataIn().head().getString("Logistics_"));
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.post();

        DataSet dataIn = dataIn();
        dsB.first();
        dataIn.first();
        while (dataIn.fetch()) {
            if (dsB.locate("It_", dataIn.getInt("It_"))) {
                dsB.edit();
            } else {
                dsB.append();
                dsB.setValue("CorpNo_", this.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                // A new line is numbered by its record position after append, not by the It_ the
                // caller sent.
                dsB.setValue("It_", dsB.recNo());
                dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                dsB.setValue("Desc_", dataIn.getString("Desc_"));
                dsB.setValue("Spec_", dataIn.getString("Spec_"));
                dsB.setValue("Unit_", dataIn.getString("Unit_"));
                dsB.setValue("CWCode_", dataIn.getString("CWCode_"));
            }
            dsB.setValue("Num_", dataIn.getDouble("Num_"));
            // SpareNum_ mirrors the Num_ value just set, for both new and existing lines.
            dsB.setValue("SpareNum_", dsB.getDouble("Num_"));
            dsB.setValue("Remark_", dataIn.getString("Remark_"));
            dsB.post();
        }
        return true;
    }

    //更新0即撤销单据，更新1是审核生效、-1作废
    public boolean updateStatus() throws DataValidateException, TBNoNotFindException, WorkingException {
        // Both the check on the number and the status work run inside the transaction. Target -1
        // voids, 0 withdraws and 1 approves; any other value throws WorkingException.
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

            int status = dataIn().head().getInt("Status_");
            boolean result;
            MysqlQuery dsH = new MysqlQuery(this);
            MysqlQuery dsB = new MysqlQuery(this);
            switch (status) {
                case -1:
                    // 作废单据
                    result = this.updateStatus3(dsH, dsB, tbNo);
                    break;
                case 0:
                    // 撤消单据
                    result = this.updateStatus0(dsH, dsB, tbNo);
                    break;
                case 1:
                    // 审核单据
                    result = this.updateStatus1(dsH, dsB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // Each helper either returns true or throws. When one throws, the try block closes the
            // transaction without reaching commit.
            if (result) {
                tx.commit();
            }
        }
        return true;
    }

    // 作废单据
    private boolean updateStatus3(MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws TBNoNotFindException, WorkingException {
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (dsH.getBoolean("Final_"))
            throw new WorkingException("您不可以直接作废已生效的单据！");

        dsH.edit();
        dsH.setValue("Status_", -1);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.post();

        String manageNo = dsH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranOCH");
        ds.add("where CorpNo_='%s' and ManageNo_='%s' and ToNotice_=1", this.getCorpNo(), manageNo);
        ds.open();
        // Only the current row is edited, which is the first match if several TranOCH records
        // share the manual number. When none match, nothing changes.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("ToNotice_", false);
            ds.post();
        }

        String tempStr = String.format("%s 作废了草稿状态的网单通知单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 审核单据
    private boolean updateStatus1(MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws TBNoNotFindException, WorkingException {
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new WorkingException("不可以重复确认单据！");
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException("不可以确认已作废单据！");

        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }

        dsH.edit();
        dsH.setValue("Status_", 1);
        dsH.setValue("Final_", true);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        String tempStr = String.format("%s 确认了草稿状态的网单通知单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 撤消单据
    private boolean updateStatus0(MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws TBNoNotFindException, WorkingException {
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == 0)
            throw new WorkingException("不可以重复撤消单据！");
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", dsH.getDatetime("UpdateDate_"),
                    dsH.getString("UpdateUser_")));

        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("Final_", false);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        String tempStr = String.format("%s 撤消了已生效的网单通知单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    public boolean deleteBody() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);
        dsH.edit();
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.post();
        int it = dataIn().head().getInt("It_");
        if (dsB.locate("It_", it)) {
            dsB.delete();
        }

        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        return true;
    }

    /* 获取打印用的明细资料
     */
    public boolean getPrintData()
            throws DataValidateException, TBNoNotFindException, WorkingException, ServiceExecuteException,
            CorpNotFindException {
        // Fills the head with the company's full name, address and phone and the buyer nickname.
        // Output lines come first from non-voided TranOCH and TranOCB records sharing the notice's
        // ManageNo_. Notice lines are then added only for part codes not already present. Example:
        // order parts A and B with notice parts B and C give A, B and C, with B taken from the
        // order.
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);

        //物流信息
        OurInfoEntity ourinfo = OurInfoList.get(this.getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
        ReportOptions app = new ReportOptions(this);
        //获取主公司全称
        dataOut().head().setValue("CorpName_", app.getCorpName());
        // 获取物流联系地址与电话
        dataOut().head().setValue("CorpAddress_", ourinfo.getAddress_());
        dataOut().head().setValue("CorpTel_", ourinfo.getTel_());
        // 获取买家昵称
        dataOut().head().setValue("BuyerNick_", dsH.getString("BuyerNick_"));

        String manageNo = dsH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ from %s h", "TranOCH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranOCB");
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.Status_>-1", this.getCorpNo(), manageNo);
        ds.openReadonly();
        dataOut().appendDataSet(ds);

        while (dsB.fetch()) {
            // The check is by part code only, so a part already listed from the order keeps the
            // order's quantity.
            if (!dataOut().locate("PartCode_", dsB.getString("PartCode_"))) {
                dataOut().append();
                dataOut().copyRecord(dsB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_"});
            }
        }
        return true;
    }

    /*
     * 更新打印标志
     */
    public boolean updatePrint() throws WorkingException {
        // Adds one to PrintTimes_ for each TBNo_ in the input rows, all in one transaction. A
        // number that is not found throws before commit, so no count from that call is committed.
        // A number listed twice is incremented twice.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            DataSet dataSet = dataIn();

            while (dataSet.fetch()) {
                String tbNo = dataSet.getString("TBNo_");
                // The query object is cleared on every pass so each number gets a fresh statement.
                ds.clear();
                ds.add("select * from %s", "t_oc_notice_h");
                ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                ds.open();
                if (ds.eof())
                    throw new WorkingException(String.format("通知单号 %s 数据不存在", tbNo));

                ds.edit();
                ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /*
     * 修改物流类别
     */
    public boolean modifyLogistics() throws TBNoNotFindException, DataValidateException {
        // The notice is loaded before validation, so an unknown number throws TBNoNotFindException
        // before the voided and empty-logistics checks run. Only the logistics company and the
        // update stamps change.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        int status = cdsTranH.getInt("Status_");

        DataValidateException.stopRun("作废状态不允许修改物流信息", status == -1);
        DataValidateException.stopRun("物流公司不允许为空！", !headIn.hasValue("Logistics_"));
        String logistics = headIn.getString("Logistics_");
        cdsTranH.edit();
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    /*
     *获取打印的快递单信息
     */
    public boolean getTranTemplate() throws DataValidateException {
        // Returns the header joined with any stored waybill template row, the lines apart from one
        // excluded part code, and the sender and account settings of one active logistics record.
        // It then adds owner_id for the shop.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空", Utils.isEmpty(tbNo));
        DataRow headOut = dataOut().head();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select bh.*,et.BuildText_,et.Template_");
        dsH.add("from %s bh", "t_oc_notice_h");
        // The left join keeps the header when no template row exists; BuildText_ and Template_
        // then come back without values.
        dsH.add("left join %s et on et.CorpNo_='%s' and bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_",
                "t_o2o_electronictemplage", this.getCorpNo());
        dsH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();

        // The check runs after open, so an unknown number stops here with a validation error
        // instead of TBNoNotFindException.
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", dsH.eof());
        headOut.copyValues(dsH.current());
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select tb.* from %s tb", "t_oc_notice_b");
        dsB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.add("and tb.PartCode_<>'{05}'");
        dsB.open();
        dataOut().appendDataSet(dsB);

        String logistics = dsH.getString("Logistics_");
        //获取物流信息
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", this.getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
        // An empty Logistics_ on the header picks the company's default active record. Otherwise
        // it picks the active record whose LogisticsUsed name equals the header value. Only the
        // current row is read if several match.
        if ("".equals(logistics))
            cdsTmp.add("and ol.Default_=1");
        else
            cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        DataValidateException.stopRun("没有找到对应的网点，请重新确认！", cdsTmp.eof());

        // Stops when the chosen record has an empty printer name, so no data is returned for
        // printing.
        DataValidateException.stopRun("请先在物流维护设置好打印机", "".equals(cdsTmp.getString("PrintName_")));
        headOut.setValue("Logistics_", cdsTmp.getString("Name_"));// 物流公司名称
        headOut.setValue("LogisticsCode_", cdsTmp.getString("LogisticsCode_")); //物流公司代码
        headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));//电子面单客户账户（或手机号）
        headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));//电子面单密码
        headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));//月结卡号
        headOut.setValue("Company_", cdsTmp.getString("Company_"));//寄件人公司名称

        headOut.setValue("UserName_", cdsTmp.getString("UserName_"));//寄件人姓名
        headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));//寄件人电话
        headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));//寄件人所在省
        headOut.setValue("CityName", cdsTmp.getString("Area2_"));//寄件人所在市
        headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));//寄件人所在县/区
        headOut.setValue("Address", cdsTmp.getString("Address_"));//寄件人详细地址
        headOut.setValue("Remark", cdsTmp.getString("Remark_"));//备注
        headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));//打印机名称
        headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));//发票打印机名称
        headOut.setValue("CorpNo_", this.getCorpNo());//公司代码
        headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_")); //模板
        headOut.setValue("SFType_", cdsTmp.getString("SFType_")); //打印类型
        headOut.setValue("Insure_", cdsTmp.getString("Insure_")); //是否保险
        headOut.setValue("Packaging_", cdsTmp.getBoolean("Packaging_")); //是否使用包装服务
        headOut.setValue("Overweight_", cdsTmp.getBoolean("Overweight_")); //是否使用重货
        headOut.setValue("KeepFresh_", cdsTmp.getBoolean("KeepFresh_")); //冷链保鲜

        String shopCode = dsH.getString("ShopCode_");
        // Looks up the shop link by shop code and uses its owner id. Example: with no link found
        // for shop code S1, owner_id is S1 itself.
        String ownerId = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(LinkShopInfoEntity::getOwner_id_).orElse(shopCode);
        headOut.setValue("owner_id", ownerId);

        return true;
    }


    /**
     * Writes the waybill number and logistics company to the header, then inserts or updates the
     * template row for the same number. When ManageNo_ is non-empty and an approved TranOCH order
     * exists, it confirms delivery for that order, but only if a waybill number was given. A
     * history line is added whenever the manual number is non-empty.
     */
    public boolean modifyFastMail() throws Exception {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("TBNo_ 不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        //更新物流信息
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "t_oc_notice_h");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();

        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", dsH.eof());
        // Only TBNo_ is checked, so both fields are written as read, even when the caller omits
        // them.
        String fastMail = headIn.getString("FastMail_");//物流单号
        String logistics = headIn.getString("Logistics_");//物流公司

        dsH.edit();
        dsH.setValue("FastMail_", fastMail);
        dsH.setValue("Logistics_", logistics);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        //更新电子面单模板信息
        MysqlQuery template = new MysqlQuery(this);
        template.add("select * from %s", "t_o2o_electronictemplage");
        template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        template.open();
        // A new template row gets zero flags, an empty remark and creator stamps; an existing row
        // keeps those and only has the fields below refreshed.
        if (template.eof()) {
            template.append();
            template.setValue("CorpNo_", this.getCorpNo());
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

        String manageNo = dsH.getString("ManageNo_");
        if (!"".equals(manageNo)) {
            MysqlQuery tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.add("where CorpNo_='%s' and ManageNo_='%s' and Status_=1", this.getCorpNo(), manageNo);
            tranOCH.open();
            // The delivery confirmation uses the order's own TBNo_, not the notice number, and is
            // skipped when the waybill number is empty.
            if (!tranOCH.eof() && !"".equals(fastMail)) {
                String ocNo = tranOCH.getString("TBNo_");
                DataRow qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo); //网单订单单号
                qmHeadIn.setValue("logisticsName", logistics); //物流公司
                qmHeadIn.setValue("fastMail", fastMail); //物流单号
                // isOkElseThrow turns an unsuccessful result into an exception instead of a quiet
                // return.
                MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
            }
        }

        // This is written whenever the manual number is non-empty, even when no approved order was
        // found or the waybill number is empty.
        if (!Utils.isEmpty(manageNo))
            QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format("网单通知单 %s 获取电子面单 %s", tbNo, fastMail));
        return true;
    }


    //获取通知单数据集
    private void openTranDetail(MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException {
        dsH.clear();
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_oc_notice_h", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        dsB.clear();
        dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_oc_notice_b", this.getCorpNo(), tbNo);
        dsB.open();
    }
}
