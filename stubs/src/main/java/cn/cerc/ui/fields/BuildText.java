package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/** Stand-in for the framework's BuildText (outside code): writes the text of a field for one row. */
@FunctionalInterface
public interface BuildText {
    void outputText(DataRow record, HtmlWriter html);
}
