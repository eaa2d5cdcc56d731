/*
 * Runs read-only purchase analysis queries and returns them with state 1. search and
 * searchDADetail both query PurH headers joined to PurB lines, PartInfo and supinfo, and share one
 * filter set: company, a TBDate_ range, TB_ equal to TBType.DA's name, optional supplier and
 * currency, a history cutoff, optional user-accredit checks, and Final_=1 on header and line.
 * search sums those lines per supplier and part. searchDADetail returns each line on its own.
 * searchABDetail lists the TranA2B/TranA2H receipt lines that point back to one purchase order
 * item.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.PdmTools;

@Component
public class SvrDAProductAnalysis implements IService {

    /**
     * Totals the filtered lines per supplier and part code; for example a line with Num_=10,
     * InNum_=4, OriUP_=2.5 and Finish_=0 adds 6 to NotFNum_ and 15 to NotFAmount_, while the same
     * line with Finish_=2 adds those to FinishNum_ and FinishAmount_ instead, and any other
     * Finish_ value counts in neither.
     */
    public DataSet search(IHandle handle, DataSet dataIn) {
        BuildQuery f = new BuildQuery(handle);
        // 输入栏位：TBDate_From,TBDate_To,SupCode_,Class1_,Class2_,Class3_,SearchText_,Currency_,Finish_
        DataRow headIn = dataIn.head();
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.DA.name());
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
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
        if (headIn.hasValue("SearchText_")) {
            // A single text value is matched against part code, description and spec together
            // through byLink.
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        Variant ADay = new Variant();
        // When the option is on, ADay receives a day count and the header date must fall on or
        // after today minus that many days, so 30 keeps only orders dated within the last 30 days.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Each exists clause passes when some UserAccredit row of this user has an ObjCode_ that
        // is a prefix of the supplier's (si) or the part's (pi) ObjType_, e.g. ObjCode_ "A1"
        // covers ObjType_ "A1B"; both clauses must pass.
        if (PdmTools.enableUserAccredit(handle)) {
            // 1.供应商隶属权限
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and " +
                    "left(si.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
            // 2.商品隶属权限
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and " +
                    "left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        f.byParam("h.Final_=1 and b.Final_=1");
        f.add("select h.SupCode_,si.ShortName_ as SupName_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.Num_) as Num_,");
        f.add("sum(b.InNum_) as InNum_,sum(b.OriAmount_) as Amount_,sum(b.InNum_*b.OriUP_) as InAmount_,");
        f.add("sum(case when b.Finish_=0 then b.Num_-b.InNum_ else 0 end) as NotFNum_,");
        f.add("sum(case when b.Finish_=0 then (b.Num_-b.InNum_)*b.OriUP_ else 0 end) as NotFAmount_,");
        f.add("sum(case when b.Finish_=2 then b.Num_-b.InNum_ else 0 end) as FinishNum_,");
        f.add("sum(case when b.Finish_=2 then (b.Num_-b.InNum_)*b.OriUP_ else 0 end) as FinishAmount_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s h", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        // 是否已完工 0-只显示未完工，其它-只显示已完工，未指定-全部
        if (headIn.hasValue("Finish_")) {
            if (headIn.getInt("Finish_") == 0) {
                f.setOrderText(
                        "group by h.SupCode_,b.PartCode_ having sum(case when b.Finish_=0 then b.Num_-b.InNum_ else 0 end)>0 "
                                + "order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
            } else {
                f.setOrderText(
                        "group by h.SupCode_,b.PartCode_ having sum(case when b.Finish_=0 then b.Num_-b.InNum_ else 0 end)=0 "
                                + "order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
            }
        } else {
            f.setOrderText("group by h.SupCode_,b.PartCode_ order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        }
        MysqlQuery query = f.openReadonly();
        // The cursor is moved to the start so the fetch loop visits every row from the first one.
        query.first();
        while (query.fetch()) {
            // Builds a class path joined by "-", skipping empty levels: Class1_ "A", Class2_ "B",
            // empty Class3_ gives "A-B"; Class1_ "A", empty Class2_, Class3_ "C" gives "A-C".
            String partClass = query.getString("Class1_");
            if (query.current().hasValue("Class2_")) {
                partClass = String.join("-", partClass, query.getString("Class2_"));
            }
            if (query.current().hasValue("Class3_")) {
                partClass = String.join("-", partClass, query.getString("Class3_"));
            }
            query.setValue("partClass", partClass);
        }
        return f.dataSet().setState(1);
    }

    /**
     * Uses the same filters as search without the class and text filters but with an exact
     * PartCode_, and returns every matching line unaggregated in date, order number and item
     * order; FinishNum_ follows the same Finish_=2 rule as in search.
     */
    public DataSet searchDADetail(IHandle handle, DataSet dataIn) {
        BuildQuery f = new BuildQuery(handle);
        // 输入栏位：TBDate_From,TBDate_To,SupCode_,PartCode_,Currency_
        DataRow headIn = dataIn.head();
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.DA.name());
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(handle)) {
            // 1.供应商隶属权限
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and " +
                    "left(si.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
            // 2.商品隶属权限
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and " +
                    "left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        f.byParam("h.Final_=1 and b.Final_=1");
        f.add("select h.TBNo_,h.SupCode_,si.ShortName_ as SupName_,b.It_,b.Num_,b.SpareNum_,b.InNum_,b.Finish_,");
        f.add("b.GoodUP_,b.OriUP_,b.Discount_,b.OriAmount_,b.Remark_,");
        f.add("(case when b.Finish_=2 then b.Num_-b.InNum_ else 0 end) as FinishNum_");
        f.add("from %s h", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        return f.dataSet().setState(1);
    }

    // 查看采购单项次对应的进货明细
    public DataSet searchABDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Looks up the receipt lines whose PurNo_ and PurIt_ point to one purchase order item,
        // limited to final lines of this company.
        String purNo = dataIn.head().getString("PurNo_");
        int purIt = dataIn.head().getInt("PurIt_");
        // An empty order number stops the call with a DataValidateException before any query runs.
        DataValidateException.stopRun("\u91c7\u8d2d\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01", Utils.isEmpty(purNo));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,h.TBNo_,b.It_,h.SupCode_,si.ShortName_ as SupName_,b.Num_,b.OriUP_,b.OriAmount_,");
        ds.add("b.GoodUP_,b.Discount_,b.Remark_");
        ds.add("from %s b", "TranA2B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        ds.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        // PurIt_ is read as an int and placed unquoted, while the order number goes through
        // Utils.safeString first.
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_=%s and b.Final_=1", handle.getCorpNo(),
                Utils.safeString(purNo), purIt);
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            // Appended after the where clause, so it narrows the results with the same history
            // cutoff used by the other two methods.
            ds.add("and h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        ds.openReadonly();
        return ds.setState(1);
    }
}
