/*
 * Totals posted sales bills (BC, from TranB1H/TranB1B) and posted sales returns (AG, from
 * TranB2H/TranB2B) per part over a date range. Both totals go into one output row per PartCode_.
 * The same grouped query is built and run twice, once per source. Each pass either finds the
 * part's row in dataOut or appends a zeroed one. Sales fill Num_, Amount_ and SpareNum_, returns
 * fill BackNum_ and BackAmount_, and CostAmount_ adds up across both passes with return cost
 * subtracted. After both passes, net amount, profit and profit rate are worked out per row, then
 * the rows are optionally sorted and cut to MaxRecord_.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商品销售汇总：期间内已生效销售单（BC）与销售退货单（AG）按商品合计，附成本与毛利
 */
@Component
@Scope("prototype")
public class TAppTypePart extends CustomService {

    public boolean search() {
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        // Each entry lists the header table, the body table, the output quantity field and the
        // output amount field. The third element also decides whether the pass is the return pass.
        String[][] sources = {{"TranB1H", "TranB1B", "Num_", "Amount_"}, {"TranB2H", "TranB2B", "BackNum_", "BackAmount_"}};
        for (String[] source : sources) {
            boolean back = "BackNum_".equals(source[2]);
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select b.PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Classify_,sum(b.Num_) as Num_,sum(b.SpareNum_) as SpareNum_,");
            ds.add("sum(b.OriAmount_) as Amount_,sum(b.Num_*b.CostUP_) as CostAmount_ from %s h", source[0]);
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", source[1]);
            ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            ds.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
            // The upper date bound is moved to the end of its day, so bills dated on TBDate_To are
            // still counted. Only Status_ 1 headers of the pass's bill type are summed.
            SqlWhere where = ds.addWhere(headIn);
            where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", back ? "AG" : "BC").eq("h.Status_", 1)
                    .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd())
                    .eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_").eq("h.CusCode_").eq("h.SalesCode_")
                    .eq("h.Currency_").eq("c.CusType_");
            if (headIn.hasValue("WHCode_"))
                where.eq("b.CWCode_", headIn.getString("WHCode_"));
            if (headIn.hasValue("searchArea"))
                where.like("c.Area1_", headIn.getString("searchArea").split("->")[0], SqlWhere.LinkOptionEnum.All);
            if (headIn.hasValue("Desc_"))
                where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
            if (headIn.hasValue("Spec_"))
                where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
            // The three likes form one AND-ed group joined by OR, so the text may match the part
            // code, the description or the spec.
            if (headIn.hasValue("SearchText_")) {
                String text = headIn.getString("SearchText_");
                where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                        .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
            }
            where.build();
            // The group by is added after where.build() so it follows the WHERE clause in the SQL
            // text.
            ds.add("group by b.PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Classify_");
            ds.openReadonly();
            while (ds.fetch()) {
                // A part found by either pass is edited in place. A new row first gets every
                // numeric field set to 0, so the fields the other pass never fills read as 0 in
                // the profit arithmetic below.
                if (dataOut.locate("PartCode_", ds.getString("PartCode_")))
                    dataOut.edit();
                else {
                    dataOut.append();
                    dataOut.copyRecord(ds.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Classify_");
                    for (String field : new String[]{"Num_", "SpareNum_", "Amount_", "BackNum_", "BackAmount_", "CostAmount_"})
                        dataOut.setValue(field, 0);
                }
                // These fields are assigned, not added, so a second row for the same PartCode_
                // within one pass would replace the first one's values.
                dataOut.setValue(source[2], ds.getDouble("Num_"));
                dataOut.setValue(source[3], ds.getDouble("Amount_"));
                double cost = ds.getDouble("CostAmount_");
                // Return cost is subtracted, e.g. sales cost 300 and return cost 50 leave
                // CostAmount_ at 250.
                dataOut.setValue("CostAmount_", dataOut.getDouble("CostAmount_") + (back ? -cost : cost));
                // SpareNum_ comes only from sales and is never reduced by returns.
                if (!back)
                    dataOut.setValue("SpareNum_", ds.getDouble("SpareNum_"));
            }
        }
        for (DataRow row : dataOut) {
            // Example: Amount_ 1000, BackAmount_ 200 and CostAmount_ 500 give a net amount of 800,
            // Profit_ 300 and ProfitRate_ 37.5.
            double amount = row.getDouble("Amount_") - row.getDouble("BackAmount_");
            double profit = amount - row.getDouble("CostAmount_");
            row.setValue("Profit_", profit);
            // A zero net amount gives a rate of 0 instead of dividing by zero.
            row.setValue("ProfitRate_", amount == 0 ? 0 : profit / amount * 100);
        }
        String sort = headIn.getString("Sort");
        // Only these four keys sort, always descending on the field with an underscore added, e.g.
        // "Profit" sorts by "Profit_ DESC". Any other value keeps rows in the order they were
        // added.
        if ("Amount".equals(sort) || "Profit".equals(sort) || "ProfitRate".equals(sort) || "Num".equals(sort))
            dataOut.setSort(sort + "_ DESC");
        int max = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 0;
        // Rows are removed from the end, so after a sort the top max rows remain. A missing
        // MaxRecord_, or one of 0 or less, keeps every row.
        while (max > 0 && dataOut.size() > max) {
            dataOut.last();
            dataOut.delete();
        }
        return true;
    }
}
