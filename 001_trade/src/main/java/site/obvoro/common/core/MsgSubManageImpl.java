package site.obvoro.common.core;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.message.MessageRecord;

/**
 * Messages to the users who subscribed to an event of the company's bills (finalAB a purchase
 * receipt came into force, finalDA a purchase order was approved, ...): the subscriptions are the
 * rows of the table s_msg_subscribe (CorpNo_, Event_, UserCode_).
 */
@Component
@Scope("prototype")
public class MsgSubManageImpl extends Handle {
    public static final String TABLE = "s_msg_subscribe";
    /**
     * Defaults to empty, so send also works without setTbNo; the title is then that of Other.
     */
    private String tbNo = "";

    public MsgSubManageImpl setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    /** Sends the event of the bill to each subscriber. */
    public void send(String event) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select UserCode_ from %s", TABLE);
        query.add("where CorpNo_=%s and Event_=%s", SqlWhere.quote(getCorpNo()), SqlWhere.quote(event));
        query.openReadonly();
        // Only the first two letters are looked up. A number shorter than that, or one whose two
        // letters are not a type, gives Other.
        String title = TBType.of(tbNo.length() >= 2 ? tbNo.substring(0, 2) : "").title();
        String subject = String.format("%s %s 已生效", title, tbNo);
        String url = TBType.of(tbNo.length() >= 2 ? tbNo.substring(0, 2) : "").detailUrl();
        // A type without a detail form gets a message without a link.
        String content = url.isEmpty() ? subject
                : String.format("%s %s 已生效，<a href=\"%s?tbNo=%s\">查看单据</a>", title, tbNo, url, tbNo);
        // One message per subscription row, so a user subscribed twice gets two.
        while (query.fetch()) {
            new MessageRecord(query.getString("UserCode_"), subject).setCorpNo(getCorpNo()).setContent(content)
                    .setUiClass("MVSubscribe").send(this);
        }
    }

}
