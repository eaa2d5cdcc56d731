package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.WebMethod;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.services.SelectProduct_forOrd;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class TAppTranOD extends CustomService {

    private void GetInputBarCode(String Barcode, String UPField, Double Num,
            Double Discount) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                + "pi.Barcode_='%s' or pi.OldBarcode_='%s'", sqlBarcode, sqlBarcode,
                sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_", Num);
                }
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                this.dataOut().setValue("OriUP_", Utils.roundTo(
                        cdsTmp.getDouble("OriUP_") * Discount, -4));
                this.dataOut().setValue("Discount_", Discount);
                this.dataOut().setValue("UPControl_",
                        cdsTmp.getInt("UPControl_"));
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
            } else {
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_",
                            Num + 1);
                }
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }

    private void GetInputABBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                        + "pi.Barcode_='%s' or pi.OldBarcode_='%s'", sqlBarcode,
                sqlBarcode,
                sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.InUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));

                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_", Num);
                }
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                this.dataOut().setValue("OriUP_", Utils.roundTo(
                        cdsTmp.getDouble("OriUP_") * 1, -4));
                this.dataOut().setValue("UPControl_",
                        cdsTmp.getInt("UPControl_"));
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
            } else {
                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("Num_",
                            Num + this.dataOut().getDouble("Num_"));
                } else {
                    this.dataOut().setValue("Num_",
                            Num + 1);
                }
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else {
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }


    private void GetInputAEBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;//是否显示进价
        f.byField("pi.CorpNo_", this.getCorpNo());
        // 转义条码中的引号与反斜杠，防止拼接SQL注入
        String sqlBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or "
                        + "pi.Barcode_='%s' or pi.OldBarcode_='%s' or pi.code_='%s'", sqlBarcode,
                sqlBarcode,
                sqlBarcode, sqlBarcode, sqlBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_ as OriUP_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 记录是否已存在，
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                // 判断，扫描的是大包装还是普通标签的


                if (cdsTmp.getString("BoxCode_").equals(Barcode)) {
                    this.dataOut().setValue("NewStock_",
                            Num + this.dataOut().getDouble("NewStock_"));
                } else {
                    this.dataOut().setValue("NewStock_", Num);
                }

                if (headIn.hasValue("CWCode_")) {
                    this.dataOut().setValue("CurStock_",
                            GetStockDetail.getStockNum(this,
                                    cdsTmp.getString("Code_"),
                                    headIn.getString("CWCode_")));
                } else {
                    this.dataOut().setValue("CurStock_",
                            GetStockTotal.getStockNum(this, this.getCorpNo(),
                                    cdsTmp.getString("Code_")));
                }

                if (ShowInUP) {
                    this.dataOut().setValue("OriUP_",
                            cdsTmp.getDouble("OriUP_"));
                } else {
                    this.dataOut().setValue("OriUP_", 0);
                }
            } else {
                this.dataOut().setValue("NewStock_",
                        Num + this.dataOut().getDouble("NewStock_"));
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format("条码 %s 不存在！",
                    this.dataOut().getString("Barcode_")));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format("条码 %s 被多个商品共用！",
                    this.dataOut().getString("Barcode_")));
        }
    }

    private String createOD(CustomService handle, DataSet dataSet, DataRow headIn)
            throws ServiceException, DataException {
        headIn.setValue("Final_", false);
        headIn.setValue("TBNo_", null);
        headIn.setValue("TBDate_", null);
        headIn.setValue("OutDate_", null);
        headIn.setValue("ToMK_", 0);
        headIn.setValue("ToDA_", 0);
        headIn.setValue("ToWK_", 0);
        headIn.setValue("ToAB_", 0);
        headIn.setValue("PrepareStatus_", 0);
        // 自动需求运算
        headIn.setValue("AutoMRP_", false);
        headIn.setValue("AutoMRPStatus_", null);

        while (dataSet.fetch()) {
            dataSet.setValue("MakeNum_", 0);
            dataSet.setValue("InNum_", 0);
            dataSet.setValue("PlanNum_", 0);
            dataSet.setValue("PlanStatus_", 0);
            dataSet.setValue("PrepareNum_", 0);
            dataSet.setValue("Final_", false);
            // 单身数量统一设为1
            dataSet.setValue("Num_",1);
        }

        dataSet.head().copyValues(headIn);

        TAppTranOD_append obj = Application.getBean(handle, TAppTranOD_append.class);
        var dataOut = obj.execute(this, dataSet);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 拿客户未结算应收款额度、优惠券
     *
     * @throws DataValidateException
     */
    public boolean getCusOweAmount() throws DataValidateException {
        String cusCode = this.dataIn().head().getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        // 转义客户代码中的引号与反斜杠，防止拼接SQL注入
        String sqlCusCode = cusCode.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum((b.Num_-b.OutNum_)*b.OriUP_) as OweAmount from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.CusCode_='%s' and b.Finish_=0 and b.Final_=1 and SpareNum_=0", this.getCorpNo(), sqlCusCode);
        ds.openReadonly();

        this.dataOut().head().setValue("OweAmount", ds.getDouble("OweAmount"));

        ds.clear();
        ds.add("select left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2) as CouponAmount_");
        ds.add("from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.add("where b.CorpNo_='%s' and b.CusCode_='%s'", this.getCorpNo(), sqlCusCode);
        ds.add("and '%s' between h.BeginDate_ and h.EndDate_ and h.Final_=1 and b.Status_=0", new Datetime().getDate());
        ds.openReadonly();

        double amount = 0;
        while (ds.fetch()) {
            amount += ds.getDouble("CouponAmount_");
        }
        this.dataOut().head().setValue("CouponAmount_", amount);

        ds.clear();
        ds.add("select sum(OriAmount_) as ARAmount_ from %s", "ARCashH");
        ds.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("ObjCode_", cusCode)
                .eq("Status_", TBStatusEnum.已生效)
                .eq("OffsetStatus_", false)
                .eq("Offset_", true)
                .AND()
                .or().eq("BillNo_", "").isNull("BillNo_", true)
                .build();
        ds.openReadonly();
        this.dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));

        return true;
    }

    /**
     * 用于拿某个成品的所使用的原材料
     *
     * @param handle
     * @param headIn
     * @throws DataValidateException
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, PartNotFindException {

        String partCode = headIn.getString("PartCode_");
        double num = headIn.getDouble("Num_");
        boolean isPhone = headIn.getBoolean("IsPhone_");
        String cusCode = headIn.getString("CusCode_");

        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new WorkingException("该商品编号不存在"));
        DataSet dataSet = new DataSet();
        openBomList(handle, partCode, num, dataSet, isPhone, cusCode);
        return dataSet.setState(1);
    }

    private void openBomList(IHandle handle, String partCode, double num, DataSet dataSet, boolean isPhone, String cusCode) throws PartNotFindException {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        openBomListLower(handle, cdsBomlist, partCode, cusCode);
        if (cdsBomlist.eof())
            openBomListLower(handle, cdsBomlist, partCode, "");
        if (!cdsBomlist.eof()) {
            GetMrpNum mrp = new GetMrpNum(handle);
            while (cdsBomlist.fetch()) {
                double needNum = num * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
                String partCodeBom = cdsBomlist.getString("PartCode_");
                if (dataSet.locate("PartCode_", partCodeBom)) {
                    dataSet.edit();
                    dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") + needNum);
                } else {
                    dataSet.append();
                    dataSet.setValue("PartCode_", partCodeBom);
                    dataSet.setValue("Desc_", cdsBomlist.getString("Desc_"));
                    dataSet.setValue("Spec_", cdsBomlist.getString("Spec_"));
                    dataSet.setValue("Unit_", cdsBomlist.getString("Unit_"));
                    dataSet.setValue("Class1_", cdsBomlist.getString("Class1_"));
                    dataSet.setValue("Class2_", cdsBomlist.getString("Class2_"));
                    dataSet.setValue("Class3_", cdsBomlist.getString("Class3_"));
                    dataSet.setValue("Brand_", cdsBomlist.getString("Brand_"));
                    dataSet.setValue("NeedNum_", needNum);
                    DataRow rs = mrp.lookup(partCodeBom);
                    dataSet.setValue("Stock_", rs.getDouble("Stock_"));
                    dataSet.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                    dataSet.setValue("PurNum_", rs.getDouble("PurNum_"));
                    dataSet.setValue("MakeNum_", rs.getDouble("MakeNum_"));
                    // 剩余需求数
                    double balanceNum = mrp.getBalanceNum(partCodeBom);
                    dataSet.setValue("balanceNum", balanceNum);
                    double costUp = cdsBomlist.getDouble("CostUP_") == 0 ? cdsBomlist.getDouble("InUP_") : cdsBomlist.getDouble("CostUP_");
                    dataSet.setValue("CostUP_", costUp);
                    if (!isPhone) {
                        boolean exist = existBomListLower(handle, partCodeBom, cusCode);
                        if (exist)
                            dataSet.setValue("IsPartCode_", partCodeBom);
                    }
                }
                if (isPhone) {
                    openBomList(handle, partCodeBom, needNum, dataSet, isPhone, cusCode);
                }
            }
        }
    }

    private boolean existBomListLower(IHandle handle, String partCode, String cusCode) {
        // 转义引号与反斜杠，防止拼接SQL注入
        String sqlPartCode = partCode == null ? null : partCode.replace("\\", "\\\\").replace("'", "''");
        String sqlCusCode = cusCode == null ? null : cusCode.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select h.TBNo_ from %s h", "BOMH");
        cdsListLower.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsListLower.add("where h.CorpNo_='%s' and h.Final_=1 and b.PartCode_='%s'", handle.getCorpNo(), sqlPartCode);
        cdsListLower.add("and (h.CusCode_='' or h.CusCode_ is null or h.CusCode_='%s')", sqlCusCode);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode, String cusCode) {
        // 转义引号与反斜杠，防止拼接SQL注入
        String sqlPartCode = partCode == null ? null : partCode.replace("\\", "\\\\").replace("'", "''");
        cdsBomlist.clear();
        cdsBomlist.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.Remark_,pi.Brand_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsBomlist.add("where h.CorpNo_='%s' and h.Final_=1 and b.PartCode_='%s'", handle.getCorpNo(), sqlPartCode);
        if (Utils.isEmpty(cusCode))
            cdsBomlist.add("and (h.CusCode_='' or h.CusCode_ is null)");
        else
            cdsBomlist.add("and h.CusCode_='%s'", cusCode.replace("\\", "\\\\").replace("'", "''"));
        cdsBomlist.openReadonly();
    }

    @WebMethod(value = "商品料号查询，订单专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return new SelectProduct_forOrd().execute(handle, dataIn);
    }

    //服务："查询销售订单(派工、采购、排产进度)单身"
    @WebMethod(value = "查询销售订单(派工、采购、排产进度)单身")
    public DataSet search_ODPlan(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        return new TAppTranOD_serachPlanBody(handle).execute(dataIn);
    }

}
