package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    // 查询指定商品未结案的销售订单明细
    public boolean OrdOwnDetail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is moved one day later so orders dated on the To day itself still match,
            // e.g. 2024-01-01..2024-01-31 becomes 2024-01-01..2024-02-01. When TBDate_From is
            // given, TBDate_To must be given too.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byParam("b.Finish_=0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                            "c.ShortName_" },
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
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

        // isHideHistoryData fills ADay with the number of days to keep. With ADay=90, only orders
        // dated on or after today minus 90 days are listed.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) // 隐藏历史数据
            f.byParam(String.format("(h.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));

        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        if (headIn.hasValue("CusPurNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Process_")) {
            // Process_=3 is a combined filter, Process_ below 2 with a non-negative Status_, not a
            // literal match. Any other value is matched exactly.
            if (headIn.getInt("Process_") == 3) {
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        // The trailing numbers are the column positions of each select fragment. Keep them in step
        // when columns are added or moved.
        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,");// 0-3
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,");// 4-9
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,");// 10-15
        f.add("b.Num1_,b.Num_,b.SpareNum_,b.OutNum_,b.SpareOut_,ps.PurNum_,");// 16-21
        f.add("(b.Num_-b.OutNum_) as NotFNum_,h.CusOrdNo_ as CusPurNo_,b.CusPurIt_,");// 22-24
        f.add("b.Finish_,b.OriUP_,b.OriAmount_,h.AppUser_,ps.Stock_,ps.AvaiStock_,ps.OrdNum_ ");// 25-31
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        // The query is read-only. NotAmount_ and SalesName_ are only added to the rows in memory
        // and are never written back.
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // The open amount is recomputed from the unshipped quantity. For example, NotFNum_ 10
            // times OriUP_ 2.5 gives 25.
            cdsTmp.setValue("NotAmount_", cdsTmp.getDouble("NotFNum_") * cdsTmp.getDouble("OriUP_"));// 金额重算
            // 根据员工编号返回员工名称
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
        }

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    /**
     * 获取商品的替用料
     */
    public boolean getPartCodeReplace() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        DataRow headIn = this.dataIn().head();
        Variant Discount = new Variant();// 客户定价折扣
        Variant GetLastUP = new Variant();// 是否取客户最后成交价

        final ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // 是否显示出货价
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        // 找出此料所对应的型号
        String PartCode = headIn.getString("PartCode_");
        String Model = getPartCodeToModel(PartCode);
        // An empty model code means the part has no substitutes, and the service stops here.
        DataValidateException.stopRun(String.format("商品 %s 没有替用商品！", PartCode), "".equals(Model));

        // 客户代码
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));

        // 客户定价类型
        SalesUnitPriceField upf = new SalesUnitPriceField(this);

        // This picks the price column for this customer and also fills Discount and GetLastUP,
        // which are used further down. The returned name is placed directly into the select list
        // as a column.
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byField("pi.ModelCode_", Model);
        // Escaped the same way as escapeLiteral, so the requested part itself is left out of its
        // own substitute list.
        f.byParam(String.format("pi.Code_<>'%s'",
                PartCode.replace("\\", "\\\\").replace("'", "''")));// 商品编号不包含
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");// 0-4
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");// 5-7
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");// 8-9
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);// 10-11
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");// 12-16
        f.add("from %s pi ", "PartInfo");
        // Converting to GBK sorts Chinese text by its GBK order rather than by the column's own
        // collation.
        f.setOrderText(
                "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();

        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Prices are prepared for all codes at once before the loop. This is done only when last
        // prices will actually be read.
        if (ShowOutUP && GetLastUP.getBoolean()) {
            cdsTmp.forEach(row -> price.prepare(row.getString("Code_")));
        }

        for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
            this.dataOut().append();
            dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            // 是否显示出货价
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // 取客户最后一笔成交价，为0时按折扣计算
                if (GetLastUP.getBoolean()) {
                    double LastUP = price.of(cdsTmp.getString("Code_")).orGetLastPrice().get();
                    // If there is no last transaction price, this falls back to the list price
                    // times the customer discount. For example, 100 * 0.9 gives 90, rounded to 4
                    // decimals.
                    if (LastUP == 0) {
                        dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));// 出货价
                        // This overwrites the value set on the line above, so only the discounted
                        // price is kept.
                        dataOut().setValue("OriUP_",
                                Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));// 给客户的折扣价
                        dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                    } else {
                        dataOut().setValue("OriUP_", LastUP);
                        // The discount is derived as last price over list price, e.g. 85 / 100
                        // gives 0.85 at 2 decimals. A zero list price falls back to the customer
                        // discount to avoid dividing by zero.
                        if (dataOut().getDouble("GoodUP_") != 0)
                            dataOut().setValue("Discount_", Utils.roundTo(LastUP / dataOut().getDouble("GoodUP_"), -2));// 折扣
                        else
                            dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                    }
                } else {
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));// 出货价
                    // As above, the second setValue replaces the plain list price with the
                    // discounted one.
                    dataOut().setValue("OriUP_",
                            Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));// 给客户的折扣价
                    dataOut().setValue("Discount_", Discount.getDouble());// 折扣
                }
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // With CWCode_, stock is read for that warehouse only. Without it, stock is summed
            // over all warehouses of the company.
            if (headIn.hasValue("CWCode_")) {
                // 指定仓库汇总
                dataOut().setValue("Stock_",
                        GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                // 全仓汇总
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("Code_")));
            }
        }

        return true;
    }

    /**
     * 找出此料所对应的型号
     *
     * @throws PartNotFindException
     */
    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        // Callers treat an empty model as "no substitutes". A part that is not found raises
        // PartNotFindException instead.
        return item.getMarque_();
    }

    public boolean update_outdate() throws WorkingException {
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        MysqlQuery cdsOrdB = new MysqlQuery(this);

        // 启动事务，开始修改单据
        try (Transaction tx = new Transaction(this)) {
            dataIn().first();
            while (dataIn().fetch()) {
                // 修改订单交期
                cdsOrdB.clear();
                // Only lines with Final_=1 get a new delivery date. Other lines are left unchanged
                // without any error.
                cdsOrdB.add(
                        "select * from %s where CorpNo_='%s'and Final_=1 and TBNo_='%s' and It_=%d",
                        "OrdB", getCorpNo(), escapeLiteral(dataIn().getString("TBNo_")), dataIn().getInt("It_"));
                cdsOrdB.open();
                if (!cdsOrdB.eof()) {
                    cdsOrdB.edit();
                    cdsOrdB.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    cdsOrdB.post();
                    String tempStr = String.format("%s 在 %s 变更%s-%d交期 ", getUserCode(), new Datetime(),
                            dataIn().getString("TBNo_"), dataIn().getInt("It_"));
                    HistoryLevel.Month3.append(this, tempStr);
                }

                // 修改整单交期
                cdsOrdH.clear();
                cdsOrdH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ",
                        "OrdH", getCorpNo(), escapeLiteral(dataIn().getString("TBNo_")));
                cdsOrdH.open();
                if (!cdsOrdH.eof()) {
                    // The new date is checked against the order date before the header is edited.
                    // Throwing here skips tx.commit, so line changes already posted in this
                    // transaction are not committed.
                    if (dataIn().getFastDate("OutDate_").compareTo(cdsOrdH.getFastDate("TBDate_")) < 0)
                        throw new WorkingException("订单交期小于此单的单据日期，不允许执行！");
                    cdsOrdH.edit();
                    cdsOrdH.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    // SyncStatus_ is set back to 0 whenever the header's delivery date changes.
                    cdsOrdH.setValue("SyncStatus_", 0);
                    cdsOrdH.post();
                }
            }

            // 上传ERP
            SyncERP sync = new SyncERP(this);
            // The upload runs before commit. If it throws, none of the date changes are committed.
            sync.upload(dataIn(), "UpOutDate", dataIn());

            tx.commit(); // 提交所有修改
        }

        return true;
    }

    public boolean updateOrdBCurStock() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单据编号不允许为空！", tbNo, "");

        boolean stockOption = AvailableStockOption.isOn(this);
        // The lock key is company plus order number, so only calls on the same order wait for each
        // other.
        final String key = String.join(".", getCorpNo(), tbNo);
        // 锁定此单，10秒内未取得锁则不更新
        try (Locker lock = new Locker("TAppTranOD.updateOrdBCurStock", key)) {
            // The wait is 10000 ms. If the lock is not obtained, nothing is updated and the method
            // still returns true.
            if (lock.requestLock("updateStock", 10000)) {
                EntityMany<Ordb> entityMany = EntityMany.open(this, Ordb.class, tbNo);
                entityMany.forEach(item -> {
                    // The company option decides whether CurStock_ holds available stock or
                    // on-hand stock for the line's warehouse.
                    if (stockOption) {
                        item.setCurStock_(GetStockDetail.getAvaiNum(this, item.getPartCode_(), item.getCWCode_()));
                    } else {
                        item.setCurStock_(GetStockDetail.getStockNum(this, item.getPartCode_(), item.getCWCode_()));
                    }
                    item.post();
                });
            }
        }
        return true;
    }

    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // 取出表头数据
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "OrdH", getCorpNo(), escapeLiteral(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        dataOut().head().copyValues(cdsTranH.current());

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "OrdB");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeLiteral(tbNo));
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();

        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * 按客户商品价格重新取得单身各行的单价、标准价与折扣
     */
    public boolean RepairTranOD_OriUP()
            throws NumberFormatException, PartNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        DataRow headIn = this.dataIn().head();// 表头
        DataSet dataIn = this.dataIn();// 表体

        // 找出是否存在客户单价设置
        String cusCode = headIn.getString("CusCode_");

        // 取客户商品价格
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // All part codes are prepared in one pass so the loop below only reads prepared prices.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        dataIn.first();
        while (dataIn.fetch()) {
            ProductPrice productPrice = price.of(dataIn.getString("PartCode_"));
            // The price is taken from the first source that yields one, in the order shown. The
            // result can still be 0.
            double oriUP = productPrice.orGetCCPrice(0).orGetLastPrice().orGetBasePrice().get();

            dataOut().append();
            dataOut().setValue("It_", dataIn.getInt("It_"));// 行号
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());

            // Discount is the unit price over the standard price, formatted with "0.##", e.g.
            // 83.333 / 100 gives 0.83. If either price is zero, it is set to 1.
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataOut().getDouble("GoodUP_")));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }

    public boolean saveRemarkB() throws WorkingException {
        DataSet dataIn = this.dataIn();

        String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s ", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), escapeLiteral(tbNo));
        dsH.open();
        // The customer on the order header decides which customer-part record receives the
        // remarks.
        if (dsH.eof()) {
            throw new WorkingException("未找到销售订单：" + tbNo);
        }
        String cusCode = dsH.getString("CusCode_");

        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            String remark = dataIn.getString("Remark_");

            // 保存单身的商品备注
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s ", "OrdB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s ", getCorpNo(), escapeLiteral(tbNo), it);
            dsB.open();

            // 找不到记录，跳出返回错误
            if (dsB.eof()) {
                // Lines posted earlier in this loop keep their new remark when a later line is
                // missing.
                throw new WorkingException(String.format("订单 %s-%s 不存在，无法保存单身备注", tbNo, it));
            }
            String partCode = dsB.getString("PartCode_");

            dsB.edit();
            dsB.setValue("Remark_", remark);
            dsB.post();

            // 同步备注至客户商品备注
            MongoQuery dsMongo = new MongoQuery(this);
            dsMongo.add("select * from %s ", MongoTable.getCusPart());
            dsMongo.add("where corpNo_='%s' ", getCorpNo());
            dsMongo.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
            dsMongo.open();
            // This is an upsert: a customer-part record is created keyed by company, customer and
            // part if none exists. Either way, the line's remark overwrites remark_.
            if (dsMongo.eof()) {
                dsMongo.append();
                dsMongo.setValue("corpNo_", getCorpNo());
                dsMongo.setValue("cusCode_", cusCode);
                dsMongo.setValue("partCode_", partCode);
            } else {
                dsMongo.edit();
            }
            dsMongo.setValue("remark_", remark);
            dsMongo.post();
        }

        return true;
    }

    /**
     * Backslashes are doubled first, then single quotes, for values placed inside single-quoted
     * SQL literals. A null value throws.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
