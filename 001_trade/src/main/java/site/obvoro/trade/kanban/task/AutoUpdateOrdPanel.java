/*
 * Every fifteen minutes, queues a sales-board summary job for each account set listed in the board
 * configuration under the SvrOrdPanel name. One ProducerHandle is opened per run, shared by every
 * append, and closed by try-with-resources after the loop, so appends must stay inside the try
 * block.
 */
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
import site.obvoro.trade.kanban.services.SvrOrdPanel;

@Component
@Description("销售看板数据汇总定时器")
@LastModified(name = "张三", date = "2024-01-08")
public class AutoUpdateOrdPanel extends CustomSingleTask {

    // 每15分钟执行一次汇总销售看板数据
    @Scheduled(cron = "0 0/15 * * * ?")
    public void run() {
        // Returns before any handle is opened when the task service is disabled, so nothing is
        // queued.
        if (!enableTaskService())
            return;
        ProductImpl product = MyConfig.product();
        // Evaluated once before the loop, so every account set in this run is filtered against the
        // same product edition.
        boolean isChain = product instanceof Product4PLC;
        try (ProducerHandle handle = new ProducerHandle()) {
            KanbanConfig.load(SvrOrdPanel.class.getSimpleName()).forEach(corpNo -> {
                if (isChain) {
                    // 连锁版下跳过该帐套，不加入队列
                    if ("222023".equals(corpNo)) {
                        return;
                    }
                }
                new QueueOrdPanel().appendToLocal(handle, new KanbanQueueData(corpNo));
            });
        }
    }

}
