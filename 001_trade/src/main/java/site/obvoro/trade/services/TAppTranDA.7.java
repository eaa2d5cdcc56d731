package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.stock.bo.GetStockDetail;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "王明", name = "赵刚", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    private void setHead(DataRow record, String tbNo) throws ServiceExecuteException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_ from %s h",
                "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'",
                    "supinfo", getCorpNo(), recCode);
            cdsAddr.open();

            record.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            record.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            record.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            record.setValue("SupName_", cdsTmp.getString("ShortName_"));
            record.setValue("Name_", cdsTmp.getString("Name_"));
            record.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            record.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            record.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            if (cdsTmp.getString("ManageNo_").contains("~")) {
                record.setValue("ManageNo_", cdsTmp.getString("ManageNo_").split("~")[1]);
            }
            record.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            record.setValue("Contact_", cdsAddr.getString("Contact_"));
            record.setValue("Fax_", cdsAddr.getString("Fax_"));
            record.setValue("PrintUser_", UserList.getName(getUserCode()));
        }

        // 显示本公司名称
        ReportOptions app = new ReportOptions(this);
        record.setValue("OurCorpName_", app.getCorpName());
    }

    public boolean GetDetailData() throws UserNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        List<TAppTranDA_GetDetailDataImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranDA_GetDetailDataImpl.class);

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        // 要显示用户姓名时需提前设置模拟用户
        if (headIn.hasValue("UserCode_")) {
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        // Head Info
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
        cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        cdsTranH.copyValues(this.setHeadData(tbNo, cdsTmp, app));
        cdsTranB.appendDataSet(this.setBodyDatas(tbNo, pluginsList, cdsTmp, cdsTranH, app));

        // 如果需要在采购单中显示产品种类
        if (headIn.getBoolean("ShowGenre")) {
            cdsTranB.head().setValue("MakeNo_", cdsTmp.getString("MakeNo_"));
            cdsTranB.head().setValue("Genre_", "");
            cdsTranB.head().setValue("GenreName_", "");
            this.ShowGenre(cdsTranB);
        }// <<== 如果需要在采购单中显示产品种类

        return true;
    }

    private void ShowGenre(DataSet cdsTranB) {
        if (!cdsTranB.eof()) {
            String mkNo = cdsTranB.head().getString("MakeNo_");
            if (Utils.isEmpty(mkNo)) {
                return;
            }
            String[] mkNos = mkNo.split(",");
            Set<Ordb> ordB = EntityQuery.findMany(this, Ordb.class, mkNos);
            List<String> list = ordB.stream().map(Ordb::getPartCode_).toList();
            DataSet bomB = EntityQuery.findDataSet(this, Bomb.class,
                    where -> where.in("PartCode_", list).eq("Final_", 1));

            // 订单没有对应的bom信息无需继续
            if (!bomB.eof()) {
                Map<String, List<DataRow>> collect = bomB.records()
                        .stream()
                        .collect(Collectors.groupingBy(i -> i.getString("TBNo_")));
                DataSet bomL1 = EntityQuery.findDataSet(this, BomL1Entity.class,
                        where -> where.in("TBNo_", collect.keySet()));

                // 如果加工清单没有数据，不继续处理
                if (bomL1.eof()) {
                    return;
                }

                String genre = bomL1.getString("Genre_");
                // 循环采购单列表，添加产品说明以及设置产品类型
                cdsTranB.first();
                BatchCache<PartAssemblyHEntity> findBatch = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
                while (cdsTranB.fetch()) {
                    if (bomL1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                        cdsTranB.setValue("Remark_",
                                cdsTranB.getString("Remark_") + " " + bomL1.getString("Remark_"));
                    }
                    if (Utils.isEmpty(genre)) {
                        genre = bomL1.getString("Genre_");
                    }
                }

                if (Utils.isEmpty(genre)) {
                    return;
                }

                cdsTranB.head().setValue("Genre_", genre);
                cdsTranB.head().setValue("GenreName_", findBatch.getOrDefault(PartAssemblyHEntity::getName_, genre));
            }
        }
    }

    private DataSet setBodyDatas(String tbNo, List<TAppTranDA_GetDetailDataImpl> pluginsList,
                                 MysqlQuery cdsTmp2, DataRow cdsTranH, ReportOptions app) {
        DataSet cdsTranB = new DataSet();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
        cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.OldCode_,p.Remark_ as PartRemark,");
        cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,p.BoxNum_,b.BoxOriUP_,b.BoxOriAmount_");
        cdsTmp.add("from %s b", "PurB");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        PartInfoImage partImage = null;
        if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo()) || StdCommon.CUSTOMER_HengWang(this)) {
            List<String> partCodes = cdsTmp.records()
                    .stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_",
                            "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_", "SupAccept_", "OldCode_",
                            "Class1_",
                            "EnDesc_", "EnSpec_", "Volume_", "OriUP_", "OriAmount_", "BoxNum_", "BoxOriUP_",
                            "BoxOriAmount_",});
            cdsTranB.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));

            if (app.getShowInUP() == TUserUPControl.upHide) {
                // 直接以可显示状态来控制进价列是否显示
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }

            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                cdsTranB.setValue("PartCode",
                        Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTmp.getString("Remark_"));
            }

            if ("204017".equals(getCorpNo())) {
                // 换算率大于1时改用辅助单位数量，原数量/单位写入备注
                if (cdsTranB.getDouble("Rate1_") > 1) {
                    cdsTranB.setValue("Num_", cdsTranB.getDouble("Num1_"));
                    cdsTranB.setValue("Unit_", cdsTranB.getString("Unit1_"));
                    cdsTranB.setValue("Remark_", String.format("%s/%s ", Utils.formatFloat("#.####",
                            cdsTmp.getDouble("Num_")), cdsTmp.getString("Unit_")) + cdsTmp.getString(
                            "Remark_"));
                }
            }

            if ("214009".equals(getCorpNo())) {
                cdsTranB.setValue("OriUP", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Rate1_"));
            }

            cdsTranB.setValue("CurStock", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
                    cdsTranH.getString("WHCode_")));

            // 采购单打印时加产品图片
            if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo()) || StdCommon.CUSTOMER_HengWang(this)) {
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            }

            pluginsList.forEach(plugins -> {
                plugins.addBodyField(this, cdsTmp2, cdsTranB);
            });
        }
        return cdsTranB;
    }

    private DataRow setHeadData(String tbNo, MysqlQuery cdsTmp, ReportOptions app) {
        DataRow cdsTranH = new DataRow();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_,SupAccountNo_,PayDays_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'",
                    "supinfo", getCorpNo(), recCode);
            cdsAddr.open();

            // 查询供应商银行信息
            MysqlQuery bankInfo = new MysqlQuery(this);
            bankInfo.add("select Name_,AccountNo_,Code_,Remark_");
            bankInfo.add("from %s where CorpNo_='%s' and SupCode_='%s' and AccountNo_='%s'",
                    "sup_bank_info", getCorpNo(), recCode, cdsAddr.getString("SupAccountNo_"));
            bankInfo.open();
            // 如果不存在供应商银行信息 为空
            String bankName = null;
            String accountNo = null;
            String bankCode = null;
            String bankRemark = null;
            if (!bankInfo.eof()) {
                bankName = bankInfo.getString("Name_");
                accountNo = bankInfo.getString("AccountNo_");
                bankCode = bankInfo.getString("Code_");
                bankRemark = bankInfo.getString("Remark_");
            }

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Name_", cdsTmp.getString("Name_"));
            cdsTranH.setValue("PayType_", cdsTmp.getString("PayType_"));
            cdsTranH.setValue("PayDays_", cdsAddr.getString("PayDays_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));

            cdsTranH.setValue("ReportRemark_", cdsTmp.getString("ReportRemark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("PayRemark_", cdsTmp.getString("PayRemark_"));

            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));

            // 供应商银行信息
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("AccountNo_", accountNo);
            cdsTranH.setValue("BankCode_", bankCode);
            cdsTranH.setValue("BankRemark_", bankRemark);


            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("UserMobile_", UserList.build().get(appUser)
                    .map(UserInfoEntity::getMobile_)
                    .orElse(""));

            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                // 在Tel显示传真号码
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_") + "　传真：" + cdsAddr.getString("Fax_"));
            } else {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            }

            // 显示打印用户姓名
            String printUser = UserList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);

            if ("214007".equals(getCorpNo())) {
                cdsTranH.setValue("SalesName", cdsAddr.getString("Fax_"));
            } else {
                // 查询业务员姓名
                String salesCode = cdsTmp.getString("SalesCode_");
                String salesName = UserList.getName(salesCode);
                cdsTranH.setValue("SalesName", Utils.isEmpty(salesName) ? salesCode : salesName);
            }

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            String updateUser = cdsTmp.getString("UpdateUser_");
            String updateName = UserList.getName(updateUser);
            cdsTranH.setValue("UpdateUser_", Utils.isEmpty(updateName) ? updateUser : updateName);
            // 更新人联系方式
            String userMobile = UserList.build().get(updateUser)
                    .map(UserInfoEntity::getMobile_)
                    .orElse("");
            cdsTranH.setValue("UpdateUserMobile", userMobile);
        }

        // 显示本公司名称
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        // 工作流审核打印标记
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add(
                    "inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_",
                    "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(),
                    tbNo);
            cdsTmp.openReadonly();

            if (!cdsTmp.eof()) {
                StringBuilder wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format("%s已核准\n", UserList.getName(cdsTmp.getString("FlowUser_"))));
                }
                // 将最后一个换行去掉
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        return cdsTranH;
    }

    public DataSet GetDetailDatas(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        DataRow headIn = dataIn.head();

        // 要显示用户姓名时需提前设置模拟用户
        if (headIn.hasValue("UserCode_")) {
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add(
                    "select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
            cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
            cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
            cdsTmp.add("from %s h", "PurH");
            cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_",
                    "supinfo");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
            cdsTmp.open();

            List<TAppTranDA_GetDetailDataImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TAppTranDA_GetDetailDataImpl.class);

            headOut.copyValues(this.setHeadData(tbNo, cdsTmp, app));
            dataOut.appendDataSet(this.setBodyDatas(tbNo, pluginsList, cdsTmp, headOut, app));
        }

        return dataOut.setOk();
    }

    public interface TAppTranDA_GetDetailDataImpl extends PluginsImpl {
        void addBodyField(IHandle iHandle, DataSet cdsTmp, DataSet cdsTranB);
    }
}
