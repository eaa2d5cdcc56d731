package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.mall.MimrcMallUserOrder;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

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
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));

        //查询是否已落地生成零售单，
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("ManageNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * from %s ", "TranB2H");
        MysqlQuery cdsTmp1 = f1.open();
        // Any TranB2H row already holding this order number as ManageNo_ means a retail order
        // exists, so importing again is refused before anything is changed.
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
        MysqlQuery cdsTranH = f2.open();
        // The header is copied to the output before Process_ is set, so the caller sees the values
        // as they were read.
        dataOut().head().copyValues(cdsTranH.current());
        //设置成已处理
        cdsTranH.edit();
        // Marking the order as processed happens before the detail rows and stock are read. A
        // later failure in this method leaves the flag set.
        cdsTranH.setValue("Process_", 1);
        cdsTranH.post();

        BuildQuery f3 = new BuildQuery(this);
        f3.byField("b.CorpNo_", getCorpNo());
        f3.byField("b.TBNo_", tbNo);
        f3.add("select b.*,");
        f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_");
        f3.add("from %s b", "TranDEB");
        // The inner join drops detail lines whose part code has no PartInfo row in the same corp.
        f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTranB = f3.open();
        dataOut().appendDataSet(cdsTranB);
        dataOut().first();

        // The option is read once, outside the loop. Each line then gets either available stock or
        // on-hand stock for its part code in Stock_.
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
        queue.setCorpNo(cusCorpNo);
        String shortName = OurInfoList.getShortName(corpNo);
        queue.setSubject("在线采购单【%s】已被上游【%s】接收", tbNo, shortName);
        queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append("订货单号：%s ", tbNo);
        queue.append("<br />");
        // The amount is passed with -2 as the second argument of getDouble.
        queue.append("总金额：%s ", cdsTranH.getDouble("TOriAmount_", -2));
        queue.append("<br />");
        // An empty remark is shown as "(空)" so the line never ends blank.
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
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), Utils.safeString(tbNo));
        mongo.open();
        DataSet dataLog = new DataSet();
        // The tracking document is created on first import. Otherwise the existing message_
        // entries are loaded first, so the new entry is appended and the earlier ones are kept.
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
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        // Orders with status -1 are void, and their logistics cannot be changed.
        DataValidateException.stopRun("作废状态不允许修改物流信息", status == -1);
        cdsTranH.edit();
        String logistics = headIn.getString("Logistics_");
        String fastMail = headIn.getString("FastMail_");
        // The inferred carrier is applied only for these three corp numbers, only when a tracking
        // number was supplied and no carrier name was given; an explicit carrier always wins.
        boolean custom = "172019".equals(getCorpNo()) || "172020".equals(getCorpNo()) || "172021".equals(getCorpNo());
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

        // The address is rebuilt by joining the area levels with no separator, for example "A" +
        // "B" + "C" gives "ABC". Placeholder values "请选择" and "(无)" are skipped for levels 1 to 4.
        // Level 5 has no placeholder filter.
        String address = "";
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
        // When every area level is absent or a placeholder, the stored Address_ is left unchanged.
        if (!Utils.isEmpty(address)) {
            cdsTranH.setValue("Address_", address);
        }
        cdsTranH.post();

        //同步到企业Erp
        String manageNo = cdsTranH.getString("ManageNo_");
        // Orders whose management number starts with "OC" push the carrier and tracking number to
        // the Qimen delivery service. A failed call throws after the header was already posted
        // above.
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
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun("作废状态不允许修改物流信息", status == -1);

        // Only the carrier name is updated here. The editing user and time are recorded alongside
        // it.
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
        // The electronic-template and TranOCH joins are left joins, so a missing template or
        // online order still returns the header with empty fields.
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", tranBEH.eof());
        headOut.copyValues(tranBEH.current());

        MysqlQuery tranBEB = new MysqlQuery(this);
        tranBEB.add("select tb.*,pi.Barcode_,pi.DefaultCW_ from %s tb", "TranB2B");
        tranBEB.add("inner join %s pi on pi.CorpNo_=tb.CorpNo_ and pi.Code_=tb.PartCode_", "PartInfo");
        tranBEB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
        // Detail lines with this part code are excluded from the returned body.
        tranBEB.add("and tb.PartCode_<>'{05}'");
        tranBEB.open();
        dataOut().appendDataSet(tranBEB);

        //判断是否已配置电子面单和自动打印
        //1.分析物流公司
        String logistics = tranBEH.getString("Logistics_");
        // The carrier on the header is needed to find its dispatch point, so an empty carrier
        // stops the call.
        if (Utils.isEmpty(logistics)) {
            throw new WorkingException("物流公司不允许为空");
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s'", getCorpNo());
        // The carrier is matched by its display name in LogisticsUsed. The WHERE filter on
        // lu.Name_ makes the left join act as an inner one.
        cdsTmp.add("and lu.Name_='%s'", Utils.safeString(logistics));
        cdsTmp.open();
        DataValidateException.stopRun("没有找到对应的网点，请重新确认！", cdsTmp.eof());

        //2.分析物流状态
        int status = cdsTmp.getInt("Status_");
        if (status != 1) {
            DataValidateException.stopRun("当前物流网点设置启用", cdsTmp.eof());
        }

        //3.分析是否有打印机
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        // Carriers other than "SF" need a printer name configured. "SF" orders may have none.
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
        // When no linked-shop entity exists for the shop code, the shop code itself is used as
        // owner_id.
        String ownerId = (String) EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(h -> h.getOwner_id_()).orElse(shopCode);
        headOut.setValue("owner_id", ownerId);
        return true;
    }

}
