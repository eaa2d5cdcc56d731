/*
 * Sums confirmed retail documents (TB_ BE, Status_ 1) in a date range per part and pivots the
 * quantity by salesperson into numbered columns. The SQL groups by part and salesperson, and the
 * loop folds those rows into one output row per part, adding the totals and a UserN column for
 * each salesperson. The head then records which code and name each N stands for. getSalesDetail
 * returns the underlying document lines of one part, for drilling into a total.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

/**
 * 商品零售汇总：期间内已生效零售单（BE，TranB2H/TranB2B）按商品合计，并按业务人员分列数量（零售数量不含赠品）
 */
@Component
@Scope("prototype")
public class TAppRetailGoodsTotal extends CustomService {

    public boolean retailGoodsTotal() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Num_ is sold quantity minus gift quantity: a line of 10 with 2 free counts 8 here, while
        // the 2 go to SpareNum_ and their value, SpareNum_ times GoodUP_, goes to SpareAmount_.
        ds.add("select b.PartCode_,h.SalesCode_,sum(b.Num_-b.SpareNum_) as Num_,sum(b.OriAmount_) as OriAmount_,");
        ds.add("sum(b.SpareNum_) as SpareNum_,sum(b.SpareNum_*b.GoodUP_) as SpareAmount_ from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // The inner join on PartInfo drops lines whose part has no part record, and it supplies
        // the brand and class columns filtered below.
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // The one-argument eq calls take their values from same-named fields of headIn, which is
        // passed to addWhere; the range end is moved to the end of TBDate_To so that whole day
        // counts.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BE").eq("h.Status_", 1)
                .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd())
                .eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("group by b.PartCode_,h.SalesCode_");
        ds.add("order by b.PartCode_,h.SalesCode_");
        ds.openReadonly();

        DataSet dataOut = dataOut();
        // Salespeople get column indexes in the order first met; rows arrive sorted by part then
        // salesperson, so for rows (P1,S2),(P1,S5),(P2,S2) S2 becomes User0 and S5 becomes User1.
        List<String> users = new ArrayList<>();
        while (ds.fetch()) {
            String salesCode = ds.getString("SalesCode_");
            if (!users.contains(salesCode))
                users.add(salesCode);
            String userField = "User" + users.indexOf(salesCode);
            // locate finds the output row already made for this part, so the rows of several
            // salespeople for one part collapse into one row that keeps accumulating the totals.
            if (dataOut.locate("PartCode_", ds.getString("PartCode_")))
                dataOut.edit();
            else {
                dataOut.append();
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
            }
            dataOut.setValue("Num", dataOut.getDouble("Num") + ds.getDouble("Num_"));
            dataOut.setValue("OriAmount", dataOut.getDouble("OriAmount") + ds.getDouble("OriAmount_"));
            dataOut.setValue("SpareNum", dataOut.getDouble("SpareNum") + ds.getDouble("SpareNum_"));
            dataOut.setValue("SpareAmount", dataOut.getDouble("SpareAmount") + ds.getDouble("SpareAmount_"));
            dataOut.setValue(userField, dataOut.getDouble(userField) + ds.getDouble("Num_"));
        }
        // The head lists User0 up to User(UserCount-1) with codes and names, so the client can
        // label the pivot columns.
        dataOut.head().setValue("UserCount", users.size());
        for (int i = 0; i < users.size(); i++) {
            dataOut.head().setValue("User" + i, users.get(i));
            dataOut.head().setValue("UserName" + i, UserList.getName(users.get(i)));
        }
        return true;
    }

    /** 商品的零售明细；onlySpare 时仅赠品，SalesCode_ 指定时仅该业务人员 */
    public boolean getSalesDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OriUP_,b.Num_,");
        ds.add("b.OriAmount_,b.SpareNum_,b.SpareNum_*b.GoodUP_ as SpareAmount_,b.Remark_ from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        ds.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BE").eq("h.Status_", 1).eq("b.PartCode_", headIn.getString("PartCode_"))
                .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd()).eq("h.SalesCode_");
        // onlySpare keeps only lines that carry a gift quantity.
        if (headIn.getBoolean("onlySpare"))
            where.gt("b.SpareNum_", 0);
        where.build();
        ds.add("order by h.TBDate_,h.TBNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
