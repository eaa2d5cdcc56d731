/*
 * Lists, adds and removes the file attachments of one bill for a host page named by formId.
 * Listing, upload and delete all select rows of t_upload_file for the signed-in company and
 * formId, so attachments of different companies or pages never mix. initGrid renders those rows
 * with delete links and an upload form, upload stores each posted file in the object store and
 * appends a row for it, and deleteFile removes one row along with its stored object. The caller
 * sets formId, the menu path and the security flag before any of these runs, because links, form
 * actions, object names and queries are built from them.
 */
package site.obvoro.common.core.other;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;

import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.UIPage;

/**
 * The attachments of a bill (request parameter tbNo) of a page (setFormId): the list with the upload
 * form (execute), the upload (upload, posted to formId.upload) and the removal of one file
 * (deleteFile, parameter uid). The files are kept in the object store under
 * attach/company/form/bill/name and listed in the table t_upload_file (CorpNo_, FormId_, TBNo_,
 * Name_, Size_, Url_, Security_, AppUser_, AppDate_). Files of a page with security on are shown
 * only to signed-in users of the company (Security_ 1).
 */
@Component
@Scope("prototype")
public class FrmUploadFile extends AbstractForm {
    public static final String TABLE = "t_upload_file";
    /**
     * Each entry is a url and a name, added in order to the header's left menu by execute.
     */
    private final List<String[]> menus = new ArrayList<>();
    /**
     * Names the upload and delete actions (formId.upload, formId.deleteFile) and filters every
     * query, so it must be set before execute, upload or deleteFile.
     */
    private String formId = "";
    /**
     * Saved as Security_ on each newly uploaded row; rows already stored keep the value they were
     * saved with.
     */
    private boolean security;

    public void addMenuPath(String url, String name) {
        menus.add(new String[] { url, name });
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void enableSecurity(boolean security) {
        this.security = security;
    }

    @Override
    public IPage execute() {
        String tbNo = getRequest().getParameter("tbNo");
        UICustomPage page = new UICustomPage(this);
        for (String[] menu : menus)
            page.getHeader().addLeftMenu(menu[0], menu[1]);
        page.getHeader().setPageTitle("夹带附档");
        initGrid(page, tbNo, getRequest().getParameter("status"));
        return page;
    }

    /** Adds the attachments of the bill to the page, with the upload form unless the bill is in force (status 1). */
    public void initGrid(UIPage page, String tbNo, String status) {
        // The query is opened now, while the HTML is written later by the callback passed to
        // appendContent.
        MysqlQuery query = open(tbNo);
        page.appendContent(html -> {
            html.println("<table class=\"dbgrid\"><tr><th>序</th><th>文件名</th><th>大小</th><th>上传人员</th><th>上传时间</th><th>操作</th></tr>");
            int it = 0;
            for (var row : query.records()) {
                it++;
                html.println("<tr><td>%d</td><td><a href=\"%s\" target=\"_blank\">%s</a></td><td>%s</td><td>%s</td><td>%s</td>",
                        it, escape(row.getString("Url_")), escape(row.getString("Name_")), row.getString("Size_"),
                        escape(row.getString("AppUser_")), row.getString("AppDate_"));
                // Status 1 hides the delete links and the upload form; any other value, including
                // null, allows changes.
                if ("1".equals(status))
                    html.println("<td></td></tr>");
                else
                    html.println("<td><a href=\"%s.deleteFile?tbNo=%s&uid=%s\">删除</a></td></tr>", formId, escape(tbNo),
                            row.getString("UID_"));
            }
            html.println("</table>");
            if (!"1".equals(status))
                writeUploadForm(html, tbNo);
        });
    }

    private void writeUploadForm(HtmlWriter html, String tbNo) {
        html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s.upload\">", formId);
        html.println("<input type=\"hidden\" name=\"tbNo\" value=\"%s\">", escape(tbNo));
        html.println("<input type=\"file\" name=\"file\" multiple> <button type=\"submit\">上传</button></form>");
    }

    /** Keeps the uploaded files of the bill and goes back to its attachment page. */
    public IPage upload() throws IOException, FileUploadException {
        HttpServletRequest request = getRequest();
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        // Lets non-ASCII file and field names in the multipart headers decode correctly.
        upload.setHeaderEncoding("UTF-8");
        String tbNo = request.getParameter("tbNo");
        List<FileItem> files = new ArrayList<>();
        // getParameter does not read fields inside a multipart body, so the hidden tbNo field is
        // read here and replaces the value from the request line when present.
        for (FileItem item : upload.parseRequest(request)) {
            if (item.isFormField()) {
                if ("tbNo".equals(item.getFieldName()))
                    tbNo = item.getString("UTF-8");
            } else if (item.getSize() > 0) {
                files.add(item);
            }
        }
        if (Utils.isEmpty(tbNo))
            throw new IOException("上传附件时没有指定单据编号");
        // Opened only so that new rows can be appended; its existing rows are not read.
        MysqlQuery query = open(tbNo);
        for (FileItem item : files) {
            String name = item.getName();
            // A browser may send a full client path; only the part after the last / or \ is kept,
            // so C:\docs\a.xls becomes a.xls.
            int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (pos >= 0)
                name = name.substring(pos + 1);
            // A fresh GUID before the name keeps two uploads with the same file name under one
            // bill from landing on the same object.
            String ossFile = String.format("attach/%s/%s/%s/%s_%s", getCorpNo(), formId, tbNo, Utils.getGuid(), name);
            MongoOSS.upload(ossFile, item.getInputStream(), item.getContentType());
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("FormId_", formId);
            query.setValue("TBNo_", tbNo);
            query.setValue("Name_", name);
            query.setValue("Size_", item.getSize());
            // Stored as host/object name; deleteFile strips the host/ prefix to recover the object
            // name.
            query.setValue("Url_", String.format("%s/%s", ObvoroOss.host(), ossFile));
            query.setValue("Security_", security);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
        }
        // Goes back to the attachment page of the same bill through formId.uploadFile.
        return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
    }

    /** Removes one attachment (parameter uid) of the bill and goes back to its attachment page. */
    public IPage deleteFile() {
        String tbNo = getRequest().getParameter("tbNo");
        String uid = getRequest().getParameter("uid");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        // The filter includes the company and formId, so the uid of a file belonging to another
        // company or page matches nothing and nothing is removed.
        query.add("where CorpNo_=%s and FormId_=%s and UID_=%s", SqlWhere.quote(getCorpNo()), SqlWhere.quote(formId),
                SqlWhere.quote(Utils.strToIntDef(uid, 0)));
        query.open();
        if (!query.eof()) {
            String url = query.getString("Url_");
            String prefix = ObvoroOss.host() + "/";
            // Undoes how upload built Url_ by stripping host/ to get the object name; a URL
            // without that prefix is passed on as it is.
            MongoOSS.delete(url.startsWith(prefix) ? url.substring(prefix.length()) : url);
            query.delete();
        }
        return new RedirectPage(this, formId + ".uploadFile").put("tbNo", tbNo);
    }

    private MysqlQuery open(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", TABLE);
        query.add("where CorpNo_=%s and FormId_=%s and TBNo_=%s", SqlWhere.quote(getCorpNo()), SqlWhere.quote(formId),
                SqlWhere.quote(tbNo));
        query.add("order by UID_");
        query.open();
        return query;
    }

    /**
     * Same escaping as used for the grid and form: & first, then <, > and the double quote; null
     * becomes empty.
     */
    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
