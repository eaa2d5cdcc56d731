/*
 * Answers only for cost transfer bills: the month in the bill number tells whether that month's
 * cost totals are settled. Filings go to ac_source_data under this class's simple name.
 * Receivables and payables get the same answer, since a cost bill settles as a single month.
 */
package site.obvoro.common.finance.accounting.transfer;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.cost.QueueCostTotal;
import site.obvoro.common.trade.entity.StockAccTotalEntity.AccNoEnum;

/**
 * 成本结转单（FT，一月一张，单号为 FT 加年月）的抛转：生成待抛转凭证即登记到待抛转来源单据 ac_source_data，
 * 同一单据再次登记时只更新其日期与状态；月份的成本汇总（t_stock_cost_total）标为已结转即为已抛转至财务
 */
@Component
public class TransferAccCost implements ITransferAcc {

    @Override
    public boolean isSupport(TBType tb) {
        return tb == TBType.FT;
    }

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) {
        // Drops the FT prefix, so FT202403 gives 202403; a number shorter than the prefix throws.
        return isToAcc(handle, tbNo.substring(TBType.FT.name().length()));
    }

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) {
        return isToAccAR(handle, tbNo);
    }

    @Override
    public boolean isToAcc(IHandle handle, String ym) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", QueueCostTotal.TABLE);
        // One settled row of the month is enough, so the query stops after one.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).eq("acc_no_", AccNoEnum.已结转.ordinal())
                .build();
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // The source class is the string TransferAccCost, which is what sendToAccQueue stores.
        return new TransferAccData(TransferAccCost.class.getSimpleName(), tbNo);
    }

    @Override
    public void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb,
            AcSourceDataEntity.TbStateEnum state) {
        String sourceClass = aransferAccData(handle, tbNo).getSourceClass();
        // An existing row gets only the new date and state; a new row also records the bill type,
        // creator and time.
        EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo).update(item -> {
            item.setTb_date_(tbDate);
            item.setTb_state_(state);
        }).orElseInsert(item -> {
            item.setSource_class_(sourceClass);
            item.setTb_no_(tbNo);
            item.setTb_(tb.name());
            item.setTb_date_(tbDate);
            item.setTb_state_(state);
            item.setCreate_user_(handle.getUserCode());
            item.setCreate_time_(new Datetime());
        });
    }

}
