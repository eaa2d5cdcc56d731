package site.obvoro.mis.other;

/** Kind of a history record, stored as its ordinal. */
public enum HistoryType {
    /**
     * Stored by ordinal: new kinds go at the end only.
     */
    操作日志, 登录日志, 异常日志;
}
