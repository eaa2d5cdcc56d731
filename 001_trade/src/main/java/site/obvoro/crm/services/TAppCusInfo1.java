/*
 * Lists the current company's customers in Code_ order. Code_, SalesMode_ and the disabled flag
 * are optional equality filters, and MaxRecord_ optionally caps the number of rows.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * 客户资料查询
 */
@Component
@Scope("prototype")
public class TAppCusInfo1 extends CustomService {

    /**
     * 本帐套的客户：可按 Code_、SalesMode_、Disable_（或 disable）筛选，MaxRecord_ 限制笔数
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", SqlWhere.tableOf(CusInfoEntity.class));
        SqlWhere where = ds.addWhere().eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SalesMode_"))
            where.eq("SalesMode_", headIn.getInt("SalesMode_"));
        // Disable_ takes precedence; the lower-case disable key is used only when Disable_ has no
        // value.
        if (headIn.hasValue("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        else if (headIn.hasValue("disable"))
            where.eq("Disable_", headIn.getBoolean("disable"));
        where.build();
        ds.add("order by Code_");
        // Without MaxRecord_, no maximum is set here, so the query's own default applies.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
