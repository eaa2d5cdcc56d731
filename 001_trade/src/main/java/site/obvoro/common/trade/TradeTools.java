/*
 * Static lookups against the current company's rows, each filtered by handle.getCorpNo(): the
 * newest stored-value balance of a member card, and whether document detail lines were added by
 * scanning. verifyScanAB finds the lines of a goods receipt that are linked to one purchase order
 * line, then passes each of them to verifyScanBE until one is found to have a scan record.
 */
package site.obvoro.common.trade;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 单据作业工具
 */
public class TradeTools {

    /**
     * 会员卡最近一个月的储值结余（表 vipamount）
     */
    public static double getVipEndAmount(IHandle handle, String cardNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select EndAmount_ from %s", "vipamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).build();
        // Sorting YM_ in descending order with a maximum of 1 keeps only the newest month; a card
        // with no rows returns 0 rather than failing.
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }

    /**
     * 进货单 tbNo 中对应采购单 purNo-purIt 的明细，是否为扫描条码加入（transecurity 中有其记录）
     */
    public static boolean verifyScanAB(IHandle handle, String purNo, String purIt, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select It_ from %s", "TranA2B");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("PurNo_", purNo)
                .eq("PurIt_", purIt).build();
        query.openReadonly();
        // Returns true at the first linked line that has a transecurity record; no linked lines,
        // or none recorded, gives false.
        while (query.fetch()) {
            if (verifyScanBE(handle, tbNo, query.getString("It_")))
                return true;
        }
        return false;
    }

    /**
     * 单据 tbNo 第 it 序是否为扫描条码加入（transecurity 中有其记录）
     */
    public static boolean verifyScanBE(IHandle handle, String tbNo, String it) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "transecurity");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }
}
