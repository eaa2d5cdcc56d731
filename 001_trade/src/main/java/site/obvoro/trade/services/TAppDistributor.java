/*
 * Serves distributor reports on customers of the current company that are linked to another
 * company through cusinfo.VineCorp_, and on sales across those linked companies.
 * GetDistributor_5List lists customers with optional link and order filters. GetDistributor_6List
 * compares, per part, the quantity this company sold against the quantity all linked companies
 * sold. GetBEDetail lists the linked companies' sales lines. Sales figures count only effective
 * bills (Status_ 1).
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

/**
 * 分销商：已与本公司链接（cusinfo.VineCorp_）的客户公司，及其销售
 */
@Component
@Scope("prototype")
public class TAppDistributor extends CustomService {

    /** 分销商（链接客户）列表；Order 为 true/false 时按期间内有无订单过滤，ConnStatus 非 -1 时仅列已链接者 */
    public boolean GetDistributor_5List() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select c.Code_,c.ShortName_,c.Mobile_,c.SalesCode_,c.VineCorp_ from %s c", "cusinfo");
        // Salesperson and customer-code filters given by field name alone rely on the head passed
        // to addWhere; disabled customers are never listed.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("c.CorpNo_", getCorpNo()).eq("c.Disable_", 0).eq("c.SalesCode_").eq("c.Code_");
        String connStatus = headIn.getString("ConnStatus");
        // ConnStatus empty or -1 lists everyone; any other value keeps only customers with a
        // non-empty VineCorp_.
        if (!"".equals(connStatus) && !"-1".equals(connStatus))
            where.add("ifnull(c.VineCorp_,'')<>''");
        String order = headIn.getString("Order");
        // Order true keeps customers with at least one OrdH order, false keeps those with none,
        // and any other value adds no filter.
        if ("true".equals(order) || "false".equals(order)) {
            String exists = String.format("exists(select * from %s h where h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "OrdH");
            // With Date_From, Date_To is also read and the range ends at the end of that day; it
            // narrows which orders count.
            if (headIn.hasValue("Date_From"))
                exists += String.format(" and h.TBDate_ between %s and %s", SqlWhere.quote(headIn.getFastDate("Date_From")),
                        SqlWhere.quote(headIn.getFastDate("Date_To").toDayEnd()));
            where.add(("true".equals(order) ? "" : "not ") + exists + ")");
        }
        where.build();
        ds.add("order by c.Code_");
        ds.openReadonly();
        // SalesName_ is filled for each row from UserList by SalesCode_.
        while (ds.fetch())
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 商品在本公司的销售量（BCNum1_）与各分销商的销售量（BCNum2_） */
    public boolean GetDistributor_6List() {
        DataRow headIn = dataIn().head();
        // The same range is spliced into both subqueries so the two quantities cover one period;
        // an empty string means no date limit.
        String dateRange = "";
        if (headIn.hasValue("AppDate_From"))
            dateRange = String.format(" and h.TBDate_ between %s and %s", SqlWhere.quote(headIn.getFastDate("AppDate_From")),
                    SqlWhere.quote(headIn.getFastDate("AppDate_To").toDayEnd()));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,");
        ds.add("(select ifnull(sum(b.Num_),0) from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        // BCNum1_ is the quantity of this part sold by this company, 0 when none.
        ds.add(" where h.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ and h.Status_=1%s) as BCNum1_,", dateRange);
        ds.add("(select ifnull(sum(b.Num_),0) from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        // BCNum2_ is the same part code sold by every company linked as this company's customer,
        // summed; parts are matched by code alone.
        ds.add(" where h.CorpNo_ in (select VineCorp_ from %s where CorpNo_=p.CorpNo_ and ifnull(VineCorp_,'')<>'')", "cusinfo");
        ds.add(" and b.PartCode_=p.Code_ and h.Status_=1%s) as BCNum2_", dateRange);
        ds.add("from %s p", "PartInfo");
        // Class filters given by field name alone rely on the head passed to addWhere.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("p.CorpNo_", getCorpNo()).eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        // 品牌为 * 时不限品牌
        if (!"*".equals(headIn.getString("Brand_")))
            where.eq("p.Brand_");
        // The text may match code, description or spec, grouped by AND() so the other filters
        // still apply.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("p.Code_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by p.Code_");
        // MaxRecord_ caps how many rows are returned.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 分销商的商品销售明细 */
    public boolean GetBEDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.CorpNo_,c.ShortName_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Num_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // The join keeps only bills whose company is linked as one of this company's customers,
        // and c.ShortName_ names that distributor.
        ds.add("inner join %s c on c.CorpNo_=%s and c.VineCorp_=h.CorpNo_", "cusinfo", SqlWhere.quote(getCorpNo()));
        SqlWhere where = ds.addWhere();
        where.eq("h.Status_", 1);
        if (headIn.hasValue("Code_"))
            where.eq("b.PartCode_", headIn.getString("Code_"));
        // The brand is checked against this company's PartInfo, not the distributor's.
        if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_")))
            where.add(String.format("exists(select * from %s p where p.CorpNo_=%s and p.Code_=b.PartCode_ and p.Brand_=%s)", "PartInfo",
                    SqlWhere.quote(getCorpNo()), SqlWhere.quote(headIn.getString("Brand_"))));
        // AppDate_To is also read, and the range ends at the end of that day.
        if (headIn.hasValue("AppDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("AppDate_From"), headIn.getFastDate("AppDate_To").toDayEnd());
        where.build();
        // Grouped by distributor, then by date and bill.
        ds.add("order by h.CorpNo_,h.TBDate_,h.TBNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
