package site.obvoro.common.message.sender;

/** A message about a subscribed event (a supplier's delivery, ...), shown by the subscription page. */
public class MVSubscribeSender extends MVDefaultSender {

    public MVSubscribeSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    @Override
    protected String getUiClass() {
        // Only the page class differs; subject, content and company are handled as in
        // MVDefaultSender.
        return "MVSubscribe";
    }

}
