/*
 * Plain holder for a document being sent into a workflow. The string fields start empty rather
 * than null, and options keep their insertion order.
 */
package site.obvoro.common.oa.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 送签单据的资料：单别、单号、主旨、选项、是否已完成与备注
 */
public class WorkflowData {
    private String tb = "";
    private String tbNo = "";
    private String subject = "";
    private String remark = "";
    private boolean finish;
    /**
     * Final and returned directly by getOptions, so entries can also be added through the returned
     * map.
     */
    private final Map<String, String> options = new LinkedHashMap<>();

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 单据已完成时不需送签
     */
    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Putting a key that already exists replaces its earlier value but keeps the key's original
     * position.
     */
    public void setOption(String key, String value) {
        options.put(key, value);
    }
}
