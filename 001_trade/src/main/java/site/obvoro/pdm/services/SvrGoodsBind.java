/*
 * Searches the company's combined goods in bind_sn_ order. The search text can be matched against
 * the code or the name, and the number of rows can be capped.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 组合商品（表 s_link_goods_bind_head：货号 bind_sn_、名称 bind_name_）
 */
@Component
@Scope("prototype")
public class SvrGoodsBind extends CustomService {

    /** 组合商品查询：查询条件比对货号与名称，载入 MaxRecord_ 笔 */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "s_link_goods_bind_head");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // The text is matched as a substring of either bind_sn_ or bind_name_.
            String text = headIn.getString("SearchText_");
            where.AND().like("bind_sn_", text, SqlWhere.LinkOptionEnum.All).or().like("bind_name_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by bind_sn_");
        // Without MaxRecord_ no row limit is set.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
