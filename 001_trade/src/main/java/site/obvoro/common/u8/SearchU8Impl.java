package site.obvoro.common.u8;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * 插件：单据已同步至用友 U8 时阻止撤销
 */
public interface SearchU8Impl extends PluginsImpl {

    /**
     * 单据 tbNo 已以 types 中的任一类别同步到 U8 时抛出异常
     */
    void isSyncToU8(IHandle handle, String tbNo, List<String> types) throws DataValidateException;
}
