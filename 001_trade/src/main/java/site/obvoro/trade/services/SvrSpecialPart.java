/*
 * Maintains a company's list of specially tracked parts in t_special_part and reports their sales.
 * search lists tracked parts joined to PartInfo, and searchPart lists eligible parts not yet
 * tracked. append, updatePartLevel and deleteSpecialPart add, re-level or remove entries by
 * PartCode_. specialSale runs the private download query twice, once per pair of header and body
 * tables; both runs merge into one shared output dataset, whose rows are summed by key before it
 * is sorted. All queries are scoped to the caller's corporation number.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.trade.entity.SpecialPartEntity;

@Component
public class SvrSpecialPart extends DataService {

    /**
     * Lists tracked parts with PartInfo details. The one-argument eq calls filter on brand, the
     * three class levels and level from headIn, and SearchText_ is matched fuzzily against code,
     * description, spec or PYCode_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.PartCode_,p.Desc_,p.Spec_,p.Unit_,s.Level_,s.AppDate_,p.Brand_,p.Class1_,p.Class2_,p.Class3_");
        ds.add("from %s s", "t_special_part");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("s.CorpNo_", handle.getCorpNo());
        where.eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_").eq("s.Level_");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("s.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.openReadonly();
        return ds.setState(1).disableStorage();
    }

    /**
     * Lists candidate parts for adding. Besides matching the corporation, it keeps only parts with
     * Used_ below 2, UPControl_ above -1 and Classify_ other than 1, and it excludes parts already
     * tracked.
     */
    public DataSet searchPart(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_");
        ds.add("from %s p", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("p.CorpNo_", handle.getCorpNo()).lt("p.Used_", 2).gt("p.UPControl_", -1).neq("p.Classify_", 1);
        where.eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // Text that stringAsList turns into codes is matched as an exact code list; otherwise
            // the fuzzy match on code, description, spec and PYCode_ is used.
            List<String> items = ObvoroCommon.stringAsList(searchText);
            List<Object> list = new ArrayList<>();
            list.addAll(items);
            if (items.size() > 0) {
                where.in("p.Code_", list);
            } else {
                where.AND().like("p.Code_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                        .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // only parts not yet marked as special
        ds.add("and not exists(select * from %s where CorpNo_='%s' and PartCode_=p.Code_)", "t_special_part", handle.getCorpNo());
        ds.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
        ds.openReadonly();
        return ds.setState(1).disableStorage();
    }

    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        // The head's Level_ is applied to every part row, and all new entities are inserted in one
        // batch after the loop.
        SpecialPartEntity.SpecialLevelEnum level = dataIn.head().getEnum("Level_", SpecialPartEntity.SpecialLevelEnum.class);
        List<SpecialPartEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            SpecialPartEntity item = new SpecialPartEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setPartCode_(dataIn.getString("PartCode_"));
            item.setLevel_(level);
            items.add(item);
        }
        EntityMany.open(handle, SpecialPartEntity.class).insert(items);
        return new DataSet().setState(1);
    }

    public DataSet updatePartLevel(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        while (dataIn.fetch()) {
            // Each row carries its own Level_, and processing stops with a WorkingException at the
            // first PartCode_ that has no record.
            SpecialPartEntity.SpecialLevelEnum level = dataIn.getEnum("Level_", SpecialPartEntity.SpecialLevelEnum.class);
            String partCode = dataIn.getString("PartCode_");
            EntityOne.open(handle, SpecialPartEntity.class, partCode).isEmptyThrow(() -> new WorkingException(String.format("料号还未添加到特别关注商品中，无法变更等级", partCode))).update(item -> {
                item.setLevel_(level);
            });
        }
        return new DataSet().setState(1);
    }

    public DataSet deleteSpecialPart(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            EntityOne.open(handle, SpecialPartEntity.class, partCode).isEmptyThrow(() -> new WorkingException(String.format("料号还未添加到特别关注商品中，无法删除", partCode))).delete();
        }
        return new DataSet().setState(1);
    }

    /**
     * Both download calls write into the same dataOut, so a key present in both table pairs ends
     * up as one row with summed quantities and amounts. The final sort puts higher Level_ values
     * first, then orders by the class levels.
     */
    public DataSet specialSale(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        download(handle, headIn, "TranB1H", "TranB1B", dataOut);
        download(handle, headIn, "TranB2H", "TranB2B", dataOut);
        dataOut.setSort(new String[]{"Level_ DESC", "Class1_", "Class2_", "Class3_"});
        return dataOut.setState(1);
    }

    /**
     * Aggregates final sale lines of tracked parts from one header/body table pair within the
     * TBDate_From to TBDate_To range, adds stock figures from PartStock, then merges the results
     * into dataOut.
     */
    private void download(IHandle handle, DataRow headIn, String tableH, String tableB, DataSet dataOut) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.PartCode_,p.Desc_,p.Spec_,ps.Stock_,h.TBDate_,h.CusCode_,c.SalesCode_,s.Level_,");
        ds.add("c.ShortName_ as CusName_,p.Class1_,p.Class2_,p.Class3_,ps.AvaiStock_,");
        // documents whose type starts with 'A' count as returns
        ds.add("sum(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as Num_,");
        ds.add("sum(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        ds.add("sum(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as Amount_,");
        ds.add("sum(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        ds.add("from %s s", "t_special_part");
        ds.add("inner join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_", "PartStock");
        ds.add("inner join %s b on b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_", tableB);
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableH);
        ds.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("s.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")).eq("b.Final_", true);
        where.eq("h.CusCode_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_").eq("s.Level_");
        // Without the ShowAllCus option, the user sees only sales to customers assigned to their
        // own user code; with it, SalesCode_ becomes an optional filter taken from headIn.
        if (!ShowAllCus.isOn(handle)) {
            where.eq("c.SalesCode_", handle.getUserCode());
        } else {
            where.eq("c.SalesCode_");
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("s.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or().like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Total mode sums per part across customers and dates; any other Mode keeps one row per
        // part, customer and document date.
        if ("Total".equals(headIn.getString("Mode"))) {
            ds.add("group by s.PartCode_");
        } else {
            ds.add("group by s.PartCode_,h.CusCode_,h.TBDate_");
        }
        ds.openReadonly();
        while (ds.fetch()) {
            boolean locate;
            // The locate key mirrors the grouping above, so each query row lands on the output row
            // with the same grouping key, including rows from the other table pair.
            if ("Total".equals(headIn.getString("Mode"))) {
                locate = dataOut.locate("PartCode_", ds.getString("PartCode_"));
            } else {
                locate = dataOut.locate("PartCode_;CusCode_;TBDate_", ds.getString("PartCode_"), ds.getString("CusCode_"), ds.getString("TBDate_"));
            }
            if (!locate) {
                // A new key copies the whole query row and resolves the salesperson name once.
                dataOut.append();
                dataOut.current().copyValues(ds.current());
                dataOut.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
            } else {
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + ds.getDouble("Num_"));
                dataOut.setValue("BackNum_", dataOut.getDouble("BackNum_") + ds.getDouble("BackNum_"));
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + ds.getDouble("Amount_"));
                dataOut.setValue("BackAmount_", dataOut.getDouble("BackAmount_") + ds.getDouble("BackAmount_"));
            }
            // Net sales are recomputed after every append or merge. For example, Amount_ 100 and
            // BackAmount_ 20 from one table pair plus 50 and 0 from the other give 150, 20 and a
            // NetSalesAmount of 130.
            dataOut.setValue("NetSalesAmount", dataOut.getDouble("Amount_") - dataOut.getDouble("BackAmount_"));
        }
    }

}
