/*
 * For each distinct part and warehouse on the document's body lines, carries the newest StockNum
 * balance into the current month when it belongs to an earlier month. It then rewrites the part's
 * PartStock total as the sum over all its warehouses. The body table comes from the two-letter
 * document prefix. The month is read once, so every line uses the same YM_, and a part on several
 * lines is re-totaled each time with the same result.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 跨月单据（TBNo_）生效或撤销后的库存回算：单据各商品、仓别在本月的分仓库存（StockNum）由最近一月结存带入，
 * 商品总库存（PartStock）重算为各仓别最近结存之和
 */
@Component
@Scope("prototype")
public class SvrAutoTBCalStock extends CustomService {

    public boolean execute() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        // The prefix needs two characters; shorter numbers stop here instead of failing in
        // substring.
        DataValidateException.stopRun("单据编号不允许为空！", tbNo.length() < 2);
        String table = switch (tbNo.substring(0, 2)) {
            case "BC", "BE" -> "TranB1B";
            case "AG", "AI" -> "TranB2B";
            case "AB", "BG" -> "TranA2B";
            default -> throw new DataValidateException(String.format("单据 %s 不支持库存回算！", tbNo));
        };
        // Year-month as an integer so it compares numerically with YM_.
        int ym = Integer.parseInt(new FastDate().getYearMonth());
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select distinct PartCode_,CWCode_ from %s", table);
        lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        lines.openReadonly();
        while (lines.fetch()) {
            String partCode = lines.getString("PartCode_");
            MysqlQuery last = new MysqlQuery(this);
            last.add("select * from %s", "StockNum");
            last.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", lines.getString("CWCode_")).build();
            last.add("order by YM_ desc");
            // Descending order with one row keeps only the newest month for this part and
            // warehouse.
            last.setMaximum(1);
            last.open();
            // Nothing is written when the pair has no StockNum row or already has a current-month
            // row; only an older newest row is copied forward with the same Stock_.
            if (!last.eof() && last.getInt("YM_") < ym) {
                double stock = last.getDouble("Stock_");
                last.append();
                last.setValue("CorpNo_", getCorpNo());
                last.setValue("YM_", ym);
                last.setValue("PartCode_", partCode);
                last.setValue("CWCode_", lines.getString("CWCode_"));
                last.setValue("Stock_", stock);
                last.post();
            }
            MysqlQuery sum = new MysqlQuery(this);
            // Each warehouse counts only its newest month; e.g. W1 last stored 5 in an earlier
            // month and W2 stores 7 this month gives 12, and no rows give 0 through ifnull.
            sum.add("select ifnull(sum(s.Stock_),0) as Stock_ from %s s", "StockNum");
            sum.add("where s.CorpNo_=%s and s.PartCode_=%s", SqlWhere.quote(getCorpNo()),
                    SqlWhere.quote(partCode));
            sum.add("and s.YM_=(select max(m.YM_) from %s m where m.CorpNo_=s.CorpNo_ and m.PartCode_=s.PartCode_ and m.CWCode_=s.CWCode_)",
                    "StockNum");
            sum.openReadonly();
            MysqlQuery total = new MysqlQuery(this);
            total.add("select * from %s", "PartStock");
            total.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", partCode).build();
            total.open();
            // Creates the PartStock row when missing, otherwise edits it in place.
            if (total.eof()) {
                total.append();
                total.setValue("CorpNo_", getCorpNo());
                total.setValue("Code_", partCode);
            } else
                total.edit();
            total.setValue("Stock_", sum.getDouble("Stock_"));
            total.post();
        }
        return true;
    }
}
