/*
 * MRP for one production order. Each line of OrdB is expanded through the BOM service into
 * material quantities, and these are summed per part in memory. MakeListB is then brought in line
 * with the sums: unissued rows no longer needed are deleted, and other needed parts are updated or
 * inserted with their new NeedNum_. Writing starts only after every line has expanded, so a BOM
 * failure leaves MakeListB untouched.
 */
package site.obvoro.manufacture.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.PdmServices;

/**
 * 生产计划
 */
@Component
@Scope("prototype")
public class SvrMakePlan extends CustomService {

    /**
     * MRP 自动计算：生产订单（TBNo_）各单身的生产数量依 BOM 展开为材料需求，写入物料需求（MakeListB）；
     * 已领料的需求保留已领数量
     */
    public boolean autoMRP() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "OrdH");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // An unknown order stops the calculation before any BOM is expanded.
        DataValidateException.stopRun(String.format("生产订单 %s 不存在！", tbNo), head.eof());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select PartCode_,MakeNum_,Num_ from %s", "OrdB");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.openReadonly();

        DataSet need = new DataSet();
        while (body.fetch()) {
            // MakeNum_ is used when it is positive; otherwise Num_ is used. For example, MakeNum_
            // 0 with Num_ 5 expands 5.
            double makeNum = body.getDouble("MakeNum_") > 0 ? body.getDouble("MakeNum_") : body.getDouble("Num_");
            // The order's customer is passed along with the product and quantity for the
            // expansion.
            DataSet bom = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product", body.getString("PartCode_"),
                    "makeNum", makeNum, "cusCode", head.getString("CusCode_"))).dataOut();
            // A line without BOM output is skipped without error. A reply with state 0 or below
            // stops the whole run.
            if (bom == null)
                continue;
            DataValidateException.stopRun(String.format("商品 %s 的BOM展开失败：%s", body.getString("PartCode_"),
                    bom.message()), bom.state() <= 0);
            bom.first();
            while (bom.fetch()) {
                // The same part from several lines adds up. Two products each needing 3 of a part
                // give a NeedNum_ of 6.
                if (need.locate("PartCode_", bom.getString("PartCode_")))
                    need.setValue("NeedNum_", need.getDouble("NeedNum_") + bom.getDouble("Num_"));
                else
                    need.append().setValue("PartCode_", bom.getString("PartCode_")).setValue("NeedNum_", bom.getDouble("Num_"));
            }
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "MakeListB");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", tbNo).build();
        ds.open();
        // The loop moves on only when a row is kept, because the delete path relies on delete
        // leaving the cursor on the following row.
        while (!ds.eof()) {
            // Rows with issued quantity are kept even when no longer needed, so TakeNum_ is never
            // lost. Such rows keep their old NeedNum_.
            if (ds.getDouble("TakeNum_") == 0 && !need.locate("PartCode_", ds.getString("PartCode_")))
                ds.delete();
            else
                ds.next();
        }
        need.first();
        while (need.fetch()) {
            // Existing rows change only NeedNum_, so TakeNum_ and the other fields stay as they
            // are. New rows start with nothing issued.
            if (ds.locate("PartCode_", need.getString("PartCode_")))
                ds.edit();
            else {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("OrdNo_", tbNo);
                ds.setValue("PartCode_", need.getString("PartCode_"));
                ds.setValue("TakeNum_", 0);
                ds.setValue("Final_", false);
                ds.setValue("Finish_", 0);
                ds.setValue("AppUser_", getUserCode());
            }
            ds.setValue("NeedNum_", need.getDouble("NeedNum_"));
            ds.post();
        }
        return true;
    }
}
