/*
 * Builds a page that lists, uploads and deletes the images attached to one owner page of the
 * company, with rows in t_image_gather and files in MongoOSS. exec() opens the existing rows
 * first, then either stores the uploaded files or removes one requested row, and renders from that
 * same query, so the list shown includes the change just made. A multipart post never deletes. The
 * form and the delete links point back at ownerPage, which is expected to call exec() again.
 */
package site.obvoro.common.pdm.bo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.ui.UICustomPage;

/**
 * 图片收集页面：为所属页面收集至多 max 张图片（表 t_image_gather，档案存于文件服务），可上传、查看与删除
 */
public class ImageGather {
    private static final String TABLE = "t_image_gather";
    private final IForm form;
    private final int max;
    private final Map<String, String> menuPath;
    private final String ownerPage;
    /**
     * Deletion is allowed by default. When it is turned off, delete requests are ignored and no
     * delete links are drawn.
     */
    private boolean deleteFile = true;

    public ImageGather(IForm form, int max, Map<String, String> menuPath, String ownerPage) {
        this.form = form;
        this.max = max;
        this.menuPath = menuPath;
        this.ownerPage = ownerPage;
    }

    /**
     * 是否允许删除图片
     */
    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    /**
     * 处理上传或删除后，输出图片清单
     */
    public IPage exec() throws FileUploadException, IOException {
        HttpServletRequest request = form.getRequest();
        UICustomPage page = new UICustomPage(form);
        menuPath.forEach((url, name) -> page.getHeader().addLeftMenu(url, name));
        page.getHeader().setPageTitle("图片收集");

        MysqlQuery query = new MysqlQuery(form);
        query.add("select * from %s", TABLE);
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("OwnerPage_", ownerPage).build();
        query.add("order by UID_");
        query.open();

        if (ServletFileUpload.isMultipartContent(request)) {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            List<FileItem> files = new ArrayList<>();
            // Plain form fields and empty file inputs are dropped before the limit is applied.
            for (FileItem item : upload.parseRequest(request))
                if (!item.isFormField() && item.getSize() > 0)
                    files.add(item);
            for (FileItem item : files) {
                // The limit counts the query's rows, and every append adds one. With max 5, 3
                // stored images and 4 uploaded files, only the first 2 files are kept and the rest
                // are dropped with a message.
                if (query.size() >= max) {
                    page.setMessage(String.format("最多只能上传 %d 张图片", max));
                    break;
                }
                String name = item.getName();
                // Strips any client-side path, whether it uses slashes or backslashes, so
                // C:\pics\a.png becomes a.png.
                int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                if (pos >= 0)
                    name = name.substring(pos + 1);
                // A GUID prefix keeps two uploads with the same file name apart within the company
                // and owner-page folder.
                String file = String.format("images/%s/%s/%s_%s", form.getCorpNo(), ownerPage, Utils.getGuid(), name);
                MongoOSS.upload(file, item.getInputStream(), item.getContentType());
                query.append();
                query.setValue("CorpNo_", form.getCorpNo());
                query.setValue("OwnerPage_", ownerPage);
                query.setValue("Name_", name);
                // The stored URL is the OSS host joined to the object key, and deletion relies on
                // that format.
                query.setValue("Url_", String.format("%s/%s", ObvoroOss.host(), file));
                query.setValue("AppUser_", form.getUserCode());
                query.setValue("AppDate_", new Datetime());
                query.post();
            }
        } else if (deleteFile && request.getParameter("delete") != null) {
            // An id that is not a number becomes 0 before the lookup.
            if (query.locate("UID_", Utils.strToIntDef(request.getParameter("delete"), 0))) {
                String url = query.getString("Url_");
                String prefix = ObvoroOss.host() + "/";
                // Turns the stored URL back into the object key by removing the host prefix. A URL
                // without that prefix is passed on unchanged.
                MongoOSS.delete(url.startsWith(prefix) ? url.substring(prefix.length()) : url);
                query.delete();
            }
        }

        page.appendContent(html -> {
            for (var row : query) {
                html.print("<div class=\"image\"><img src=\"%s\" style=\"max-width:20rem\"/>",
                        UIComponent.escape(row.getString("Url_")));
                if (deleteFile)
                    html.print("<a href=\"%s?delete=%s\">删除</a>", UIComponent.escape(ownerPage), row.getString("UID_"));
                html.println("</div>");
            }
            // The upload form disappears once the limit is reached.
            if (query.size() < max) {
                html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\">",
                        UIComponent.escape(ownerPage));
                html.println("<input type=\"file\" name=\"file\" accept=\"image/*\" multiple>"
                        + " <button type=\"submit\">上传</button></form>");
            }
        });
        return page;
    }
}
