/*
 * Company on/off setting, default "off", that makes stock cost be computed per warehouse; isOn is
 * the static check and uses a new instance per call.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableStockCostCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "存货成本按仓别计算";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableStockCostCWCode().enabled(handle);
    }

}
