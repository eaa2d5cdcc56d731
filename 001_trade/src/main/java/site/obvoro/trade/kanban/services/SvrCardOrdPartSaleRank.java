/*
 * Builds a bar card of net sales quantity per product class over the current month and the five
 * months before it, scaled to units of ten thousand. updatePartSaleRank sums AG and BC document
 * lines per Class1_, largest first. It keeps the first four classes with percentage strings and
 * folds the rest into one 其他 entry. process then divides each num_ by 10,000 and emits key_/value_
 * bars, unless stored sample data is returned first.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TOrd")
@Component
@Description(SvrCardOrdPartSaleRank.title)
@Permission(value = "sell.report.total")
@LastModified(name = "张三", date = "2024-03-14")
public class SvrCardOrdPartSaleRank
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "单品销售分析（万）";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // 获取默认示例数据
        final Optional<DataSet> optional = new SysMenuList().getSampleData(handle, "CardOrdPartSaleRank");
        // Sample data under CardOrdPartSaleRank short-circuits the query.
        if (optional.isPresent()) {
            final DataSet dataSet = optional.get();
            return dataSet.setOk();
        }
        // 以下为业务代码
        DataSet saleRankPart = updatePartSaleRank(handle);
        DataSet ds = new DataSet();
        while (saleRankPart.fetch()) {
           // Example: num_ 123456 becomes 12.3456 before Utils.roundTo(…, 0); a missing num_
           // counts as 0.
           double num = saleRankPart.getDouble("num_", 0) / 10_000;
           num = Utils.roundTo(num, 0);
            ds.append().setValue("key_", saleRankPart.getString("Class1_")).setValue("value_", num);
        }
        return ds.setOk();
    }

    @Description("销售商品排名、单品销售分析")
    private DataSet updatePartSaleRank(IHandle handle) {
        Datetime nowTime = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // Lines of documents whose TB_ starts with A are negated, so they subtract from their
        // class's total.
        ds.add("select pi.Class1_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s H", "TranB1H");
        ds.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB1B");
        ds.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        // Only AG and BC documents in CNY whose lines have Final_ 1 are summed.
        ds.addWhere()
                .eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", nowTime.inc(Datetime.DateType.Month, -5).toMonthBof(), nowTime.toMonthEof())
                .in("H.TB_", List.of(TBType.AG.name(), TBType.BC.name()))
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .build();
        ds.add("group by pi.class1_");
        ds.add("order by Num_ desc");
        ds.openReadonly();
        double total = ds.records().stream().mapToDouble(e -> e.getDouble("num_")).sum();
        // 仅挑出前四
        DataSet result = new DataSet();
        // A zero or negative total leaves result empty, so process emits no bars.
        if (total > 0) {
            ds.first();
            var sumRate = 0.0;
            var sum = 0.0;
            while (ds.fetch()) {
                // 前4项，其余为其他
                if (ds.recNo() > 4) {
                    result.append()
                            .setValue("Class1_", "其他")
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - sumRate, -2) + "%");
                    break;
                }
                var num = ds.getDouble("num_");
                var rate = Utils.roundTo(num / total * 100, -2);
                sumRate += rate;
                sum += num;
                // rate_ is stored as text with a trailing %, while num_ stays numeric; a class
                // with no Class1_ is labelled 未知.
                result.append()
                      .setValue("Class1_", ds.current().hasValue("Class1_") ? ds.getString("Class1_") : "未知")
                      .setValue("num_", Utils.roundTo(num, -2))
                      .setValue("rate_", rate + "%");
            }
        }
        return result;
    }

}
