package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;

/** A setting of one user: read from the signed-in user's row of s_user_option. */
public abstract class UserOption extends CustomOption {

    @Override
    public String getValue(IHandle handle) {
        // Keys the lookup by the signed-in user's code rather than by the company.
        return getValue(handle, handle.getUserCode());
    }

}
