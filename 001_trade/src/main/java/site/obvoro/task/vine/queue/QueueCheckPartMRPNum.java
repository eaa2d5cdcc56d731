package site.obvoro.task.vine.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.message.MessageRecord;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * After a purchase order was saved, compares for a product the quantity still to be received on
 * the company's open purchase orders with the quantity its open production plans still need
 * (MakeListB); when more is bought than needed, the user who last changed the purchase order gets
 * a message.
 */
public class QueueCheckPartMRPNum extends AbstractObjectQueue<CheckPartMRPData> {

    @Override
    public boolean execute(IHandle handle, CheckPartMRPData data) {
        // Both values are quoted before they are written into the SQL text.
        String corpNo = SqlWhere.quote(handle.getCorpNo());
        String partCode = SqlWhere.quote(data.getPartCode());

        MysqlQuery need = new MysqlQuery(handle);
        // Open need is the part of each unfinished plan line not yet taken: NeedNum_ minus
        // TakeNum_.
        need.add("select sum(NeedNum_-TakeNum_) as Num_ from %s", "MakeListB");
        need.add("where CorpNo_=%s and PartCode_=%s and Finish_=0", corpNo, partCode);
        need.openReadonly();
        double needNum = need.getDouble("Num_");

        MysqlQuery pur = new MysqlQuery(handle);
        pur.add("select sum(b.Num_-b.InNum_) as Num_ from %s h", "PurH");
        pur.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        // Orders with a negative Status_ and finished lines are left out. Only quantity not yet
        // received (Num_ - InNum_) counts.
        pur.add("where h.CorpNo_=%s and h.Status_>-1 and b.PartCode_=%s and b.Finish_=0", corpNo, partCode);
        pur.openReadonly();
        double purNum = pur.getDouble("Num_");
        // Equal quantities send nothing. For example, 30 open and 30 needed is fine, while 31 open
        // sends a message.
        if (purNum <= needNum)
            return true;

        MysqlQuery head = new MysqlQuery(handle);
        head.add("select UpdateUser_ from %s", "PurH");
        head.add("where CorpNo_=%s and TBNo_=%s", corpNo, SqlWhere.quote(data.getTbNo()));
        head.openReadonly();
        // If the order row is not found, the message goes to the current user.
        String userCode = head.eof() ? handle.getUserCode() : head.getString("UpdateUser_");
        // With no user to notify, the check ends quietly. Every path returns true.
        if (Utils.isEmpty(userCode))
            return true;
        MessageRecord message = new MessageRecord(userCode,
                String.format("商品 %s 的采购数量超过物料需求", data.getPartCode()));
        message.setCorpNo(handle.getCorpNo());
        message.setContent(String.format("采购订单 %s 保存后，商品 %s 未到货的采购数量 %s 已超过生产计划的未领用需求数量 %s，请核对。",
                data.getTbNo(), data.getPartCode(), Utils.formatFloat("0.####", purNum),
                Utils.formatFloat("0.####", needNum)));
        message.send(handle);
        return true;
    }

}
