/*
 * Rebuilds one year's monthly statistics in t_year_sale for the current company, per part as
 * quantity or per customer as amount, as Field_ says. Rows for that year and Field_ are deleted
 * first. Two grouped queries then run in order: effective sales bills fill the OutNum columns and
 * effective return bills fill the BackNum columns. Both passes write into the same open dataset,
 * so a part or customer found in both gets one row with both sides filled.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 统计一年每月的销售与退货（表 t_year_sale）：Field_=PartCode_ 按商品统计数量，Field_=CusCode_ 按客户统计金额
 */
@Component
@Scope("prototype")
public class SvrTaskYearSale extends CustomService {

    public boolean execute() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String year = headIn.getString("Year_");
        String field = headIn.getString("Field_");
        DataValidateException.stopRun("统计年份不能为空！", year.isEmpty());
        // Field_ must be exactly PartCode_ or CusCode_; anything else stops the run before rows
        // are deleted.
        DataValidateException.stopRun("统计方式不正确！", !"PartCode_".equals(field) && !"CusCode_".equals(field));
        boolean byPart = "PartCode_".equals(field);
        String objField = byPart ? "b.PartCode_" : "h.CusCode_";
        String valueField = byPart ? "b.Num_" : "b.OriAmount_";

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_year_sale");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Year_", year).eq("Field_", field).build();
        ds.open();
        while (ds.fetch())
            ds.delete();

        // Each entry holds the column prefix, the header table and the body table, in that order.
        String[][] sources = {{"OutNum", "TranB1H", "TranB1B"}, {"BackNum", "TranB2H", "TranB2B"}};
        for (String[] source : sources) {
            MysqlQuery sum = new MysqlQuery(this);
            sum.add("select %s as ObjCode_,month(h.TBDate_) as Month_,sum(%s) as Value_ from %s h", objField, valueField, source[1]);
            sum.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", source[2]);
            sum.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1)
                    .between("h.TBDate_", year + "-01-01", year + "-12-31 23:59:59").build();
            sum.add("group by %s,month(h.TBDate_)", objField);
            sum.openReadonly();
            while (sum.fetch()) {
                String objCode = sum.getString("ObjCode_");
                // A new row starts with all twelve month columns and both totals at 0, so months
                // without bills read 0.
                if (!ds.locate("ObjCode_", objCode)) {
                    ds.append();
                    ds.setValue("CorpNo_", getCorpNo());
                    ds.setValue("Year_", year);
                    ds.setValue("Field_", field);
                    ds.setValue("ObjCode_", objCode);
                    for (int i = 1; i <= 12; i++) {
                        ds.setValue("OutNum" + i + "_", 0);
                        ds.setValue("BackNum" + i + "_", 0);
                    }
                    ds.setValue("TotalOutNum_", 0);
                    ds.setValue("TotalBackNum_", 0);
                } else
                    ds.edit();
                String prefix = source[0];
                // Month_ picks the column; for example March sales go into OutNum3_ and March
                // returns into BackNum3_.
                ds.setValue(prefix + sum.getInt("Month_") + "_", sum.getDouble("Value_"));
                // Grouping is by object and month, so each month is written once per pass and the
                // total becomes the sum over months.
                ds.setValue("Total" + prefix + "_", ds.getDouble("Total" + prefix + "_") + sum.getDouble("Value_"));
                ds.post();
            }
        }
        return true;
    }
}
