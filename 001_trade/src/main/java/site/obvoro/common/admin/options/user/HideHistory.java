package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

/** The user sees only documents of the last given number of days; 0 shows all history. */
@Component
public class HideHistory extends UserOption {

    @Override
    public String getTitle() {
        return "隐藏指定天数之前的历史数据";
    }

    @Override
    public String getDefault() {
        return "0";
    }

    /** True when history is hidden for the signed-in user; days then holds the number of days kept. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        // A value that does not parse counts as 0. Zero or a negative number shows all history and
        // leaves days unchanged.
        int value = Utils.strToIntDef(new HideHistory().getValue(handle), 0);
        if (value <= 0)
            return false;
        days.setValue(value);
        return true;
    }

}
