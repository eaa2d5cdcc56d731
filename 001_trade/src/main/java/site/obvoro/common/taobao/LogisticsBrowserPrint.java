/*
 * Holds a task id, a logistics code and print content as three final strings, fixed once by the
 * constructor and never changed.
 */
package site.obvoro.common.taobao;

/**
 * 交给浏览器端云打印组件的一个打印任务
 */
public class LogisticsBrowserPrint {
    private final String taskId;
    private final String logisticsCode;
    private final String content;

    public LogisticsBrowserPrint(String taskId, String logisticsCode, String content) {
        this.taskId = taskId;
        this.logisticsCode = logisticsCode;
        this.content = content;
    }
}
