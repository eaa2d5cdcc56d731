/*
 * Pager that shows 20 records per page.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.grid.MutiPage;

/**
 * 翻页式分页：每页 20 笔，以上一页、下一页翻阅
 */
public class FlipMutiPage extends MutiPage {

    public FlipMutiPage() {
        super();
        setPageSize(20);
    }

}
