package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.ErrorListException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * Service methods for member sales totals, repair of unconfirmed BE documents, and the temporary
 * scan tables (scanbe_head / scanbe_detail) filled from the terminal. Prototype scope gives each
 * request its own instance, since the methods work on this instance's dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {
    /**
     * Relies on downloadDetail_VipSalesTotal filling dataOut with one row per member. The totals
     * are summed over those rows before any sort, so they do not depend on row order.
     */
    public boolean Download_VipSalesTotal() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_VipSalesTotal(allowViewProfit);
        double num = 0;
        double backNum = 0;
        double amount = 0;
        double backAmount = 0;
        double costAmount = 0;
        dataOut().first();
        while (dataOut().fetch()) {
            num += dataOut().getDouble("Num_");
            backNum += dataOut().getDouble("BackNum_");
            amount += dataOut().getDouble("Amount_");
            backAmount += dataOut().getDouble("BackAmount_");
            costAmount += dataOut().getDouble("CostAmount_");
        }
        // An unrecognised Sort value leaves the rows in the order the detail step produced them.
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
        // The total row is only appended when there is at least one detail row, so an empty result
        // stays empty and never carries a lone "合计" line.
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("Name_", "合计：");
            dataOut().setValue("Num_", num);
            dataOut().setValue("BackNum_", backNum);
            dataOut().setValue("Amount_", amount);
            dataOut().setValue("BackAmount_", backAmount);

            // Cost, profit and profit rate on the total row are written only for users allowed to
            // see profit, the same gate the detail rows use.
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", costAmount);
                dataOut().setValue("Profit_", amount - backAmount - costAmount);
                // Profit rate is based on net sales (amount minus returns), rounded to one
                // decimal. For example, amount 1000, returns 200 and cost 600 give profit 200 and
                // rate 200 / 800 * 100 = 25.0. When net sales are zero, the rate is left unset
                // rather than divided by zero.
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
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        String vipcode = headIn.getString("Code_");
        // An unknown card number fails the call before any query runs.
        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, vipcode).orElse(null);
        if (vipcard == null) {
            return this.fail("您输入的会员卡号不存在，请核查!");
        }
        dataOut.head().setValue("VipName_", vipcard.getName_());
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // 查询
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("H.CorpNo_", getCorpNo());
        // The date range applies only when TBDate_From is given. TBDate_To is read along with it
        // without its own check.
        if (headIn.hasValue("TBDate_From"))
            f2.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // BE and AI documents are both counted. In the select below, AI rows have quantity, amount
        // and cost negated, so they net against BE sales in the sums.
        f2.byParam("H.TB_='BE' or H.TB_='AI'");
        f2.byField("H.CardNo_", headIn.getString("Code_"));
        // Without the "show all customers" option, the user sees only documents where they are the
        // salesperson.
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
        // When history hiding is on, ADay receives the number of days, and documents dated before
        // today minus that many days are excluded.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f2.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Only confirmed (Final_) detail lines are listed.
        f2.byField("B.Final_", true);
        f2.add("select B.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,");
        if (allowViewProfit) {
            f2.add("case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f2.add("else B.Num_*B.CostUP_ end as CostAmount_,");
        }
        // The quantity counted is Num_ minus SpareNum_, and the amount is that net quantity times
        // OriUP_. Cost, by contrast, uses the full Num_.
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
                // Per-line profit is rounded to two decimals. Lines with a zero amount get no
                // rate, which avoids dividing by zero.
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

    public boolean RepairBE() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        ErrorListException err = new ErrorListException();
        String TBNo = headIn.getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select * from %s", "TranB2H");
        f.open();
        // Only an existing, unconfirmed document is repaired by deleting its account book entries.
        // A confirmed document or a missing number is reported as an error. All errors are
        // collected and raised together by checkErrors.
        if (!f.dataSet().eof()) {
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
        DataRow headIn = dataIn().head();
        String tb = headIn.getString("TB_"); // 单据类别不允许为空
        // stopRun throws when the condition is true, which rejects an empty document type.
        DataValidateException.stopRun("单据类别不允许为空！", "".equals(tb));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        if (headIn.hasValue("SearchText_"))
            f.byField("CusName_", headIn.getString("SearchText_"));
        f.add("select UID_,CusName_,AppDate_,AppUser_,Type_ from %s", "scanbe_head");
        f.setOrderText("order by AppDate_");
        MysqlQuery ds = f.open();
        // An empty result stops with a message asking the user to import from the terminal first.
        // An empty list is never returned.
        DataValidateException.stopRun("当前还没有从智能终端导入的商品，请您先从智能终端导入后再执行此操作！", ds.eof());
        // The names are looked up from user codes. UpdateUser_ and SalesCode_ are not in the
        // select list above, so those lookups get whatever the dataset returns for absent fields.
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", UserList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", UserList.getName(updateUser));
            String salesCode = ds.getString("SalesCode_");
            ds.setValue("SalesName", UserList.getName(salesCode));
            // This runs one count query per header row.
            ds.setValue("Count", getScanCount(ds.getInt("UID_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    private int getScanCount(int uid) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Count from %s", "scanbe_detail");
        ds.add("where CorpNo_='%s' and PID_=%d", getCorpNo(), uid);
        ds.open();
        return ds.getInt("Count");
    }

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
        // The head is looked up by company, type and customer name, so repeated calls with the
        // same name reuse the existing row and return its UID_. Only the first call inserts.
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
        // On insert, UID_ is read back after post, so it must be generated by the table.
        dataOut().head().setValue("UID_", ds.getValue("UID_"));
        return true;
    }

    //字段：UID_,TB_,Barcode_,PartCode_,Num_,Type_
    public boolean saveTempBarcode() {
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

        // The quantity defaults to 1 when Num_ is absent. When the scanned barcode is the box
        // code, the quantity is multiplied by BoxNum_. For example, Num_ 3 with BoxNum_ 12 gives
        // 36.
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
        // A row is unique per head, barcode and part, so scanning the same code again adds to
        // Num_. The unit price is fixed on the first scan only.
        if (ds3.eof()) {
            ds3.append();
            ds3.setValue("CorpNo_", getCorpNo());
            ds3.setValue("PID_", uid);
            ds3.setValue("Barcode_", barcode);
            ds3.setValue("PartCode_", partCode);
            ds3.setValue("Num_", num);
            // The price source depends on the document type: AE uses InUP_ and BE uses ListUP_.
            // Any other type uses OutUP_ when Type_ is "0" and OutUP2_ otherwise.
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
            // AllowDiscount_ is not in the select list above.
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            //显示数量的录入人名
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", UserList.getName(appUser));
            if (headIn.hasValue("CusCode_")) {
                //获取客户类别
                String CusCode = headIn.getString("CusCode_");
                //读取单价字段、折让率
                Variant Discount = new Variant();
                // GetUPFieldByCusCode returns which price field applies to the customer, and fills
                // Discount with the multiplier.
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
                    // For an unknown price field only a message is set. OriUP_ is left unset, and
                    // the loop continues with the next line.
                    this.setMessage("客户单价类别错误，请核对！");
                }
                // GoodUP_ keeps the undiscounted price. OriUP_ becomes that price times the
                // discount, rounded to four decimals. For example, 10.00 at 0.85 gives 8.5.
                dataOut().setValue("GoodUP_", dataOut().getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
            } else {
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                dataOut().setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsTmp.getDouble("OutUP2_"));
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("ListUP_", cdsTmp.getDouble("ListUP_"));
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // With a warehouse code, the stock shown is that warehouse's. Without one, it is the
            // company total.
            if (headIn.hasValue("CWCode_")) {
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    public boolean deleteScanOneDetail() {
        DataRow row = dataIn().head();
        // This method reads the keys UID and PartCode, without the trailing underscore the other
        // methods use.
        String uid = row.getString("UID");
        String partCode = row.getString("PartCode");
        if ("".equals(uid)) {
            return fail("UID不允许为空！");
        }

        //删除该商品的扫描明细
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byField("PID_", uid);
        // An empty PartCode is still used as a filter, so it matches only rows whose part code is
        // empty.
        f2.byField("PartCode_", partCode);
        f2.add("select * from %s", "scanbe_detail");
        MysqlQuery ds2 = f2.open();
        // This deletes every row for the part under this head, whatever barcode each row has.
        while (ds2.fetch()) {
            ds2.delete();
        }
        return true;
    }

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
        // An empty part code returns every line under the head.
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


}
