package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

/** How the user sees the 零售价: 0 hidden, 1 read only, 2 read and write (TUserUPControl's ordinals). */
@Component
public class ShowOutUP extends UserOption {

    @Override
    public String getTitle() {
        return "零售价显示方式";
    }

    @Override
    public String getDefault() {
        return "2";
    }

    public static int val(IHandle handle) {
        // A value that does not parse as a number falls back to 2, read and write, the same as the
        // default.
        return Utils.strToIntDef(new ShowOutUP().getValue(handle), 2);
    }

}
