/*
 * Builds grid columns on the framework's SSR field classes. Each method returns a newly made field
 * or block for the caller to place, and the class keeps no state between calls.
 */
package site.obvoro.common.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.grid.GridStringField;

import java.util.function.Supplier;

import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrChunkStyleCommon.CommonBlock;

/**
 * 表格（VuiGrid）的常用栏位格式
 */
public class SsrGridStyleCommon {

    /**
     * 显示由 value 逐行给出的 HTML
     */
    public GridStringField getCustomString(String title, String field, Supplier<String> value, int width) {
        return new GridStringField(title, field, width).value(value);
    }

    /**
     * 显示由 value 逐行给出的 HTML，按所给方式（left、center、right，不分大小写）对齐
     */
    public GridStringField getCustomString(String title, String field, Supplier<String> value, int width,
            String align) {
        // AlginEnum.valueOf needs an exact constant name, so "Right" is lowercased to "right". Any
        // other word throws IllegalArgumentException, and a null align throws NullPointerException
        // before lookup.
        return new GridStringField(title, field, width).value(value).align(AlginEnum.valueOf(align.toLowerCase()));
    }

    /**
     * 品名规格：取当前行的品名与规格，都没有时显示商品编号
     */
    public CommonBlock getDescSpecField(DataSet dataSet, String title, String field) {
        // The same field is passed for both of the last two parameters, and the returned block's
        // width is then fixed at 10.
        return new SsrChunkStyleCommon().getDescSpecField(dataSet, title, field, field).width(10);
    }

}
