package site.obvoro.common.task;

import cn.cerc.db.core.ServerConfig;

/**
 * Base of the scheduled jobs that run on one server only: the subclass's @Scheduled method asks
 * enableTaskService first, and does nothing when this server does not run the jobs (setting
 * app.task.service, on unless set to false).
 */
public abstract class CustomSingleTask {

    protected boolean enableTaskService() {
        // Only "false", in any case, turns the jobs off. A missing setting or any other value,
        // such as "no", leaves them on.
        return !"false".equalsIgnoreCase(ServerConfig.getProperty("app.task.service", "true"));
    }

}
