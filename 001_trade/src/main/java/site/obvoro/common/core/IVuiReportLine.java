package site.obvoro.common.core;

/**
 * 报表卡片服务：以折线图显示
 */
public interface IVuiReportLine extends IVuiReport {

}
