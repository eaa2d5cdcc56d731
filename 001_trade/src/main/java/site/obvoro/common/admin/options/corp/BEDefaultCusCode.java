/*
 * Company setting naming the default customer for retail bills; getCusCode returns the stored
 * string for the given handle, unchanged.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class BEDefaultCusCode extends CorpOption {

    @Override
    public String getTitle() {
        return "零售单默认客户";
    }

    public static String getCusCode(IHandle handle) {
        return new BEDefaultCusCode().getValue(handle);
    }

}
