/*
 * Reads the final inbound lot rows for one part, lot and warehouse, oldest document first, and
 * keeps only those with quantity left.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;

/**
 * 批号来源查询
 */
public class SvrLotNo {

    /**
     * 商品批号在仓别中已生效、尚有可用数量的入库来源单，依日期先后；结果栏位 TBNo_ 为来源单号，Num_ 为可用数量
     */
    public static DataSet searchSrcNo(IHandle handle, DataRow row) {
        String lotNo = row.getString("LotNo_");
        // Only the text before the first backtick is matched, e.g. L01`2 looks up L01.
        if (lotNo.contains("`"))
            lotNo = lotNo.split("`")[0];
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,Num_,UsedNum_ from %s", "t_lotno_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", row.getString("PartCode_"))
                .eq("LotNo_", lotNo).eq("CWCode_", row.getString("CWCode_")).eq("Type_", LotNoTypeEnum.入库.ordinal())
                .eq("Final_", true).build();
        query.add("order by TBDate_,TBNo_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            // Remaining is Num_ minus UsedNum_; e.g. 10 received and 10 used gives 0, so that
            // source is skipped.
            double num = query.getDouble("Num_") - query.getDouble("UsedNum_");
            if (num <= 0)
                continue;
            dataOut.append();
            dataOut.setValue("TBNo_", query.getString("TBNo_"));
            dataOut.setValue("Num_", num);
        }
        // Rewinds so the caller reads from the first source.
        dataOut.first();
        return dataOut;
    }
}
