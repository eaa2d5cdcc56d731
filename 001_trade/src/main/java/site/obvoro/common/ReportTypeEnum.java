package site.obvoro.common;

/** The stored report snapshots (Reportmsg rows) that the report cards read, by their code. */
public enum ReportTypeEnum {
    /**
     * Stored snapshots are matched by this code, so a rename needs the stored rows changed too.
     */
    ReportABDayAnalysis,
    ReportABMonthAnalysis,
    ReportBCSaleAnalyse,
    ReportBCYearAnalysis,
    ReportClassMonthAnalysis,
    ReportClassMonthProfitAnalysis,
    ReportMKDayAnalysis,
    ReportMKYearAnalysis,
    ReportODYearAnalysis,
    ReportSaleDayAnalysis;
}
