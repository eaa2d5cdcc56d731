/*
 * Returns the Workplan rows for the company and the TBNo_ given in the head. The table name is
 * taken from the Workplan entity through SqlWhere.tableOf.
 */
package site.obvoro.manufacture.services;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Workplan;

/**
 * 派工单（生产计划，表 Workplan）
 */
@Component
@Scope("prototype")
public class TAppMakePlan extends CustomService {

    /** 派工单（TBNo_）的资料，含来源订单 OrdNo_、OrdIt_ */
    public boolean download() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", SqlWhere.tableOf(Workplan.class));
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).build();
        // An unknown number gives an empty output, and the call still succeeds.
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
