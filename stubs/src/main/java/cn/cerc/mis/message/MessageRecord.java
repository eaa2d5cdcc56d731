package cn.cerc.mis.message;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stand-in for the framework's MessageRecord (outside code): a message to one user, kept in the table
 * t_user_message (CorpNo_, UserCode_, Subject_, Content_, UIClass_, Status_ 0 = unread, AppUser_, AppDate_).
 */
public class MessageRecord {
    public static final String TABLE = "t_user_message";
    private final String userCode;
    private final String subject;
    private String corpNo;
    private String content = "";
    private String uiClass = "";

    public MessageRecord(String userCode, String subject) {
        this.userCode = userCode;
        this.subject = subject;
    }

    public MessageRecord setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public MessageRecord setContent(String content) {
        this.content = content;
        return this;
    }

    /** The page class that shows the message (e.g. MVSubscribe). */
    public MessageRecord setUiClass(String uiClass) {
        this.uiClass = uiClass;
        return this;
    }

    /** Writes the message into the user's message list. */
    public void send(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.append();
        query.setValue("CorpNo_", Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo);
        query.setValue("UserCode_", userCode);
        query.setValue("Subject_", subject);
        query.setValue("Content_", content);
        query.setValue("UIClass_", uiClass);
        query.setValue("Status_", 0);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
