package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李强", date = "2024-04-15")
public class TAppTranAB extends CustomService {

    // 查询单据明细及对应商品的各项单价
    public boolean Search_ABOutUP() {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.TBNo_", dataIn().head().getString("TBNo_"));
        if (PdmTools.enableUserAccredit(this)) {
            // 只显示用户有授权的商品类别
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and "
                    + "left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Remark_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_ from %s b ", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=N'%s' and pi.CorpNo_=N'%s' and b.PartCode_=pi.Code_ ", "PartInfo", this.getCorpNo(), this.getCorpNo());
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 取出单据的单头与明细数据
    public boolean GetDetailData1() throws DataValidateException, ServiceExecuteException {
        ReportOptions app = new ReportOptions(this);
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataValidateException("单号不允许为空！");
        }
        boolean isShowUP = app.getShowInUP() != TUserUPControl.upHide; // 是否显示单价、金额
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = this.dataOut();

        BuildQuery fh = new BuildQuery(this);
        fh.byField("h.CorpNo_", this.getCorpNo());
        fh.byField("h.TBNo_", tbNo);
        fh.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,h.RecCode_,");
        fh.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.FastMail_,h.Tax_,h.TaxRate_");
        fh.add("from %s h", "TranA2H");
        fh.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        MysqlQuery cdsTmp = fh.open();

        if (!cdsTmp.eof()) {
            // 取供应商收货地址数据
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), recCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));

            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", this.getSession().getUserName());
            cdsTranH.setValue("Tax_", cdsTmp.getDouble("Tax_"));
            cdsTranH.setValue("TaxRate_", cdsTmp.getDouble("TaxRate_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }

        BuildQuery fb = new BuildQuery(this);
        fb.byField("b.CorpNo_", this.getCorpNo());
        fb.byField("b.TBNo_", tbNo);
        fb.add("select b.*,pi.DefaultCW_ as PartDefaultCW from %s b", "TranA2B");
        fb.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp = fb.open();
        cdsTranB.appendDataSet(cdsTmp);

        MysqlQuery ds = new MysqlQuery(this);
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo())) {
                cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            cdsTranB.setValue("WHCode_", cdsTranB.getString("CWCode_"));
            if (!isShowUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            // 增加单据的采购数量、验收数量
            if (getPurInfo) {
                setPurInfo(cdsTranB);
            }
            // 将采购单的管理编号写入备注前
            if ("194015".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")) + " " + cdsTranB.getString("Remark_"));
            }
            // 只取首笔明细的采购管理编号
            if ("204017".equals(this.getCorpNo())) {
                if (cdsTranB.recNo() == 1) {
                    cdsTranH.setValue("DAIssue", getManageNo(ds, cdsTranB.getString("PurNo_")));
                }
            }
            // 备注改为采购单的管理编号
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")));
            }
            // 备注改为采购单号
            if ("212012".equals(this.getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("PurNo_"));
            }
            // 带出订单评审的配置信息
            if ("214021".equals(this.getCorpNo())) {
                setConfigInfo(cdsTranB);
            }
            if (!cdsTranB.current().hasValue("DefaultCW_")) {
                cdsTranB.setValue("DefaultCW_", cdsTranB.getString("PartDefaultCW"));
            }
        }
        cdsTranB.first();

        // 按品名、规格排序后重新编号
        if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
            while (cdsTranB.fetch()) {
                cdsTranB.setValue("It_", cdsTranB.recNo());
            }
        }
        return true;
    }

    // 根据采购单找到订单评审，带出其配置信息
    private void setConfigInfo(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            dataOut.setValue("PartModel_", "").setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "").setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ODManageNo_ from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            dataOut.setValue("PartModel_", "").setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "").setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        String manageNo = ds.getString("ODManageNo_");
        dataOut.setValue("ODManageNo_", manageNo);
        ds.clear();
        ds.add("select PartModel_,ConfigML_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", this.getCorpNo(), manageNo);
        ds.openReadonly();
        if (!ds.eof()) {
            dataOut.copyRecord(ds.current());
        }
    }

    // 提取采购单上的管理编号
    private String getManageNo(MysqlQuery ds, String purNo) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 根据采购单号及项次抓出此单据的采购数量、验收数量
    private void setPurInfo(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_,InNum_,(Num_-InNum_+RetNum_) as NotFNum from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        dataOut.setValue("PurNum", ds.getDouble("Num_"));
        dataOut.setValue("InNum", ds.getDouble("InNum_"));
        dataOut.setValue("NotFNum", ds.getDouble("NotFNum"));
    }

    // 从上游供应商的销售单中导入
    public boolean Search_ImportFromSupBC() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        // 告知供应商本方的帐套代码
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());
        String supCorpNo = headIn.getString("CorpNo_");
        ServiceSign svr = StockServices.ApiTranAB.Search_ImportFromSupBC.callRemote(new RemoteToken(this, supCorpNo), svrHeadIn);
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataSet cdsTmp = svr.dataOut();
        // 取出供应商折扣
        String supCode = headIn.getString("SupCode_");
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        double discount = supInfo.getDiscount_();
        DataSet dataOut = dataOut();
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            if (cdsTmp.isNull("SupBCPartCode_")) {
                dataOut.head().setValue("PartError", dataOut.head().getString("PartError")
                        + String.format("销售单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！",
                        cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_"), cdsTmp.getString("SupBCPartCode_"))
                        + "\r\n");
                continue;
            }
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());
            // 记录供应商的原单价，再按折扣计算单价
            dataOut.setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            dataOut.setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * discount, -4));
            dataOut.setValue("Discount_", discount);
            setPurNo(dataOut, headIn.getString("CorpNo_"));
        }
        return true;
    }

    // 根据明细的订单号去找出采购单传来的单号
    private void setPurNo(DataSet dataOut, String corpNo) {
        dataOut.setValue("PurNo_", "");
        dataOut.setValue("PurIt_", 0);
        String ordNo = dataOut.getString("OrdNo_");
        String ordIt = dataOut.getString("OrdIt_");
        if ("".equals(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CusPurNo_,CusPurIt_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", corpNo, ordNo, ordIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        if ("".equals(ds.getString("CusPurNo_"))) {
            return;
        }
        if (!TBType.DA.name().equals(ds.getString("CusPurNo_").substring(0, 2))) {
            return;
        }
        String purNo = ds.getString("CusPurNo_");
        int purIt = ds.getInt("CusPurIt_");
        dataOut.setValue("PurNo_", purNo);
        dataOut.setValue("PurIt_", purIt);
        // 同时还能得到采购原价与出货原价的折扣
        MysqlQuery dsDA = new MysqlQuery(this);
        dsDA.add("select OriUP_ from %s", "PurB");
        dsDA.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), purNo, purIt);
        dsDA.openReadonly();
        dataOut.setValue("OriUP_", dsDA.getDouble("OriUP_"));
        if (dataOut.getDouble("GoodUP_") != 0) {
            dataOut.setValue("Discount_", Utils.roundTo(dsDA.getDouble("OriUP_") / dataOut.getDouble("GoodUP_"), -2));
        }
    }
}
