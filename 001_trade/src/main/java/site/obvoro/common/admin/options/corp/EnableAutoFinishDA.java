/*
 * Company on/off setting, default "off", that closes a purchase order automatically once all of
 * its goods have been received; isOn checks it.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableAutoFinishDA extends CorpOption {

    @Override
    public String getTitle() {
        return "采购单全部进货后自动结案";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableAutoFinishDA().enabled(handle);
    }

}
