package site.obvoro.common.task;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.CustomSession;

/**
 * The handle of a scheduled job, which runs without a signed-in user: its session is the system
 * account of this server (company from the setting app.system.corp, user "system").
 */
public class ProducerHandle extends Handle implements AutoCloseable {

    public ProducerHandle() {
        CustomSession session = new CustomSession();
        // Falls back to company "000000" when app.system.corp is unset.
        session.setProperty(CustomSession.CORP_NO, cn.cerc.db.core.ServerConfig.getProperty("app.system.corp", "000000"));
        session.setProperty(CustomSession.USER_CODE, "system");
        session.setProperty(CustomSession.USER_NAME, "系统任务");
        this.setSession(session);
    }

    @Override
    public void close() {
        // Drops the session, so the handle should not be used after close. Use it in
        // try-with-resources.
        this.setSession(null);
    }

}
