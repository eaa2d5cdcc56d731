package site.obvoro.common.queue.forms;

import cn.cerc.db.queue.sqlmq.MessageGroupRecord;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

import site.obvoro.common.ui.UICustomPage;

/** Shows, in place of a page's data, how far a group of queued jobs the page waits for has come. */
public class MessageQueueView {

    /** The page with the progress of the group (done of total jobs); the user reloads it until all are done. */
    public static IPage showMessageGroup(IForm form, UICustomPage page, String project, MessageGroupRecord group) {
        int total = group.total();
        // done is capped at total, so the bar never passes 100%. A group with no jobs shows 100%.
        int done = Math.min(group.doneNum(), total);
        // Integer division rounds down, e.g. 3 of 8 gives 37%.
        int percent = total == 0 ? 100 : done * 100 / total;
        page.setMessage(String.format("%s 正在执行中，请稍后刷新页面查看结果", project));
        page.appendContent(html -> {
            html.println("<div class=\"queueProgress\">");
            // Text from the group and project is escaped before it goes into the HTML.
            html.println("<p>%s</p>", escape(project));
            html.println("<p>进度：%d / %d（%d%%）</p>", done, total, percent);
            html.println("<progress max=\"%d\" value=\"%d\"></progress>", total, done);
            html.println("<p>开始时间：%s，执行人员：%s</p>", group.createTime(), escape(group.createUser()));
            html.println("<p><a href=\"javascript:location.reload()\">刷新</a></p>");
            html.println("</div>");
        });
        return page;
    }

    private static String escape(String text) {
        if (text == null)
            return "";
        // & is replaced first, so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
