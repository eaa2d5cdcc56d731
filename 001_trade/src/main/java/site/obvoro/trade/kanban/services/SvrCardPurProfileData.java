/*
 * Builds the purchase-overview pie card with three counts for the caller's company: open purchase
 * orders, overdue open purchase orders, and sales orders still waiting to be purchased. process
 * appends the rows in that order, and each value comes from a helper that opens a read-only count
 * query. The first two helpers share the same six-month window, join and filters. The overdue
 * count narrows them with one extra receive-date condition.
 */
package site.obvoro.trade.kanban.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.report.SvrCardStockClassAnalysis;

@CardGroup("TPur")
@Component
@Description("采购订单概况")
@Permission("purchase.report.total")
@LastModified(name = "开发者甲", date = "2024-02-28", main = "开发者丙")
@ServiceCache(expire = 300L)
public class SvrCardPurProfileData extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportPie {

    public static final String title = "采购订单概况";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn,
            List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet ds = new DataSet();
        ds.append().setValue("key_", "未交货采购单")
                .setValue("value_", getUnpackTranDA(handle));
        ds.append().setValue("key_", "交期延误采购单")
                .setValue("value_", getDelayTranDA(handle));
        ds.append().setValue("key_", "待采购订单")
                .setValue("value_", getWaitPur(handle));
        return ds.setOk();
    }

    @Description("交期延误采购单")
    private int getDelayTranDA(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        // Distinct header numbers are counted because the PurB join repeats a header once per body
        // line.
        query.add("select count(distinct H.TBNo_) as delay_tranDA_num_ from %s H", "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");

        // An order counts as delayed when it is a status-1 DA order in the six-month window, has
        // at least one unfinished line (Finish_ 0), and its ReceiveDate_ is before the current
        // moment.
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name()).eq("H.Status_", 1).eq("B.Finish_", 0)
                .lt("H.ReceiveDate_", now)
                .build();

        query.openReadonly();
        return query.getInt("delay_tranDA_num_");
    }

    @Description("未交货采购单数量")
    private int getUnpackTranDA(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(distinct H.TBNo_) as unpack_tranDA_num_ from %s H",
                "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_",
                "PurB");

        // Same as the delay query without the receive-date test: any status-1 DA order from the
        // six months that has an unfinished line.
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name()).eq("H.Status_", 1).eq("B.Finish_", 0)
                .build();

        query.openReadonly();
        return query.getInt("unpack_tranDA_num_");
    }

    @Description("待采购订单数量")
    private int getWaitPur(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as wait_pur_num_ from %s", "OrdH");

        // Uses a shorter window, from the start of the month two months back to the end of this
        // month, and counts status-1 OrdH rows flagged ToMK_ 1 but still ToDA_ 0.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
                .eq("Status_", 1).eq("ToMK_", 1).eq("ToDA_", 0)
                .build();

        query.openReadonly();
        return query.getInt("wait_pur_num_");
    }
}
