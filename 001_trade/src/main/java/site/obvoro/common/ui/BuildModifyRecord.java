/*
 * Edits one body line of a document. build() reads tbNo from the user's page buffer and "it" from
 * the request, then downloads the whole document with downloadService. It copies the header and
 * the chosen line into one form record. On a "save" submit it writes the edited values back, lets
 * the subclass adjust the document in beforePost, and uploads the whole document through
 * modifyService before redirecting to the modify page. The four abstract hooks are called in this
 * order: initFields, initScript, initRight, then beforePost on save.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 修改单据的一笔单身（请求参数 tbNo、it）：下载整张单据，以表单显示该笔，保存时写回并上传整张单据
 */
public abstract class BuildModifyRecord {

    /**
     * 页面脚本
     */
    public abstract void initScript(UIComponent document, UIFormVertical search);

    /**
     * 表单的栏位，record 为该笔单身（含单头的值）
     */
    public abstract void initFields(UIFormVertical search, DataRow record) throws Exception;

    /**
     * 上传前对整张单据的处理
     */
    public abstract void beforePost(DataSet dataIn);

    /**
     * 工具栏
     */
    public abstract void initRight(UIToolbar toolbar);

    /**
     * @param formId          单据页面，如 TFrmTranAB
     * @param downloadService 下载整张单据的服务
     * @param modifyService   保存整张单据的服务
     */
    public IPage build(UIPage jspPage, IForm form, String formId, String downloadService, String modifyService) {
        // The buffer is keyed by user and formId + ".modify", so it shares the tbNo stored by that
        // page, and try-with-resources closes it on every return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = form.getRequest().getParameter("it");
            if ("".equals(tbNo))
                return jspPage.setMessage("缓存出错，找不到单据编号");
            if (it == null || "".equals(it))
                return jspPage.setMessage("没有指定要修改的单身序号");

            LocalService svr = new LocalService(form, downloadService);
            if (!svr.exec("TBNo_", tbNo))
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            // A non-numeric "it" throws NumberFormatException here, and the catch below turns it
            // into a page message.
            if (!dataOut.locate("It_", Integer.parseInt(it)))
                return jspPage.setMessage(String.format("单据 %s 中找不到序号为 %s 的单身", tbNo, it));

            // 该笔单身在只含它的数据集中（页面以 record.dataSet().head() 读单头）
            DataSet line = new DataSet();
            line.head().copyValues(dataOut.head());
            DataRow record = line.append().current();
            // Header values are copied first and the line's values second, so a field present in
            // both takes the line's value.
            record.copyValues(dataOut.head());
            record.copyValues(dataOut.current());

            UIFormVertical search = jspPage.createForm();
            search.setId("modifyBody");
            search.setAction(formId + ".modifyBody");
            search.setRecord(record);
            search.addHidden("tbNo", tbNo);
            search.addHidden("it", it);
            initFields(search, record);
            initScript(jspPage.getContent(), search);
            initRight(jspPage.getToolBar(form));
            // Save button appears only when the header Status_ is 0; on other documents the form
            // is shown without it.
            if (dataOut.head().getInt("Status_") == 0)
                new ButtonField(search.getButtons(), "保存", "submit", "save");

            // readAll reads the submitted form; on anything but the save button the page is just
            // displayed.
            if (!"save".equals(search.readAll()))
                return jspPage;

            DataRow current = dataOut.current();
            // Only fields that exist in the downloaded body are written back, so header-only
            // fields in the record are not added to the line, while a header field with the same
            // name as a body field is.
            for (String code : record.fields().names()) {
                if (dataOut.fields().exists(code))
                    current.setValue(code, record.getValue(code));
            }
            beforePost(dataOut);
            LocalService svr2 = new LocalService(form, modifyService);
            svr2.dataIn().head().copyValues(dataOut.head());
            // The whole document, header and every line, is sent, not just the edited line.
            svr2.dataIn().appendDataSet(dataOut);
            if (!svr2.exec())
                return jspPage.setMessage(svr2.message());
            // The success text goes into the buffer for the redirected modify page to read.
            buff.setValue("msg", String.format("单身第 %s 笔修改成功", it));
            return new RedirectPage(form, formId + ".modify").put("tbNo", tbNo);
        } catch (Exception e) {
            return jspPage.setMessage(e.getMessage());
        }
    }

}
