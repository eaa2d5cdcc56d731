package site.obvoro.common.finance.ar;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import site.obvoro.common.core.TBType;

/**
 * What a retail bill (the current row of a TranB2H query) adds to or takes back from a customer's
 * receivables: a retail sale (BE) adds its amount, a retail return (AI) takes it back.
 */
public class ARAmount {
    private double oriAmount;
    private double backAmount;

    public ARAmount(DataSet bill, DataRow headIn) {
        double amount = bill.getDouble("TOriAmount_");
        // Only a retail return (AI) takes back. Any other TB_, BE among them, adds. The side that
        // is not set stays 0.
        if (TBType.AI.name().equals(bill.getString("TB_")))
            this.backAmount = amount;
        else
            this.oriAmount = amount;
    }

    /** Amount the bill adds to the receivables. */
    public double getOriAmount() {
        return oriAmount;
    }

    /** Amount the bill takes back from the receivables. */
    public double getBackAmount() {
        return backAmount;
    }

}
