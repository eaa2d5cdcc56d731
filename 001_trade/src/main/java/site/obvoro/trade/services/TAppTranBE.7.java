package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.mall.MimrcMallUserOrder;
import site.obvoro.common.taobao.qimen.QimenOrderAction;

// Retail order service: fast-mail updates, logistics lookup,
// print tracking, security code checks, and report queries.
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /**
     * 选择物流单后更新电子面单
     *
     * @return true
     * @throws Exception 抛异常
     */
    public boolean modifyFastMail() throws Exception {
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

        // A missing template row is created with both print counters at 0, so updatePrint can
        // increment them later.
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
        // These fields are set for both new and existing template rows.
        template.setValue("FastMail_", fastMail);
        template.setValue("BuildText_", headIn.getString("BuildText_"));
        template.setValue("Template_", headIn.getString("Template_"));
        template.setValue("UpdateUser_", this.getUserCode());
        template.setValue("UpdateDate_", new Datetime());
        template.post();

        String manageNo = tranBEH.getString("ManageNo_");
        if (!"".equals(manageNo)) {
            MysqlQuery tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", manageNo).eq("Status_", 1).build();
            tranOCH.open();

            // Delivery is confirmed only when an active order exists and a tracking number was
            // supplied; a failed call throws after both records have already been posted.
            if (!tranOCH.eof() && !"".equals(fastMail)) {
                // 存在有效的订单且物流单号不为空时，向奇门发送物流单号
                String ocNo = tranOCH.getString("TBNo_");
                // 调奇门方法
                DataRow qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo);
                qmHeadIn.setValue("logisticsName", logistics);
                qmHeadIn.setValue("fastMail", fastMail);
                // isOkElseThrow turns a failed delivery confirmation into an exception, stopping
                // the mall sync and history entry below.
                MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
            }

            String orderChannel = tranBEH.getString("OrderChannel_");
            // Only orders from this channel are pushed to the mall shop; other channels are left
            // as is.
            if (OrderChannel.OBVORO_C_MALL.name().equals(orderChannel)) {
                new MimrcMallUserOrder(this).syncMallShop(manageNo, logistics, fastMail, false);
            }
        }
        // History is written whenever a manage number exists, even when no delivery confirmation
        // was sent.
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
        MysqlQuery logistics = new MysqlQuery(this);
        logistics.add("select l.FastCode_,l.Name_ from %s l", "LogisticsUsed");
        logistics.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        // Only level-0 logistics entries that are enabled in t_o2o_logistics are offered.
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
        // All rows share one transaction; any exception before commit leaves every print count
        // unchanged.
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
                // A manage number is required because each print is recorded in the order history
                // under it.
                if (Utils.isEmpty(manageNo)) {
                    throw new WorkingException(String.format("零售单号 %s 的管理编号不允许为空", tbNo));
                }
                // The order's PrintTimes_ rises only for electronic waybill prints, not for
                // invoice-only prints.
                if (dataSet.getInt("IsElectronic_") == 1) {
                    tranh.edit();
                    tranh.setValue("PrintTimes_", tranh.getInt("PrintTimes_") + 1);
                    tranh.post();
                }

                MysqlQuery template = new MysqlQuery(this);
                template.add("select * from %s", "t_o2o_electronictemplage");
                template.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", dataSet.getString("TBNo_")).build();
                template.open();

                // With no template row, nothing is counted on the template and no history is
                // written for that order.
                if (!template.eof()) {
                    template.edit();
                    if (dataSet.getInt("IsElectronic_") == 1) {
                        // IsElectronic_ and IsInvoice_ on the template act as print counters,
                        // raised by one per request.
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
        // Only codes with Status_ 1 may be scanned out; any other status is rejected.
        DataValidateException.stopRun("该防伪码还未入库，不允许进行出货扫描！", ds.getInt("Status_") != 1);

        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        // An unfinished draft (Final_ 0) holding this code blocks a second scan; one match is
        // enough, so only one row is fetched.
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
        DataSet dataIn = this.dataIn();
        // At least one order number is required; with none, the range filter would have nothing to
        // match.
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
        // Inner joins drop orders lacking a matching customer or VIP card from the export.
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
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        DataRow headIn = this.dataIn().head();

        BuildQuery query = new BuildQuery(this);
        query.byField("h1.CorpNo_", this.getCorpNo());
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");
        // The date filter is applied only when both ends are given; with either missing, all dates
        // are summed.
        if (!"".equals(dateFrom) && !"".equals(dateTo))
            query.byBetween("h1.TBDate_", dateFrom, dateTo);
        // Only BE sales and AI returns are counted, and only finalised documents.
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

        // An empty or null shop name is grouped and shown as "空", the same key countByShopDetail
        // accepts to select exactly those rows.
        query.add("select (case when ifnull(h2.ShopName_,'')='' then '空' else h2.shopName_ end) as ShopName_,");
        // The cost column is only selected when the profit-view option is on, so callers must not
        // assume CostAmount_ exists.
        if (allowViewProfit) {
            // Document types starting with "A" count as returns: their cost is subtracted, so a
            // sale of 3 at cost 10 and a return of 1 give CostAmount_ 20 at ExRate_ 1.
            query.add("sum(case when left(h1.TB_,1)='A' then -B.Num_*B.CostUP_/h1.ExRate_ ");
            query.add("else B.Num_*B.CostUP_/h1.ExRate_ end) as CostAmount_,");
        }
        // Returned quantity goes to BackNum_ rather than being netted into Num_, while SpareNum_
        // and SpareAmount_ below are netted by sign.
        query.add("sum(case when left(h1.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        query.add("sum(case when left(h1.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");
        query.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        query.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
        query.add("sum(case when left(h1.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        query.add("sum(case when left(h1.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_");
        query.add("from %s h1", "TranB2H");
        query.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // Left join so retail orders with no active online order still appear; only TranOCH rows
        // with Status_ 1 can supply a shop name.
        query.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");
        // Grouping uses the same null-to-empty normalisation as the select, so null and empty shop
        // names fall into one row.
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
        DataRow headIn = this.dataIn().head();

        String shopName = headIn.getString("ShopName_");
        DataValidateException.stopRun("店铺不允许为空！", "".equals(shopName));
        // Both dates are reduced to their date part so the BETWEEN covers whole days.
        String dateFrom = headIn.getDatetime("DateFrom_").getDate();
        String dateTo = headIn.getDatetime("DateTo_").getDate();

        BuildQuery query = new BuildQuery(this);
        query.byField("h1.CorpNo_", this.getCorpNo());
        query.byBetween("h1.TBDate_", dateFrom, dateTo);
        query.byRange("h1.TB_", new String[]{"BE", "AI"});
        query.byField("h1.Final_", true);
        query.byParam("p.UPControl_>=0");

        // "空" is the placeholder emitted by countByShop for orders with no shop name, so it is
        // matched against null or empty ShopName_ instead of as a literal name.
        if ("空".equals(shopName))
            query.byParam("ifnull(h2.ShopName_,'')=''");
        else
            query.byField("h2.ShopName_", shopName);

        query.add("select h1.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OriUP_,h1.ManageNo_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.Num_ else b.Num_ end) as Num_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        query.add("(case when left(h1.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,");
        // Unlike countByShop, cost is always returned here, regardless of the profit-view option.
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
     * Loads the header and its lines for one order; throws when the header is absent, otherwise
     * lines come back in It_ order, possibly empty.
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
}
