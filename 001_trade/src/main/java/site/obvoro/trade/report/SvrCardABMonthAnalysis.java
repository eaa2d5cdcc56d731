/*
 * Builds bar-chart data for this month's purchases, purchase returns and payments. process first
 * returns sample data configured under CardABMonthAnalysis when any exists. Otherwise it reads the
 * ReportABMonthAnalysis Reportmsg record and takes the purchase and return amounts from its JSON
 * head row. The payment amount is computed live through getMonthAmountAP rather than read from
 * that stored JSON.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ReportTypeEnum;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Reportmsg;

@CardGroup("TPur")
@Component
@Description("本月进货数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 300)
@LastModified(main = "李建国", name = "李建国", date = "2024-03-19")
public class SvrCardABMonthAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABMonthAnalysis.BodyOutEntity>
        implements IVuiReportBar {

    private final static Logger log = LoggerFactory.getLogger(SvrCardABMonthAnalysis.class);

    /**
     * Output columns: key_ holds the category label and value1_ the amount; its column name 本月 is
     * also the field name that process writes each value under.
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "本月")
        double value1_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 存在示例数据时直接返回示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardABMonthAnalysis");
        // Sample data takes priority and skips both the cached report and the payment query.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        // 取数据缓存
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportABMonthAnalysis.name() });
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json))
            return ds.setOk();

        // 获取报表对应数据集
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();

        // 填充数据集
        ds.append().setValue("key_", "进货").setValue("本月", head.getDouble("MonthAmountAB", -2));
        ds.append().setValue("key_", "进货退回").setValue("本月", head.getDouble("MonthAmountBG", -2));
        // Unlike the other two rows, this value comes from a database query each time the service
        // runs, not from the cached report.
        ds.append().setValue("key_", "付款").setValue("本月", this.getMonthAmountAP(handle));

        return ds.setOk();
    }

    /**
     * 获取本月的付款汇总
     */
    private double getMonthAmountAP(IHandle handle) {
        // Sums BillAmount_ over body lines of final AP cash documents belonging to the current
        // company and dated between the first and last day of the current month, counting only
        // lines whose SrcNo_ begins with AB. Any exception is logged and yields 0, so the service
        // still returns all three rows.
        try {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sum(b.BillAmount_) as MonthAmount from %s h", "APCashH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashB");
            ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and TB_='%s' and h.Final_=1", handle.getCorpNo(),
                    new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate(), TBType.AP.name());
            ds.add("and b.SrcNo_ like 'AB%'");// 只获取来源进货单的付款数据
            ds.openReadonly();
            // A result with no row gives 0 instead of reading a missing field.
            return ds.eof() ? 0 : ds.getDouble("MonthAmount", -2);
        } catch (Exception e) {
            log.error("执行【本月进货数据分析】的本月付款汇总错误：{}", e.getMessage());
            return 0;
        }
    }
}
