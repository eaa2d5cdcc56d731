package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;

/** A setting of the company: read from the company's row of s_corp_option. */
public abstract class CorpOption extends CustomOption {

    @Override
    public String getValue(IHandle handle) {
        // Always the signed-in company. The signed-in user plays no part.
        return getOtherValue(handle, handle.getCorpNo());
    }

}
