/*
 * Handles brand sharing records in t_cus_share_brand, where CorpNo_ is the sharing company and
 * CusCorpNo_ the receiving one. checkBrand and updateBrandBySup look from the receiving side,
 * reaching the supplier through supinfo.VineCorp_. delBrandShareByCardNo works from the sharing
 * side through cusinfo.VineCorp_. The two writing methods make their changes inside one
 * Transaction and report how many rows they touched.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.trade.api.ApiBrandInfo;

/**
 * 品牌信息：上游帐套 CorpNo_ 向下游帐套 CusCorpNo_ 开放的品牌 Brand_（t_cus_share_brand），
 * Status_ 为其标记状态
 */
@Component
@Scope("prototype")
public class TAppBrandInfo implements ApiBrandInfo {

    /**
     * 依品牌名称 Brand_ 与供应商名称 SupName_（全称或简称）查询该供应商向本帐套开放的品牌：
     * 单头给出 SupCode_、SupCorpNo_、Brand_ 与品牌编号 BrandNo_
     */
    @Override
    public DataSet checkBrand(IHandle handle, DataRow head) {
        String brand = head.getString("Brand_");
        String supName = head.getString("SupName_");
        // Both names are required before any query runs.
        if ("".equals(brand) || "".equals(supName))
            return new DataSet().setState(0).setMessage("品牌名称与供应商名称不允许为空！");
        MysqlQuery ds = new MysqlQuery(handle);
        // Only the first match is kept if several supplier records qualify.
        ds.setMaximum(1);
        ds.add("select s.Code_,s.VineCorp_,sb.UID_ from %s s", "supinfo");
        // Links this company's supplier record to the share rows that the supplier's linked
        // company granted to this company.
        ds.add("inner join %s sb on sb.CorpNo_=s.VineCorp_ and sb.CusCorpNo_=s.CorpNo_", "t_cus_share_brand");
        // The Name_ and ShortName_ alternatives are grouped by AND(), so either may match while
        // the company and brand conditions still hold.
        SqlWhere where = ds.addWhere().eq("s.CorpNo_", handle.getCorpNo());
        where.AND().in("s.Name_", List.of(supName)).or().in("s.ShortName_", List.of(supName));
        where.in("sb.Brand_", List.of(brand)).build();
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("供应商 %s 没有向您开放品牌 %s！", supName, brand));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("SupCode_", ds.getString("Code_"));
        dataOut.head().setValue("SupCorpNo_", ds.getString("VineCorp_"));
        dataOut.head().setValue("Brand_", brand);
        // BrandNo_ is the share row's UID_.
        dataOut.head().setValue("BrandNo_", ds.getInt("UID_"));
        return dataOut.setOk();
    }

    /**
     * 清除本帐套向客户 CusCode_ 的关联帐套开放的品牌 Brand_，单头 DeleteNum_ 为清除的笔数
     */
    @Override
    public DataSet delBrandShareByCardNo(IHandle handle, DataRow head) {
        String cusCode = head.getString("CusCode_");
        String brand = head.getString("Brand_");
        // Both fields are required before the transaction opens.
        if ("".equals(cusCode) || "".equals(brand))
            return new DataSet().setState(0).setMessage("客户代码与品牌名称不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sb.* from %s sb", "t_cus_share_brand");
            // Joins to this company's customers whose linked company is the receiver of the share.
            ds.add("inner join %s c on c.CorpNo_=sb.CorpNo_ and c.VineCorp_=sb.CusCorpNo_", "cusinfo");
            ds.addWhere().eq("sb.CorpNo_", handle.getCorpNo()).in("c.Code_", List.of(cusCode))
                    .in("sb.Brand_", List.of(brand)).build();
            ds.open();
            // Counted before the loop, so DeleteNum_ reports how many rows were found for removal.
            int count = ds.size();
            while (!ds.eof())
                ds.delete();
            // Committed only after every matched row is deleted.
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("DeleteNum_", count);
            return dataOut.setOk();
        }
    }

    /**
     * 更新供应商（SupCode_）向本帐套开放的品牌的标记状态 Status_；给出 Brand_ 时只更新该品牌，单头 UpdateNum_ 为更新的笔数
     */
    @Override
    public DataSet updateBrandBySup(IHandle handle, DataRow head) {
        String supCode = head.getString("SupCode_");
        if ("".equals(supCode))
            return new DataSet().setState(0).setMessage("供应商代码不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sb.* from %s sb", "t_cus_share_brand");
            // The supplier record must belong to this company and link to the sharing company.
            ds.add("inner join %s s on s.VineCorp_=sb.CorpNo_ and s.CorpNo_=sb.CusCorpNo_", "supinfo");
            SqlWhere where = ds.addWhere().eq("sb.CusCorpNo_", handle.getCorpNo()).in("s.Code_", List.of(supCode));
            // Without Brand_, every brand the supplier shares with this company is updated.
            if (head.hasValue("Brand_"))
                where.in("sb.Brand_", List.of(head.getString("Brand_")));
            where.build();
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                // Every matched row receives the same Status_ from the head.
                ds.setValue("Status_", head.getInt("Status_"));
                ds.post();
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            // Edits keep the rows in the dataset, so its size equals the number updated.
            dataOut.head().setValue("UpdateNum_", ds.size());
            return dataOut.setOk();
        }
    }
}
