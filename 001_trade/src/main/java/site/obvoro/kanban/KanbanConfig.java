package site.obvoro.kanban;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Which companies show which kanban board: one row per board (Code_, the name of its service,
 * e.g. SvrOrdPanel) and company (CorpNo_) in the table s_kanban_config.
 */
public class KanbanConfig {
    public static final String TABLE = "s_kanban_config";
    /** Seconds the figures of a board stay in Redis; the boards are worked out again every 15 minutes. */
    public static final long time_out = 3600;

    /** The companies that show the board. */
    public static List<String> load(String code) {
        // Runs on a new Handle, not the caller's, and reads rows of every company.
        MysqlQuery query = new MysqlQuery(new Handle());
        query.add("select CorpNo_ from %s", TABLE);
        // Code_ is quoted into the SQL text; no matching rows give an empty list.
        query.add("where Code_=%s", SqlWhere.quote(code));
        query.add("order by CorpNo_");
        query.openReadonly();
        List<String> items = new ArrayList<>();
        while (query.fetch())
            items.add(query.getString("CorpNo_"));
        return items;
    }

}
