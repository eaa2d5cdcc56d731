/*
 * Serves anti-counterfeit codes and their scan records on bills. changeSecurityIt renumbers a
 * bill's scan records after one body line is removed. download lists either the codes scanned on
 * one bill or the codes of a part in a given status. search filters the code table. The list
 * queries add description, spec and unit from PartInfo.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商品防伪码（表 partsecurity，Status_ 1 在库、2 已出库）与单据扫描记录（表 transecurity）
 */
@Component
@Scope("prototype")
public class SvrPartSecurity extends CustomService {

    /**
     * 单据（TBNo_）删除单身 It_ 后：删去该序的扫描记录，其后各序的扫描记录序号减一
     */
    public boolean changeSecurityIt() {
        DataRow headIn = dataIn().head();
        int it = headIn.getInt("It_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        // Only records at or after the removed line are loaded. Ordering by It_ puts the removed
        // line first.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).gte("It_", it).build();
        ds.add("order by It_");
        ds.open();
        while (!ds.eof()) {
            if (ds.getInt("It_") == it) {
                ds.delete();
                // No next() follows the delete. The loop goes on with the row that takes the
                // deleted row's place.
                continue;
            }
            ds.edit();
            ds.setValue("It_", ds.getInt("It_") - 1);
            ds.post();
            ds.next();
        }
        return true;
    }

    /**
     * 防伪码清单：指定 TBNo_ 时为该单（单身 It_）已扫描的码；否则为商品 PartCode_ 在状态 Status_、出货对象 ObjCode_ 下的码
     */
    public boolean download() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        if (headIn.hasValue("TBNo_")) {
            ds.add("select t.*,p.Desc_,p.Spec_,p.Unit_ from %s t", "transecurity");
            ds.add("left join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_", "PartInfo");
            // The one-argument conditions take their values from headIn.
            ds.addWhere(headIn).eq("t.CorpNo_", getCorpNo()).eq("t.TBNo_").eq("t.It_").build();
            // Sort_ only reverses the UID_ order within each It_. The lines themselves stay in
            // ascending order.
            ds.add(headIn.getBoolean("Sort_") ? "order by t.It_,t.UID_ desc" : "order by t.It_,t.UID_");
        } else {
            ds.add("select s.*,p.Desc_,p.Spec_,p.Unit_ from %s s", "partsecurity");
            ds.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
            SqlWhere where = ds.addWhere(headIn).eq("s.CorpNo_", getCorpNo()).eq("s.Status_").eq("s.PartCode_");
            // ObjCode_ is matched through the scan records. A code qualifies when any transecurity
            // row for that code names the object.
            if (headIn.hasValue("ObjCode_"))
                where.add(String.format("exists(select * from %s t where t.CorpNo_=s.CorpNo_ and t.SecurityCode_=s.SecurityCode_ and t.ObjCode_=%s)",
                        "transecurity", SqlWhere.quote(headIn.getString("ObjCode_"))));
            where.build();
            ds.add("order by s.SecurityCode_");
        }
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 防伪码查询：状态 Status_、商品 PartCode_、仓别 CWCode_、防伪码 SecurityCode_ */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_,p.Unit_ from %s s", "partsecurity");
        ds.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere(headIn).eq("s.CorpNo_", getCorpNo()).eq("s.Status_").eq("s.PartCode_").eq("s.CWCode_");
        // The security code is matched as a substring.
        if (headIn.hasValue("SecurityCode_"))
            where.like("s.SecurityCode_", headIn.getString("SecurityCode_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by s.SecurityCode_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
