package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

/** Stand-in for the framework's record source of a component tree (outside code): forms and grids give their fields the row to show. */
public interface DataSource {

    DataRow current();

    /** True when the fields write read-only text (a grid row), false when they write editors (a form). */
    default boolean readonly() {
        return false;
    }
}
