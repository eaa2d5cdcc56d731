package site.obvoro.common.taobao;

public class LogisticsBrowserPrint {
}
