package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class TranABOverchargeFlowUser extends CorpOption {

    @Override
    public String getTitle() {
        return "进货超收放行人员";
    }

    /** Code of the user who may let a receipt pass above the ordered quantity. */
    public static String value(IHandle handle) {
        // Read as a company option, not from the user's own row; this class declares no default.
        return new TranABOverchargeFlowUser().getValue(handle);
    }

}
