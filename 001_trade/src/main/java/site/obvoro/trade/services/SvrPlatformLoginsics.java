/*
 * Serves the platform interface for the shipping fee of a sales order. saveLoginsics creates or
 * updates the LogisticsFeeEntity for TBNo_ inside a transaction, and download returns that record
 * as a head. Failures come back as a DataSet with state 0 and a message instead of an exception.
 * On insert the customer and areas are taken from the order header in TranB1H; on update only the
 * logistics company, the amount and the optional fields that were sent are changed.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.trade.api.ApiPlatformLoginsics;
import site.obvoro.trade.entity.LogisticsFeeEntity;

/**
 * 对接平台的物流费用：记在销售单的运费明细（t_logistics_fee）中
 */
@Component
@Scope("prototype")
public class SvrPlatformLoginsics implements ApiPlatformLoginsics {

    /**
     * 保存对接平台给出的销售单 TBNo_ 的物流费用：物流公司 Logistics_、运费 OriAmount_，另可给出单价 OriUP_、
     * 体积 Volume_ 与类型 Type_（0 客付、1 自付、2 其他）；新记录的客户与地区取自销售单
     */
    @Override
    public DataSet saveLoginsics(IHandle handle, DataRow head) {
        String tbNo = head.getString("TBNo_");
        // An empty order number returns state 0 at once, before any query or transaction.
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("单号不允许为空！");
        // The transaction closes with the try block; the early return for a missing order happens
        // before commit.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery bc = new MysqlQuery(handle);
            bc.add("select CusCode_,Logistics_,Area1_,Area2_,Area3_ from %s", "TranB1H");
            // An in clause with a one-element list selects the same row as an equality test on
            // TBNo_.
            bc.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", List.of(tbNo)).build();
            bc.openReadonly();
            if (bc.eof())
                return new DataSet().setState(0).setMessage(String.format("没有找到销售单 %s！", tbNo));
            // A Logistics_ value from the input wins; without one, the order header's value is
            // used, on both update and insert.
            String logistics = head.hasValue("Logistics_") ? head.getString("Logistics_") : bc.getString("Logistics_");
            EntityOne<LogisticsFeeEntity> entity = EntityOne.open(handle, LogisticsFeeEntity.class, tbNo);
            if (entity.isPresent()) {
                entity.update(item -> {
                    item.setLogistics_(logistics);
                    // On update, OriAmount_ is written from the input every time, while OriUP_,
                    // Volume_ and Type_ change only when sent.
                    item.setOriAmount_(head.getDouble("OriAmount_"));
                    if (head.hasValue("OriUP_"))
                        item.setOriUP_(head.getDouble("OriUP_"));
                    if (head.hasValue("Volume_"))
                        item.setVolume_(head.getDouble("Volume_"));
                    if (head.hasValue("Type_"))
                        item.setType_(LogisticsFeeEntity.TypeEnum.values()[head.getInt("Type_")]);
                });
            } else {
                entity.orElseInsert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setTBDate_(new FastDate());
                    item.setTBNo_(tbNo);
                    item.setLogistics_(logistics);
                    item.setCusCode_(bc.getString("CusCode_"));
                    item.setArea1_(bc.getString("Area1_"));
                    item.setArea2_(bc.getString("Area2_"));
                    item.setArea3_(bc.getString("Area3_"));
                    // On insert, every fee field is read from the input whether it was sent or
                    // not, and Type_ is indexed into TypeEnum the same way.
                    item.setOriUP_(head.getDouble("OriUP_"));
                    item.setVolume_(head.getDouble("Volume_"));
                    item.setOriAmount_(head.getDouble("OriAmount_"));
                    item.setType_(LogisticsFeeEntity.TypeEnum.values()[head.getInt("Type_")]);
                });
            }
            tx.commit();
            // Success returns the entity's own data set with state 1.
            return entity.dataSet().setState(1).disableStorage();
        }
    }

    /**
     * 下载销售单 TBNo_ 的物流费用
     */
    @Override
    public DataSet download(IHandle handle, DataRow head) {
        String tbNo = head.getString("TBNo_");
        EntityOne<LogisticsFeeEntity> entity = EntityOne.open(handle, LogisticsFeeEntity.class, tbNo);
        if (entity.isEmpty())
            return new DataSet().setState(0).setMessage(String.format("销售单 %s 没有物流费用！", tbNo));
        DataSet dataOut = new DataSet();
        // The record's fields go into the output head, so callers read the fee from the head, not
        // from rows.
        dataOut.head().copyValues(entity.current());
        return dataOut.setOk();
    }
}
