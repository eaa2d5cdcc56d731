/*
 * Lists the company's drop-shipping zones together with each customer's short name. Rows are
 * filtered on the first two area levels and AreaLevel_. An optional text is matched against the
 * customer code or name.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 代发区域：链接客户（cusinfo.VineCorp_ 非空）所负责的代发地区（表 t_zone_area：Code_ 客户、Area1_~Area4_、代发等级 AreaLevel_）
 */
@Component
@Scope("prototype")
public class SvrZoneArea extends CustomService {

    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select z.*,c.ShortName_ from %s z", "t_zone_area");
        // The inner join drops zone rows whose Code_ has no customer in cusinfo.
        ds.add("inner join %s c on c.CorpNo_=z.CorpNo_ and c.Code_=z.Code_", "cusinfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("z.CorpNo_", getCorpNo()).eq("z.Area1_").eq("z.Area2_").eq("z.AreaLevel_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("z.Code_", text, SqlWhere.LinkOptionEnum.All).or().like("c.ShortName_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Ordering by all four area levels keeps the zones of one region together.
        ds.add("order by z.Area1_,z.Area2_,z.Area3_,z.Area4_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
