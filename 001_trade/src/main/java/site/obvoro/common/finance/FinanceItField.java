package site.obvoro.common.finance;

import cn.cerc.ui.ssr.grid.GridItField;

/** The row-number column of the finance grids, titled 序号. */
public class FinanceItField extends GridItField {

    public FinanceItField() {
        super();
        // Only the title changes; everything else comes from GridItField.
        title("序号");
    }

}
