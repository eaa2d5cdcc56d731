/*
 * Serves sales-commission settlement records for the caller's corporation: a yearly list of
 * totals, one total with its per-customer lines, per-part lines for one customer, and edits to a
 * total. Every query is scoped by the session's CorpNo_. A total is addressed by its UID_, which
 * the detail tables reference as SalesUID_. Request keys pass through escape before being
 * formatted into SQL, and salesperson and customer codes are turned into display names from the
 * user and customer caches after loading.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Description(value = "业务奖金结算")
@Component
@Scope(value = "prototype")
public class SvrSalesCommission extends CustomService {

    /**
     * Lists totals for one year, using the current year when Year_ is empty, and narrows them to
     * one salesperson when SalesCode_ is given; each returned row then gets SalesName_ from the
     * user cache by its SalesCode_.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        if (Utils.isEmpty(year)) {
            year = new Datetime().getYear();
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Year_", year);
        if (headIn.hasValue("SalesCode_"))
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        f.add("select * from %s", "t_commission_sales_total");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
        }
        return true;
    }

    /**
     * Returns one total in the output head and its per-customer lines as the body; a blank
     * SalesUID_ fails validation, and an unknown one raises WorkingException before the detail
     * query runs.
     */
    public boolean download() throws DataValidateException, WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun("业务结算记录号不允许为空！", Utils.isEmpty(salesUID));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'", "t_commission_sales_total", this.getCorpNo(),
                escape(salesUID));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }
        dataOut().head().copyValues(ds.current());
        dataOut().head().setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));

        // The query object is cleared and reused for the detail lines, after the head has already
        // copied the total row's values.
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and SalesUID_='%s'",
                "t_commission_sales_cus_detail", this.getCorpNo(),
                escape(salesUID));
        ds.open();
        dataOut().appendDataSet(ds);

        // One batch cache serves all detail rows, and CusName_ is filled from its short-name
        // lookup for each row's CusCode_.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            String cusCode = dataOut().getString("CusCode_");
            cusCode = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            dataOut().setValue("CusName_", cusCode);
        }

        return true;
    }

    /**
     * Overwrites DiffAmount_, TAmount_ and Remark_ on an existing total with the request values
     * and stamps the current user and time; a missing record raises WorkingException and nothing
     * is written.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun("业务结算记录号不允许为空！", Utils.isEmpty(salesUID));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'", "t_commission_sales_total", this.getCorpNo(),
                escape(salesUID));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }
        ds.edit();
        ds.setValue("DiffAmount_", headIn.getDouble("DiffAmount_"));
        ds.setValue("TAmount_", headIn.getDouble("TAmount_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Marks a total as final. The UID check runs before the sell.base.manage permission check, so
     * a blank SalesUID_ is reported first, and a caller without the permission never reaches the
     * query.
     */
    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun("业务结算记录号不允许为空！", Utils.isEmpty(salesUID));

        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun("您没有审核权限，无法审核！", !ps.isFinish());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'", "t_commission_sales_total", this.getCorpNo(),
                escape(salesUID));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("客户结算记录不存在！");
        }
        ds.edit();
        ds.setValue("Final_", true);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Returns per-part lines for one customer within one total. CusName_ is always set in the
     * head, but SalesName_ only when at least one line exists, because it is read from the first
     * row; an empty result still returns true with no body rows.
     */
    public boolean getPartDetail() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun("业务结算记录号不允许为空！", Utils.isEmpty(salesUID));

        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and SalesUID_='%s' and CusCode_='%s'",
                "t_commission_sales_part_detail", this.getCorpNo(),
                escape(salesUID), escape(cusCode));
        ds.open();

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().setValue("CusName_",
                cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        if (!ds.eof()) {
            String salesCode = ds.getString("SalesCode_");
            dataOut().head().setValue("SalesName_", UserList.getName(salesCode));
        }

        dataOut().appendDataSet(ds);

        return true;
    }

    /**
     * Doubles backslashes and then single quotes so the value can sit inside the quoted literals
     * of the formatted SQL; for example a\'b becomes a\\''b. A null input is returned as null.
     */
    private static String escape(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
