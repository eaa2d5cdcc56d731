/*
 * Company on/off setting, default "off", that sends the customer a text message when goods ship;
 * isOn checks it for the given handle.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableSendMobileIntro extends CorpOption {

    @Override
    public String getTitle() {
        return "出货时向客户发送简讯";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn(IHandle handle) {
        return new EnableSendMobileIntro().enabled(handle);
    }

}
