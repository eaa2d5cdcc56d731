package cn.cerc.mis.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.message.MessageRecord;

/**
 * Stand-in for the framework's AsyncService (outside code): runs a service later, on a worker thread of this
 * process, with the caller's session; when it ends the user gets a message (subject and outcome) in
 * t_user_message.
 */
public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "async-service");
        thread.setDaemon(true);
        return thread;
    });

    private final IHandle handle;
    private ServiceSign sign;
    private String subject = "";
    private String userCode;
    private final DataSet dataIn = new DataSet();

    public AsyncService(IHandle handle) {
        this.handle = new Handle(handle);
        this.userCode = handle.getUserCode();
    }

    public AsyncService(IHandle handle, ServiceSign sign) {
        this(handle);
        this.sign = sign;
    }

    public AsyncService setSign(ServiceSign sign) {
        this.sign = sign;
        return this;
    }

    public AsyncService setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    /** The user told of the outcome (the caller by default). */
    public AsyncService setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Queues the call; true when it was queued. */
    public boolean exec() {
        if (sign == null)
            throw new RuntimeException("未指定要执行的服务");
        String json = dataIn.json();
        executor.submit(() -> run(json));
        return true;
    }

    private void run(String json) {
        DataSet input = new DataSet().setJson(json);
        String outcome;
        try {
            ServiceSign result = sign.callLocal(handle, input);
            outcome = result.isOk() ? "执行成功" : "执行失败：" + result.message();
        } catch (Exception e) {
            log.error("{}: {}", sign.id(), e.getMessage(), e);
            outcome = "执行失败：" + e.getMessage();
        }
        log.info("{} {} {}", sign.id(), subject, outcome);
        if (Utils.isEmpty(userCode))
            return;
        try {
            new MessageRecord(userCode, subject).setContent(outcome).send(handle);
        } catch (Exception e) {
            log.error("{} 的执行结果无法通知 {}: {}", sign.id(), userCode, e.getMessage());
        }
    }
}
