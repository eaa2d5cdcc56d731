package site.obvoro.common.core;

/**
 * 报表卡片服务：以表格显示
 */
public interface IVuiReportTable extends IVuiReport {

}
