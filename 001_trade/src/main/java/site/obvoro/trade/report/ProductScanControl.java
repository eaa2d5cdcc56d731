/*
 * Decides per warehouse code whether goods must be scanned, but only while the company option read
 * at construction is on. The first scan call loads the warehouse list for the handle's company
 * once, and later calls reuse it.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.options.corp.AllowScanBCMode;

public class ProductScanControl {
    private IHandle handle;
    private boolean enabled;
    private MysqlQuery buff;

    public ProductScanControl(IHandle handle) {
        this.handle = handle;
        this.enabled = AllowScanBCMode.isOn(handle);
    }

    public boolean scan(String cwCode) {
        if (!enabled)
            return false;
        if (buff == null) {
            buff = new MysqlQuery(handle);
            buff.add("select CWCode_,NotScan_ from %s", "stockcwlist");
            buff.add("where CorpNo_='%s'", handle.getCorpNo());
            buff.open();
        }
        // Codes missing from the list require scanning; listed codes follow the inverse of
        // NotScan_.
        if (buff.locate("CWCode_", cwCode))
            return !buff.getBoolean("NotScan_");
        else
            return true;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
