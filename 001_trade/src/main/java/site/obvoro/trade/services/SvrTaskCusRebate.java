/*
 * Recomputes one month's customer rebate for the current company. It deletes the month's
 * cus_rebate_total and cus_rebate_detail rows, keeping each bill's Remark_ in memory. It then
 * reads every line of effective sales bills in the month, with a flag telling whether the part is
 * excluded on the bill date. Each line gets a detail row and is added into one total row per bill.
 * The total query stays open, so later lines of a bill locate the row made by its first line, and
 * the kept remark is put back when that row is created.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 重新计算一个月（YM_）的客户返点：每张已生效销售单一笔（cus_rebate_total），每个单身一笔（cus_rebate_detail）。
 * 扣点金额为低于标准价销售的差额（标准价-单价）×数量；设为不参与扣点（t_part_rebate）的商品在其期间内不计。
 */
@Component
@Scope("prototype")
public class SvrTaskCusRebate extends CustomService {

    public boolean execute() throws DataValidateException {
        String ym = dataIn().head().getString("YM_");
        DataValidateException.stopRun("计算年月不允许为空", ym.isEmpty());
        // The range runs from the month's first day to the end of its last day, so bills dated on
        // the last day are included.
        FastDate beginDate = new FastDate(new Datetime(ym).toMonthBof());
        Datetime endDate = new Datetime(ym).toMonthEof().toDayEnd();

        MysqlQuery total = new MysqlQuery(this);
        total.add("select * from %s", "cus_rebate_total");
        total.addWhere().eq("CorpNo_", getCorpNo()).between("TBDate_", beginDate, endDate).build();
        total.open();
        // 重新计算时保留原有备注
        Map<String, String> remarks = new HashMap<>();
        while (total.fetch()) {
            remarks.put(total.getString("TBNo_"), total.getString("Remark_"));
            total.delete();
        }
        MysqlQuery detail = new MysqlQuery(this);
        detail.add("select * from %s", "cus_rebate_detail");
        detail.addWhere().eq("CorpNo_", getCorpNo()).between("TBDate_", beginDate, endDate).build();
        detail.open();
        while (detail.fetch())
            detail.delete();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.SalesCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.GoodUP_,b.OriUP_,b.OriAmount_,");
        // Exclude_ is true when any t_part_rebate row for the part covers the bill date, both ends
        // included.
        ds.add("exists(select * from %s r where r.CorpNo_=b.CorpNo_ and r.PartCode_=b.PartCode_", "t_part_rebate");
        ds.add("and h.TBDate_ between r.EffectDate_ and r.EndDate_) as Exclude_");
        ds.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BC").eq("h.Status_", 1).between("h.TBDate_", beginDate, endDate).build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        while (ds.fetch()) {
            String tbNo = ds.getString("TBNo_");
            double rebate = 0;
            // Only sales below the standard price count. For example GoodUP_ 12, OriUP_ 10 and
            // Num_ 5 give 10, while OriUP_ at or above GoodUP_, or an excluded part, gives 0.
            if (!ds.getBoolean("Exclude_") && ds.getDouble("GoodUP_") > ds.getDouble("OriUP_"))
                rebate = (ds.getDouble("GoodUP_") - ds.getDouble("OriUP_")) * ds.getDouble("Num_");
            detail.append();
            detail.setValue("CorpNo_", getCorpNo());
            detail.copyRecord(ds.current(), "TBNo_", "TBDate_", "CusCode_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "OriUP_", "OriAmount_");
            detail.setValue("RebateAmount_", rebate);
            detail.post();

            // The first line of a bill creates its total with zero sums; later lines of the same
            // bill edit it.
            if (!total.locate("TBNo_", tbNo)) {
                total.append();
                total.setValue("CorpNo_", getCorpNo());
                total.copyRecord(ds.current(), "TBNo_", "TBDate_", "CusCode_", "SalesCode_");
                total.setValue("TOriAmount_", 0);
                total.setValue("RebateAmount_", 0);
                total.setValue("Remark_", remarks.getOrDefault(tbNo, ""));
                total.setValue("UpdateUser_", getUserCode());
                total.setValue("UpdateDate_", new Datetime());
            } else
                total.edit();
            // TOriAmount_ sums every line of the bill, including excluded lines whose rebate is 0.
            total.setValue("TOriAmount_", total.getDouble("TOriAmount_") + ds.getDouble("OriAmount_"));
            total.setValue("RebateAmount_", total.getDouble("RebateAmount_") + rebate);
            total.post();
        }
        return true;
    }
}
