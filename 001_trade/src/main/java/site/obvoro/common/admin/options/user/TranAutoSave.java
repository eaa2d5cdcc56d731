package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.UserOption;

/** Seconds between automatic saves of a document being edited; 0 turns automatic saving off. */
@Component
public class TranAutoSave extends UserOption {

    @Override
    public String getTitle() {
        return "单据自动保存间隔（秒）";
    }

    @Override
    public String getDefault() {
        return "0";
    }

    public static String getSecond(IHandle handle) {
        // Returns the stored text without parsing it, so the caller must turn it into a number and
        // handle bad text.
        return new TranAutoSave().getValue(handle);
    }

}
