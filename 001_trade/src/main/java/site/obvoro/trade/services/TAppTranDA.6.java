package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;

@Component
@Scope("prototype")
@LastModified(main = "开发者甲", name = "开发者乙", date = "2024-04-15")
public class TAppTranDA extends CustomService {

    // 采购计划查询明细
    public boolean PurPlanDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_")) {
            f.byField("H.TB_", headIn.getString("TB_"));
        }

        // Status0_ widens the match to any status above -1 but then also requires approved lines;
        // without it, only status 1 headers are returned and approval is not checked.
        if (headIn.getBoolean("Status0_")) {
            f.byParam("h.Status_>-1 and b.Approval_=1");
        } else {
            f.byField("h.Status_", 1);
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("H.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"H.ManageNo_", "B.ODManageNo_"}, headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("SupCode_")) {
            f.byField("H.SupCode_", headIn.getString("SupCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // When the search text splits into a list, it is treated as exact part codes;
            // otherwise it becomes a fuzzy match across code, description, spec, unit and remark.
            if (items.size() > 0) {
                f.byRange("B.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Unit_", "B.Remark_"},
                        headIn.getString("SearchText_"));
            }
        }

        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Finish_")) {

            f.byField("B.Finish_", headIn.getInt("Finish_"));
        }

        if (headIn.hasValue("ReceiveDateFrom")) {

            f.byBetween("H.ReceiveDate_", headIn.getFastDate("ReceiveDateFrom"), headIn.getFastDate("ReceiveDateTo"));
        }

        Variant ADay = new Variant();
        // ADay is filled by the call; only orders dated within that many days before today are
        // kept.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(H.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Both the part type and the supplier type must fall under one of the user's accredited
        // object-code prefixes.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add(
                "select H.ID_,H.SupCode_,C.ShortName_ as SupName,H.TBDate_,H.TBNo_,H.ManageNo_,B.It_,C.VineCorp_,");
        f.add(
                "B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Num_,B.SpareNum_,B.LastInDate_,ps.Stock_,H.UpdateUser_,H.Status_,");
        f.add("b.InNum_,(B.Num_-B.InNum_+B.RetNum_) as NotFNum,B.OriUP_,B.OriAmount_,B.Finish_,H.Currency_,H.ExRate_,B.UPControl_,");
        f.add("H.ReceiveDate_,H.AppUser_,B.Remark_,B.FinishRemark_,B.Rate1_,B.Num1_,B.Unit1_,B.BoxOriUP_,B.ODManageNo_");
        f.add("from %s H inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH", "PurB");
        f.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.setOrderText("order by H.TBDate_,H.TBNo_,B.It_,H.SupCode_");
        DataSet ds = f.openReadonly();

        boolean showSANotFNum = CorpConfig.purPlanShowSANotFNum(this);
        List<String> list = new ArrayList<>();
        DataSet allSAOutNum = new DataSet();
        DataSet allBGNum = new DataSet();
        if (showSANotFNum) {
            // Keys use the "TBNo;It" form that getSAOutNum and getBGNum group by, so locate on
            // "pur" can match them.
            list = ds.records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_"))
                    .toList();
            allSAOutNum = getSAOutNum(list, false);
            // 再减去所有退换货
            allBGNum = getBGNum(list);
        }

        while (ds.fetch()) {

            this.dataOut().append().current().copyValues(ds.current());

            String updateUser = this.dataOut().getString("UpdateUser_");
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("UpdateName", UserList.getName(updateUser));
            this.dataOut().setValue("AppName", UserList.getName(appUser));
            if (showSANotFNum) {
                // 供应商未互联时，未出货数量记为0
                if ("".equals(ds.getString("VineCorp_"))) {
                    this.dataOut().setValue("SANotFNum", 0);
                } else {
                    double saNum = 0;
                    double bgNum = 0;
                    String pur = ds.getString("TBNo_") + ";" + ds.getString("It_");
                    if (allSAOutNum.locate("pur", pur)) {
                        saNum = allSAOutNum.getDouble("Num");
                    }
                    if (allBGNum.locate("pur", pur)) {
                        bgNum = allBGNum.getDouble("Num");
                    }
                    // The unshipped quantity follows the same rule. For example, with Num_ 10,
                    // shipped 6 and returned 2, the result is 10 - 6 + 2 = 6.
                    this.dataOut().setValue("SANotFNum", ds.getDouble("Num_") - saNum + bgNum);
                }
            }
            // Prices are zeroed after the copy, so a user without price permission never receives
            // them in the output.
            if (showInUP == TUserUPControl.upHide) {
                this.dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("OriAmount_", 0);
                this.dataOut().setValue("BoxOriUP_", 0);
            }
            dataOut().setValue("tbNoIt", String.format("%s-%s", ds.getString("TBNo_"), ds.getString("It_")));
        }
        if (headIn.hasValue("_exportSort_"))
            this.dataOut().setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        return true;
    }

    // 获取外购出货数量
    private DataSet getSAOutNum(List<String> list, boolean containsDraft) {
        if (list.size() == 0) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        for (var i = 0; i < list.size(); i++) {
            // The key is split on ";", so an order number or line number that contains ";" would
            // yield the wrong parts.
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "transab");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s'", this.getCorpNo(),
                    escapeText(temp[0]), escapeText(temp[1]));
            // With containsDraft, every status above -1 is counted, including drafts; otherwise
            // only status 1 is counted.
            ds.add(containsDraft ? "and h.Status_>-1)" : "and h.Status_=1)");
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    public boolean Search_DA() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_<>-1");
        if (headIn.exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        // Without a specific order number, only non-final orders are searched.
        if (headIn.exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        else
            f.byField("h.Final_", false);


        // Without OrdNo_, only orders with no management number, whether empty or null, are
        // matched.
        if (headIn.exists("OrdNo_"))
            f.byField("h.ManageNo_", headIn.getString("OrdNo_"));
        else
            f.byParam("(h.ManageNo_ = '' or h.ManageNo_ is null)");

        if (headIn.exists("Approval_"))
            f.byField("b.Approval_", headIn.getBoolean("Approval_"));

        if (headIn.exists("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_,ps.PurNum_,");
        f.add("ps.Stock_,b.Approval_,b.Remark_,b.ReceiveDate_,h.Remark_ as HRemark_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ ", "PartStock");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;

    }

    // 查询可抽单的采购单明细
    public boolean Search_DAToAA() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.byField("b.Finish_", 0);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TB_"))
            f.byField("h.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("IsReturn_"))
            f.byField("h.IsReturn_", true);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_", "b.ODManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The description and spec filters apply only to this one corporation number.
        if ("224005".equals(this.getCorpNo())) {
            // 转义引号与反斜杠，防止注入
            if (headIn.hasValue("Desc_"))
                f.byParam(String.format("b.Desc_ like '%%%s%%'",
                        headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
            if (headIn.hasValue("Spec_"))
                f.byParam(String.format("b.Spec_ like '%%%s%%'",
                        headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }

        // 排除已抽单的记录
        f.byParam("(B.Num_-B.InNum_+RetNum_) > 0");

        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,b.It_,b.PartCode_,h.RecCode_,h.ManageNo_,");
        f.add("(B.Num_-B.InNum_+RetNum_) as NotFNum,b.Desc_,b.Spec_,b.Num1_,b.Rate1_,b.Num_,b.Unit_,h.Currency_,");
        f.add("b.SpareNum_,b.OriAmount_,b.GoodUP_,b.Discount_,b.OriUP_,h.Currency_,h.ReceiveDate_,b.UPControl_,");
        f.add("si.ShortName_ as RecName_,b.CWCode_,b.Remark_,b.InNum_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.ODManageNo_");
        f.add("from %s b", "PurB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);

        // 退货时扣除已外购出货数量
        if (headIn.hasValue("IsReturn_")) {
            List<String> list = this.dataOut().records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_")).distinct().toList();
            DataSet allSAOutNum = getSAOutNum(list, true);
            // 再减去所有退换货
            DataSet allBGNum = getBGNum(list);
            while (this.dataOut().fetch()) {
                double saNum = 0;
                double bgNum = 0;
                String pur = this.dataOut().getString("TBNo_") + ";" + this.dataOut().getString("It_");
                if (allSAOutNum.locate("pur", pur)) {
                    saNum = allSAOutNum.getDouble("Num");
                }
                if (allBGNum.locate("pur", pur)) {
                    bgNum = allBGNum.getDouble("Num");
                }
                // Returned quantity is added back before comparing, so net shipped = shipped -
                // returned. For example, with 10 ordered, 8 shipped and 3 returned, net shipped is
                // 5 and NotFNum becomes 5.
                saNum -= bgNum;
                // A line whose net shipped quantity has reached or passed the ordered quantity has
                // nothing left to return against, so it is dropped from the result.
                if (saNum >= this.dataOut().getDouble("Num_")) {
                    // 已出货数量不小于订单数量，删除此行
                    this.dataOut().delete();
                } else {
                    this.dataOut().setValue("NotFNum", this.dataOut().getDouble("Num_") - saNum);
                }
            }
        }
        return true;
    }

    // 获取已退换货数量
    private DataSet getBGNum(List<String> list) {
        if (list.size() == 0) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        for (var i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "TranA2B");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG')",
                    this.getCorpNo(), escapeText(temp[0]), escapeText(temp[1]));
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    // 查询外购出货单明细
    public boolean searchSAToAB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        f.byField("h.Final_", 1);

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.*,pb.UPControl_,pb.CWCode_ from %s b", "transab");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        // Left join, so outbound lines whose order line is finished or missing still appear, with
        // UPControl_ and CWCode_ left empty.
        f.add("left join %s pb on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.PurNo_ and pb.It_=b.PurIt_ and pb.Finish_=0",
                "PurB");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery ds = f.openReadonly();

        // 未带出仓别时，取料品资料中的仓别
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        for (DataRow dr : ds) {
            if (!dr.hasValue("CWCode_")) {
                findBatch.get(dr.getString("PartCode_"))
                        .ifPresent(item -> dr.setValue("CWCode_", item.getCWCode_()));
            }
            this.dataOut().append().copyRecord(dr);
        }
        return true;

    }

    // 采购单打印数据
    public boolean getPrintData()
            throws DataValidateException, ServiceExecuteException, UserNotFindException {
        DataSet dataIn = this.dataIn();
        // Stops with an error when there are no input rows, so setHead below is always reached at
        // least once.
        DataValidateException.stopRun("打印数据为空！", dataIn.eof());

        DataSet dataSet = new DataSet();
        DataRow headOut = dataSet.head();

        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {

            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");

            if (dataIn.recNo() == 1) {
                setHead(headOut, tbNo);
            }

            ds.clear();
            ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,h.ManageNo_ from %s b",
                    "PurB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
            ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeText(tbNo));
            // An empty It_ selects every line of the order, and a present one selects just that
            // line.
            if (!Utils.isEmpty(it)) {
                ds.add("and b.It_=%s", dataIn.getInt("It_"));
            }
            ds.openReadonly();

            ds.first();
            while (ds.fetch()) {
                String manageNo = ds.getString("ManageNo_");
                // Only the part before the first "~" is kept, so "A01~2" prints as "A01".
                if (manageNo.contains("~")) {
                    manageNo = manageNo.split("~")[0];
                }
                String partCode = ds.getString("PartCode_");
                // The remark joins the line remark, the management number and the order number,
                // for example "urgent A01，PO123"; with an empty line remark it starts with a
                // space.
                String remark = ds.getString("Remark_") + " " + manageNo + "，" + tbNo;
                // Rows are merged by part code plus the composed remark, so the same part on the
                // same order and management number is listed once and keeps the quantity of its
                // first line; later duplicates are not added.
                if (!dataSet.locate("PartCode_;Remark_", partCode, remark)) {
                    dataSet.append();
                    dataSet.setValue("It_", dataSet.recNo());
                    dataSet.setValue("PartCode_", partCode);
                    dataSet.copyRecord(ds.current(), new String[]{"Desc_", "Spec_", "Num_", "Unit_"});
                    dataSet.setValue("Remark_", remark);
                    dataSet.setValue("TBNo_", tbNo);
                    dataSet.setValue("ManageNo_", manageNo);
                }
            }
        }
        // 合并的采购单按管理编号、品名、规格排序
        dataSet.setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        dataSet.first();
        while (dataSet.fetch()) {
            dataSet.setValue("It_", dataSet.recNo());
        }
        this.dataOut().appendDataSet(dataSet);
        this.dataOut().head().copyValues(headOut);
        return true;
    }

    // 转义引号与反斜杠，用于SQL字符串常量
    private static String escapeText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

}
