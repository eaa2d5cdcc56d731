package site.obvoro.common.admin.entity;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.pdm.PdmTools;

/**
 * The object types a user is granted (UserAccredit: CorpNo_, UserCode_, ObjCode_). When the company
 * grants users by object type, a user sees only the rows whose object type starts with one of the
 * codes granted to him.
 */
public class UserAccreditVirautl {
    public static final String TABLE = "UserAccredit";

    /**
     * Keeps the rows of the query whose field (an object type) the signed-in user is granted, at
     * most maxRecord of them. The rows are taken out of the answer only, never out of the table.
     */
    public static void filter(SqlQuery query, String field, int maxRecord) {
        IHandle handle = query.getHandle();
        // When the company does not grant by object type, the query is left whole and maxRecord is
        // ignored.
        if (!PdmTools.enableUserAccredit(handle))
            return;
        List<String> codes = new ArrayList<>();
        MysqlQuery accredit = new MysqlQuery(handle);
        accredit.add("select ObjCode_ from %s", TABLE);
        accredit.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        accredit.openReadonly();
        // A user with no grants ends up with every row removed.
        while (accredit.fetch())
            codes.add(accredit.getString("ObjCode_"));

        int[] count = { 0 };
        query.records().removeIf(row -> {
            String value = row.getString(field);
            // Prefix match: a grant of "A1" covers "A1", "A10" and "A1B".
            boolean granted = codes.stream().anyMatch(value::startsWith);
            // maxRecord <= 0 means no cap. With 100, the first 100 granted rows in query order
            // stay.
            if (granted && (maxRecord <= 0 || count[0] < maxRecord)) {
                count[0]++;
                return false;
            }
            return true;
        });
        // Moves the cursor to the first row left.
        query.first();
    }

}
