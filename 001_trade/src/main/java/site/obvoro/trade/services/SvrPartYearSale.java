/*
 * Reports yearly sales figures per item from the aggregated t_year_sale table for a required year,
 * using only rows keyed by PartCode_, joined to item details and stock. Rows can be filtered by
 * brand, class, description, specification and free text, and are sorted by TotalOutNum_ from
 * highest to lowest. When a warehouse code is given, the stock column is replaced by that
 * warehouse's stock.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 商品年度每月销售及退货数量（由 SvrTaskYearSale 统计于 t_year_sale）
 */
@Component
@Scope("prototype")
public class SvrPartYearSale extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("查询年份不能为空！", !headIn.hasValue("Year_"));
        MysqlQuery ds = new MysqlQuery(this);
        // ifnull gives zero stock to items with no PartStock row, while the inner join to PartInfo
        // drops sale rows whose item is missing.
        ds.add("select ts.*,p.Desc_,p.Spec_,p.Unit_,ifnull(s.Stock_,0) as Stock_ from %s ts", "t_year_sale");
        ds.add("inner join %s p on p.CorpNo_=ts.CorpNo_ and p.Code_=ts.ObjCode_", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=ts.CorpNo_ and s.Code_=ts.ObjCode_", "PartStock");
        // The brand and class conditions take their values from headIn, which is passed to
        // addWhere.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("ts.CorpNo_", getCorpNo()).eq("ts.Year_", headIn.getString("Year_")).eq("ts.Field_", "PartCode_")
                .eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("Desc_"))
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("ts.ObjCode_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by ts.TotalOutNum_ desc");
        // The cap here is read from the field named maxRecord.
        if (headIn.hasValue("maxRecord"))
            ds.setMaximum(headIn.getInt("maxRecord"));
        ds.openReadonly();
        // 指定仓别时，库存为该仓别的库存
        if (headIn.hasValue("CWCode_")) {
            // Each returned row triggers one stock lookup, so a large result combined with CWCode_
            // costs one GetStockDetail call per item.
            while (ds.fetch())
                ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("ObjCode_"), headIn.getString("CWCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }
}
