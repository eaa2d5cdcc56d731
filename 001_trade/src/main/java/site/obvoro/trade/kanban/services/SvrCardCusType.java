/*
 * Builds a pie card of sales quantity per customer price level over the current month and the five
 * months before it. updateCusType runs one aggregation against two transaction table pairs and
 * merges the results by OutUPLevel_. It then keeps the first four levels with their percentage
 * shares and folds the rest into a single 其他 slice; its head row maps level codes to names.
 * process turns each slice into key_, value_ and title_, unless stored sample data is returned
 * first.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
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
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TOrd")
@LastModified(name = "张三", date = "2024-03-14")
@Component
@Description(SvrCardCusType.title)
@Permission(value = "sell.report.total")
@ServiceCache(expire = 5 * 60)
public class SvrCardCusType
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "客户类型";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类型")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        // 获取默认示例数据
        final Optional<DataSet> optional = new SysMenuList().getSampleData(handle, "CardCusType");
        // Sample data registered under CardCusType replaces the live query entirely.
        if (optional.isPresent()) {
            final DataSet dataSet = optional.get();
            return dataSet.setOk();
        }
        // 以下为业务代码
        DataSet cusTypeDataSet = updateCusType(handle);
        // 修改数据为要输出的形式
        DataSet ds = new DataSet();
        // 表头存放客户等级对应的名称
        final DataRow head = cusTypeDataSet.head();
        while (cusTypeDataSet.fetch()) {
            // Looks up the display name for the level code in the head row filled by
            // updateCusType, e.g. code 1 gives 专卖店.
            var title = head.getString(cusTypeDataSet.getString("OutUPLevel_"));
            var rate = cusTypeDataSet.getString("rate_");
            // %% is a literal percent sign, so the label reads name:rate%.
            ds.append()
                    .setValue("key_", title)
                    .setValue("value_", rate)
                    .setValue("title_", String.format("%s:%s%%", title, rate));
        }
        return ds.setOk();
    }

    @Description("客户类型")
    private DataSet updateCusType(IHandle handle) {
        Datetime nowTime = new Datetime();
        MysqlQuery dsB1 = new MysqlQuery(handle);
        // Quantities of documents whose TB_ starts with A are negated, so those lines subtract
        // from their level's total. Only CNY lines with Final_ 1 on Status_ 1 documents are
        // summed, and level 3 customers are left out.
        dsB1.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB1B");
        dsB1.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB1H");
        dsB1.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        dsB1.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        dsB1.addWhere()
                .eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", nowTime.inc(Datetime.DateType.Month, -5).toMonthBof(), nowTime.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)                                    // 低于 0 的不统计
                .build();
        dsB1.add("group by ci.OutUPLevel_");
        dsB1.add("order by num_ desc");
        dsB1.openReadonly();
        MysqlQuery dsB2 = new MysqlQuery(handle);
        // Same query as above, run against the TranB2 tables; its totals are merged into dsB1
        // below.
        dsB2.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB2B");
        dsB2.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB2H");
        dsB2.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        dsB2.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        dsB2.addWhere()
                .eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", nowTime.inc(Datetime.DateType.Month, -5).toMonthBof(), nowTime.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)                                    // 低于 0 的不统计
                .build();
        dsB2.add("group by ci.OutUPLevel_");
        dsB2.add("order by num_ desc");
        dsB2.openReadonly();
        // 合并B1b2独立数据
        while (dsB2.fetch()) {
            // A level found in both results gets its quantities added, e.g. 40 and 15 become 55; a
            // level found only in dsB2 is appended to dsB1. The top four below are taken in dsB1's
            // record order after this merge.
            if (dsB1.locate("OutUPLevel_", dsB2.getInt("OutUPLevel_"))) {
                dsB1.setValue("num_", dsB1.getDouble("num_") + dsB2.getDouble("num_"));
            } else {
                dsB1.append().setValue("OutUPLevel_", dsB2.getInt("OutUPLevel_")).setValue("num_", dsB2.getDouble("num_"));
            }
        }
        // 仅挑出前四
        var total = dsB1.records().stream().mapToDouble(e -> e.getDouble("num_")).sum();
        DataSet result = new DataSet();
        if (total > 0) {
            // Rewinds dsB1 before walking it, since the locate and append calls above moved its
            // position.
            dsB1.first();
            var sumRate = 0.0;
            var sum = 0.0;
            while (dsB1.fetch()) {
                // 前4项，其余为其他
                if (dsB1.recNo() > 4) {
                    result.append()
                            .setValue("OutUPLevel_", "其他")
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - sumRate, -2));
                    break;
                }
                var num = dsB1.getDouble("num_");
                // The rounded rate is added to sumRate, so 其他 takes whatever the rounded shares
                // leave of 100.
                var rate = Utils.roundTo(num / total * 100, -2);
                sumRate += rate;
                sum += num;
                // A record with no level value is labelled 未知.
                result.append()
                        .setValue("OutUPLevel_", dsB1.current().hasValue("OutUPLevel_") ? dsB1.getString("OutUPLevel_") : "未知")
                        .setValue("num_", Utils.roundTo(num, -2))
                        .setValue("rate_", rate);
            }
        }
        // The head row maps level codes 0 to 4 to names for process, and it is filled even when
        // result is empty.
        var head = result.head();
        head.setValue("0", "代理店");
        head.setValue("1", "专卖店");
        head.setValue("2", "零售企业客户");
        head.setValue("3", "其他");
        head.setValue("4", "零售个体客户");
        return result;
    }

}
