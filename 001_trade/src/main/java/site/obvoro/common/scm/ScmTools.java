/*
 * Generates the next supplier code for the handle's account set. It scans every Code_ in supinfo
 * for that CorpNo_, keeps the codes that begin with the prefix and continue with digits only, and
 * returns the prefix followed by the largest number plus one, padded to five digits.
 */
package site.obvoro.common.scm;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 厂商相关工具
 */
public class ScmTools {

    /**
     * 产生新的厂商代码：前缀加流水号，取本帐套同前缀代码的最大流水号加一
     */
    public static String createCustomerNo(IHandle handle, String prefix) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (!code.startsWith(prefix))
                continue;
            // For example, with prefix "S", the codes S00007, S12 and SX1 give the numbers 7 and
            // 12, and SX1 is skipped. The result is then "S00013".
            String num = code.substring(prefix.length());
            if (num.matches("\\d+"))
                max = Math.max(max, Integer.parseInt(num));
        }
        return String.format("%s%05d", prefix, max + 1);
    }
}
