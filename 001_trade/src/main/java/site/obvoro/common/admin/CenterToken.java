package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.IRemoteToken;

/**
 * Token for the services of the central site (company, user and option settings). The central
 * services live in this same program, so the call runs under the caller's own account.
 */
public class CenterToken implements IRemoteToken {
    private final IHandle handle;

    public CenterToken(IHandle handle) {
        this.handle = handle;
    }

    @Override
    public ISession getSession() {
        // No switch of account: the service sees the caller's own session, company number
        // included.
        return handle.getSession();
    }

}
