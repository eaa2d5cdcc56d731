package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /**
     * Updates quantity and original price on the matching scan detail row. A missing row is
     * ignored and still reports success.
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
        // Only the current row is edited. If several rows match, the rest stay unchanged.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Num_", num);
            ds.setValue("OriUP_", oriup);
            ds.post();
        }
        return true;
    }

    /**
     * Voids every retail document that is not yet effective and whose status is 0, and writes a
     * one-year history entry for each.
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
            // Fresh header and body queries are created for each document, so no state carries
            // over from one document to the next.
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
        // An empty or null SalesCode_ falls back to AppUser_. The group by must repeat this same
        // expression so that rows match it.
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        // AI documents count negatively against BE documents in every sum, so returns reduce the
        // salesperson totals.
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then -b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as OriAmount_,");
        // Lines for parts with UPControl_ < 0 are summed separately as the preferential amount.
        // They are kept out of the actual and original amounts.
        f.add("sum(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("sum(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then -(b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_");
        if (allowViewProfit)
            f.add(",sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.Num_*b.CostUP_ when pi.UPControl_>=0 and h.TB_='AI' then -(b.Num_*b.CostUP_) else 0 end) as CostAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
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
            // Output discount is derived here as actual minus original minus the UPControl_<0
            // lines. For example, actual 90, original 100 and preferential -5 gives 90-100-(-5) =
            // -5.
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
            if (allowViewProfit) {
                double oriAmount = ds.getDouble("OriAmount_");
                double costAmount = ds.getDouble("CostAmount_");
                double profit = oriAmount - costAmount;
                // The rate is skipped when the original amount is zero, to avoid dividing by zero.
                // Profit is still written in that case.
                if (oriAmount != 0) {
                    // The rate is a percentage rounded to one decimal, e.g. profit 25 on 80 gives
                    // 31.25 → 31.3 (or 31.2 under half-even).
                    double profitRate = ((double) profit / (double) oriAmount) * 100;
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
        DataRow headIn = dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");
        String salesCode = headIn.getString("SalesCode_");
        // 汇总已生效的展会零售单
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        // The filter matches the same salesperson expression the summary groups on, so a code from
        // the summary selects its rows.
        f.byField("(case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end)", salesCode);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        f.add("h.TB_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        // Unlike the summary, this detail query keeps AI amounts positive, so summing these rows
        // does not reproduce the summary totals.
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
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
        }
        this.dataOut().head().setValue("SalesCode_", salesCode);
        this.dataOut().head().setValue("SalesName_", UserList.getName(salesCode));
        return true;
    }

    /**
     * Appends the body of one BE document onto another BE document inside a single transaction.
     * Any failed check throws before commit.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun("暂只支持从BE单复制", !TBType.BE.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到BE单", !TBType.BE.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);

            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.BE);
            target.open(dataIn.getString("targetTBNo"), true);

            // Confirmed (status 1) or effective targets are rejected before anything is written.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();
            cdsSrcB.first();
            // The whole source body is checked for part codes already on the target before any row
            // is appended. A duplicate therefore stops the copy with nothing added.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 仓库信息获取
            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_");
            double discount = 0;
            {
                // 根据打折后的信息来进行获取
                String vipcode = cdsTarH.getString("CardNo_");
                // The target header must carry a card number that exists and belongs to the same
                // customer as the header. Otherwise the copy stops.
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
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);
            double TotalAmount = 0;
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // The line number is taken from the record position after append, so new rows
                // continue numbering after the existing ones.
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
                // Cost price is reset to 0 rather than copied from the source.
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UPControl_", cdsSrcB.getString("UPControl_"));
                cdsTarB.setValue("AllowDiscount_", cdsSrcB.getString("AllowDiscount_"));

                // 取得单身仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                // A row whose warehouse resolves to empty stops the whole copy.
                DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));

                BuildQuery bqPart = new BuildQuery(this);
                bqPart.byField("CorpNo_", this.getCorpNo());
                bqPart.byField("Code_", partCode);
                bqPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                MysqlQuery cdsPart = bqPart.open();
                String err = String.format("系统中不存在商品编号 %s，无法添加！", partCode);
                // Parts missing from PartInfo stop the copy, since their prices cannot be read.
                DataValidateException.stopRun(err, cdsPart.eof());

                // 读仓别信息重新洗入
                if (CWCtrl)
                    cwCode = cdsPart.getString("CWCode_");
                cdsTarB.setValue("CWCode_", cwCode);

                double oriUP = cdsPart.getDouble("OriUP_");
                // A zero discount, meaning no card discount or a non-discount card type, becomes 1
                // so the price is kept. Once set, the value stays for every later row of the loop.
                discount = discount == 0 ? 1 : discount;
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", oriUP * discount);
                // The list price is only used when the customer's price field is VipUP_ and the
                // discounted price is nonzero. Otherwise the goods price equals the discounted
                // original price.
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0)
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                else
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));

                //获取当前仓别当前商品的库存量
                if (AvailableStockOption.isOn(this)) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }
                // Rows carrying a sample quantity contribute no amount. Otherwise the amount is
                // rounded to two decimals, e.g. 3 × 12.345 = 37.035 becomes 37.04 (or 37.03 under
                // half-even).
                if (cdsTarB.getDouble("SpareNum_") == 0)
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                else
                    cdsTarB.setValue("OriAmount_", 0);
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                TotalAmount = TotalAmount + cdsTarB.getDouble("OriAmount_");
            }

            cdsTarH.edit();
            // The copied total is added on top of the existing header amount, not replacing it,
            // because target rows already present are kept.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + TotalAmount);
            cdsTarH.post();

            tx.commit();
        }
        return true;
    }

}
