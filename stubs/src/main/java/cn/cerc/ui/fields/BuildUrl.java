package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UrlRecord;

/** Stand-in for the framework's BuildUrl (outside code): sets the link of a field for one row. */
@FunctionalInterface
public interface BuildUrl {
    void buildUrl(DataRow record, UrlRecord url);
}
