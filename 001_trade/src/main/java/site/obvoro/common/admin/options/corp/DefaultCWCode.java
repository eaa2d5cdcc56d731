/*
 * Company setting naming the default warehouse; its default is the warehouse name 仓库 rather than
 * an on/off flag, and getString returns the value unchanged.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class DefaultCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "默认仓别";
    }

    @Override
    public String getDefault() {
        return "仓库";
    }

    public static String getString(IHandle handle) {
        return new DefaultCWCode().getValue(handle);
    }

}
