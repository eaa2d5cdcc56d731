package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UploadField (outside code): a file input (its form posts multipart/form-data). */
public class UploadField extends AbstractField {

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setHtmType("file");
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\"", escape(getInputId()), escape(getField()));
        outputInputPropertys(html);
        html.print("/>");
    }
}
