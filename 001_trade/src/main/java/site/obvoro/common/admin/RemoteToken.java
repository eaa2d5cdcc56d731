package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.IRemoteToken;
import cn.cerc.mis.security.CustomSession;

/**
 * The account of another company for callRemote: the caller's session with that company's number.
 * Every company is an account in this same database, so the service runs in this program.
 */
public class RemoteToken implements IRemoteToken {
    private final IHandle handle;
    private final String corpNo;

    public RemoteToken(IHandle handle, String corpNo) {
        this.handle = handle;
        this.corpNo = corpNo;
    }

    @Override
    public ISession getSession() {
        // A new session is built on each call. It is the caller's session with only CORP_NO set to
        // the target company.
        CustomSession session = new CustomSession(handle.getSession());
        session.setProperty(CustomSession.CORP_NO, corpNo);
        return session;
    }
}
