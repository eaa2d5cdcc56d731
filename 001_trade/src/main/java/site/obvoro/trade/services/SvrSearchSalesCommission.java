/*
 * Serves two read-only views of sales commission data for the caller's company. search reads the
 * monthly totals table and adds a salesperson name to each row. detail reads individual commission
 * records for one salesperson within one calendar month. It then adds the customer short name and
 * the two user names to each row. Both methods check the AllowSearchAllCommission option. When the
 * option is off, the salesperson code becomes the caller's own user code, whatever the request
 * sent.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowSearchAllCommission;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Description("业务提成查询")
@Component
@Scope("prototype")
public class SvrSearchSalesCommission extends CustomService {

    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("YM_", headIn.getString("YM_"));
        if (!AllowSearchAllCommission.isOn(this)) {
            //没有权限可访问所有提成数据的业务，只能访问自己的提成数据
            f.byField("SalesCode_", this.getUserCode());
        } else {
            // With the option on, an empty SalesCode_ is passed to byField unchanged; no emptiness
            // check is made here, unlike detail.
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }

        f.add("select * from %s", "sales_level_total");
        f.setOrderText("order by YM_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());

        // 增加业务员名称
        while (this.dataOut().fetch()) {
            // Each fetch moves to the next output row, and setValue writes SalesName onto that
            // current row, so every appended row gets the name for its own SalesCode_.
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName", UserList.getName(salesCode));
        }

        return true;
    }

    public boolean detail() throws DataValidateException, ParseException {
        DataRow headIn = this.dataIn().head();

        String salesCode = headIn.getString("SalesCode_");
        if (!AllowSearchAllCommission.isOn(this)) {
            //没有权限可访问所有提成数据的业务，只能访问自己的提成数据
            salesCode = this.getUserCode();
        }
        // The permission override runs before this check, so without the option an empty caller
        // user code also stops the run.
        DataValidateException.stopRun("业务代码不允许为空！", Utils.isEmpty(salesCode));

        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("查询年月不允许为空！", Utils.isEmpty(ym));

        // YM_ is parsed twice into a Datetime and moved to the month's first and last day. For a
        // 30-day month this gives day 1 and day 30, and the BETWEEN on TBDate_ includes both ends.
        String beginDate = new Datetime(ym).toMonthBof().getDate();
        String endDate = new Datetime(ym).toMonthEof().getDate();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_commission_detail");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", this.getCorpNo(), beginDate, endDate);
        ds.add("and SalesCode_='%s'", salesCode);
        ds.open();

        // The customer batch cache is built once before the loop and reused for every row's lookup
        // by CusCode_.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        this.dataOut().appendDataSet(ds);

        // 增加客户及人员名称
        while (this.dataOut().fetch()) {
            // Looks up the customer entity keyed by the row's CusCode_ and writes its short name
            // into CusName_.
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));

            //获取业务员名字
            String salesCode2 = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", UserList.getName(salesCode2));

            //获取销售员名称
            String userCode = this.dataOut().getString("UserCode_");
            this.dataOut().setValue("UserName_", UserList.getName(userCode));
        }
        return true;
    }
}
