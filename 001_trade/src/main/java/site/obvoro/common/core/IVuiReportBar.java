package site.obvoro.common.core;

/**
 * 报表卡片服务：以柱状图显示
 */
public interface IVuiReportBar extends IVuiReport {

}
