package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.ErrorListException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    public boolean T5ImportBarCode() throws CusNotFindException, DataValidateException {
        String UPField = "";
        Variant Discount = new Variant();
        /* 判断单据类别 */
        DataRow headIn = this.dataIn().head();
        String tb = headIn.getString("TB_");
        /* 若为费用单 */
        if (tb.equals(TBType.AE.name())) {
            String CusCode = headIn.getString("DeptCode_");
            if ("".equals(CusCode)) {
                return this.fail("部门代码不允许为空！");
            }
        } else if (tb.equals(TBType.AB.name())) {
            String CusCode = headIn.getString("SupCode_");
            if ("".equals(CusCode)) {
                return this.fail("供应商代码不允许为空！");
            }
        } else {
            String CusCode = headIn.getString("CusCode_");
            if ("".equals(CusCode)) {
                return this.fail("客户代码不允许为空！");
            }
            // 根据客户代码查找对应价格代码
            UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        }

        // Rewind before the loop, since the head lookups above may have left the cursor past the
        // first row.
        dataIn().first();

        while (dataIn().fetch()) {
            // Type is re-checked per row; each barcode is priced through the branch that matches
            // the head's document type.
            if (tb.equals(TBType.AE.name())) {
                this.GetInputAEBarCode(dataIn().getString("Barcode_"), dataIn().getDouble("Num_"));
            } else if (tb.equals(TBType.AB.name())) {
                this.GetInputABBarCode(dataIn().getString("Barcode_"), dataIn().getDouble("Num_"));
            } else {
                this.GetInputBarCode(dataIn().getString("Barcode_"), UPField, dataIn().getDouble("Num_"),
                        Discount.getDouble());
            }
        }
        return true;
    }

    /*
     * 调整手动修改制令数量值(MakeNum_) 与库存联动
     */
    public boolean Save_ODMakeNum() throws ServiceException, DataException {
        ErrorListException err = new ErrorListException();
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_"); // 订单号
        int it = headIn.getInt("It_"); // 行号
        double newNum = headIn.getDouble("MakeNum_"); // 输入新的制令数量
        int planStatus = headIn.getInt("PlanStatus_"); // 保存行的作业状态

        MysqlQuery cdsTmp;
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo()); // 公司别
        f.byField("TBNo_", tbNo); // 订单号
        f.byField("It_", it); // 行号
        f.byField("Final_", 1); // 条件
        f.add("select * from %s", "OrdB"); // from的表
        cdsTmp = f.open(); // 打开查询

        if (!cdsTmp.eof()) {
            // Once goods have been received against this line, its production quantity is locked.
            DataValidateException.stopRun("此制令存在入库数量，不允许变更制令数量", cdsTmp.getDouble("InNum_") != 0);
            String partCode = cdsTmp.getString("PartCode_");// 零件编号
            double oldNum = cdsTmp.getDouble("MakeNum_");// 制令数量
            double num = cdsTmp.getDouble("Num_");// 订单数量

            // Characters 1 to 2 of the order number carry its document type; only orders numbered
            // as OD are held to all or nothing.
            if (TBType.OD.name().equals(Utils.copy(tbNo, 1, 2))) {
                /* 按订单生产时，制令数量只允许修改为订单数量，或修改为0！ */
                DataValidateException.stopRun("按订单生产时，制令数量只允许修改为订单数量，或修改为0！", newNum != num && newNum != 0);
            }

            /* 更新库存中的制令数量 */
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth()); // 设置账套日期 now

            /* 记录库存变动 */
            um.addBook(new StockTotalBook());

            MrpNumStockData data = um.add(new MrpNumStockData());// 排产数量数据
            data.setDate(new FastDate()); // 设置日期
            data.setPartCode(partCode); // 零件编号
            data.setCwCode(cdsTmp.getString("CWCode_")); // 当前入库仓别字段

            // 计算出改变数量
            if (newNum > oldNum) {
                /* 新数量大于旧数量，为增加，所以为正数 */
                data.setMakeNum(newNum - oldNum);
            } else {
                /* 旧数量大于新数量，为减少，所以为负数 */
                data.setMakeNum((oldNum - newNum) * -1);
            }
            // Stock is updated before the order line is saved, so a failure here leaves the line
            // unchanged.
            um.execute();

            // 更新订单明细
            cdsTmp.edit();
            cdsTmp.setValue("MakeNum_", newNum);
            cdsTmp.setValue("PlanStatus_", planStatus);
            cdsTmp.post();

            err.checkErrors();
            return true;
        }
        // Reached only when no finalised line matches this order number and line number.
        throw err.add("%s - %d 当前资料异常，请检查!", tbNo, it);
    }

    /*
     * 查询当前订单是否存在未审核的单据
     */
    public boolean search_ExistBC() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            return this.fail("错误的调用方式，销售订单单号不允许为空，请确认！");
        }
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        f.byParam("b.Final_=0"); // 条件
        f.byParam("h.Status_=0"); // 未审核

        f.add("select * from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.open();
        // Exist is true when any unfinalised detail line of an unapproved document refers to this
        // order.
        this.dataOut().head().setValue("Exist", !f.dataSet().eof());
        return true;
    }
    
    /*
     * 选择采购进货单,导入销售订单
     */
    public boolean ImportFromAB() throws CusNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        Variant Discount = new Variant();
        String SupCode = headIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            return this.fail("供应商代码不允许为空！");
        }
        String CWCode = headIn.getString("CWCode_");
        String CusCode = headIn.getString("CusCode_");
        if ("".equals(CusCode)) {
            return this.fail("客户代码不允许为空！");
        }
        if ("".equals(CWCode)) {
            return this.fail("仓别代码不允许为空！");
        }
        String CusTBNo = headIn.getString("ABNo_");
        if ("".equals(CusTBNo)) {
            return this.fail("进货单单号不允许为空");
        }
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsTmp, cdsArea = new MysqlQuery(this);
        /* 根据客户代码取得该客户的价格代码 */
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        // 查询客户区域控制
        boolean AreaControl = this.GetCusAreaControl(CusCode, cdsArea);
        /* 查询进货单明细及零件资料 */
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,");
        // The price column name comes from the customer's price code, so the cost price read here
        // changes with the customer.
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.%s as OriUP_,", UPField);
        f.add("pb.Unit1_,pb.Rate1_,pb.Num1_,pi.CWCode_,");
        // 查询客户所在区域是否允许销售
        if (AreaControl) {
            // Quoted values are escaped for backslash and single quote before being spliced into
            // the SQL text, since this call is not bound as a parameter.
            f.add("GetAreaSaleNew(N'%s', N'%s', pi.Code_, null, %d, N'%s') as AllowSale_,", this.getCorpNo(),
                    CusCode.replace("\\", "\\\\").replace("'", "''"), cdsArea.getInt("CusAreaControl_"),
                    cdsArea.getString("SalesArea_").replace("\\", "\\\\").replace("'", "''"));
        }
        f.add("pb.Remark_ ");
        f.add("from %s pb", "TranA2B");
        f.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        f.byField("pb.CorpNo_", this.getCorpNo());
        f.byField("pb.TBNo_", CusTBNo);
        f.byParam("pb.Final_ = 1");
        cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            if (AreaControl) {
                // Without area control every line is saleable; with it, only a function result of
                // exactly 1 allows the sale.
                this.dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            } else {
                this.dataOut().setValue("AllowSale_", true);
            }
            this.dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            // Goods price and original price both start from the customer's price field;
            // UPControl_ 0 leaves the line without price control.
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("Discount_", Discount.getDouble());
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("UPControl_", 0);
            // 目前库存
            this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), CWCode));
            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
        }
        return true;
    }

    /**
     * 销售订单金额分析
     */
    public boolean OrdAmountAnalysis() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,ci.ShortName_ as CusName,h.SalesCode_,h.WHCode_,");
        // 销售额
        f.add("h.TOriAmount_ as OriAmount_,");
        // 出货(已出货)
        f.add("(b.OutNum_*b.OriUP_) as OutAmount_,");
        // 完成(未出货)
        f.add("(case when b.Finish_=2 then (b.Num_-b.OutNum_) else 0 end)*b.OriUP_ as FinishAmount_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        // 排序
        f.setOrderText("order by h.TBDate_ desc");
        // 打开查询
        f.open();

        f.dataSet().first();
        while (f.dataSet().fetch()) {
            // Joined rows come one per order line, so the first line of an order copies the header
            // and later lines only add their shipped and finished amounts.
            if (!this.dataOut().locate("TBNo_", f.dataSet().getString("TBNo_"))) {
                // 订单不存在就新增一条
                this.dataOut().append().current().copyValues(f.dataSet().current());

                // 销售编码找销售名称
                String salesCode = f.dataSet().getString("SalesCode_");
                this.dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else {
                // 累加并赋值
                this.dataOut().setValue("OutAmount_",
                        this.dataOut().getDouble("OutAmount_") + f.dataSet().getDouble("OutAmount_"));
                this.dataOut().setValue("FinishAmount_",
                        this.dataOut().getDouble("FinishAmount_") + f.dataSet().getDouble("FinishAmount_"));
            }
            // 等于销售额-已出货-未出货
            this.dataOut().setValue("NotFinishAmount_",
                    this.dataOut().getDouble("OriAmount_") - this.dataOut().getDouble("OutAmount_")
                            - this.dataOut().getDouble("FinishAmount_"));
        }
        return true;
    }

    public boolean OrdOwnSearch() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // One day is added to the end date so orders on the last chosen day, including ones
            // with a time part, fall inside the range.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                            "c.ShortName_", },
                    headIn.getString("SearchText_"));
        // 模糊查询的输入需转义后再拼入语句
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("OweDate_From"))
            f.byBetween("h.LastOutDate_", headIn.getFastDate("OweDate_From"),
                    headIn.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        Variant ADay = new Variant();
        // 是否验证隐藏历史预交数据
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // With history hiding on, orders older than ADay days before today are left out; ADay
            // 30 keeps only the last 30 days.
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Filtering by AppUser_ applies only when the show-all-customers option is on.
        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }

        // 用户授权（客户）
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" + " left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        
        if (headIn.hasValue("CusPurNo_")) {
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Process_")) {
            // Process_ 3 is not a stored state but means every order whose progress is below 2 and
            // whose status is not negative.
            if (headIn.getInt("Process_") == 3) {
                // 查询进度小于2的单据
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 用户授权（零件）
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" + " left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));

        // Only unfinished lines that still have quantity left to ship count toward the open
        // quantity.
        f.byParam("b.Finish_=0");
        f.byParam("b.Num_-b.OutNum_>0");
        if (headIn.hasValue("OweStatus_"))
            if (headIn.getInt("OweStatus_") == 0)
                // 满足欠量
                f.byParam("ps.Stock_>=Num_");
            else
                // 不满足欠量
                f.byParam("ps.Stock_<Num_");

        // 显示字段
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,");
        f.add("sum(b.Num_) as ODNum_,sum(b.OutNum_) as OutNum_,sum(b.Num_-b.OutNum_) as Num_,");
        f.add("sum(b.RetNum_) as RetNum_,");
        // OweNum_ is the open quantity minus stock, floored at 0: open 10 with stock 4 gives 6,
        // open 3 with stock 8 gives 0.
        f.add("(case when sum(b.Num_-b.OutNum_)-ps.Stock_<0 then 0 else sum(b.Num_-b.OutNum_)-ps.Stock_ end) as OweNum_");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        // Grouping by part merges all open order lines of one part, so Num_ and OweNum_ are totals
        // per part across the matched orders, not per order.
        f.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_ having sum(b.Num_-b.OutNum_)>0 order by b.PartCode_");
        // 打开查询
        MysqlQuery cdsTmp = f.openReadonly();

        while (cdsTmp.fetch()) {
            // 如果勾选不显示未欠量
            // 欠量不大于0的删除
            if (headIn.getBoolean("oweNumBeZero") && cdsTmp.getDouble("OweNum_") <= 0) {
                // Deleting on a read-only dataset only drops the row from the in-memory result
                // sent back, never from the database; rows with OweNum_ at or below 0 disappear
                // only when the caller sets oweNumBeZero.
                cdsTmp.delete();
            }
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

}
