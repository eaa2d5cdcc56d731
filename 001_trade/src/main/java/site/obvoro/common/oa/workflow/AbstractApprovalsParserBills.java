package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataSet;
import site.obvoro.common.ui.page.UIPage;

/**
 * 签核单据的显示：送签资料中 ReceiptTemplate 指定的 bean 将单据内容输出到签核明细页面
 */
public abstract class AbstractApprovalsParserBills {

    /**
     * 将单据资料（单头与单身）输出到页面
     */
    public abstract void export(UIPage page, DataSet dataSet);
}
