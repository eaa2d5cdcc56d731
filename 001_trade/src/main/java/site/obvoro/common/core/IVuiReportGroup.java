package site.obvoro.common.core;

/**
 * 报表卡片服务：以分组汇总显示
 */
public interface IVuiReportGroup extends IVuiReport {

}
