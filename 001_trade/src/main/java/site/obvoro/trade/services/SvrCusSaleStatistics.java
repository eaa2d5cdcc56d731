/*
 * Computes sales statistics per customer, or per customer and Class1_ when addClass1 is set, over
 * a range of months. query() sums audited order, sales and return documents. search() merges the
 * return and sales sums into the order result and nets returns off sales. It then derives each
 * row's share of the four totals and scales amounts to units of 10,000. In customer-only mode,
 * getQKAmount() adds the receivable balance of each row, using its net sales amount.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
public class SvrCusSaleStatistics implements IService {
    /**
     * Running this class generates the service signature source through
     * ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCusSaleStatistics.class);
    }

    @DataValidates({@DataValidate(value = "StartDate_", name = "起始年月"), @DataValidate(value = "EndDate_", name = "截止年月")})
    public DataSet search(IHandle handle, DataRow headIn) {

        // The same flag is read in query(), so the grouping of the SQL and the merge keys below
        // always agree.
        boolean addClass1 = headIn.getBoolean("addClass1");

        // 订货数据
        MysqlQuery cdsOD = this.query(handle, headIn, "OrdH", "OrdB", TBType.OD.name(), true);

        // 销货数据
        MysqlQuery cdsTran = this.query(handle, headIn, "TranB1H", "TranB1B", TBType.BC.name(), false);

        // 退货数据
        MysqlQuery cdsAG = this.query(handle, headIn, "TranB2H", "TranB2B", TBType.AG.name(), false);
        // Returns are merged into the order result first; a customer with returns but no orders is
        // appended with only its identity and return fields set.
        for (cdsAG.first(); cdsAG.fetch(); ) {
            // && binds tighter than ||, so the key is Code_ plus Class1_ in class mode and Code_
            // alone otherwise.
            if (addClass1 && cdsOD.locate("Code_;Class1_", cdsAG.getString("Code_"), cdsAG.getString("Class1_"))
                    || !addClass1 && cdsOD.locate("Code_", cdsAG.getString("Code_"))) {
                cdsOD.setValue("AGAmount_", cdsAG.getDouble("Amount_"));
                cdsOD.setValue("AGNum_", cdsAG.getDouble("Num_"));
            } else {
                cdsOD.append();
                cdsOD.setValue("Code_", cdsAG.getString("Code_"));
                cdsOD.setValue("Class1_", cdsAG.getString("Class1_"));
                cdsOD.setValue("ShortName_", cdsAG.getString("ShortName_"));
                cdsOD.setValue("AGAmount_", cdsAG.getDouble("Amount_"));
                cdsOD.setValue("AGNum_", cdsAG.getDouble("Num_"));
            }
        }

        // 合并数据
        cdsOD.first();
        // Rows appended from returns can be matched here too, so a customer with sales and returns
        // but no orders still ends up on one row.
        for (cdsTran.first(); cdsTran.fetch(); ) {
            if (addClass1 && cdsOD.locate("Code_;Class1_", cdsTran.getString("Code_"), cdsTran.getString("Class1_"))
                    || !addClass1 && cdsOD.locate("Code_", cdsTran.getString("Code_"))) {
                cdsOD.setValue("BCAmount_", cdsTran.getDouble("Amount_"));
                cdsOD.setValue("BCNum_", cdsTran.getDouble("Num_"));
            } else {
                cdsOD.append();
                cdsOD.setValue("Code_", cdsTran.getString("Code_"));
                cdsOD.setValue("Class1_", cdsTran.getString("Class1_"));
                cdsOD.setValue("ShortName_", cdsTran.getString("ShortName_"));
                cdsOD.setValue("BCAmount_", cdsTran.getDouble("Amount_"));
                cdsOD.setValue("BCNum_", cdsTran.getDouble("Num_"));
            }
        }

        // 计算每行的百分比
        double totalODNum = 0;
        double totalODAmount = 0;
        double totalBCNum = 0;
        double totalBCAmount = 0;

        cdsOD.first();
        while (cdsOD.fetch()) {
            // Net sales are sales minus returns; for example, sold 5000 and returned 800 gives
            // 4200, and a row with returns only turns negative.
            double BCAmount = cdsOD.getDouble("BCAmount_") - cdsOD.getDouble("AGAmount_");
            totalBCAmount += BCAmount;
            cdsOD.setValue("BCAmount_", BCAmount);

            double BCNum = cdsOD.getDouble("BCNum_") - cdsOD.getDouble("AGNum_");
            totalBCNum += BCNum;
            cdsOD.setValue("BCNum_", BCNum);

            // Order figures are copied to ODNum_/ODAmount_ so that all four measures have explicit
            // output columns.
            double ODNum = cdsOD.getDouble("Num_");
            totalODNum += ODNum;
            cdsOD.setValue("ODNum_", ODNum);

            double ODAmount = cdsOD.getDouble("Amount_");
            totalODAmount += ODAmount;
            cdsOD.setValue("ODAmount_", ODAmount);
        }
        // A second pass is needed because every percentage depends on totals that are complete
        // only after the first pass.
        cdsOD.first();
        while (cdsOD.fetch()) {
            if (!addClass1) {
                // This must run before BCAmount_ is scaled to units of 10,000 below, because
                // getQKAmount reads the unscaled net sales amount.
                cdsOD.setValue("QKAmount_", this.getQKAmount(handle, cdsOD.current(), headIn));
                // Without class grouping, Class1_ holds just one class drawn from the customer's
                // group and is not a key, so it is blanked.
                cdsOD.setValue("Class1_", "");
            }

            // Each total is checked for zero to avoid dividing by it; for example, 30 of a total
            // of 120 gives "25.0%".
            if (totalODNum != 0)
                cdsOD.setValue("ODNumPrecent_", Utils.roundTo(cdsOD.getDouble("ODNum_") / totalODNum * 100, -2) + "%");

            if (totalBCNum != 0)
                cdsOD.setValue("BCNumPrecent_", Utils.roundTo(cdsOD.getDouble("BCNum_") / totalBCNum * 100, -2) + "%");

            if (totalODAmount != 0)
                cdsOD.setValue("ODAmountPrecent_", Utils.roundTo(cdsOD.getDouble("ODAmount_") / totalODAmount * 100, -2) + "%");

            if (totalBCAmount != 0)
                cdsOD.setValue("BCAmountPrecent_", Utils.roundTo(cdsOD.getDouble("BCAmount_") / totalBCAmount * 100, -2) + "%");

            // 单位转换为万
            cdsOD.setValue("ODAmount_", Utils.roundTo(cdsOD.getDouble("ODAmount_") / 10000, -2));
            // Amounts are shown in units of 10,000; for example, 42000 becomes 4.2.
            cdsOD.setValue("BCAmount_", Utils.roundTo(cdsOD.getDouble("BCAmount_") / 10000, -2));
        }
        cdsOD.setSort("Code_");
        return cdsOD.setOk();
    }

    /**
     * Only audited documents (Status_ = 1) of the given TB type are summed, over whole months from
     * StartDate_ to EndDate_.
     */
    private MysqlQuery query(IHandle handle, DataRow headIn, String TranHTable, String TranBTable, String tb, boolean addFinish) {
        // The grouping below must follow the same addClass1 flag that search() uses for its locate
        // keys.
        boolean addClass1 = headIn.getBoolean("addClass1");

        MysqlQuery cds = new MysqlQuery(handle);
        // Quantities and original-currency amounts of detail lines are summed per group.
        cds.add("select c.Code_,p.Class1_,c.ShortName_,sum(b.Num_) as Num_,sum(b.OriAmount_) as Amount_");
        cds.add("from %s c", "cusinfo");
        // The join on h.TB_ keeps only documents of the requested type, so one body table query
        // serves orders, sales or returns.
        cds.add("inner join %s h on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ and h.TB_='%s'", TranHTable, tb);
        cds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", TranBTable);
        cds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = cds.addWhere();
        where.eq("c.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getDatetime("StartDate_").toMonthBof(), headIn.getDatetime("EndDate_").toMonthEof())
                .eq("h.Status_", 1);

        // For orders only, lines with Finish_ equal to 2 are left out of the sums.
        if (addFinish)
            where.neq("b.Finish_", 2);

        // The currency filter is applied only when the head supplies one.
        if (headIn.hasValue("Currency_"))
            where.eq("h.Currency_", headIn.getString("Currency_"));
        where.build();

        // 分组
        if (addClass1)
            cds.add("group by c.Code_,p.Class1_");
        else
            cds.add("group by c.Code_");
        cds.openReadonly();
        return cds;
    }

    /**
     * Computes the receivable balance of the current row's customer for the range: opening balance
     * plus net sales minus collections plus adjustments, in units of 10,000.
     */
    private double getQKAmount(IHandle handle, DataRow query, DataRow headIn) {
        String startYM = headIn.getString("StartDate_");
        String endYM = headIn.getString("EndDate_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ARAPamount");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).between("YM_", startYM, endYM)
                .eq("ObjCode_", query.getString("Code_")).eq("TB_", TBType.AR.name());
        if (headIn.hasValue("Currency_"))
            where.eq("Currency_", headIn.getString("Currency_"));
        where.build();
        ds.openReadonly();

        // 本期初欠
        double initARAmount = 0;
        // The opening balance comes only from the start month's row; with no such row it stays 0.
        if (ds.locate("YM_", startYM)) {
            initARAmount = ds.getDouble("InitAmount_");// 期初欠款
        }

        // 计算本期已回款金额
        SumRecord sr = new SumRecord(ds).addField("ActualAmount_", "AdjAmount_").run();
        // For example, opening 10000 plus net sales 42000, minus collected 30000, plus adjusted 0
        // gives 22000, returned as 2.2.
        double actualARAmount = sr.getDouble("ActualAmount_");
        double adjARAmount = sr.getDouble("AdjAmount_");

        // 计算当期欠款金额
        return Utils.roundTo((initARAmount + query.getDouble("BCAmount_") - actualARAmount + adjARAmount) / 10000, -2);
    }
}
