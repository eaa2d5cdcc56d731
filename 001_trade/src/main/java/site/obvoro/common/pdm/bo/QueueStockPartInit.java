package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * 生产成本期初：计算年月之前已领用、尚未完工的生产订单（MK）材料，写入期初明细 t_stock_part_init； type 为 0 时以领料成本计价，为 1 时以商品进货价计价
 */
public class QueueStockPartInit extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        String ym = data.getYm();
        Datetime monthBof = new Datetime(ym).toMonthBof();

        MysqlQuery init = new MysqlQuery(handle);
        init.add("select * from %s", "t_stock_part_init");
        init.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).build();
        init.open();
        while (!init.eof())
            init.delete();

        MysqlQuery issue = new MysqlQuery(handle);
        issue.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,sum(b.Num_) as Num_,sum(b.Num_*b.CostUP_) as Amount_,");
        issue.add("max(ob.PartCode_) as MakePart_,max(ob.Num_) as MakeNum_,max(pi.InUP_) as InUP_,max(ml.NeedNum_) as NeedNum_");
        issue.add("from %s h", "TranC2H");
        issue.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        issue.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        issue.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        issue.add("left join %s ml on ml.CorpNo_=b.CorpNo_ and ml.OrdNo_=b.OrdNo_ and ml.PartCode_=b.PartCode_",
                "MakeListB");
        issue.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", true).lt("h.TBDate_", monthBof)
                .eq("ob.Finish_", 0).build();
        issue.add("group by b.OrdNo_,b.OrdIt_,b.PartCode_");
        issue.openReadonly();
        while (issue.fetch()) {
            double num = issue.getDouble("Num_");
            double amount = data.getType() == 1 ? num * issue.getDouble("InUP_") : issue.getDouble("Amount_");
            init.append();
            init.setValue("corp_no_", handle.getCorpNo());
            init.setValue("ym_", ym);
            init.setValue("tb_no_", issue.getString("OrdNo_"));
            init.setValue("it_", issue.getInt("OrdIt_"));
            init.setValue("part_code_", issue.getString("MakePart_"));
            init.setValue("make_num_", issue.getDouble("MakeNum_"));
            init.setValue("ba_code_", issue.getString("PartCode_"));
            init.setValue("init_num_", num);
            init.setValue("init_amount_", Utils.roundTo(amount, -2));
            init.setValue("total_num_", issue.getDouble("NeedNum_"));
            init.post();
        }
        return true;
    }
}
