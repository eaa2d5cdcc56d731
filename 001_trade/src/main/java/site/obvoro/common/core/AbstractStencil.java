/*
 * Base for card templates that render a dataset as an HTML fragment; setDataSet swaps the data and
 * returns this for chaining.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

/**
 * 报表卡片的显示样板：按所给数据集输出 HTML 片段
 */
public abstract class AbstractStencil {
    /**
     * Starts as an empty dataset, so output can run before any data is set.
     */
    private DataSet dataSet = new DataSet();

    public DataSet dataSet() {
        return dataSet;
    }

    public AbstractStencil setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public abstract void output(HtmlWriter html);

}
