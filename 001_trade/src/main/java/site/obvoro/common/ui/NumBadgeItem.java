/*
 * Builds a link whose caption carries a count.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UrlRecord;

import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.ui.page.UIPage;

/**
 * 带数量标记的链接，如“夹带附档(2)”
 */
public class NumBadgeItem {

    /**
     * 单据附档的链接：url 为上传页面（FormId.uploadFile），名称后附该单据已有的附档数
     */
    public static UrlRecord get(UIPage page, String caption, String url, String tbNo) {
        // The form id is the url part before the first dot; e.g. TFrmTranOD.uploadFile gives
        // TFrmTranOD.
        String formId = url.contains(".") ? url.substring(0, url.indexOf('.')) : url;
        MysqlQuery query = new MysqlQuery(page.getForm());
        query.add("select count(*) as Num_ from %s", FrmUploadFile.TABLE);
        query.add("where CorpNo_=%s and FormId_=%s and TBNo_=%s", SqlWhere.quote(page.getForm().getCorpNo()),
                SqlWhere.quote(formId), SqlWhere.quote(tbNo));
        query.openReadonly();
        // With no row the count is 0, and the caption then has no "(n)" suffix; e.g. 2 files give
        // "夹带附档(2)".
        int num = query.eof() ? 0 : query.getInt("Num_");
        UrlRecord item = new UrlRecord();
        item.setName(num > 0 ? String.format("%s(%d)", caption, num) : caption);
        item.setSite(url);
        item.putParam("tbNo", tbNo);
        return item;
    }

}
