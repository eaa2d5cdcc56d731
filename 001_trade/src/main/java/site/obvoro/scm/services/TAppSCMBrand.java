/*
 * Lists and registers product brands in t_scm_brand for the current company. Search filters by an
 * optional brand and sorts by name. Append inserts a brand only when the company does not already
 * have it, so repeated calls leave a single row.
 */
package site.obvoro.scm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 供应链的商品品牌（表 t_scm_brand）
 */
@Component
@Scope("prototype")
public class TAppSCMBrand extends CustomService {

    /** 品牌（Brand，为空时全部） */
    public boolean Search() {
        // Search reads the key Brand while Append reads Brand_; an empty value drops the brand
        // filter and lists every brand of the company.
        String brand = dataIn().head().getString("Brand");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_scm_brand");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (!brand.isEmpty())
            where.eq("Brand_", brand);
        where.build();
        ds.add("order by Brand_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 登记品牌 Brand_，已有时不重复登记 */
    public boolean Append() throws DataValidateException {
        String brand = dataIn().head().getString("Brand_");
        DataValidateException.stopRun("品牌不允许为空！", brand.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_scm_brand");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Brand_", brand).build();
        ds.open();
        // An existing brand is left untouched, and the call still reports success.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Brand_", brand);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return true;
    }
}
