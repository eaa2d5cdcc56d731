/*
 * Computes this year's purchase quantity share per product class for a pie chart. updatePartPur
 * sums ordered quantities per Class1_ over approved purchase orders of the current calendar year
 * and converts each class to a percentage. It folds every class after the top four into one
 * remainder slice. process then maps those rows to key_, value_ and title_ columns. Results are
 * cached through @ServiceCache with expire 300.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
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

@CardGroup("TPur")
@Component
@Description("商品采购数据占比")
@Permission("purchase.report.total")
@LastModified(name = "李建国", date = "2024-03-08")
@ServiceCache(expire = 300)
public class SvrCardPurPart extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity> implements IVuiReportPie {
    public static final String title = "商品采购数据占比";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        DataSet dataSet = updatePartPur(handle);
        DataSet dataOut = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // %% prints a literal percent sign, so a class A at 42.5 gives the title "A : 42.5%".
            String title = String.format("%s : %s%%", dataSet.getString("Class1_"), dataSet.getDouble("rate_", -2));
            dataOut.append().setValue("key_", dataSet.getString("Class1_"))
                    .setValue("value_", dataSet.getDouble("rate_", -2))
                    .setValue("title_", title);
        }
        return dataOut.setOk();
    }

    @Description("今年商品采购数据")
    private DataSet updatePartPur(IHandle handle) {
        // The year comes from the current server time, and the range runs from the start of 1
        // January to the end of 31 December.
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(B.Num_) as num_ from %s H", "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        query.add("inner join %s pi on B.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", new Datetime(now.getYear() + "-01-01").toDayStart(), new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("H.TB_", TBType.DA.name())//订单
                .eq("H.Status_", 1)//审核
                .build();
        query.add("group by pi.Class1_");
        // Sorting by quantity descending puts the largest classes first, which the top-four cut
        // below relies on.
        query.add("order by num_ desc");
        query.openReadonly();
        // With no rows the raw query is returned, and process then produces an empty result.
        if (query.eof()) {
            return query;
        }
        // Total quantity across all classes is the denominator for every rate.
        double total = query.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        DataSet result = new DataSet();
        if (total > 0) {
            query.first();
            double sum = 0;
            while (query.fetch()) {
                // On reaching the fifth group, all remaining classes become one 其他 row at 100
                // minus the rounded rates so far, and the method returns. Example: quantities 80,
                // 50, 30, 20, 10, 10 of 200 give 40, 25, 15, 10, then 其他 at 10. With four or fewer
                // groups no remainder row is added.
                if (query.recNo() > 4) {
                    result.append().setValue("Class1_", "其他").setValue("rate_", Utils.roundTo(100 - sum, -1));
                    return result;
                }
                double rate = Utils.roundTo(query.getDouble("num_") / total * 100, -1);
                sum += rate;
                // A class with no Class1_ value is labelled 未知.
                result.append().setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : "未知").setValue("rate_", rate);
            }
            return result;
        }
        // A total of zero or less yields an empty set.
        return result;
    }
}
