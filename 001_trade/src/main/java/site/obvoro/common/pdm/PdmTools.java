/*
 * Reads one company option through an anonymous CorpOption that supplies its key, title and
 * default, and reports whether it is switched on.
 */
package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/**
 * 商品管理工具
 */
public class PdmTools {

    /**
     * 是否启用用户授权：启用后，用户只能查看 UserAccredit 中授权给他的分类（公司参数 EnableUserAccredit，预设关闭）
     */
    public static boolean enableUserAccredit(IHandle handle) {
        // A new option object is built on each call. Only the exact stored value "on" enables the
        // feature, so the default "off" or any other value gives false.
        CorpOption option = new CorpOption() {
            @Override
            public String getKey() {
                return "EnableUserAccredit";
            }

            @Override
            public String getTitle() {
                return "启用用户授权";
            }

            @Override
            public String getDefault() {
                return "off";
            }
        };
        return "on".equals(option.getValue(handle));
    }
}
