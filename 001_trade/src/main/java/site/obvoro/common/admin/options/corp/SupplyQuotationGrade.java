/*
 * Company on/off setting, default "off", that enables supplier quotation grades, the purchasing
 * counterpart of the customer grade setting; isOn checks it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class SupplyQuotationGrade extends CorpOption {

    @Override
    public String getTitle() {
        return "启用供应商报价等级";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new SupplyQuotationGrade().enabled(handle);
    }

}
