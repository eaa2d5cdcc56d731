/*
 * Serves part category lists and bill queries for sales and retail bills. GetClass2List and
 * GetClass3List list distinct categories from PartInfo. GetFindList and GetFindBEList share
 * findList on the header tables. Download and BEDownload share summary on the body tables. A
 * change to a helper therefore applies to both kinds of bill.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

/**
 * 商品类别：类别取自商品资料（PartInfo 的 Class1_/Class2_/Class3_）；按单据（销售单 TranB1H/B1B、零售单 TranB2H/B2B）查询与按类别汇总单身数量
 */
@Component
@Scope("prototype")
public class TAppPartClass extends CustomService {

    /** 大类下的中类 */
    public boolean GetClass2List() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct Class2_ from %s", "PartInfo");
        // Because of distinct, a class appears once however many parts carry it.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Class1_", dataIn().head().getString("Class1_")).build();
        ds.add("order by Class2_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 大类、中类下的小类 */
    public boolean GetClass3List() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct Class3_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Class1_", headIn.getString("Class1_"))
                .eq("Class2_", headIn.getString("Class2_")).build();
        ds.add("order by Class3_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 销售单列表（TB_=BC） */
    public boolean GetFindList() {
        return findList("TranB1H");
    }

    /** 零售单列表（TB_=BE） */
    public boolean GetFindBEList() {
        return findList("TranB2H");
    }

    /** 所选销售单的单身按类别、商品汇总 */
    public boolean Download() {
        return summary("TranB1B");
    }

    /** 所选零售单的单身按类别、商品汇总 */
    public boolean BEDownload() {
        return summary("TranB2B");
    }

    /**
     * Builds the header list for the given table using filters from headIn. Rows are capped at
     * MaxRecord_, or at 500 when it is not given. Each row then gets CusName from cusinfo, falling
     * back to the code, and SalesName_ from the user list.
     */
    private boolean findList(String table) {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.* from %s h", table);
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_").eq("h.WHCode_").eq("h.CusCode_").eq("h.SalesCode_");
        // A Status_ above -2 filters on that exact status. When Status_ is missing or -2 or lower,
        // every status greater than -1 is shown. Status -1 therefore appears only when asked for,
        // so Status_ -1 returns only rows with -1.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") > -2)
            where.eq("h.Status_", headIn.getInt("Status_"));
        else
            where.gt("h.Status_", -1);
        // A ScanStatus_ of -1 or a missing value means no scan filter.
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -1)
            where.eq("h.ScanStatus_", headIn.getInt("ScanStatus_"));
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("h.Remark_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        // All customers are loaded once and located for each row, rather than queried once per
        // bill.
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select Code_,ShortName_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).build();
        cus.openReadonly();
        while (ds.fetch()) {
            // These values are set on the read-only result and only change the rows that are
            // returned.
            ds.setValue("CusName", cus.locate("Code_", ds.getString("CusCode_")) ? cus.getString("ShortName_") : ds.getString("CusCode_"));
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Collects TBNo_ from every dataIn row, then sums Num_ per Class1_ and part over those bills.
     * Example: two bills each with 5 of one part give one row with Num_ 10.
     */
    private boolean summary(String table) {
        DataSet dataIn = dataIn();
        List<String> tbNos = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch())
            tbNos.add(dataIn.getString("TBNo_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.Class1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.Num_) as Num_ from %s b", table);
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", tbNos).build();
        // Desc_, Spec_ and Unit_ are grouped as well. If the same part has different text on
        // different bills, it appears as separate rows.
        ds.add("group by p.Class1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_");
        ds.add("order by p.Class1_,b.PartCode_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
