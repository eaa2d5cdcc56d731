/*
 * Passes each call on to SqlQuery and returns this as a MysqlQuery, so chained calls keep the
 * subclass type.
 */
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;

/** Stand-in for the framework's MysqlQuery (outside code): a SqlQuery on the MariaDB of the settings. */
public class MysqlQuery extends SqlQuery {
    private static final long serialVersionUID = 1L;

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    public MysqlQuery add(String format, Object... args) {
        super.add(format, args);
        return this;
    }

    @Override
    public MysqlQuery setMaximum(int maximum) {
        super.setMaximum(maximum);
        return this;
    }

    @Override
    public MysqlQuery open() {
        super.open();
        return this;
    }

    @Override
    public MysqlQuery openReadonly() {
        super.openReadonly();
        return this;
    }

    @Override
    public MysqlQuery attach(SqlText sqlText) {
        super.attach(sqlText);
        return this;
    }

    @Override
    public MysqlQuery clear() {
        super.clear();
        return this;
    }

}
