package site.obvoro.common.message.sender;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.message.MessageRecord;

/** A plain message to a user of the signed-in company: a subject and an HTML text built up by append. */
public class MVDefaultSender {
    private final String userCode;
    private final String subject;
    private final StringBuilder content = new StringBuilder();

    public MVDefaultSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        // A null content starts the text empty rather than with the word "null".
        if (content != null)
            this.content.append(content);
    }

    public MVDefaultSender append(String format, Object... args) {
        // With no args the text is appended as it is, so a % in it is not read as a format.
        content.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    /** Page class that shows the message. */
    protected String getUiClass() {
        // Subclasses override this to pick the page class; sending is otherwise the same.
        return "MVDefault";
    }

    /** Puts the message in the user's message list. */
    public void send(IHandle handle) {
        // Always goes to the signed-in company.
        new MessageRecord(userCode, subject).setCorpNo(handle.getCorpNo()).setContent(content.toString())
                .setUiClass(getUiClass()).send(handle);
    }

}
