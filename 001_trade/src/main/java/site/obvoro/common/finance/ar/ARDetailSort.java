package site.obvoro.common.finance.ar;

import java.util.Comparator;

import cn.cerc.db.core.DataRow;

/**
 * Order of the lines of a receivables detail: the opening line (whose TBNo_ is not a bill number
 * but "(期初数据)") first, then the bills by date and number.
 */
public class ARDetailSort implements Comparator<DataRow> {
    public static final String INIT_TBNO = "(期初数据)";

    @Override
    public int compare(DataRow o1, DataRow o2) {
        boolean init1 = INIT_TBNO.equals(o1.getString("TBNo_"));
        boolean init2 = INIT_TBNO.equals(o2.getString("TBNo_"));
        // Opening lines come before all bills, whatever their dates.
        if (init1 != init2)
            return init1 ? -1 : 1;
        int result = o1.getFastDate("TBDate_").compareTo(o2.getFastDate("TBDate_"));
        if (result != 0)
            return result;
        // On the same date, numbers compare as strings, character by character.
        return o1.getString("TBNo_").compareTo(o2.getString("TBNo_"));
    }

}
