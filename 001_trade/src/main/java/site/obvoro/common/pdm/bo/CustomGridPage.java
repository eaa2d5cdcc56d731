/*
 * Renders a page where a user chooses which grid columns of another page to show, and saves the
 * choice to the same column table that GridColumnsManager uses. call() first applies a posted
 * form, then queries the rows again in registration order to draw the checkboxes, so the list
 * shown reflects what was just saved. ownerPage and action are expected to be set before call(),
 * because they feed the query filter and the form target.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.page.JspPage;

/**
 * 表格自定义页面：列出用户在某页面登记的栏位，勾选要显示的栏位后保存
 */
public class CustomGridPage extends JspPage {
    private String ownerPage;
    private String action;
    private boolean submit;

    public CustomGridPage(IForm form) {
        super(form);
        getHeader().setPageTitle("表格自定义");
    }

    public CustomGridPage addMenuPath(String code, String name) {
        getHeader().addLeftMenu(code, name);
        return this;
    }

    /**
     * 栏位设置所属的页面，即其 loadFromMongo 所用的 pageKey
     */
    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    /**
     * 表单提交的地址
     */
    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * 保存后是否回到所属页面
     */
    public CustomGridPage setSubmit(boolean submit) {
        this.submit = submit;
        return this;
    }

    /**
     * 处理提交的设置并输出栏位清单
     */
    public void call() {
        IForm form = getForm();
        boolean saved = false;
        // A post is recognised by the hidden saveGrid field that the form below always sends.
        if (form.getRequest() != null && form.getRequest().getParameter("saveGrid") != null) {
            MysqlQuery query = new MysqlQuery(form);
            query.add("select * from %s", GridColumnsManager.TABLE);
            query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("UserCode_", form.getUserCode())
                    .eq("PageKey_", ownerPage).build();
            query.open();
            while (query.fetch()) {
                // Browsers send no parameter for an unchecked box, so a missing col_ parameter
                // means hidden. A post holding only col_X keeps X visible and hides every other
                // registered field.
                boolean visible = form.getRequest().getParameter("col_" + query.getString("Field_")) != null;
                // Only rows whose flag actually changes are written back.
                if (query.getBoolean("Visible_") != visible) {
                    query.edit();
                    query.setValue("Visible_", visible);
                    query.post();
                }
            }
            saved = true;
            setMessage("表格栏位设置已保存");
        }
        MysqlQuery query = new MysqlQuery(form);
        query.add("select Field_,Name_,Visible_ from %s", GridColumnsManager.TABLE);
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("UserCode_", form.getUserCode())
                .eq("PageKey_", ownerPage).build();
        // It_ is the sequence number that GridColumnsManager assigns when it registers a field.
        query.add("order by It_");
        query.openReadonly();
        appendContent(html -> {
            html.println("<form method=\"post\" action=\"%s\">", action);
            html.println("<input type=\"hidden\" name=\"saveGrid\" value=\"1\"/>");
            // No rows means the owner page has not registered its columns yet.
            if (query.eof())
                html.println("<p>请先打开 %s 页面，再设置其表格栏位</p>", ownerPage);
            while (query.fetch()) {
                html.println("<div><label><input type=\"checkbox\" name=\"col_%s\"%s/>%s</label></div>",
                        query.getString("Field_"), query.getBoolean("Visible_") ? " checked" : "",
                        query.getString("Name_"));
            }
            html.println("<button type=\"submit\">保存</button>");
            html.println("</form>");
        });
        // Redirects back to the owner page only after a save, and only when setSubmit(true) was
        // given.
        if (saved && submit)
            addScriptCode(html -> html.print("location.href = '%s';", ownerPage));
    }
}
