/*
 * Builds sales summary and detail reports for the current corporation from audited documents, with
 * each public download_ method filling dataOut() for one grouping or listing. Most summaries run
 * the same aggregate SQL twice, once over the sales-out tables TranB1H/TranB1B and once over the
 * return tables TranB2H/TranB2B, and the second pass adds its figures into rows the first pass
 * already appended, matched by the group key. Filters come from dataIn().head() and from user
 * options: ShowAllCus limits rows to the user's own sales code, HideHistory cuts off old dates,
 * and PdmTools.enableUserAccredit adds UserAccredit prefix checks on customer or part types. Most
 * aggregates count documents whose TB_ starts with 'A' as negative, and cost and profit columns
 * appear only when AllowViewProfit is on. Because every pass writes into the same dataOut(), the
 * helpers run in the order their public caller gives, and any sort is applied after all of them.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;

/**
 * 当期报表汇总
 */
@Component
@Scope("prototype")
public class TAppCurrentSaleAnalyse extends CustomService {
    /**
     * Spring injects this currency helper. When the request names no Currency_, it supplies the
     * default currency, and it formats the merged cost amounts in the grouped summaries and the
     * per-line Amount_ in downloadDetail_ByPartSpare.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 商品品牌
     */
    public boolean download_ByBrand() throws ParseException, WorkingException, DataValidateException {
        // The permission is read once and passed to both passes, so the CostAmount_ column is
        // either selected in both result sets or in neither. The merge code reads CostAmount_ only
        // under this same flag.
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // 销售出库
        downloadDetail_ByBrand("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_ByBrand("TranB2B", "TranB2H", allowViewProfit);

        // Both passes have already appended or merged their rows into dataOut() by Brand_, so the
        // descending Amount_ sort runs only now, over net figures in which returns were
        // subtracted.
        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 客户
     */
    public boolean download_ByCus() throws WorkingException, DataValidateException {
        // The order is fixed: sales-out lines first, then returns, then RA/RB adjustments. All
        // three are keyed by CusCode_, so later steps add to the customer rows created earlier,
        // and the optional filters and sort below see the finished totals.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // 销售出库
        downloadDetail_ByCus("TranB1B", "TranB1H", allowViewProfit);
        // 销售退货
        downloadDetail_ByCus("TranB2B", "TranB2H", allowViewProfit);

        // Head fields drive the optional steps. A Brand_ value skips the adjustment merge,
        // _Export_ adds targets and class-two data, NetSale filters rows, and Sort picks the
        // output order.
        DataRow headIn = dataIn().head();
        // Adjustment documents are read from APDeptH with no part join, so a brand filter cannot
        // apply to them. They are merged only when no Brand_ is given.
        if (!headIn.hasValue("Brand_")){
            //应付折扣调整
            downloadRARBDetail_ByCus();
        }

        // 指定帐套的专属处理
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            // 导出时写入区域与客户销售目标、类别二
            if (headIn.hasValue("_Export_")) {
                // 写入区域销售目标与客户销售目标数据
                setAreaCusTarget();

                // 写入类别二数据
                setClass2();
            }

            // 按净销售额过滤客户
            if (headIn.hasValue("NetSale")) {
                // The rows are walked from the first record, and a row is deleted in place when
                // its net sale, Amount_ minus BackAmount_, is above the NetSale value. For
                // example, Amount_ 5000 and BackAmount_ 800 give 4200: the row is deleted when
                // NetSale is 4000 and kept when it is 5000. This runs only for corporations in the
                // CustomerList set.
                DataSet dataSet = dataOut();
                dataSet.first();
                while (dataSet.fetch()) {
                    double netSale = dataSet.getDouble("Amount_") - dataSet.getDouble("BackAmount_");
                    if (netSale > headIn.getDouble("NetSale")) {
                        dataSet.delete();
                    }
                }
            }
        }

        // 客户排序
        if (headIn.hasValue("Sort")) {
            //Amount\BackAmount\Profit\ProfitRate
            if ("Amount".equals(headIn.getString("Sort"))) {
                // Sort accepts Amount, BackAmount, Profit or ProfitRate. Any other value, or none,
                // leaves dataOut() in the order the passes produced.
                dataOut().setSort(new String[]{"Amount_ DESC"});
            } else if ("BackAmount".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"BackAmount_ DESC"});
            } else if ("Profit".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"Profit_ DESC"});
            } else if ("ProfitRate".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"ProfitRate_ DESC"});
            }
        }

        return true;
    }


    /**
     * 商品类别
     */
    public boolean download_ByClass() throws ParseException, WorkingException, DataValidateException {
        // Same two-pass pattern as the brand report, keyed by Class1_ instead of Brand_. The flag
        // is shared so that both passes select the same column set.
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // 销售出库
        downloadDetail_ByClass("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_ByClass("TranB2B", "TranB2H", allowViewProfit);

        // The sort runs after both passes, so each Class1_ row is ranked by its net Amount_ with
        // returns already subtracted.
        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 销售业务员
     */
    public boolean download_BySales() throws ParseException, WorkingException, DataValidateException {
        // Both passes merge into salesperson rows keyed by SalesCode_. The returns pass only adds
        // to those rows, or appends a row for a salesperson who has returns but no sales.
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // 销售出库
        downloadDetail_BySales("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_BySales("TranB2B", "TranB2H", allowViewProfit);

        // Ranks salespeople by net Amount_ after sales and returns have been combined.
        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 接单、销单及收款汇总
     */
    public boolean download_ByODSales() throws WorkingException {
        // 销货预定
        downloadDetail_ByODSales("OrdH", TBType.OD);
        // 销售退货
        downloadDetail_ByODSales("TranB2H", TBType.AG);
        // 客户预收款
        downloadDetail_ByODSales("ARCashH", TBType.AR);

        // The three passes fill different columns of the same salesperson rows. OrdH adds Amount_
        // together with positive cash, bank and fast figures; TranB2H adds BackAmount_ together
        // with negated ones; ARCashH adds ARAmount_. The Amount_ sort therefore ranks by booked
        // order value only.
        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 销售区域
     */
    public boolean download_ByCusArea() throws ParseException, WorkingException, DataValidateException {
        // Both passes merge into one row per customer SalesArea_. Customers with an empty area
        // share a single row under the placeholder key that the query substitutes.
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // 销售出库
        downloadDetail_ByCusArea("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_ByCusArea("TranB2B", "TranB2H", allowViewProfit);

        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 报价等级
     */
    public boolean download_ByCusLevel() throws ParseException, WorkingException, DataValidateException {
        // Both passes merge into one row per customer quote level, OutUPLevel_. Unless a level is
        // requested, level 3 is excluded by the query.
        boolean allowViewProfit = AllowViewProfit.isOn(this)
                ;
        // 销售出库
        downloadDetail_ByCusLevel("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_ByCusLevel("TranB2B", "TranB2H", allowViewProfit);

        dataOut().setSort(new String[]{"Amount_ DESC"});

        return true;
    }

    /**
     * 商品排行榜
     */
    public boolean download_ByPart() throws ParseException, WorkingException, DataValidateException {
        // Both passes merge into one row per PartCode_. ListUP_ and the profit figures are
        // recomputed on each merge, so they reflect net totals.
        boolean allowViewProfit = AllowViewProfit.isOn(this)
                ;
        // 销售出库
        downloadDetail_ByPart("TranB1B", "TranB1H", allowViewProfit);

        // 销售退货
        downloadDetail_ByPart("TranB2B", "TranB2H", allowViewProfit);

        // Only Amount, Profit and ProfitRate are recognised here. Without Sort, or with any other
        // value, the merged order is kept.
        DataRow headIn = dataIn().head();
        if (headIn.hasValue("Sort")) {
            if ("Amount".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"Amount_ DESC"});
            } else if ("Profit".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"Profit_ DESC"});
            } else if ("ProfitRate".equals(headIn.getString("Sort"))) {
                dataOut().setSort(new String[]{"ProfitRate_ DESC"});
            }
        }

        return true;
    }

    /**
     * 商品回退货调货体
     */
    public boolean download_BySparePart() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();

        String TB = headIn.getString("TB");
        // TB must not be empty; an empty value stops with DataValidateException. A non-empty value
        // other than BC or BE passes this check but is rejected with WorkingException inside
        // downloadDetail_ByPartSpare.
        DataValidateException.stopRun("单别不允许为空！", "".equals(TB));

        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // 单别为 BC 时另查 TranB1 单据
        if (TBType.BC.name().equals(TB)) {
            // For BC the sales-out tables are read as well, with a condition naming BC and AG. The
            // return tables are read for every accepted TB, so for BE only TranB2 is queried, with
            // a condition naming BE and AI.
            downloadDetail_ByPartSpare("TranB1B", "TranB1H", TB, allowViewProfit);
        }
        downloadDetail_ByPartSpare("TranB2B", "TranB2H", TB, allowViewProfit);

        return true;
    }

    /**
     * 销售单明细
     */
    public boolean download_BySaleDetail() {
        // 只查询已审核的货物销售单
        downloadBySaleDetail("TranB1B", "TranB1H");
        // 只查询已审核的销货退回单
        downloadBySaleDetail("TranB2B", "TranB2H");

        return true;
    }

    /**
     * 接单、销单及收款清单
     */
    public boolean download_ByODSaleDetail() {
        // 查询已审核过的销货预订与取消；
        downloadByODSaleDetail("OrdH", TBType.OD);
        // 查询已审核过的销货退回；
        downloadByODSaleDetail("TranB2H", TBType.AG);
        // 查询已审核过的客户预收；
        downloadByODSaleDetail("ARCashH", TBType.AR);

        return true;
    }

    /**
     * 商品销售汇总
     */
    public boolean download_ByPartTotal() {
        // 商品销售清单
        getTranB1B();
        // 商品销退货清单
        getTranB2B(TBType.AG.name());
        // 商品维修退款单汇总
        getTranB2B(TBType.AI.name());
        // 商品回货单汇总
        getTranB2B(TBType.BE.name());
        // getTranB1B and the three getTranB2B calls above all merge into dataOut() by PartCode_,
        // so each part ends in one row that holds sales, return, repair-refund and return-goods
        // figures together.
        return true;
    }

    /**
     * 应付扣减调整单（借方通知单、贷方通知单）
     */
    private void downloadRARBDetail_ByCus() {
        // Reads audited RA and RB adjustment headers from APDeptH, where DeptCode_ carries the
        // customer code. Their signed total is folded into the customer rows built by
        // downloadDetail_ByCus as AdjustAmount_.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        f.byField("H.CorpNo_", this.getCorpNo());
        // 应付扣减调整单
        f.byParam("H.TB_ in ('RA','RB')");
        //期间
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");
        // The period is applied only when both dates are present. On the path through
        // download_ByCus, downloadDetail_ByCus has already thrown if either date was empty.
        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("H.TBDate_", dateFrom, dateTo);
        }
        f.byField("H.Final_", true);

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            // For corporation 131001 the salesperson check uses the customer's SalesCode_ from
            // cusinfo; other corporations use the document header's SalesCode_. With ShowAllCus
            // on, the user's own code is not forced, and a SalesCode_ from the request is applied
            // instead when present.
            if ("131001".equals(this.getCorpNo())) {
                f.byField("ci.SalesCode_", this.getUserCode());
            } else {
                f.byField("H.SalesCode_", this.getUserCode());
            }
        } else if (headIn.hasValue("SalesCode_")) {
            if ("131001".equals(this.getCorpNo())) {
                f.byField("ci.SalesCode_", headIn.getString("SalesCode_"));
            } else {
                f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
            }
        }

        // 按关键字客户过滤
        if (headIn.hasValue("CusCode_")){
            // The requested CusCode_ is compared with DeptCode_, because that is the column
            // holding the customer in APDeptH and the one aliased to CusCode_ in the select.
            f.byField("H.DeptCode_", headIn.getString("CusCode_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        // When HideHistory reports hiding, the day count it leaves in ADay sets a cutoff of today
        // minus that many days. With 30, only documents dated within the last 30 days remain.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // 操作员客户类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // A row passes only if the user has a UserAccredit entry whose ObjCode_ is a prefix of
            // the customer's ObjType_. For example, ObjCode_ "01" admits ObjType_ "0102" but not
            // "0201".
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' " +
                            "and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit",
                    this.getCorpNo(), this.getUserCode()));
        }

        // 按关键字查询区域
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_"))) {
            // An Area1_ equal to either of the two placeholder strings shown is ignored, so only a
            // real area value narrows the result.
            f.byField("ci.Area1_", headIn.getString("Area1_"));
        }

        f.add("select H.DeptCode_ as CusCode_,ci.ShortName_ as CusShortName_,ci.Area1_,ci.ERPCode_,ci.SalesCode_,");
        // 计算调整金额
        f.add("sum(case H.TB_ when 'RA' then OriAmount_ else -OriAmount_ end) as AdjustAmount_ ");
        f.add("from %s H ", "APDeptH");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.DeptCode_ ", "cusinfo");
        // 以客户分组
        f.setOrderText("group by H.DeptCode_,ci.ShortName_ order by 3 desc ");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // locate moves the dataOut() cursor, so the setValue calls that follow write to the
            // located row. A customer with adjustments but no sales gets a new row with its
            // identity fields, AdjustAmount_ and SalesName_; an existing row just has
            // AdjustAmount_ added to whatever it already holds.
            if (!dataOut().locate("CusCode_", cdsAmount.getString("CusCode_"))) {
                String salesCode = cdsAmount.getString("SalesCode_");
                dataOut().append().current().copyValues(cdsAmount.current());
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else {
                dataOut().setValue("AdjustAmount_", dataOut().getDouble("AdjustAmount_") + cdsAmount.getDouble("AdjustAmount_"));
            }

            // Marks whichever row is current after the branch above, either the one just appended
            // or the one located.
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     *
     * 销售单汇总数据
     * */
    private void getTranB1B(){
        // First pass of download_ByPartTotal: summarises audited TranB1 lines per part for the
        // period DateFrom to DateTo. It runs before the getTranB2B calls, so its rows are the ones
        // those passes later merge into by PartCode_.
        DataRow headIn = dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", getCorpNo());
        // 期间
        f1.byBetween("h.TBDate_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"));
        // 按关键字客户过滤
        f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        // The brand and class filters are independent and are added only when present, so any
        // combination narrows the part set.
        if (headIn.hasValue("Brand_")) {
            f1.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f1.byField("h.Currency_", headIn.getString("Currency_"));
        }

        //模糊查询
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through BuildQuery.byLink across brand, class, code,
            // description, spec, PYCode_ and both barcode columns of PartInfo.
            f1.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_",
                    "pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f1.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f1.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                            "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit",
                    this.getCorpNo(), this.getUserCode()));
        }
        // Only lines flagged Final_ are counted.
        f1.byField("B.Final_", true);

        // 负控价不纳入正常出货金额，纳入虚拟出货金额
        f1.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        // Lines of parts with a negative UPControl_ add zero to the normal columns and are counted
        // in VirtualNum and VirtualAmount instead. A line of 5 units with OriAmount_ 200 on such a
        // part leaves OutNum_ unchanged and adds 5 to VirtualNum and 200 to VirtualAmount.
        f1.add("sum(case when pi.UPControl_<0 then 0 else B.Num_ end) as OutNum_,");
        f1.add("sum(case when pi.UPControl_<0 then 0 else B.SpareNum_ end) as SpareNum_,");
        // SpareAmount_ values spare units at the line's OriUP_. For example, 2 spare units at 15
        // add 30.
        f1.add("sum(case when pi.UPControl_<0 then 0 else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
        f1.add("sum(case when pi.UPControl_<0 then 0 else B.OriAmount_ end) as OutAmount_,");
        // 退货单，按负数处理
        f1.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f1.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f1.add("from %s H", "TranB1H");
        f1.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB1B");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // 商品分组查询
        f1.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        f1.openReadonly();

        f1.dataSet().first();
        while (f1.dataSet().fetch()) {
            // A part not yet in dataOut() is appended with all query columns. Otherwise the
            // located row receives the quantities and amounts added to its own.
            if (!dataOut().locate("PartCode_", f1.dataSet().getString("PartCode_"))) {
                dataOut().append().current().copyValues(f1.dataSet().current());
            } else {
                //如果商品相同则累加数量、金额
                if (dataOut().locate("PartCode_", f1.dataSet().getString("PartCode_"))) {
                    dataOut().setValue("OutNum_", dataOut().getDouble("OutNum_") + f1.dataSet().getDouble("OutNum_"));
                    dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + f1.dataSet().getDouble("VirtualNum"));
                    dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + f1.dataSet().getDouble("VirtualAmount"));

                    dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + f1.dataSet().getDouble("SpareNum_"));
                    dataOut().setValue("SpareAmount_", dataOut().getDouble("SpareAmount_") + f1.dataSet().getDouble("SpareAmount_"));
                    double TAmount = dataOut().getDouble("OutAmount_") + f1.dataSet().getDouble("OutAmount_");

                    dataOut().setValue("OutAmount_", TAmount);
                }
            }
        }
    }

    /**
     *
     * 销售退货单、维修退款单、回货单汇总数据
     * */
    private void getTranB2B(String tb){
        // Handles one TranB2 document type per call by filtering h.TB_ on tb. download_ByPartTotal
        // calls it for AG, AI and BE after getTranB1B, so the results merge into existing part
        // rows.
        DataRow headIn = dataIn().head();
        // AG、AI 视为退货
        boolean isBack = tb.equals(TBType.AG.name()) || tb.equals(TBType.AI.name());

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", getCorpNo());
        // 期间
        f1.byBetween("h.TBDate_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"));
        //单别查询
        f1.byField("h.TB_", tb);
        // 按关键字客户过滤
        f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Brand_")) {
            f1.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f1.byField("h.Currency_", headIn.getString("Currency_"));
        }
        //模糊查询
        if (headIn.hasValue("SearchText_")) {
            f1.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_",
                    "pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f1.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f1.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                            "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit",
                    this.getCorpNo(), this.getUserCode()));
        }
        f1.byField("B.Final_", true);

        // 负控价不纳入正常出货金额，纳入虚拟出货金额
        f1.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        if (isBack) {
            // Return quantity and amount stay positive in their own Back columns, while spare
            // figures are negated. A return of 3 spare units at OriUP_ 10 gives SpareNum_ -3 and
            // SpareAmount_ -30, offsetting spares counted on sales rows.
            f1.add("sum(case when pi.UPControl_<0 then 0 else Num_ end) as BackNum_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else -B.SpareNum_ end) as SpareNum_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else -B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else B.OriAmount_ end) as BackAmount_,");
        } else {
            f1.add("sum(case when pi.UPControl_<0 then 0 else Num_ end) as OutNum_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else B.SpareNum_ end) as SpareNum_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
            f1.add("sum(case when pi.UPControl_<0 then 0 else B.OriAmount_ end) as OutAmount_,");
        }
        // 退货单，按负数处理
        f1.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f1.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f1.add("from %s H", "TranB2H");
        f1.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2B");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // 商品分组查询
        f1.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        f1.openReadonly();

        f1.dataSet().first();
        while (f1.dataSet().fetch()) {
            // An AG or AI result for a part with no sales row appends a row that has only the Back
            // columns. A later merge into that row reads OutNum_ as zero.
            if (!dataOut().locate("PartCode_", f1.dataSet().getString("PartCode_"))) {
                dataOut().append().current().copyValues(f1.dataSet().current());
            } else {
                //如果商品相同则累加数量、金额
                if (dataOut().locate("PartCode_", f1.dataSet().getString("PartCode_"))) {
                    // The isBack flag picks which pair of columns is accumulated, matching the
                    // aliases chosen in the select above.
                    if (isBack) {
                        dataOut().setValue("BackNum_", dataOut().getDouble("BackNum_") + f1.dataSet().getDouble("BackNum_"));
                        double TAmount = dataOut().getDouble("BackAmount_") + f1.dataSet().getDouble("BackAmount_");
                        dataOut().setValue("BackAmount_", TAmount);
                    } else {
                        dataOut().setValue("OutNum_", dataOut().getDouble("OutNum_") + f1.dataSet().getDouble("OutNum_"));
                        double TAmount = dataOut().getDouble("OutAmount_") + f1.dataSet().getDouble("OutAmount_");
                        dataOut().setValue("OutAmount_", TAmount);
                    }
                    // Spare and virtual columns are summed for every document type, because both
                    // select variants produce them.
                    dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + f1.dataSet().getDouble("SpareNum_"));
                    dataOut().setValue("SpareAmount_", dataOut().getDouble("SpareAmount_") + f1.dataSet().getDouble("SpareAmount_"));
                    dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + f1.dataSet().getDouble("VirtualNum"));
                    dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + f1.dataSet().getDouble("VirtualAmount"));
                }
            }
        }
    }

    /**
     * 商品品牌
     */
    private void downloadDetail_ByBrand(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        // One pass of the brand summary. It aggregates audited lines of the given table pair per
        // pi.Brand_ and merges them into dataOut() by Brand_, so the TranB1 pass followed by the
        // TranB2 pass leaves one net row per brand.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        f.byField("H.CorpNo_", this.getCorpNo());
        String beginYm = headIn.getString("BeginYM_");
        // BeginYM_ and EndYM_ are both required. The range runs from the start of the begin month
        // (toMonthBof) to the end of the end month (toMonthEof), so a single month in both fields
        // covers that whole month.
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            // Without ShowAllCus, only documents whose header SalesCode_ is the current user are
            // summed.
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 按关键字商品品牌过滤
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }

        // 按区域过滤
        if (headIn.hasValue("Area1_")) {
            // Each of the four area levels is applied independently from the customer record, and
            // only when given.
            f.byField("c.Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            f.byField("c.Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_")) {
            f.byField("c.Area3_", headIn.getString("Area3_"));
        }
        if (headIn.hasValue("Area4_")) {
            f.byField("c.Area4_", headIn.getString("Area4_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // Both checks must pass: the customer's ObjType_ and the part's ObjType_ must each
            // start with one of the user's UserAccredit ObjCode_ values.
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(c.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        // 排除负控价的记录
        f.byParam("pi.UPControl_>=0");

        // 销售成本、利润
        f.add("select pi.Brand_,");
        if (allowViewProfit) {
            // Cost is line quantity times CostUP_ divided by the header ExRate_, negated for 'A'
            // types. Ten units at CostUP_ 6.5 give 65 with ExRate_ 1 and 32.5 with ExRate_ 2.
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售数量、金额，退货按负数计算
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");

        // 以品牌分组
        f.setOrderText("group by pi.Brand_ order by 3 desc");
        MysqlQuery cdsAmount = f.openReadonly();

        // The requested currency, or the default one, is used only to format the merged cost
        // below.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A brand first seen in this pass is appended with the query row; a brand already
            // present has its totals increased in place.
            if (!dataOut().locate("Brand_", cdsAmount.getString("Brand_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit){
                    // The combined cost is passed through currencyRate.formatAmount before it is
                    // stored. On the first append the raw query value is kept.
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            if (allowViewProfit){
                // Profit is Amount_ minus CostAmount_, and ProfitRate_ is that profit as a
                // percentage of Amount_. For example, 200 and 150 give 50 and 25. A zero Amount_
                // leaves ProfitRate_ unset.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }

            // Marks the current row, whether appended or located, with is_total -1.
            dataOut().setValue("is_total", -1);
        }
    }


    /**
     * 商品类别
     */
    private void downloadDetail_ByClass(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        // One pass of the class summary. It works like the brand pass but groups by pi.Class1_,
        // and it also accepts customer, customer area and customer type filters.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        String beginYm = headIn.getString("BeginYM_");
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);
        // 按关键字客户过滤
        if (headIn.hasValue("CusCode_")) {
            // A requested CusCode_ limits the summary to that customer's documents.
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 按关键字商品类型过滤
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        // 按关键字查询区域
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_"))) {
            // Area1_ to Area3_ are each ignored when they equal either placeholder string shown;
            // the brand pass has no such check.
            f.byField("c.Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_") && !"请选择".equals(headIn.getString("Area2_")) && !"(无)".equals(headIn.getString("Area2_"))) {
            f.byField("c.Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_")) && !"(无)".equals(headIn.getString("Area3_"))) {
            f.byField("c.Area3_", headIn.getString("Area3_"));
        }
        // 按关键字客户类型
        if (headIn.hasValue("CusType_")) {
            // CusType_ is compared with the customer record, not with the document.
            f.byField("c.CusType_", headIn.getString("CusType_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(c.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.add("select pi.Class1_,");

        // 销售成本、利润
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售数量、金额，退货按负数计算
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");

        // 以类别分组
        f.setOrderText("group by pi.Class1_ order by 3 desc");
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Rows are matched on Class1_, so the returns pass reduces the same class row the
            // sales pass created.
            if (!dataOut().locate("Class1_", cdsAmount.getString("Class1_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            if (allowViewProfit){
                // Same profit rule as the other summaries: profit is Amount_ minus CostAmount_,
                // and the rate is computed only when Amount_ is non-zero.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }

            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 客户
     */
    private void downloadDetail_ByCus(String tableBName, String tableHName, boolean allowViewProfit) throws WorkingException, DataValidateException {
        // One pass of the customer summary. Unlike the other summaries, it keeps sales and returns
        // in separate positive columns, and it keeps parts with a negative UPControl_ apart as
        // virtual figures.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        String dateFrom = headIn.getString("BeginDate_");
        if (Utils.isEmpty(dateFrom)) {
            throw new WorkingException("起始日期不允许为空！");
        }
        String dateTo = headIn.getString("EndDate_");
        if (Utils.isEmpty(dateTo)) {
            throw new WorkingException("截止日期不允许为空！");
        }
        // BeginDate_ and EndDate_ are exact dates here, not year-months, and an empty value throws
        // before any query runs.
        f.byBetween("H.TBDate_", dateFrom, dateTo);
        // 按关键字客户过滤
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            // Corporation 131001 filters on the customer's own SalesCode_, others on the
            // document's. With ShowAllCus on, a requested SalesCode_ is applied the same way.
            if ("131001".equals(this.getCorpNo())) {
                f.byField("ci.SalesCode_", this.getUserCode());
            } else {
                f.byField("H.SalesCode_", this.getUserCode());
            }
        } else if (headIn.hasValue("SalesCode_")) {
            if ("131001".equals(this.getCorpNo())) {
                f.byField("ci.SalesCode_", headIn.getString("SalesCode_"));
            } else {
                f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
            }
        }
        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 按关键字商品品牌过滤
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }

        // 按关键字商品类型过滤
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        // 按关键字查询区域
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_"))) {
            // Only Area1_ is supported here, with the same placeholder check as in the class
            // summary.
            f.byField("ci.Area1_", headIn.getString("Area1_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // The customer-type and part-type checks are both required when UserAccredit control
            // is enabled.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(ci.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        // 负控价不纳入正常出货金额，纳入虚拟出货金额
        // 销售成本、利润、商品数量
        f.add("select H.CusCode_,ci.ShortName_ as CusShortName_,ci.Area1_,ci.ERPCode_,ci.SalesCode_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售记录数量、金额，不参与退货、控金额为负的记录
        f.add("sum(case when (pi.UPControl_<0 or left(H.TB_,1)='A') then 0 else B.Num_ end) as Num_,");

        // 销退货单总数量，不含负控价的记录
        f.add("sum(case when (pi.UPControl_>=0 and left(H.TB_,1)='A') then B.Num_ else 0 end) as BackNum_,");

        // The spare columns skip negative-UPControl_ parts and net returns against sales; 4 spare
        // units sold and 1 returned give SpareNum_ 3.
        f.add("sum(case when pi.UPControl_<0 then 0 when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when pi.UPControl_<0 then 0 when left(H.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");

        // 销售记录数量、金额，不参与退货、控金额为负的记录
        f.add("sum(case when (pi.UPControl_<0 or left(H.TB_,1)='A') then 0 else B.OriAmount_ end) as Amount_,");
        // 销退货金额
        f.add("sum(case when (pi.UPControl_>=0 and left(H.TB_,1)='A') then B.OriAmount_ else 0 end) as BackAmount_,");

        // 退货单，按负数处理
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        // Virtual figures cover only negative-UPControl_ parts, netting 'A' types, so they never
        // mix with Amount_ or BackAmount_.
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        // 以客户分组
        f.setOrderText("group by H.CusCode_,ci.ShortName_ order by 4 desc");
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A new customer row also gets SalesName_, looked up through UserList.getName from the
            // customer's SalesCode_ in cusinfo.
            if (!dataOut().locate("CusCode_", cdsAmount.getString("CusCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
                String salesCode = cdsAmount.getString("SalesCode_");
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else {
                // Every sum column of the query is added on merge, so a customer with both sales
                // and returns ends with both Amount_ and BackAmount_ filled.
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_", dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));

                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
                dataOut().setValue("SpareAmount_", dataOut().getDouble("SpareAmount_") + cdsAmount.getDouble("SpareAmount_"));

                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            if (allowViewProfit){
                // Profit uses net sales: Amount_ 1000 and BackAmount_ 200 give 800, and with
                // CostAmount_ 500 Profit_ is 300 and ProfitRate_ 37.5. A zero net leaves the rate
                // unset.
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", amount - dataOut().getDouble("CostAmount_"));
                if (amount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / amount) * 100, -1));
                }
            } else {
                // Without profit permission, both profit columns are cleared to null on every row
                // this pass touches.
                dataOut().setValue("Profit_", null);
                dataOut().setValue("ProfitRate_", null);
            }

            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 销售区域
     */
    private void downloadDetail_ByCusArea(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        // One pass of the sales-area summary. It groups by the customer's SalesArea_ with that
        // area's remark and merges both passes by SalesArea_.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        String beginYm = headIn.getString("BeginYM_");
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        // 按销售区域过滤
        if (headIn.hasValue("SalesArea_")) {
            // SalesArea_ is matched on the customer record in cusinfo.
            f.byField("ci.SalesArea_", headIn.getString("SalesArea_"));
        }

        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(ci.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        // 排除负控价的记录
        f.byParam("pi.UPControl_>=0");

        // An empty or null SalesArea_ is reported as the placeholder string shown, so those
        // customers merge into one row under that key.
        f.add("select (case when ifnull(ci.SalesArea_,'')='' then '(无)' else ci.SalesArea_ end) as SalesArea_,aa.Remark_ as AreaRemark_,");
        // 销售成本、利润
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售数量、金额，退货按负数计算
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        // The left join keeps customers whose area has no PartAreaT entry; their AreaRemark_ is
        // null.
        f.add("left join %s aa on aa.CorpNo_='%s' and ci.SalesArea_=aa.Code_ and aa.CorpNo_=ci.CorpNo_",
                "PartAreaT", this.getCorpNo());
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");

        // 以区域分组
        f.setOrderText("group by ci.SalesArea_,aa.Remark_ order by 4 desc");
        // The query groups by ci.SalesArea_ and the remark and orders by the fourth select
        // position.
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Matching on the substituted SalesArea_ value means the placeholder row from the
            // first pass absorbs the same placeholder group from the returns pass.
            if (!dataOut().locate("SalesArea_", cdsAmount.getString("SalesArea_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            // Profit and rate are recomputed on the located or appended row after each merge, so
            // they follow the running net totals.
            if (allowViewProfit){
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }

            dataOut().setValue("is_total", -1);

        }
    }

    /**
     * 报价等级
     */
    private void downloadDetail_ByCusLevel(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        // One pass of the quote-level summary. It groups by the customer's OutUPLevel_ and merges
        // both passes by that level.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        String beginYm = headIn.getString("BeginYM_");
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        // 按报价等级过滤
        if (headIn.hasValue("OutUPLevel_")) {
            // With OutUPLevel_ given, only that level is summed; without it, every level except 3
            // is included.
            f.byField("ci.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        } else {
            f.byParam("ci.OutUPLevel_<>3");
        }

        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        // 排除负控价的记录
        f.byParam("pi.UPControl_>=0");

        f.add("select ci.OutUPLevel_,");
        // 销售成本、利润
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售数量、金额，退货按负数计算
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // 以报价等级分组
        f.setOrderText("group by ci.OutUPLevel_ order by 3 desc");
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Levels are compared as strings from both sides, so level 2 from the sales pass and
            // level 2 from the returns pass land on the same row.
            if (!dataOut().locate("OutUPLevel_", cdsAmount.getString("OutUPLevel_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            if (allowViewProfit){
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }

            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 商品排行榜
     */
    private void downloadDetail_ByPart(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        // One pass of the part ranking. It groups by part with its unit, description and classes,
        // and merges both passes by PartCode_.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        String beginYm = headIn.getString("BeginYM_");
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);

        // 业务员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        // 按商品编号过滤
        if (headIn.hasValue("PartCode_")) {
            // A requested PartCode_ narrows the ranking to a single part.
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // The customer-type check uses alias c, which the select below joins from cusinfo.
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(c.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        // 排除负控价的记录
        f.byParam("pi.UPControl_>=0");

        // pi.Unit_ is exposed as PrimaryUnit_, taken from the part record rather than the line.
        f.add("select B.PartCode_,pi.Unit_ as PrimaryUnit_,");
        f.add("pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");

        // 销售成本、利润
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        // 销售数量、金额，退货按负数计算
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");

        // 以商品分组
        f.setOrderText("group by B.PartCode_,pi.Unit_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by 10 desc");
        // order by 10 is positional; the tenth item is the first sum column or the one after it,
        // depending on the cost lines.
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Grouping already yields one row per part for each pass, so the merge only combines
            // the sales and returns passes.
            if (!dataOut().locate("PartCode_", cdsAmount.getString("PartCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            if (dataOut().getDouble("Num_") != 0) {
                // ListUP_ is the average net unit price, Amount_ over Num_, rounded through
                // Utils.roundTo with -4. Amount_ 250 over Num_ 20 gives 12.5; a zero Num_ leaves
                // it unset.
                dataOut().setValue("ListUP_", Utils.roundTo(dataOut().getDouble("Amount_") / dataOut().getDouble("Num_"), -4));
            }

            if (allowViewProfit){
                // Profit is recomputed from the merged totals on every row this pass touches.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 商品回退货调货
     */
    private void downloadDetail_ByPartSpare(String tableBName, String tableHName, String TB, boolean allowViewProfit) throws WorkingException {
        // Lists individual lines, not totals, for spare-goods documents of the chosen kind. Every
        // query row becomes its own output row, with no merge by key.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        // Both TBDate_From and TBDate_To are required; a missing one throws before any query runs.
        if (!headIn.hasValue("TBDate_From"))
            throw new WorkingException("起始日期不允许为空！");
        if (!headIn.hasValue("TBDate_To"))
            throw new WorkingException("截止日期不允许为空！");
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (TBType.BC.name().equals(TB)){
            // BC pairs with AG and BE pairs with AI, so each listing shows the issue type together
            // with its return type.
            f.byParam("H.TB_='BC' or H.TB_='AG'");
        } else if (TBType.BE.name().equals(TB)){
            f.byParam("H.TB_='BE' or H.TB_='AI'");
        } else {
            // Only BC and BE are accepted; any other TB stops with WorkingException.
            throw new WorkingException(String.format("调用错误，不支持的单别类型 %s！", TB));
        }

        // 模糊查询
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched across part code, document number, description, spec and both
            // header and line remarks.
            f.byLink(new String[]{"B.PartCode_", "H.TBNo_", "B.Desc_", "B.Spec_", "H.Remark_", "B.Remark_"}, headIn.getString("SearchText_"));
        }

        // 操作员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        } else if (headIn.hasValue("SalesCode_")) {
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        }

        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 按关键字品牌过滤
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }

        // 按关键字商品类型过滤
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        // 按关键字客户
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        // 按关键字仓库过滤
        if (headIn.hasValue("CWCode_")) {
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // 操作员商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Only Final_ lines are listed, and the conditions below keep only lines with a positive
        // SpareNum_ and a non-negative UPControl_.
        f.byField("B.Final_", true);
        // 只显示数量大于零的记录
        f.byParam("B.SpareNum_>0");
        // 排除负控价的记录
        f.byParam("pi.UPControl_>=0");

        f.add("select H.TBNo_,H.TBDate_,H.CusCode_,H.Currency_,H.Remark_ as HRemark,");
        // When the header SalesCode_ is empty or null, AppUser_ is reported as SalesCode_.
        f.add("(case when ifnull(H.SalesCode_,'')='' then H.AppUser_ else H.SalesCode_ end) as SalesCode_,");
        if (!TBType.BC.name().equals(TB)) {
            // For types other than BC, the VIP card columns are selected and vipcard is
            // inner-joined, so only documents whose CardNo_ matches a vipcard row are listed.
            f.add("H.CardNo_ as VipCode_, v.Name_ as VipName_,");
        }
        f.add("B.PartCode_,pi.Unit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.OriUP_,B.Remark_,B.Desc_,B.Spec_,");

        //成本
        if (allowViewProfit) {
            f.add("(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_, ");
        }

        // Amount_ values spare units at OriUP_ and negates 'A' types: 3 spare units at 12 on an AG
        // line give SpareNum_ -3 and Amount_ -36.
        f.add("(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("(case when left(H.TB_,1)='A' then -B.SpareNum_*B.OriUP_");
        f.add("else B.SpareNum_*B.OriUP_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        if (!TBType.BC.name().equals(TB)) {
            f.add("inner join %s v on H.CorpNo_=v.CorpNo_ and v.Code_=H.CardNo_", "vipcard");
        }
        f.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsAmount = f.openReadonly();

        // Customer short names are resolved through a batch cache of CusInfoEntity, not joined in
        // SQL.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Each line is appended as a new row, so the BC call over TranB1 and the later call
            // over TranB2 simply add rows one after another.
            dataOut().append().current().copyValues(cdsAmount.current());
            if (TBType.BC.name().equals(TB)) {
                String salesCode = dataOut().getString("SalesCode_");
                // SalesName_ is filled only for BC listings; BE listings carry the VIP columns
                // instead.
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            }
            // The amount is formatted in each document's own Currency_, not in a report-wide
            // currency.
            dataOut().setValue("Amount_", currencyRate.formatAmount(this, cdsAmount.getString("Currency_"), cdsAmount.getDouble("Amount_")));
            dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
            dataOut().setValue("is_total", -1);

            // PartClass joins the non-empty class levels with dashes: Class1_ "A", Class2_ "B" and
            // an empty Class3_ give "A-B", and only Class1_ is used when Class2_ is empty too.
            if (!"".equals(cdsAmount.getString("Class3_"))){
                dataOut().setValue("PartClass", String.format("%s-%s-%s", cdsAmount.getString("Class1_"), cdsAmount.getString("Class2_"), cdsAmount.getString("Class3_")));
            } else if (!"".equals(cdsAmount.getString("Class2_"))){
                dataOut().setValue("PartClass", String.format("%s-%s", cdsAmount.getString("Class1_"), cdsAmount.getString("Class2_")));
            } else {
                dataOut().setValue("PartClass", cdsAmount.getString("Class1_"));
            }

            if (allowViewProfit){
                // Profit uses the formatted Amount_ and the line's signed CostAmount_. ProfitRate_
                // is skipped when Amount_ is zero.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }

            // post commits the appended row before the next line is fetched.
            dataOut().post();
        }
    }

    /**
     * One pass of the salesperson summary. It groups audited lines by header SalesCode_ and merges
     * both passes into dataOut() by SalesCode_, splitting amounts by document type.
     */
    private void downloadDetail_BySales(String tableBName, String tableHName, boolean allowViewProfit) throws ParseException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());

        String beginYm = headIn.getString("BeginYM_");
        if (Utils.isEmpty(beginYm)) {
            throw new WorkingException("起始年月不允许为空！");
        }
        String endYm = headIn.getString("EndYM_");
        if (Utils.isEmpty(endYm)) {
            throw new WorkingException("截止年月不允许为空！");
        }
        String dateFrom = new Datetime(beginYm).toMonthBof().toString();
        String dateTo = new Datetime(endYm).toMonthEof().toString();
        f.byBetween("H.TBDate_", dateFrom, dateTo);

        // 业务员查询权限
        if (ShowAllCus.isOn(this)) {
            // With ShowAllCus on, a requested SalesCode_ narrows the result; otherwise the user's
            // own code is forced.
            if (headIn.hasValue("SalesCode_")) {
                f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
            }
        } else {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        // 按关键字客户过滤
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }

        // 按关键字币种过滤
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }

        // 按关键字品牌过滤
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 操作员客户类型权限、商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // The customer and part UserAccredit checks both apply when user accreditation is
            // enabled.
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select H.SalesCode_,pi.UPControl_,H.TB_,");
        // 销售成本、利润
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        // OutAmount_ is BC minus AG. Lines of other types hit the case without else and yield
        // null, which sum skips.
        f.add("sum(case when H.TB_='BC' then B.OriAmount_ ");
        f.add("else (case when H.TB_='AG' then -B.OriAmount_ end) end) as OutAmount_,");
        // ListAmount_ is BE minus AI on the same pattern, so a salesperson with BE 500 and AI 100
        // gets 400.
        f.add("sum(case when H.TB_='BE' then B.OriAmount_ ");
        f.add("else (case when H.TB_='AI' then -B.OriAmount_ end) end) as ListAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        // Commission is the line amount times SalesScale_, negated for 'A' types. OriAmount_ 1000
        // with SalesScale_ 0.05 gives 50, and -50 on a return.
        f.add("sum(case when left(H.TB_,1)='A' then -(B.OriAmount_*B.SalesScale_) else (B.OriAmount_*B.SalesScale_) end) as CommissionAmount_,");
        // Virtual figures count only parts with a negative UPControl_, and unlike the Num_ and
        // Amount_ columns of this query they leave the other parts out.
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s c on c.CorpNo_=H.CorpNo_ and c.Code_=H.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");

        // Grouped by salesperson only, and ordered by the fourth select position.
        f.setOrderText("group by h.SalesCode_ order by 4 desc ");
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // New salesperson rows get the name in SalesName; later passes add every sum column to
            // the located row.
            if (!dataOut().locate("SalesCode_", cdsAmount.getString("SalesCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
                String salesCode = cdsAmount.getString("SalesCode_");
                dataOut().setValue("SalesName", UserList.getName(salesCode));
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("OutAmount_", dataOut().getDouble("OutAmount_") + cdsAmount.getDouble("OutAmount_"));
                dataOut().setValue("ListAmount_", dataOut().getDouble("ListAmount_") + cdsAmount.getDouble("ListAmount_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("CommissionAmount_", dataOut().getDouble("CommissionAmount_") + cdsAmount.getDouble("CommissionAmount_"));
                dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
                if (allowViewProfit){
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }

            // Profit is taken on Amount_, which nets all document types, and the rate is skipped
            // when Amount_ is zero.
            if (allowViewProfit){
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_")) * 100, -1));
                }
            }
            dataOut().setValue("is_total", -1);
        }
    }

    // 接单、销单及收款汇总
    private void downloadDetail_ByODSales(String tableName, TBType tb) throws WorkingException {
        // Sums one header table of a single document type per salesperson and merges the sums into
        // dataOut() by SalesCode_. Which columns it fills depends on tb.
        DataRow headIn = dataIn().head();

        // OD and AG share one column layout; any other type, AR in the shown caller, produces only
        // ARAmount_.
        boolean isOD_AG = tb.equals(TBType.OD) || tb.equals(TBType.AG);

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Both dates are required here, unlike the detail listing, which applies the period only
        // when BeginDate_ is present.
        if (!headIn.hasValue("BeginDate_"))
            throw new WorkingException("起始日期不允许为空！");
        if (!headIn.hasValue("EndDate_"))
            throw new WorkingException("截止日期不允许为空！");
        f.byBetween("h.TBDate_", headIn.getFastDate("BeginDate_"), headIn.getFastDate("EndDate_"));

        // 按单别过滤
        f.byField("h.TB_", tb.name());

        // 操作员查询权限
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.SalesCode_", this.getUserCode());
        }

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // 操作员客户类型/往来单位权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // 预收单别使用“往来单位”过滤
            String field = tb.equals(TBType.AR) ? "h.ObjCode_" : "h.CusCode_";
            // The accreditation check joins cusinfo on the document's counterparty, ObjCode_ for
            // AR and CusCode_ otherwise, and requires a UserAccredit ObjCode_ prefix of that
            // customer's ObjType_.
            f.byParam(String.format("exists(select oa.ObjCode_ from %s oa inner join %s c on oa.CorpNo_=c.CorpNo_ " +
                            "and left(c.ObjType_,length(oa.ObjCode_))=oa.ObjCode_ " +
                            "where oa.CorpNo_='%s' and oa.UserCode_='%s' and %s=c.Code_)",
                    "UserAccredit", "cusinfo", this.getCorpNo(), this.getUserCode(), field));
        }
        // 审核过的
        f.byField("h.Final_", true);

        f.add("select h.SalesCode_,");
        // Each call is already filtered to one TB_, so in the OD pass BackAmount_ sums to zero and
        // in the AG pass Amount_ does. An OD cash amount of 300 adds 300, while an AG cash amount
        // of 300 adds -300. For AR, only receipts without an ODNo_ count.
        if (isOD_AG) {
            // 销货预订金额与退货金额显示不同字段，便于合计
            f.add("sum(case when h.TB_='OD' then h.TOriAmount_ else 0 end) as Amount_,");
            f.add("sum(case when h.TB_='AG' then h.TOriAmount_ else 0 end) as BackAmount_,");
            // 销货预定为正数，而销售退货为负数
            f.add("sum(case when h.TB_='OD' then h.CashAmount_ else -h.CashAmount_ end) as CashAmount_,");
            f.add("sum(case when h.TB_='OD' then h.BankAmount_ else -h.BankAmount_ end) as BankAmount_,");
            f.add("sum(case when h.TB_='OD' then h.FastAmount_ else -h.FastAmount_ end) as FastAmount_");
        } else {
            // 仅统计未关联订单的预收款金额
            f.add("sum(case when h.TB_='AR' and ifnull(h.ODNo_,'')='' then h.OriAmount_ else 0 end) as ARAmount_");
        }
        f.add("from %s h", tableName);

        f.setOrderText("group by h.SalesCode_");
        MysqlQuery ds = f.openReadonly();
        // The result set is read from its start without an explicit first call.
        while (ds.fetch()) {
            if (!dataOut().locate("SalesCode_", ds.getString("SalesCode_"))) {
                String salesCode = ds.getString("SalesCode_");
                // The whole query row is copied into the new salesperson row, so its columns
                // follow the layout chosen above.
                dataOut().append().copyRecord(ds.current());
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else if (isOD_AG) {
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + ds.getDouble("Amount_"));
                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_") + ds.getDouble("BackAmount_"));
                dataOut().setValue("CashAmount_", dataOut().getDouble("CashAmount_") + ds.getDouble("CashAmount_"));
                dataOut().setValue("BankAmount_", dataOut().getDouble("BankAmount_") + ds.getDouble("BankAmount_"));
                dataOut().setValue("FastAmount_", dataOut().getDouble("FastAmount_") + ds.getDouble("FastAmount_"));
            } else {
                dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + ds.getDouble("ARAmount_"));
            }
        }
    }


    /**
     * 销售明细清单
     */
    private void downloadBySaleDetail(String tableBName, String tableHName) {
        // Lists audited lines of one table pair, one output row per line, with the customer's
        // short name resolved from the batch cache.
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // Price columns are exported only when the report option for showing sale prices is not
        // set to hide.
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        f.byField("H.CorpNo_", this.getCorpNo());
        // The period filter is applied only when TBDate_From is given, and it uses TBDate_To as
        // the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());
        else if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        // 品牌查询
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        // 历史数据隐藏
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 操作员商品类型权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' " +
                    "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Here the audit flag is checked on the header, while the summaries check it on the lines.
        f.byField("H.Final_", 1);
        f.add("select H.TBDate_,H.TB_,H.CusCode_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_,B.SalesScale_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s H", tableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", tableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.setOrderText("order by H.TBDate_ desc");
        f.openReadonly();
        // The customer cache serves every row, avoiding a lookup per line.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (f.dataSet().fetch()) {
            // Each fetched line becomes a new row; nothing is merged, so the two calls from
            // download_BySaleDetail simply add their rows one after the other.
            dataOut().append();
            dataOut().setValue("TB_", f.dataSet().getString("TB_"));
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("CusCode_", f.dataSet().getString("CusCode_"));
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, f.dataSet().getString("CusCode_")));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            dataOut().setValue("PartCode_", f.dataSet().getString("PartCode_"));
            dataOut().setValue("Desc_", f.dataSet().getString("Desc_"));
            dataOut().setValue("Spec_", f.dataSet().getString("Spec_"));
            // 退货数量、 金额小于零
            if (TBType.BC.name().equals(dataOut().getString("TB_")) || TBType.BE.name().equals(dataOut().getString("TB_"))) {
                // BC and BE lines keep their quantities, while every other type is negated, so a
                // returned quantity of 4 appears as -4.
                dataOut().setValue("Num_", f.dataSet().getDouble("Num_"));
                dataOut().setValue("SpareNum_", f.dataSet().getDouble("SpareNum_"));
            } else {
                dataOut().setValue("Num_", -f.dataSet().getDouble("Num_"));
                dataOut().setValue("SpareNum_", -f.dataSet().getDouble("SpareNum_"));
            }
            // With prices hidden, GoodUP_, Discount_, OriUP_ and Amount_ are not written at all,
            // while quantities are still listed.
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", f.dataSet().getDouble("GoodUP_"));
                dataOut().setValue("Discount_", f.dataSet().getDouble("Discount_"));
                dataOut().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
                if (TBType.BC.name().equals(dataOut().getString("TB_")) || TBType.BE.name().equals(dataOut().getString("TB_"))) {
                    dataOut().setValue("Amount_", f.dataSet().getDouble("OriAmount_"));
                } else {
                    dataOut().setValue("Amount_", -f.dataSet().getDouble("OriAmount_"));
                }
            }
            dataOut().setValue("SalesScale_", f.dataSet().getDouble("SalesScale_"));
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
            dataOut().setValue("Class1_", f.dataSet().getString("Class1_"));
            dataOut().setValue("Class2_", f.dataSet().getString("Class2_"));
            dataOut().setValue("Class3_", f.dataSet().getString("Class3_"));
        }
    }


    /**
     * 接单、销单及收款清单
     */
    private void downloadByODSaleDetail(String tableName, TBType tb) {
        // Lists audited headers of one document type, one row per document. The columns filled
        // depend on whether tb is OD, AG or AR.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        // The period applies only when BeginDate_ is present, and EndDate_ is taken as given.
        if (headIn.hasValue("BeginDate_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("BeginDate_"), headIn.getFastDate("EndDate_"));
        f.byField("h.TB_", tb.name());
        if (!ShowAllCus.isOn(this))
            f.byField("h.SalesCode_", this.getUserCode());
        else if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));

        // 历史数据隐藏查询
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // 操作员客户类型/往来单位权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // 预收单别使用“往来单位”过滤
            String field = tb.equals(TBType.AR) ? "h.ObjCode_" : "h.CusCode_";
            f.byParam(String.format("exists(select oa.ObjCode_ from %s oa inner join %s c on oa.CorpNo_=c.CorpNo_ " +
                            "and left(c.ObjType_,length(oa.ObjCode_))=oa.ObjCode_ " +
                            "where oa.CorpNo_='%s' and oa.UserCode_='%s' and %s=c.Code_)",
                    "UserAccredit", "cusinfo", this.getCorpNo(), this.getUserCode(), field));
        }
        // 审核过的
        f.byField("h.Final_", true);

        f.add("select h.TBDate_,h.TB_,h.TBNo_,h.BankName_,");
        // Types other than OD and AG select the counterparty ObjCode_ and OriAmount_, and they
        // drop receipts that carry an ODNo_.
        if (!tb.equals(TBType.OD) && !tb.equals(TBType.AG)) {
            // 预收款使用往来单位
            f.add("h.ObjCode_,h.OriAmount_");
            // 剔除结算退款与预收冲销
            f.byParam("ifnull(h.ODNo_,'')=''");
        } else {
            f.add("h.CusCode_,h.TOriAmount_,h.CashAmount_,h.BankAmount_,h.FastCorpNo_,h.FastAmount_");
        }
        f.add("from %s h", tableName);

        MysqlQuery ds = f.openReadonly();

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            dataOut().setValue("TB_", ds.getString("TB_"));
            dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            dataOut().setValue("BankName_", ds.getString("BankName_"));

            // OD rows keep their cash, bank and fast amounts positive and resolve FastCorpName_
            // from the same customer cache.
            if (tb.equals(TBType.OD)) {
                dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
                dataOut().setValue("CusCode_", ds.getString("CusCode_"));
                dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
                dataOut().setValue("CashAmount_", ds.getDouble("CashAmount_"));
                dataOut().setValue("BankAmount_", ds.getDouble("BankAmount_"));
                dataOut().setValue("FastAmount_", ds.getDouble("FastAmount_"));
                dataOut().setValue("FastCorpNo_", ds.getString("FastCorpNo_"));
                dataOut().setValue("FastCorpName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("FastCorpNo_")));
            } else if (tb.equals(TBType.AG)) {
                // AG rows put TOriAmount_ in BackAmount_ and negate cash, bank and fast amounts,
                // so a refund of 200 in cash shows -200.
                dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
                dataOut().setValue("CusCode_", ds.getString("CusCode_"));
                dataOut().setValue("BackAmount_", ds.getDouble("TOriAmount_"));
                dataOut().setValue("CashAmount_", -ds.getDouble("CashAmount_"));
                dataOut().setValue("BankAmount_", -ds.getDouble("BankAmount_"));
                dataOut().setValue("FastAmount_", -ds.getDouble("FastAmount_"));
                dataOut().setValue("FastCorpNo_", ds.getString("FastCorpNo_"));
                dataOut().setValue("FastCorpName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("FastCorpNo_")));
            } else {
                // For AR the counterparty ObjCode_ serves as both the customer code and the name
                // lookup key.
                dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("ObjCode_")));
                dataOut().setValue("ARAmount_", ds.getDouble("OriAmount_"));
                dataOut().setValue("CusCode_", ds.getString("ObjCode_"));
            }
        }
    }

    // 写入类别二数据
    private void setClass2() {
        // For each customer row already in dataOut(), counts and lists the distinct Class2_ values
        // of the parts that customer bought in the period. download_ByCus calls it after the
        // customer rows exist.
        DataRow headIn = dataIn().head();
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.Final_", true);
        // The period uses the raw BeginDate_ and EndDate_ strings, which downloadDetail_ByCus has
        // already required.
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        if (headIn.hasValue("SalesCode_")){
            // The salesperson filter here uses the customer's SalesCode_ from cusinfo for every
            // corporation.
            f.byField("ci.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Brand_")){
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")){
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")){
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")){
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // Negative-UPControl_ parts and parts with no Class2_ are excluded, so Class2Num counts
        // only real classes.
        f.byParam("pi.UPControl_>=0 and ifnull(pi.Class2_,'')<>''");
        // distinct yields one row per class and customer pair, so repeated purchases of the same
        // class count once.
        f.add("select distinct pi.Class2_,h.CusCode_ from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        MysqlQuery ds = f.openReadonly();

        DataSet dataSet = dataOut();
        dataSet.first();
        while (dataSet.fetch()) {
            String cusCode = dataSet.getString("CusCode_");

            // Matches are found by scanning the whole result for each output row, comparing
            // CusCode_ exactly.
            List<DataRow> collect = ds.records().stream().filter(
                    map -> map.getString("CusCode_").equals(cusCode))
                    .collect(Collectors.toList());

            dataSet.setValue("Class2Num", collect.size());

            StringBuilder class2 = new StringBuilder();
            for (DataRow cdsTmp : collect) {
                // Each class is followed by the full-width comma shown, trailing one included:
                // classes X and Y give Class2Num 2 and Class2Detail "X，Y，".
                class2.append(cdsTmp.getString("Class2_")).append("，");
            }

            dataSet.setValue("Class2Detail", class2.toString());
        }
    }

    // 写入区域销售目标与客户销售目标数据
    private void setAreaCusTarget() {
        // For each customer row in dataOut(), looks up the area and customer sales targets for the
        // year of BeginDate_ and adds the annual target, the target over the report's months and
        // the customer's achievement rate.
        DataRow headIn = dataIn().head();
        Datetime dateFrom = headIn.getFastDate("BeginDate_");
        Datetime dateTo = headIn.getFastDate("EndDate_");

        // Only the year of BeginDate_ selects target rows. The months run from BeginDate_'s month
        // to EndDate_'s month by number, so a range ending in an earlier month number than it
        // starts adds no monthly target.
        String year = dateFrom.getYear();
        int beginMonth = dateFrom.get(Datetime.DateType.Month);
        int endMonth = dateTo.get(Datetime.DateType.Month);

        MysqlQuery ds = new MysqlQuery(this);
        // Only target rows with Status_ 1 for this corporation and year are loaded, once each,
        // before the loop.
        ds.add("select * from %s", "areatarget");
        ds.add("where CorpNo_='%s' and Year_='%s' and Status_=1", getCorpNo(), year);
        ds.openReadonly();

        MysqlQuery cusDs = new MysqlQuery(this);
        cusDs.add("select * from %s", "cusTarget");
        cusDs.add("where CorpNo_='%s' and Year_='%s' and Status_=1", getCorpNo(), year);
        cusDs.openReadonly();

        DataSet dataSet = dataOut();
        dataSet.first();
        while (dataSet.fetch()) {
            String area1 = dataSet.getString("Area1_");

            // Area targets are matched on the row's Area1_, which downloadDetail_ByCus selects
            // from cusinfo.
            List<DataRow> collect = ds.records().stream().filter(
                    map -> map.getString("Area1_").equals(area1))
                    .collect(Collectors.toList());

            double areaTotal = 0d, areaMonth = 0d;
            for (DataRow cdsTmp : collect) {
                // 区域年度任务
                areaTotal = cdsTmp.getDouble("AreaTotalTarget_");

                // 区域月度任务
                for (int i = beginMonth; i <= endMonth; i++) {
                    // Monthly columns are read by name; a report from March to May adds
                    // AreaTargetMonth3_, AreaTargetMonth4_ and AreaTargetMonth5_ of each matching
                    // row.
                    areaMonth += cdsTmp.getDouble(String.format("AreaTargetMonth%s_", i));
                }
            }

            // AreaTotalTarget_ is the annual figure from the last matching row, while
            // AreaMonthTotal_ is summed over all of them; with no match both are zero.
            dataSet.setValue("AreaTotalTarget_", areaTotal);
            dataSet.setValue("AreaMonthTotal_", areaMonth);

            String cusCode = dataSet.getString("CusCode_");

            collect.clear();
            // The same list is cleared and refilled for the customer targets, matched on CusCode_.
            collect.addAll(cusDs.records().stream().filter(
                    map -> map.getString("CusCode_").equals(cusCode))
                    .collect(Collectors.toList()));

            double cusTotal = 0d, cusMonth = 0d;
            for (DataRow cdsTmp : collect) {
                // 客户年度任务
                cusTotal = cdsTmp.getDouble("CusTotalTarget_");

                // 客户月度任务
                for (int i = beginMonth; i <= endMonth; i++) {
                    // Customer monthly targets are summed over the same month range through the
                    // CusTargetMonth columns.
                    cusMonth += cdsTmp.getDouble(String.format("CusTargetMonth%s_", i));
                }
            }

            dataSet.setValue("CusTargetTotal_", cusTotal);
            dataSet.setValue("CusMonthTotal_", cusMonth);

            // 客户年度任务达成率
            if (cusTotal != 0) {
                // The annual rate is net sales over the annual target as a percentage: Amount_
                // 6000, BackAmount_ 1000 and a target of 20000 give 25. With no target,
                // CusYearRate_ is left unset.
                dataSet.setValue("CusYearRate_", Utils.roundTo(((dataSet.getDouble("Amount_") - dataSet.getDouble("BackAmount_")) / cusTotal) * 100, -1));
            }
        }

    }

}
