package site.obvoro.common.oa.sms;

public class NotifyTranBC {
}
