package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.ServerConfig;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * Whether orders and returns may import product complaint bills. Its callers ask without a
 * session, so it is a setting of the whole site: option.EnableProductSubmitCheck in the settings.
 */
@Component
public class EnableProductSubmitCheck extends CorpOption {

    @Override
    public String getTitle() {
        return "启用客诉单导入";
    }

    @Override
    public String getDefault() {
        return "off";
    }

    public static boolean isOn() {
        EnableProductSubmitCheck option = new EnableProductSubmitCheck();
        // Reads option.<key> from the server config, not the database; anything but exactly "on"
        // counts as off.
        return "on".equals(ServerConfig.getProperty("option." + option.getKey(), option.getDefault()));
    }

}
