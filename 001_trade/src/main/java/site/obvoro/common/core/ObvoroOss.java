package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/** The object store where uploaded files (images, waybills, exports) are kept. */
public class ObvoroOss {

    /** Address of the object store, from the setting oss.host; file addresses are host + "/" + name. */
    public static String host() {
        // Without the setting oss.host, the host is /oss, a path of the site itself.
        return ServerConfig.getProperty("oss.host", "/oss");
    }

}
