package site.obvoro.common.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.pdm.bo.TVirtualProduct;

/**
 * Adds up the lines of an outgoing bill (sales BC, retail BE) or of a return (AG, AI) while it
 * comes into force: the amount of all lines, and the gross profit of the lines, each line's cost
 * being its CostUP_ (taken from the product's current cost when asked to). Virtual products (fees,
 * services) have no stock and no cost. A product sold under regional exclusive protection (it has
 * rows in PartAreaD, the customers that may buy it) may go out only to a customer listed there with
 * Control_ off; the others are collected in getSaleErrors.
 */
@Component
@Scope("prototype")
public class AppTranOutTool {
    private IHandle handle;
    private final TVirtualProduct virtualProduct = new TVirtualProduct();
    private String cusCode = "";
    private double exRate = 1;
    private double oriAmount;
    private double profit;
    private final SaleErrors saleErrors = new SaleErrors();

    /** The products that may not be sold to the bill's customer, one per line of text. */
    public static class SaleErrors {
        private final List<String> items = new ArrayList<>();

        public void add(String text) {
            items.add(text);
        }

        public int count() {
            return items.size();
        }

        public String text() {
            return String.join("\r\n", items);
        }
    }

    /** Starts a new bill for the handle's company. */
    public void ready(IHandle handle) {
        this.handle = handle;
        this.oriAmount = 0;
        this.profit = 0;
        this.exRate = 1;
        this.saleErrors.items.clear();
    }

    /** The customer and the exchange rate of the bill (its number and line table name the bill). */
    public void init(String cusCode, String tbNo, String tableB) {
        this.cusCode = cusCode == null ? "" : cusCode;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ExRate_ from %s", tableB.substring(0, tableB.length() - 1) + "H");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.openReadonly();
        if (!query.eof() && query.getDouble("ExRate_") != 0)
            this.exRate = query.getDouble("ExRate_");
    }

    /**
     * Counts the line's amount into the bill; true when its product is virtual (then it has no
     * stock and its whole amount, in the company's currency by the bill's rate, is profit). isReturn
     * tells a return bill.
     */
    public boolean filterVirtualProduct(DataSet cdsTranB, boolean isReturn) {
        double amount = cdsTranB.getDouble("OriAmount_");
        oriAmount += amount;
        String partCode = cdsTranB.getString("PartCode_");
        boolean virtual = virtualProduct.IsVirtual(partCode);
        if (virtual)
            profit += Utils.roundTo(amount * exRate, -2);
        else if (!isReturn && !allowSale(partCode))
            saleErrors.add(String.format("%s %s %s", partCode, cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
        return virtual;
    }

    private boolean allowSale(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusCode_,Control_ from %s", "PartAreaD");
        query.add("where CorpNo_=%s and PartCode_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(partCode));
        query.openReadonly();
        if (query.eof())
            return true;
        return query.records().stream()
                .anyMatch(row -> cusCode.equals(row.getString("CusCode_")) && !row.getBoolean("Control_"));
    }

    /**
     * Counts the line's gross profit: its amount (in the company's currency, by exRate) less its
     * cost. When updateCost is on, the line's CostUP_ is first set to the product's current cost.
     */
    public void updateCostUP(DataSet cdsTranB, boolean updateCost, boolean isReturn, double exRate) {
        if (updateCost)
            cdsTranB.setValue("CostUP_", getCostUP(cdsTranB.getString("PartCode_")));
        double rate = exRate == 0 ? 1 : exRate;
        double amount = cdsTranB.getDouble("OriAmount_") * rate;
        double cost = cdsTranB.getDouble("CostUP_") * cdsTranB.getDouble("Num_");
        profit += Utils.roundTo(amount - cost, -2);
    }

    private double getCostUP(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CostUP_ from %s", "PartInfo");
        query.add("where CorpNo_=%s and Code_=%s", SqlWhere.quote(handle.getCorpNo()), SqlWhere.quote(partCode));
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("CostUP_");
    }

    public double getOriAmount() {
        return oriAmount;
    }

    public double getProfit() {
        return Utils.roundTo(profit, -2);
    }

    public SaleErrors getSaleErrors() {
        return saleErrors;
    }

}
