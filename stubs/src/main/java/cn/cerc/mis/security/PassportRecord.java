package cn.cerc.mis.security;

import java.util.Set;

import cn.cerc.db.core.IHandle;

/**
 * Stand-in for the framework's PassportRecord (outside code): the actions the signed-in user holds under one
 * right, read once from t_user_rights (see SecurityPolice).
 */
public class PassportRecord {
    private final Set<String> actions;

    public PassportRecord(IHandle handle, String permission) {
        if (handle == null || handle.getUserCode() == null || handle.getUserCode().isEmpty())
            this.actions = null;
        else
            this.actions = SecurityPolice.actions(handle, permission);
    }

    private boolean has(String action) {
        return actions != null && (actions.contains(SecurityPolice.ALL) || actions.contains(action));
    }

    /** 新增 */
    public boolean isAppend() {
        return has("insert");
    }

    /** 修改 */
    public boolean isModify() {
        return has("update");
    }

    /** 撤销 */
    public boolean isCancel() {
        return has("cancel");
    }

    /** 生效 */
    public boolean isFinish() {
        return has("finish");
    }

    /** 作废 */
    public boolean isRecycle() {
        return has("nullify");
    }

    /** 执行 */
    public boolean isExecute() {
        return has("execute");
    }

    /** 导出 */
    public boolean isOutput() {
        return has("output");
    }

    /** 打印 */
    public boolean isPrint() {
        return has("print");
    }
}
