package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.CorpConfig;

@LastModified(main = "王小明", name = "王小明", date = "2024-04-09")
@Scope("prototype")
@Component
public class TAppTranOD extends CustomService {

    /**
     * 根据内部订货单单号，获取该单的(对方)客户订单号
     *
     * @throws TBNoNotFindException 如果内部订货单号没找到
     */
    public boolean Get_CusOrdNo() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();

        // 取得传入的订货单号
        String TBNo = headIn.getString("TBNo");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select CusOrdNo_ from %s", "OrdH");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            throw new TBNoNotFindException(TBNo);
        }

        // 返回结果内容
        this.dataOut().head().setValue("CusOrdNo", cdsTmp.getString("CusOrdNo_"));
        return true;
    }

    /**
     * 查询销售订货单
     * <p>
     * 参数 CusCode_、TBNo_、CusOrdNo_、AppUser_、TBDate_From/TBDate_To、MaxRecord_：均可为空
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean Search_CusOD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusOrdNo_")) {
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_"));
        }
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            int max = headIn.getInt("MaxRecord_");
            f.setMaximum(max);
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());

        while (cdsTmp.fetch()) {
            // 补充申请人、更新人、业务员姓名
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", UserList.getName(salesCode));
        }

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 根据订货单号检索详细
     * <p>
     * 参数<br>
     * TBNo_:订货单号
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean Download_ODDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,OutDate_,Remark_ ");
        f.add("from %s ", "OrdB");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 根据单号获得订单数据
     * <p>
     * 参数<br>
     * TBNo_:订货单号<br>
     * 结果 单头为订单及收货信息，单身为订单明细
     * </p>
     *
     * @throws WorkingException 读取业务员资料失败
     */
    public boolean getDetailData() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String tbNo = headIn.getString("TBNo_");

        BuildQuery fh = new BuildQuery(this);
        fh.byField("CorpNo_", this.getCorpNo());
        fh.byField("TBNo_", tbNo);
        fh.add("select TBDate_,TBNo_,CusCode_,Status_,ManageNo_,DeptCode_,");
        fh.add("OutDate_,AppUser_,SPCode_,Remark_,RecCode_,SalesCode_,ExRate_,Currency_");
        fh.add("from %s", "OrdH");
        MysqlQuery cdsTmp = fh.openReadonly();

        if (!cdsTmp.eof()) {
            String recCode = "";
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("CusCode_");
            }
            if ("184023".equals(this.getCorpNo()) && headIn.hasValue("Quotation")) {
                recCode = cdsTmp.getString("CusCode_");
                var svr = AdminServices.ApiUserInfo.loadList.callRemote(new CenterToken(this),
                        DataRow.of("CorpNo_", "184023", "UserCode_", cdsTmp.getString("SalesCode_")));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet cdsUser = svr.dataOut();
                cdsTranH.setValue("Name_", cdsUser.getString("Name_"));
                cdsTranH.setValue("UserRemark_", cdsUser.getString("Remark_"));
                cdsTranH.setValue("UserMobile_", cdsUser.getString("Mobile_"));
            }

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Mobile_,Tel1_,Email_,Fax_,FreightWay_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(), recCode);
            cdsAddr.openReadonly();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            cdsTranH.setValue("CusFullName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));

            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            cdsTranH.setValue("ExRate_", cdsTmp.getString("ExRate_"));

            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("Email_", cdsAddr.getString("Email_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));
            if ("184022".equals(this.getCorpNo())) {
                var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                cdsTranH.setValue("RecCode_", deptName);
            } else {
                cdsTranH.setValue("RecCode_", recCode);
            }
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("Date_", cdsTranH.getFastDate("TBDate_") + "/" + cdsTranH.getFastDate("OutDate_"));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            // 打印用户
            String userCode = this.getUserCode();
            cdsTranH.setValue("PrintUser_", UserList.getName(userCode));
            // 订货人
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesCode_", UserList.getName(salesCode));

            // 是否为促销订单
            String spcode = cdsTmp.getString("SPCode_");
            if ("".equals(spcode)) {
                cdsTranH.setValue("SPCode_", "");
            } else {
                cdsTranH.setValue("SPCode_", "促销订单");
            }
        }

        BuildQuery fb = new BuildQuery(this);
        fb.byField("b.CorpNo_", this.getCorpNo());
        fb.byField("b.TBNo_", tbNo);
        fb.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,pi.Class1_,pi.Class2_,b.CusPart_,b.Desc_,b.Spec_,");
        fb.add("b.Unit_,b.Num_,b.OutDate_,b.OutNum_,b.SpareOut_,b.RetNum_,b.OriUP_,b.OriAmount_,b.SpareNum_,");
        fb.add(
                "b.Remark_,b.CWCode_,b.CurStock_,b.CusPurNo_,b.CusPurIt_,b.MakeNum_,pi.Option_,b.Num1_,b.Rate1_,pi.Remark_ as PRemark,pi.BoxUnit_,pi.ListUP_,pi.BoxNum_,pi.Volume_,b.GoodUP_,pi.Brand_ from %s b",
                "OrdB");
        fb.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp = fb.openReadonly();

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            List<String> partCodes = cdsTmp.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        boolean concatRemarkSpec = CorpConfig.printODConcatRemarkSpec(this);
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            // 相同记录进行拷贝
            cdsTranB.current().copyValues(cdsTmp.current(),
                    "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_", "Unit_", "Num_", "Num1_",
                    "Rate1_", "SpareNum_", "OutDate_", "Remark_", "CWCode_", "CurStock_", "CusPurNo_", "CusPurIt_",
                    "MakeNum_", "Option_", "ListUP_", "BoxNum_", "OriUP_", "OriAmount_", "BoxUnit_", "PRemark", "Brand_");
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")
                    && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", "赠品：" + cdsTmp.getString("Remark_"));
            }
            if (app.getShowOutUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // 以商品备注作为型号显示，且需要显示库存
            if ("184022".equals(this.getCorpNo())) {
                cdsTranB.setValue("Class2_", cdsTmp.getString("PRemark"));
                cdsTranB.setValue("SpareNum_", cdsTmp.getDouble("Stock_"));
            }
            if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + cdsTmp.getString("PRemark"));
            }
            if (showPartImage)
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));

            if (concatRemarkSpec && !("".equals(cdsTmp.getString("Spec_")))) {
                cdsTranB.setValue("Remark_", cdsTmp.getString("Spec_") + "," + cdsTmp.getString("Remark_"));
            }

            // 专门定制，以现价字段的值显示在赠品数量栏
            if ("184002".equals(this.getCorpNo())) {
                cdsTranB.setValue("SpareNum_", cdsTmp.getString("GoodUP_"));
            }

            double boxNum = cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_");
            double totalBoxNum = cdsTmp.getDouble("Num_") / boxNum;
            cdsTranB.setValue("TotalBoxNum_", Math.ceil(totalBoxNum));

            double totalVolume = totalBoxNum * cdsTmp.getDouble("Volume_");
            cdsTranB.setValue("TotalVolume_", Math.ceil(totalVolume));

            cdsTranB.setValue("CorpNo_", this.getCorpNo());
            cdsTranB.post();
        }

        return true;
    }

    /**
     * 查询内部订货单详细信息表
     * <p>
     * 参数:TBDate_From/TBDate_To、CusCode_、WHCode_、TBNo_、SearchText_(品名/规格/料号)、ToMK_、MaxRecord_、
     * MakePlan、Finish_、MKNos_(true已转制令单,false未转)、filterReqNum_、ReqNum，均可为空
     * 结果 订单明细及库存信息，另计算 RemainNum:未转制令单数量 ReqNum_:需求量
     * </p>
     *
     * @throws DataValidateException 没有找到符合条件的数据
     */
    public boolean SearchODInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ToMK_")) {
            f.byField("b.ToMK_", headIn.getInt("ToMK_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("MakePlan")) {
            f.byParam("h.Process_<>2");
        }
        if (headIn.hasValue("Finish_")) {
            f.byParam("b.Finish_<>2 and b.MKFinish_<>2");
        }
        if (headIn.hasValue("MKNos_")) {
            if (headIn.getBoolean("MKNos_")) {
                f.byParam("b.Num_-b.ODToMKNum_<=0");
            } else {
                f.byParam("b.Num_-b.ODToMKNum_>0");
            }
        }
        f.add("select b.*,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_ as MakeNum,ps.PlanNum_,ps.MaxStock_,ps.WarnNum_,");
        f.add("pi.BoxPurchase_,pi.BoxNum_ from %s b", "OrdB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsODInfo = f.openReadonly();
        DataValidateException.stopRun("没有找到符合条件的数据，请重新查询！", cdsODInfo.eof());
        this.dataOut().appendDataSet(cdsODInfo);

        while (dataOut().fetch()) {
            // 计算剩余未转制令单的数量
            dataOut().setValue("RemainNum", dataOut().getDouble("Num_") - dataOut().getDouble("ODToMKNum_"));

            // 计算需求量
            double num1 = dataOut().getDouble("Stock_") + dataOut().getDouble("PurNum_") + dataOut().getDouble("MakeNum");
            double num2 = dataOut().getDouble("WarnNum_") + dataOut().getDouble("OrdNum_") + dataOut().getDouble("PlanNum_");
            double balanceNum = num1 - num2;
            double reqNum = 0;
            if (balanceNum < 0) {
                reqNum = dataOut().getDouble("MaxStock_") - dataOut().getDouble("WarnNum_") - balanceNum;
                if (dataOut().getBoolean("BoxPurchase_")) {
                    double boxNum = dataOut().getDouble("BoxNum_");
                    if (boxNum > 1) {
                        // 设有最高库存时按整箱向下取整，否则向上取整
                        if (dataOut().getDouble("MaxStock_") != 0) {
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }
            dataOut().setValue("ReqNum_", reqNum);
            if (headIn.exists("filterReqNum_") && headIn.getBoolean("filterReqNum_") && reqNum == 0) {
                dataOut().delete();
            }
            // 过滤掉需求量不大于参数 ReqNum 的商品
            else if (headIn.hasValue("ReqNum") && reqNum <= headIn.getDouble("ReqNum")) {
                dataOut().delete();
            }
        }
        return true;
    }

}
