/*
 * Reads and clears the current user's shopping cart of catalog parts. Both methods are limited to
 * the company and the user code.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商品目录的选购清单（表 t_part_catalog_cart，每位用户一份）：选购的商品加入单据后清空
 */
@Component
@Scope("prototype")
public class TAppPartCatalog extends CustomService {

    /** 当前用户选购的商品：PartCode_、Desc_、Spec_、Num_、SpareNum_、Remark_ */
    public boolean getShoppingDetail() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_part_catalog_cart");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).build();
        ds.add("order by UID_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 选购的商品已加入单据：清空当前用户的选购清单 */
    public boolean modify() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_part_catalog_cart");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).build();
        ds.open();
        // Rows are deleted until none are left, which clears every cart row of this user and no
        // other user's rows.
        while (!ds.eof())
            ds.delete();
        return true;
    }
}
