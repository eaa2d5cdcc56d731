/*
 * Part lookup and creation over PartInfo joined with its per-part total in PartStock. download
 * finds enabled parts by code or any barcode column. SelectProduct filters by brand, class and
 * search text and can replace the total with one warehouse's stock from GetStockDetail. Append
 * inserts a part together with its stock row, and GetDfPartCWList lists the enabled warehouses.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 商品与库存：商品资料（PartInfo）及其总库存（PartStock）
 */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** 按料号（Code_）、条码（Barcode_）或查询条件（SearchText_，料号与各条码）查找启用的商品，附总库存 Stock_ */
    public boolean download() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // The left join with ifnull gives 0 for parts without a PartStock row.
        ds.add("select p.*,ifnull(s.Stock_,0) as Stock_ from %s p", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        SqlWhere where = ds.addWhere();
        where.eq("p.CorpNo_", getCorpNo()).eq("p.Used_", 1);
        if (headIn.hasValue("Code_"))
            where.eq("p.Code_", headIn.getString("Code_"));
        // An explicit Barcode_ wins; otherwise SearchText_ serves as the barcode.
        String barcode = headIn.hasValue("Barcode_") ? headIn.getString("Barcode_") : headIn.getString("SearchText_");
        // Code_ takes precedence: when it is given, barcode and search text are ignored.
        if (!headIn.hasValue("Code_") && !barcode.isEmpty()) {
            SqlWhere or = where.AND();
            // One OR group over the four barcode columns, each an exact match.
            or.eq("p.Barcode_", barcode).or().eq("p.IDCode_", barcode).or().eq("p.BoxCode_", barcode).or().eq("p.OldBarcode_", barcode);
            // Only search text may also match the part code exactly; an explicit Barcode_ does
            // not.
            if (!headIn.hasValue("Barcode_"))
                or.or().eq("p.Code_", barcode);
        }
        where.build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 新增商品（料号 Code_ 由调用者给出），并建立其库存记录，回传 Code_ */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("商品编号不允许为空！", code.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        // A duplicate code stops the call before anything is written.
        DataValidateException.stopRun(String.format("商品编号 %s 已存在！", code), !ds.eof());
        ds.append();
        // Only these head fields are copied; anything else in the head is ignored.
        ds.copyRecord(headIn, "Code_", "Desc_", "Spec_", "Unit_", "Brand_", "Class1_", "Class2_", "Class3_", "Classify_", "InUP_",
                "OutUP_", "OutUP2_", "ListUP_", "VipUP_", "CWCode_", "BoxNum_", "Remark_");
        ds.setValue("CorpNo_", getCorpNo());
        // Used_ 1 makes the new part visible to download and SelectProduct, which filter on it.
        ds.setValue("Used_", 1);
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        MysqlQuery stock = new MysqlQuery(this);
        stock.add("select * from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        stock.open();
        // A PartStock row left over for this code keeps its existing Stock_; only a missing one
        // starts at 0.
        if (stock.eof()) {
            stock.append();
            stock.setValue("CorpNo_", getCorpNo());
            stock.setValue("Code_", code);
            stock.setValue("Stock_", 0);
            stock.post();
        }
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** 可用的仓别 */
    public boolean GetDfPartCWList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_ as CWCode_,Remark_ from %s", "StockCWList");
        // Warehouses whose Disable_ is not 0 are left out.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", 0).build();
        ds.add("order by Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 选择商品：按料号（PartCode_）或品牌、类别、旧条码、查询条件，附仓别（CWCode_）或总库存 Stock_ */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.*,ifnull(s.Stock_,0) as Stock_ from %s p", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("p.CorpNo_", getCorpNo()).eq("p.Used_", 1).eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_")
                .eq("p.OldBarcode_");
        if (headIn.hasValue("PartCode_"))
            where.eq("p.Code_", headIn.getString("PartCode_"));
        // SearchText_ is a like match on code, description or spec.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("p.Code_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by p.Code_");
        // MaxRecord_ caps the rows after ordering by code.
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        // With CWCode_, each row's Stock_ is overwritten with that warehouse's stock, one lookup
        // per row, so it no longer holds the total.
        if (headIn.hasValue("CWCode_")) {
            while (ds.fetch())
                ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("Code_"), headIn.getString("CWCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }
}
