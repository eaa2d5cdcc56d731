package site.obvoro.common.core;

/**
 * 报表卡片服务：以饼图显示
 */
public interface IVuiReportPie extends IVuiReport {

}
