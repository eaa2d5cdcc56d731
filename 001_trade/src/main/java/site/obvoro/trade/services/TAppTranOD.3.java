package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UrlRecord;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 销售订单服务
 */
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    /**
     * 根据在线订货单生成销售订单
     */
    public boolean importFromOE() throws DataValidateException, WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，在线订货单号不允许为空！", "".equals(tbNo));

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTmp1 = new MysqlQuery(this);
            cdsTmp1.add("select * from %s ", "OrdH");
            cdsTmp1.add("where CorpNo_='%s' and CusOrdNo_='%s' and Status_<>-1", this.getCorpNo(),
                    tbNo.replace("\\", "\\\\").replace("'", "''"));
            cdsTmp1.open();
            if (!cdsTmp1.eof()) {
                return this.fail("此单已被抛转成销售订单，不允许重复操作！");
            }

            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("TBNo_", tbNo);
            f2.add("select * from %s ", "TranDEH");
            f2.open();

            MysqlQuery cdsTranH = f2.open();
            DataValidateException.stopRun("在线订货单不存在！", cdsTranH.eof());
            this.dataOut().head().copyValues(cdsTranH.current());
            cdsTranH.edit();
            cdsTranH.setValue("Process_", 1); // 已生成销售订单
            cdsTranH.post();

            BuildQuery f3 = new BuildQuery(this);
            f3.byField("b.CorpNo_", this.getCorpNo());
            f3.byField("b.TBNo_", tbNo);
            f3.add("select b.*,");
            f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_,pi.Used_,pi.CWCode_");
            f3.add("from %s b", "TranDEB");
            f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
            MysqlQuery cdsTranB = f3.open();
            this.dataOut().appendDataSet(cdsTranB);
            this.dataOut().first();

            // 取每个商品的当前库存量
            boolean available = AvailableStockOption.isOn(this);
            while (this.dataOut().fetch()) {
                // 校验商品是否已被停用
                if (this.dataOut().getInt("Used_") == 2)
                    throw new DataValidateException(String.format("商品 %s[%s]已被停用，不允许生成销售订单！",
                            this.dataOut().getString("PartCode_"),
                            this.dataOut().getString("Desc_") + "," + this.dataOut().getString("Spec_")));

                if (available) {
                    this.dataOut().setValue("Stock_", GetStockDetail.getAvaiNum(this, this.dataOut().getString("PartCode_"), this.dataOut().getString("CWCode_")));
                } else {
                    this.dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, this.dataOut().getString("PartCode_"), this.dataOut().getString("CWCode_")));
                }
            }

            // 发消息
            String corpNo, cusCorpNo;
            corpNo = cdsTranH.getString("CorpNo_");
            cusCorpNo = cdsTranH.getString("CusCorpNo_");
            String userCode = cdsTranH.getString("AppUser_");
            String tempCorp = userCode.substring(0, 6);
            // 下单账号属于本公司时，改为通知客户公司的管理员
            if (tempCorp.equals(getCorpNo())) {
                userCode = UserTool.getManageUserCode(this, cusCorpNo);
            }
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String shortName = OurInfoList.getShortName(corpNo);
            queue.setSubject("在线采购单【%s】已被上游【%s】接收", tbNo, shortName);
            queue.append("单据日期：%s ", cdsTranH.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append("订货单号：%s ", tbNo);
            queue.append("<br />");
            queue.append("总金额：%s ", cdsTranH.getDouble("TOriAmount_", -2));
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            queue.append("订货说明：%s", "".equals(remark) ? "(空)" : remark);
            queue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName("点击查看").setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
            queue.append(
                    String.format("订货明细：<a href=\"%s\">%s</a>", url.getUrl(), url.getName()));
            queue.send(this);

            // 记录操作日志
            String tempStr = String.format("%s 将在线订货单【%s】生成销售订单", this.getUserCode(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
            
            //添加日志信息
            String tranNo = cdsTranH.getString("TBNo_");
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), tranNo);
            mongo.open();
            DataSet dataLog = new DataSet();
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", this.getCorpNo());
                mongo.setValue("tbNo_", tranNo);
            } else {
                mongo.edit();
                dataLog.appendDataSet(mongo.getChildDataSet("message_"));
            }
            dataLog.append();
            dataLog.setValue("time_", new Datetime());
            dataLog.setValue("userCode_", this.getUserCode());
            dataLog.setValue("userName_", this.getUserCode());
            String bookName = OurInfoList.getShortName(corpNo);
            tempStr = String.format("供应商【%s】已接收您的订单，正在备货", bookName);
            dataLog.setValue("content_", tempStr);
            mongo.setChildDataSet("message_", dataLog);
            mongo.post();

            tx.commit();
        }

        return true;
    }

    /**
     * 复制订单信息
     * in: CusCode_、CWCode_、TBNo_
     */
    public boolean CopyFromCusOD() throws CusNotFindException, DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        Variant Discount = new Variant();
        String CusCode = headIn.getString("CusCode_");
        String cwCode = headIn.getString("CWCode_");

        // 被复制的订货单
        String CopyODNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(CusCode));
        DataValidateException.stopRun("仓别代码不允许为空！", Utils.isEmpty(cwCode));
        DataValidateException.stopRun("被复制的订单编号不允许为空！", Utils.isEmpty(CopyODNo));

        boolean cwCtrl = EnableTranDetailCW.isOn(this);

        // 获取客户适用的单价字段
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);
        if (Discount.getDouble() == 0) {
            Discount.setValue(1.0);
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyODNo);
        f.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,");
        f.add("pi.%s as OriUP_,", UPField);
        f.add("pi.UPControl_ from %s b ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
                "PartInfo");
        MysqlQuery cdsTmp = f.open();

        // 将商品信息添加至当前dataOut中
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("Discount_", Discount.getDouble());
            this.dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            this.dataOut().setValue("BoxOriUP_", cdsTmp.getString("BoxOriUP_"));
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_") / Discount.getDouble());
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // TODO 当前这里只处理一个仓别进行查询库存，无法满足多仓库存的获取，这里要改一种方式
            this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this,
                    cdsTmp.getString("PartCode_"), !cwCtrl ? cwCode : cdsTmp.getString("CWCode_")));

            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            this.dataOut().post();
        }

        return true;
    }

    /**
     * 条码录单
     * in: CusCode_、Barcode_、CWCode_(可选)
     */
    public boolean InputFromBarcode() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        Variant Discount = new Variant();
        Variant GetLastUP = new Variant();

        DataRow headIn = this.dataIn().head();
        String CusCode = headIn.getString("CusCode_");
        String Barcode = headIn.getString("Barcode_");

        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(CusCode));

        //获取客户适用的单价字段
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);

        // 条码拼入查询条件前先转义
        String safeBarcode = Barcode.replace("\\", "\\\\").replace("'", "''");
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'", safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        //客户编码
        GetCusProductPrice price = new GetCusProductPrice(this, CusCode);
        //是否获取历史价格
        if (GetLastUP.getBoolean()) {
            cdsTmp.forEach((row) -> {
                //处理商品与历史价格的映射关系
                price.prepare(row.getString("Code_"));
            });
        }

        // 为只找到一条记录时处理
        if (cdsTmp.size() == 1) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));

            // 扫描的是箱码时，数量取每箱数量
            if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                this.dataOut().setValue("Num_", cdsTmp.getDouble("BoxNum_"));
            } else {
                this.dataOut().setValue("Num_", 1);
            }
            this.dataOut().setValue("SpareNum_", 0);
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            if (GetLastUP.getBoolean()) {
                //获取该商品与客户相绑定的历史价格(上次售价)
                double LastUP = (price.of(cdsTmp.getString("Code_"))).orGetLastPrice().get();
                if (LastUP == 0) {
                    this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    this.dataOut().setValue("Discount_", Discount.getDouble());
                } else {
                    this.dataOut().setValue("OriUP_", LastUP);
                    if (this.dataOut().getDouble("GoodUP_") != 0) {
                        this.dataOut().setValue("Discount_", Utils.roundTo(LastUP / this.dataOut().getDouble("GoodUP_"), -4));
                    } else {
                        this.dataOut().setValue("Discount_", Discount.getDouble());
                    }
                }
            } else {
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                this.dataOut().setValue("Discount_", Discount.getDouble());
            }
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            //TODO 当前这里只处理一个仓别进行查询库存，无法满足多仓库存的获取，这里要改一种方式
            if (headIn.hasValue("CWCode_")) {
                this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
        }

        return true;
    }

    /**
     * 提供采购订单明细到采购入货服务
     */
    public boolean Search_ODToDA() throws SupNotFindException {
        DataRow headIn = this.dataIn().head();

        // 供应商
        String supCode = headIn.getString("SupCode_");
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                .orElseThrow(() -> new SupNotFindException(supCode));
        double discount = supInfo.getDiscount_();
        ReportOptions app = new ReportOptions(this);

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("isMK")) {
            f.byField("H.TB_", TBType.MK.name());
        } else {
            f.byField("H.TB_", TBType.OD.name());
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("H.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("B.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.Remark_"},
                    headIn.getString("SearchText_"));
        f.byField("H.Final_", 1);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Remark_,B.OutNum_,B.CWCode_,B.OutDate_,");
        f.add("B.Unit_,B.Num_,B.SpareNum_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.InUP_,pi.UPControl_,");
        f.add("B.MakeNum_,B.Num_ as PurNum_,H.ManageNo_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdB");
        f.add("inner join %s pi on H.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        f.setOrder("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();

        // 输出订单明细及库存、单价
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(cdsTmp.current());
            this.dataOut().setValue("Stock_",
                    GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
            if (showInUP) {
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("InUP_"));
                this.dataOut().setValue("Discount_", discount);
                this.dataOut().setValue("InUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * discount, -4));
            } else {
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("Discount_", 0);
                this.dataOut().setValue("InUP_", 0);
            }

            // 委外采购加工时，提供带出已委外采购的数量
            if (headIn.hasValue("isMK")) {
                // 已委外采购的数量
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
                SqlWhere where = ds.addWhere();
                where.eq("b.CorpNo_", this.getCorpNo());
                where.eq("b.ODNo_", cdsTmp.getString("TBNo_"));
                where.eq("b.ODIt_", cdsTmp.getString("It_"));
                where.eq("b.PartCode_", cdsTmp.getString("PartCode_"));
                where.eq("h.Status_", 1);
                where.build();
                ds.openReadonly();

                this.dataOut().setValue("DBNum_", ds.getDouble("Num_"));
                this.dataOut().setValue("PurNum_", cdsTmp.getDouble("MakeNum_") - ds.getDouble("Num_"));
            }
        }

        return true;
    }
}
