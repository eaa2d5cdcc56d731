/*
 * Reports the brands a company opens to its downstream companies through t_cus_share_brand.
 * GetSupBrands lists, in Brand_ order, the brands this company opens to one given downstream
 * company. GetNum_BrandAndPartCode lists, in code order, this company's suppliers that have a
 * linked company. For each, it gives the number of brands that supplier opens to this company and
 * the number of the supplier's parts in those brands.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 上游开放品牌：t_cus_share_brand 每行为帐套 CorpNo_ 向下游帐套 CusCorpNo_ 开放的一个品牌 Brand_
 */
@Component
@Scope("prototype")
public class TAppCusShareBrand extends CustomService {
    public static final String TABLE = "t_cus_share_brand";

    /**
     * 本帐套向下游帐套 CusCorpNo_ 开放的品牌 Brand_
     */
    public boolean GetSupBrands() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Brand_ from %s", TABLE);
        // The downstream company comes from the input head, while the opening company is always
        // the caller's own company.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCorpNo_", headIn.getString("CusCorpNo_")).build();
        ds.add("order by Brand_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 本帐套已互联的供应商：供应商帐套 SupCode_、供应商代码 Code_、简称 SupName_，其向本帐套开放的品牌数 BrandNum_
     * 与这些品牌的商品数 PartCodeNum_
     */
    public boolean GetNum_BrandAndPartCode() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.VineCorp_ as SupCode_,s.Code_,s.ShortName_ as SupName_,");
        // Counts the share rows where the supplier's company is the opener and this company is the
        // receiver.
        ds.add("(select count(*) from %s sb where sb.CorpNo_=s.VineCorp_ and sb.CusCorpNo_=s.CorpNo_) as BrandNum_,", TABLE);
        // Counts the supplier's PartInfo rows whose brand is among the brands it opens to this
        // company. For example, two opened brands with 5 and 3 parts give BrandNum_ 2 and
        // PartCodeNum_ 8.
        ds.add("(select count(*) from %s pi where pi.CorpNo_=s.VineCorp_ and exists(select * from %s sb", "PartInfo", TABLE);
        ds.add("where sb.CorpNo_=s.VineCorp_ and sb.CusCorpNo_=s.CorpNo_ and sb.Brand_=pi.Brand_)) as PartCodeNum_");
        ds.add("from %s s", "supinfo");
        // Suppliers with an empty VineCorp_ are left out, since they have no company to share
        // from.
        ds.addWhere().eq("s.CorpNo_", getCorpNo()).neq("s.VineCorp_", "").build();
        ds.add("order by s.Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
