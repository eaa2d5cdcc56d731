/*
 * Pager that puts every record on a single page.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.grid.MutiPage;

/**
 * 滚动式分页：全部记录在同一页中输出，由页面滚动查看
 */
public class ScrollMutiPage extends MutiPage {

    @Override
    public int getCount() {
        // One page when there are records, zero when none; begin and end then cover records 1
        // through the record count.
        return getRecordCount() > 0 ? 1 : 0;
    }

    @Override
    public int getBegin() {
        return 1;
    }

    @Override
    public int getEnd() {
        return getRecordCount();
    }

}
