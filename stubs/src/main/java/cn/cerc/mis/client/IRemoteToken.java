package cn.cerc.mis.client;

import cn.cerc.db.core.ISession;

/**
 * Stand-in for the framework's remote-call token (outside code): names the account under which
 * ServiceSign.callRemote runs a service. All companies live in this one program and database, so
 * a remote call runs here, with the session that the token gives.
 */
public interface IRemoteToken {

    ISession getSession();
}
