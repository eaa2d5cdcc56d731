/*
 * Builds a customer-count-by-area report for the current corp. search() first loads every distinct
 * Area1_/Area2_/Area3_ combination from SalesArea into dataOut, narrowed by any area filters in
 * the head. It then counts enabled customers grouped by the same three fields and writes each
 * count onto the matching area row. detail() lists the enabled customers of one area together with
 * their salesperson's name. Both methods apply the same two visibility filters, one by
 * customer-salesperson link and one by user accreditation.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.pdm.PdmTools;

@Description("客户区域分布统计")
@Component
@Scope("prototype")
public class SvrCusRegionalDistribution extends CustomService {

    public boolean search() {
        DataRow headIn = this.dataIn().head();

        // 查询全部销售区域
        BuildQuery sa = new BuildQuery(this);
        // Area rows are taken from BrandCorpNo_ values in the range bounded by the current corp
        // number and "000000".
        sa.byRange("BrandCorpNo_", this.getCorpNo(), "000000");
        if (headIn.hasValue("Area1_"))
            sa.byField("Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            sa.byField("Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            sa.byField("Area3_", headIn.getString("Area3_"));
        sa.add("select distinct Area1_,Area2_,Area3_ from %s", "SalesArea");
        sa.openReadonly();
        // The area rows must be in dataOut before the counting loop, because counts are only
        // written onto rows located here.
        dataOut().appendDataSet(sa.dataSet());

        // 统计每个区域的客户数量
        BuildQuery cusQuery = new BuildQuery(this);
        cusQuery.byField("c.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Area1_"))
            cusQuery.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            cusQuery.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            cusQuery.byField("c.Area3_", headIn.getString("Area3_"));
        // Unless the ShowAllCus option is on, only customers linked to the current user in
        // CusSales are counted.
        if (!ShowAllCus.isOn(this))
            cusQuery.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')",
                    "CusSales", this.getCorpNo(), this.getUserCode()));
        // With accreditation on, a customer counts only if its ObjType_ starts with one of the
        // user's ObjCode_ values; for example, ObjCode_ "01" admits ObjType_ "0102".
        if (PdmTools.enableUserAccredit(this))
            cusQuery.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        cusQuery.byField("c.Disable_", false);
        cusQuery.add("select c.Area1_,c.Area2_,c.Area3_,count(*) as CusNum_ from %s c", "cusinfo");
        // The group-by is passed as order text so that it follows the generated where clause.
        cusQuery.setOrderText("group by c.Area1_,c.Area2_,c.Area3_");
        MysqlQuery ds = cusQuery.openReadonly();
        while (ds.fetch()) {
            // A customer group whose area has no SalesArea row is dropped, and area rows with no
            // customers never receive a CusNum_.
            if (dataOut().locate("Area1_;Area2_;Area3_", ds.getString("Area1_"), ds.getString("Area2_"), ds.getString("Area3_"))) {
                dataOut().setValue("CusNum_", ds.getInt("CusNum_"));
            }
        }
        dataOut().setSort("CusNum_ desc");
        return true;
    }

    public boolean detail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery sql = new BuildQuery(this);
        sql.byField("c.CorpNo_", this.getCorpNo());
        // All three area fields are taken from the head to match one exact area, unlike search(),
        // where each area field is optional.
        sql.byField("c.Area1_", headIn.getString("Area1_"));
        sql.byField("c.Area2_", headIn.getString("Area2_"));
        sql.byField("c.Area3_", headIn.getString("Area3_"));
        if (!ShowAllCus.isOn(this))
            sql.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')",
                    "CusSales", this.getCorpNo(), this.getUserCode()));
        if (PdmTools.enableUserAccredit(this))
            sql.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        sql.byField("c.Disable_", false);
        sql.add("select c.*,a.Name_ as SalesName_ from %s c", "cusinfo");
        // The inner join leaves out customers whose SalesCode_ has no matching user row.
        sql.add("inner join %s a on c.CorpNo_=a.CorpNo_ and c.SalesCode_=a.Code_", systemTable.getUserInfo());
        sql.openReadonly();
        dataOut().appendDataSet(sql.dataSet());
        return true;
    }
}
