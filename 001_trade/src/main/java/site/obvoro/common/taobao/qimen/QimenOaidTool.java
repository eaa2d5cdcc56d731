package site.obvoro.common.taobao.qimen;

public class QimenOaidTool {
}
