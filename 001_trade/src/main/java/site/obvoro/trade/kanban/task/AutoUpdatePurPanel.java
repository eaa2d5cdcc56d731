package site.obvoro.trade.kanban.task;

import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.common.MyConfig;
import site.obvoro.common.Product4PLC;
import site.obvoro.common.ProductImpl;
import site.obvoro.common.task.CustomSingleTask;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.trade.kanban.services.SvrPurPanel;

@Component
@Description("采购看板数据汇总定时器")
@LastModified(name = "张三", date = "2024-01-08")
public class AutoUpdatePurPanel extends CustomSingleTask {

    // 每15分钟执行一次汇总采购看板数据
    @Scheduled(cron = "0 0/15 * * * ?")
    public void run() {
        // A disabled task service ends the run early, leaving the queue untouched.
        if (!enableTaskService())
            return;
        ProductImpl product = MyConfig.product();
        boolean isChain = product instanceof Product4PLC;
        try (ProducerHandle handle = new ProducerHandle()) {
            KanbanConfig.load(SvrPurPanel.class.getSimpleName()).forEach(corpNo -> {
                if (isChain) {
                    // 连锁版下跳过该帐套，不加入队列
                    if ("222023".equals(corpNo)) {
                        return;
                    }
                }
                // Only reached for account sets not skipped above; the handle is still open here
                // because the lambda runs inside the try block.
                new QueuePurPanel().appendToLocal(handle, new KanbanQueueData(corpNo));
            });
        }
    }

}
