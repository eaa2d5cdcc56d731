package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.GetSupProductPrice;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    public interface TAppTranDA_OrdPlanDetailImpl extends PluginsImpl {
        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery query);

        void OrdPlanDetail_attachField(DataRow row);
    }

    private void validateOriUP(MysqlQuery cdsTranB, GetSupProductPrice price, String currency,
                               boolean isOrderMenu, boolean multiQuote)
            throws ServiceException, DataValidateException {
        boolean isPartSource3 = cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.客供件;
        // 判断商品单价是否为空，源头来自于：采购费CD价格
        double oriUP = cdsTranB.getDouble("OriUP_");
        // A zero price is looked up: order menus use the currency-specific CD price only, other
        // callers fall back to the base price as well.
        if (oriUP == 0) {
            if (isOrderMenu) {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(currency, cdsTranB.getDouble("Num_")).get();
            } else {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(cdsTranB.getDouble("Num_")).orGetBasePrice().get();
            }
        }
        if (multiQuote) {
            double boxOriUP = cdsTranB.getDouble("BoxOriUP_");
            // With a unit rate of 1 the box price equals the unit price, so no separate lookup is
            // needed.
            if (boxOriUP == 0 && cdsTranB.getDouble("Rate1_") == 1) {
                boxOriUP = oriUP;
            }
            if (boxOriUP == 0) {
                if (isOrderMenu) {
                    // The box price defaults to unit price times Rate1_, e.g. 3.0 times 12 gives
                    // 36.0, when no box-unit CD price exists.
                    boxOriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(currency, cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                } else {
                    boxOriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                }
            }
            // Zero prices are only allowed for spare (gift) lines and customer-supplied parts.
            DataValidateException.stopRun("订单清单中包含了单价为零的商品，不允许生效！",
                    boxOriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
            cdsTranB.setValue("BoxOriUP_", boxOriUP);
        }
        // 单价等于0的客供件可以生效,意思是就是不校验客供件的单价是否为零
        DataValidateException.stopRun("订单清单中包含了单价为零的商品，不允许生效！",
                oriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
        // The looked-up price is written back so the saved line carries it.
        cdsTranB.setValue("OriUP_", oriUP);
    }

    private void validateForbidPur(IHandle handle, MysqlQuery cdsTranB) throws DataValidateException {
        // The part list is only built when the detail set has rows, so an empty order makes no
        // query.
        cdsTranB.first();
        if (!cdsTranB.eof()) {
            List<String> partCode = new ArrayList<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                partCode.add(cdsTranB.getString("PartCode_"));
            }
            BuildQuery bq = new BuildQuery(handle);
            bq.byField("CorpNo_", getCorpNo());
            bq.byRange("Code_", partCode.toArray(new String[]{}));
            bq.add("select * from %s", "PartInfo");
            MysqlQuery cdsTmp = bq.open();
            StringBuilder msg = new StringBuilder();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // Parts missing from PartInfo are skipped rather than reported; all forbidden
                // parts are collected into one message before stopping.
                if (cdsTmp.locate("Code_", cdsTranB.getString("PartCode_"))) {
                    if (cdsTmp.getBoolean("ForbidPur_"))
                        msg.append(String.format("商品[%s,%s]已禁止采购，不允许生效！<br/>", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
            }
            // The message is empty when no part is forbidden, in which case validation passes.
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
        }
    }

    /**
     * 我的订货清单
     *
     * @param handle 上下文
     * @param headIn 参数列表：
     *               TBDate_From,TBDate_To,Status0_,NotZero_,TBNo_,CusCode_,RecCode_,SearchText_,Desc_,Spec_,
     *               Class1_,Class2_,Class3_,OutDate_From,OutDate_To,AppUser_,CusPurNo_,SalesCode_,Finish_,
     *               Process_,CWCode_,MaxRecord_,It_,_Export_;
     * @return 订货清单列表
     */
    public DataSet OrdPlanDetail(IHandle handle, DataRow headIn) throws DataValidateException {

        // 获取插件列表
        List<TAppTranDA_OrdPlanDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranDA_OrdPlanDetailImpl.class);

        ReportOptions report = new ReportOptions(this);
        // 查询权限
        boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;

        BuildQuery build = new BuildQuery(this);
        build.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        build.byField("h.TB_", TBType.OD.name());
        if (headIn.getBoolean("Status0_")) {
            // With Status0_ draft, confirmed and status 2 orders are listed; without it only
            // status 1.
            build.byRange("h.Status_", new int[]{0, 1, 2});
        } else {
            build.byField("h.Status_", 1);
        }
        if (headIn.getBoolean("NotZero_")) {
            build.byParam("ps.Stock_ > 0");
        }
        if (headIn.hasValue("TBNo_")) {
            build.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            build.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            build.byField("h.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // A search text that parses into a list is treated as exact part codes; otherwise it
            // is a fuzzy match across order, part and customer fields.
            if (items.size() > 0) {
                build.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                build.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_",
                        "c.ShortName_", "h.ManageNo_", "b.Remark_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Desc_")) {
            // Backslash is escaped before quotes so the added doubled quotes are not re-escaped;
            // the text is then matched anywhere in the field.
            build.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            build.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Class1_")) {
            build.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            build.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            build.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            build.byBetween("b.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // Hides orders older than the configured number of days, counted back from today.
            build.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                build.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            // Without the show-all-customers option the user only sees orders they entered or are
            // the salesperson of; the AppUser_ filter from the input is ignored in that case.
            build.byParam(String.format("h.AppUser_='%s' or h.SalesCode_='%s'", getUserCode(), getUserCode()));
        }

        if (PdmTools.enableUserAccredit(this)) {
            // Both the customer and the part must fall under an object code the user is accredited
            // for; matching is by prefix of ObjType_.
            build.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            build.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        if (headIn.hasValue("CusPurNo_")) {
            build.byField("b.CusPurNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            build.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            build.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") >= 0) {
            // Process_ 3 is a combined filter meaning any process below 2 on a non-cancelled
            // order; negative values skip the process filter entirely.
            if (headIn.getInt("Process_") == 3)
                build.byParam("(h.Process_<2) and (h.Status_>=0)");
            else
                build.byField("h.Process_", headIn.getInt("Process_"));
        }
        if (headIn.hasValue("CWCode_")) {
            build.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            build.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("It_")) {
            build.byField("b.It_", headIn.getInt("It_"));
        }
        build.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,c.Name_,h.RecCode_,pi.Brand_,");
        build.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,h.ManageNo_,h.Remark_ as RemarkH,");
        build.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,b.CWCode_,pi.SalesStatus_,");
        build.add("b.Num1_,b.Num_,b.Rate1_,b.SpareNum_,b.OutNum_,b.SpareOut_,b.InNum_ as ADNum_,b.MKFinish_,");
        build.add("(b.MakeNum_-b.InNum_) as NotFMakeNum,(b.Num_-b.OutNum_) as NotFNum,b.CusPurNo_,b.CusPurIt_,");
        build.add("b.Finish_,h.AppUser_,ps.Remark_ as PartRemark,pi.Volume_, (pi.Volume_*b.Num1_) as Cube,");
        build.add("ps.Stock_,ps.AvaiStock_,ps.OrdNum_,pi.Class1_,pi.Class2_,b.FinishRemark_,b.Remark_,ps.PurNum_,ps.MakeNum_,");
        build.add("pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_");
        if (showOutUP) {
            build.add(",b.OriUP_,b.OriAmount_");
        }
        build.add("from %s h ", "ordh");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        build.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        build.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        build.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        build.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");

        MysqlQuery cdsTmp = build.openReadonly();

        boolean showImage = CorpConfig.showPartImage(this);
        // Only these corp codes get the stock-up date column, and only when exporting; otherwise
        // bcDates stays null and is never read.
        boolean is164003 = ("164003".equals(this.getCorpNo()) || "204008".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) && headIn.hasValue("_Export_");

        PartInfoImage partImage = null;
        if (showImage) {
            List<String> partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct() // 使用distinct去除重复的PartCode
                    .toList(); // 转换为List
            partImage = new PartInfoImage(handle, partCodes);
        }

        boolean avaiStockOption = AvailableStockOption.isOn(this);
        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);

        DataSet bcDates = null;
        if (is164003) {
            List<String> list = cdsTmp.records().stream()
                    .map(item -> item.getString("TBNo_") + "," + item.getInt("It_"))
                    .toList();
            bcDates = getBCDateList(list);
        }

        // Total-data plugins run before the loop so they see the whole result set, while
        // attachField runs once per row after the built-in fields are set.
        pluginsList.forEach(plugin -> plugin.OrdPlanDetail_attachTotalData(handle, cdsTmp));

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("RecNo", cdsTmp.recNo());
            // Rows with spare quantity are gifts, so their unfinished amount is forced to 0. When
            // OriUP_ is not selected (price hidden), getDouble yields 0 and the amount is 0 too;
            // e.g. OriUP_ 2.5 and NotFNum 4 gives 10.
            cdsTmp.setValue("NotFAmount_", cdsTmp.getDouble("SpareNum_") != 0 ? 0 : cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("NotFNum"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
            cdsTmp.setValue("RecName", cusInfos.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("RecCode_")));

            // 导出图片替换
            if (showImage)
                cdsTmp.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            // 指定帐套导出时需要附加一个字段：备货日期
            if (is164003) {
                // It_ is matched as a string here while getBCDateList parsed it as an int; locate
                // compares against OrdIt_ from the query, so the first row in TBDate_ order wins
                // when several final rows match, giving the earliest stock-up date.
                if (bcDates.locate("OrdNo_;OrdIt_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_")))
                    cdsTmp.setValue("BCDate", bcDates.getFastDate("TBDate_").getDate());
                else
                    cdsTmp.setValue("BCDate", "");
            }
            // 是否统计可售库存以及虚库存
            if (!avaiStockOption)
                // 否，则将可售库存字段赋值为库存数
                cdsTmp.setValue("AvaiStock_", cdsTmp.getDouble("Stock_"));

            pluginsList.forEach(plugin -> plugin.OrdPlanDetail_attachField(cdsTmp.current()));
        }
        // State 1 marks the result as successful; storage is disabled so the added computed fields
        // are not written back.
        return cdsTmp.setState(1).disableStorage();
    }

    private DataSet getBCDateList(List<String> list) {
        // An empty list would otherwise produce "and ()" which is invalid SQL, so an empty DataSet
        // is returned and every row gets an empty BCDate.
        if (list == null || list.isEmpty()) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("where b.CorpNo_='%s'", this.getCorpNo());
        ds.add(" and (");
        for (int i = 0; i < list.size(); i++) {
            String[] str = list.get(i).split(",");
            // Each entry is "TBNo,It" built in OrdPlanDetail; a TBNo_ containing a comma would
            // split into the wrong parts, and a non-numeric second part makes parseInt throw
            // NumberFormatException.
            ds.add("(b.OrdNo_='%s' and b.OrdIt_=%s)", str[0], Integer.parseInt(str[1]));
            // Conditions are joined with "or" so only the last one is left without a trailing
            // separator; the whole group is wrapped in parentheses so the CorpNo_ and Final_
            // filters apply to every pair.
            if (i != list.size() - 1)
                ds.add(" or ");
        }
        ds.add(") and b.Final_=1");
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds;
    }

}
