/*
 * Company on/off setting, default "off", that enables data synchronisation with an ERP system;
 * isOn reads it for the given handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableSyncERP extends CorpOption {

    @Override
    public String getTitle() {
        return "启用与ERP数据同步";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableSyncERP().enabled(handle);
    }

}
