package site.obvoro.logistics;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/**
 * 物流工具
 */
public class LogisticsTools {

    /**
     * 是否以物流公司模版打印面单（公司参数 PrintLogisticsTemplate，预设关闭）
     */
    public static boolean isPrintLogisticsTemplate(IHandle handle) {
        // The option is built again on each call.
        CorpOption option = new CorpOption() {
            @Override
            public String getKey() {
                return "PrintLogisticsTemplate";
            }

            @Override
            public String getTitle() {
                return "启用物流模版打印";
            }

            @Override
            public String getDefault() {
                return "off";
            }
        };
        // Only the value on turns template printing on; anything else, unset included, counts as
        // off.
        return "on".equals(option.getValue(handle));
    }
}
