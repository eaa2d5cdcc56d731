/*
 * Lists yearly sales rows for one year from t_year_sale, joined with customer name and area and
 * filtered by optional head fields. It then appends each enabled customer with SalesMode_ 0 that
 * matches the same filters but has no sales row, so customers without sales still appear with
 * empty figures.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrCusYearSale extends DataService {

    public DataSet search(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String year = headIn.getString("Year_");
        // An empty year stops the service with a validation message.
        DataValidateException.stopRun("查询年份不能为空！", "".equals(year));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ts.*,c.ShortName_ as ObjName_,c.Area1_,c.Area2_ from %s ts", "t_year_sale");
        ds.add("inner join %s c on c.CorpNo_=ts.CorpNo_ and c.Code_=ts.ObjCode_", "cusinfo");
        // Single-argument eq calls take their values from headIn through setDataRow.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn).eq("ts.CorpNo_", handle.getCorpNo()).eq("ts.Year_", year)
                .eq("ts.ObjCode_").eq("c.SalesCode_").eq("c.Area1_").eq("c.Area2_").eq("c.Area3_")
                .eq("c.CusType_");
        where.build();
        ds.add("order by c.Area1_,c.Area2_,c.Area3_");
        // disableStorage keeps the rows appended below from being written back.
        ds.openReadonly().disableStorage();

        //查询客户
        MysqlQuery dsCus = new MysqlQuery(handle);
        dsCus.add("select Code_ as ObjCode_,ShortName_ as ObjName_,Area1_,Area2_ from %s", "cusinfo");
        SqlWhere cusWhere = dsCus.addWhere();
        cusWhere.setDataRow(headIn).eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0)
                .eq("SalesMode_", 0);

        // ObjCode_ is mapped explicitly, because the customer column here is Code_ and not
        // ObjCode_.
        if (headIn.hasValue("ObjCode_"))
            cusWhere.eq("Code_", headIn.getString("ObjCode_"));

        cusWhere.eq("SalesCode_").eq("Area1_").eq("Area2_").eq("Area3_").eq("CusType_");
        cusWhere.build();

        dsCus.openReadonly();
        while (dsCus.fetch()) {
            // A customer is skipped if it already has any row in the sales result.
            if (!ds.locate("ObjCode_", dsCus.getString("ObjCode_"))) {
                ds.append();
                // The aliases in the customer query match the sales result's columns, so only
                // identity and area fields are filled and sales fields stay empty.
                ds.copyRecord(dsCus.current());
            }
        }
        return ds.setState(1);
    }
}
