package site.obvoro.common.message.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.message.MessageRecord;

/**
 * A message to a user, possibly of another company (setCorpNo): subject and HTML text built up by
 * append, put in the user's message list by send. A sound may be named for the user's page to play
 * when the message arrives (kept as the page class of the message: MVSound:&lt;file&gt;).
 */
public class MessageQueue {
    /**
     * corpNo and userCode stay null until set; send uses the signed-in company when corpNo is
     * empty.
     */
    private String corpNo;
    private String userCode;
    private String subject = "";
    private final StringBuilder content = new StringBuilder();
    private String sound = "";

    public MessageQueue() {
    }

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public MessageQueue(String userCode, String subject) {
        this.userCode = userCode;
        this.subject = subject;
    }

    public MessageQueue setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public MessageQueue setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public MessageQueue setSubject(String format, Object... args) {
        // With no args the text is taken as it is, so a % in it is not read as a format.
        this.subject = args.length == 0 ? format : String.format(format, args);
        return this;
    }

    public MessageQueue append(String format, Object... args) {
        // Same rule as setSubject: with no args the text is appended as it is.
        content.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public MessageQueue setContent(String content) {
        // Replaces everything appended so far.
        this.content.setLength(0);
        this.content.append(content);
        return this;
    }

    public MessageQueue setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public void send(IHandle handle) {
        MessageRecord record = new MessageRecord(userCode, subject);
        // No company set: the message goes to the user in the signed-in company.
        record.setCorpNo(Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo);
        record.setContent(content.toString());
        // Empty sound gives the default page class; sound ding.mp3 gives MVSound:ding.mp3.
        record.setUiClass(Utils.isEmpty(sound) ? "MVDefault" : "MVSound:" + sound);
        record.send(handle);
    }

}
