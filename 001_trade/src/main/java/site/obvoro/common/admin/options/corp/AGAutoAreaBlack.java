/*
 * Company-wide on/off setting, default "off", that automatically updates regional exclusive sales
 * on sales returns; isOn is the static check callers use.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class AGAutoAreaBlack extends CorpOption {

    @Override
    public String getTitle() {
        return "销售退货时自动更新区域专卖";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new AGAutoAreaBlack().enabled(handle);
    }

}
