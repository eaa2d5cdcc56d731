package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.ReportTranBETel;
import site.obvoro.common.admin.options.corp.ReportTranBETitle;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.trade.TradeTools;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    @Permission("guest")
    @DataValidates({@DataValidate(value = "CorpNo_", message = "帐套代码"), @DataValidate(value = "TBNo_", name = "零售单号")})
    public DataSet GetPrintReport1(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        String corpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");

        // 主表
        MysqlQuery cdsTmp3 = new MysqlQuery(handle);
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.BankAmount_,h.BankName_,");
        cdsTmp3.add("h.FastCorpNo_,h.FastAmount_,h.ManageNo_,h.Remark_,h.TOriAmount_,h.PayAmount_,h.GiveAmount_,");
        cdsTmp3.add("h.AppDate_,h.AppUser_,h.CardNo_,h.QRCode_");
        cdsTmp3.add("from %s h", "TranB2H");
        cdsTmp3.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp3.add("where h.CorpNo_='%s' and h.TBNo_='%s'", corpNo, tbNo);
        cdsTmp3.openReadonly();
        if (cdsTmp3.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 返回对象
        DataSet cdsTranB = new DataSet();
        DataRow cdsTranH = cdsTranB.head();

        //二维码处理
        String qrcode = cdsTmp3.getString("QRCode_");
        if (Utils.isEmpty(qrcode)) {
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(corpNo);
            qrEntity.setData_(DataRow.of("corp_no_", corpNo, "tb_no_", tbNo).json());
            qrEntity.setName_("零售小票二维码");
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmRetailDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            ServiceSign svrQR = AdminServices.SvrQRCode.create.callRemote(new CenterToken(handle), qrHeadIn);
            if (svrQR.isFail()) {
                log.error("零售小票二维码生成失败 {}", svrQR.message(), KnowallLog.of("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.dataOut().getString("code_");
                EntityOne.open(handle, Tranb2h.class, tbNo).update(item -> item.setQRCode_(value));
                qrcode = value;
            }
        }
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            String build = UrlRecord.builder(String.join("/", Original.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }

        String recCode = cdsTmp3.getString("CusCode_");
        if (!"".equals(cdsTmp3.getString("RecCode_"))) {
            recCode = cdsTmp3.getString("RecCode_");
        }

        // 读取收货人基本信息
        MysqlQuery cdsAddr = new MysqlQuery(handle);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_='%s' and Code_='%s'",
                "cusinfo", corpNo, recCode);
        cdsAddr.openReadonly();
        // 报表主身信息赋值
        cdsTranH.setValue("CorpNo_", corpNo);
        cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("QRCode_", qrUrl);
        cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
        cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));
        cdsTranH.setValue("RecCode_", recCode);
        cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
        cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));
        {
            String vReportTranBETitle = "";
            if (Utils.isNotEmpty(handle.getCorpNo())) {
                ReportOptions app = new ReportOptions(handle);
                cdsTranH.setValue("FootRemark_", app.getReportTranBCFoot());
                vReportTranBETitle = Utils.trim(Application.getBean(ReportTranBETitle.class).getOtherValue(handle, corpNo));
                if ("".equals(vReportTranBETitle)) {
                    vReportTranBETitle = OurInfoList.getName(corpNo);
                }
            }
            cdsTranH.setValue("Title_", vReportTranBETitle);
        }
        cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));
        cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("PayAmount_"));

        cdsTranH.setValue("ManageNo_", String.format("现金：%s", cdsTmp3.getDouble("PayAmount_") - cdsTmp3.getDouble("GiveAmount_")));
        if (cdsTmp3.getDouble("BankAmount_") != 0) {
            cdsTranH.setValue("PayAmount_", cdsTranH.getDouble("PayAmount_") + cdsTmp3.getDouble("BankAmount_"));
            cdsTranH.setValue("ManageNo_", String.format("现金:%s,%s:%s", cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"), cdsTmp3.getDouble("BankAmount_")));
        }

        cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));
        cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));
        String redisAmount = Redis.getValue(String.join("-", corpNo, cdsTmp3.getString("CardNo_"), tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            cdsTranH.setValue("CusBookAmount_", -Double.parseDouble(redisAmount));
        } else {
            cdsTranH.setValue("CusBookAmount_", -Utils.roundTo(TradeTools.getVipEndAmount(handle, cdsTmp3.getString("CardNo_")), -2));
        }

        String vReportTranBETel = "";
        OurInfoEntity bookInfo = OurInfoList.get(corpNo).orElse(null);
        if (bookInfo != null) {
            if (!"".equals(bookInfo.getFastTel_()))
                vReportTranBETel = bookInfo.getFastTel_();
            else
                vReportTranBETel = bookInfo.getTel_();
        }
        if (Utils.isNotEmpty(handle.getCorpNo())) {
            String value = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(handle));
            if (Utils.isNotEmpty(value)) vReportTranBETel = value;
        }
        cdsTranH.setValue("Tel1_", vReportTranBETel);

        cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));
        double vipValue = 0;
        double vipUseValues = 0;
        double vipDoValues = 0;
        double integral = 0;

        String cardNo = cdsTmp3.getString("CardNo_");
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(handle, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                vipValue = vipcard.getValues_();
                vipUseValues = vipcard.getUseValues_();
                vipDoValues = vipcard.getValues_() - vipcard.getUseValues_();
                if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.积分优惠) {
                    if (vipcard.getIntegralRate_() == 0) {
                        throw new WorkingException("积分率不能为0，请检查！");
                    }
                    integral = Utils.round(cdsTranH.getDouble("TOriAmount_") / vipcard.getIntegralRate_());
                }
            }
        }

        cdsTranH.setValue("Values_", vipValue);
        cdsTranH.setValue("UseValues_", vipUseValues);
        cdsTranH.setValue("DoValues_", vipDoValues);
        cdsTranH.setValue("Integral_", integral);

        // 读取零售数量与正常零售金额
        double tNum = 0;
        double tCouponAmount = 0;
        double totalAmount = 0;

        // 产品明细
        MysqlQuery cdsTmp1 = new MysqlQuery(handle);
        cdsTmp1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", corpNo, tbNo);
        cdsTmp1.open();
        while (cdsTmp1.fetch()) {
            cdsTranB.append();
            cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
            cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
            cdsTranB.setValue("Name_", cdsTmp1.getString("Desc_") + "，" + cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
            cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
            cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
            cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));
            cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);
            if (cdsTranB.getBoolean("IsFree_")) {
                cdsTranB.setValue("OriAmount", "赠品");
            } else {
                cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));
            }

            if (cdsTmp1.getInt("UPControl_") >= 0) {
                tNum += cdsTmp1.getDouble("Num_");
            }
            if (cdsTmp1.getDouble("SpareNum_") == 0) {// 有赠品不能算入优惠券抵扣
                tCouponAmount += cdsTmp1.getDouble("Num_") * cdsTmp1.getDouble("GoodUP_") * (1 - cdsTmp1.getDouble("Discount_"));
            }
            cdsTranB.setValue("Discount_", cdsTmp1.getDouble("Discount_"));
            cdsTranB.post();

            // 累计节省金额
            if (cdsTmp1.getDouble("OriUP_") > 0) {
                double goodUP = Math.max(cdsTmp1.getDouble("GoodUP_"), cdsTmp1.getDouble("OriUP_"));
                totalAmount += goodUP * cdsTmp1.getDouble("Num_");
            }
        }
        cdsTranH.setValue("TNum", tNum);
        cdsTranH.setValue("TCouponAmount_", Utils.roundTo(tCouponAmount, -2));

        double totalReduce = totalAmount - cdsTranH.getDouble("TOriAmount_");
        if (totalReduce < 0) {
            totalReduce = 0;
        }
        cdsTranH.setValue("TotalReduce", Utils.roundTo(totalReduce, -2));
        return cdsTranB.setOk();
    }

    public boolean getBEOutShop() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BENo = headIn.getString("TBNo_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
        cdsTmp.add("h.CardNo_,h.PayType_,h.AppUser_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.BankAmount_,h.FastCorpNo_,h.FastAmount_");
        cdsTmp.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "TranB2H", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BENo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String cardNo = cdsTmp.getString("CardNo_");//零售卡号
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                cdsTranH.setValue("RecCode_", vipcard.getCode_());
                cdsTranH.setValue("RecName_", vipcard.getName_());
                cdsTranH.setValue("Contact_", vipcard.getName_());
                cdsTranH.setValue("Address_", vipcard.getAddress_());
                cdsTranH.setValue("Tel1_", vipcard.getPhone_());
            } else {
                cdsTranH.setValue("RecCode_", "");
                cdsTranH.setValue("RecName_", "");
                cdsTranH.setValue("Contact_", "");
                cdsTranH.setValue("Address_", "");
                cdsTranH.setValue("Tel1_", "");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));

            // 报表主身信息赋值
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));

            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));

            String payInfo = "";
            if (cdsTmp.getInt("PayType_") == 0) {
                payInfo = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                payInfo = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            }

            if (cdsTmp.getDouble("BankAmount_") != 0) {
                payInfo += String.format("刷卡支付 %s 元, ", Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }

            // 代收金额打印
            if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                payInfo += String.format("%s代收 %s 元, ", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
            }
            cdsTranH.setValue("PayType", payInfo + String.format("累计余款：%s 元", Utils.formatFloat("#,##0.00", -Utils.roundTo(TradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2))));

            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
        }

        // 转明细
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), BENo);
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "SpareNum_", "OriUP_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_");

            if (cdsTmp.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            if (cdsTmp.getDouble("BoxNum_") != 0) {
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }
}
