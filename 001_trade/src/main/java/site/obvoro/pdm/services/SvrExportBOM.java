/*
 * Explodes a product's bill of materials into the quantities of its lowest-level materials.
 * execute starts expand at level 0. expand calls open to load the BOM lines for a part, first the
 * customer's own BOM and then the generic one. It recurses into each line with the scaled
 * quantity. Parts without a BOM are added to the shared dataOut, and repeats of the same part are
 * merged.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 展开产品（product）生产 makeNum 所需的材料：依已生效的 BOM（BOMH/BOMB/BOML1，客户 cusCode 专用者优先），
 * 有下阶 BOM 的材料继续展开，回传末阶材料 PartCode_ 与需求数量 Num_
 */
@Component
@Scope("prototype")
public class SvrExportBOM implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        expand(handle, headIn.getString("product"), headIn.getDouble("makeNum"), headIn.getString("cusCode"), dataOut, 0);
        return dataOut.setOk();
    }

    private void expand(IHandle handle, String partCode, double num, String cusCode, DataSet dataOut, int level) {
        MysqlQuery bom = open(handle, partCode, cusCode);
        // A customer-specific BOM is tried first. The BOM with an empty customer is used only when
        // no customer BOM exists.
        if (bom.eof() && !cusCode.isEmpty())
            bom = open(handle, partCode, "");
        // 无 BOM 者为末阶材料；层数上限防止 BOM 互相引用时无限展开
        if (bom.eof() || level > 20) {
            // When the product itself has no BOM, the result is empty rather than a row for the
            // product.
            if (level == 0)
                return;
            // A material reached through several branches gets a single row, and its Num_ is the
            // sum of all branches.
            if (dataOut.locate("PartCode_", partCode))
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + num);
            else
                dataOut.append().setValue("PartCode_", partCode).setValue("Num_", num);
            return;
        }
        while (bom.fetch()) {
            // A BaseNum_ of 0 is treated as 1. Example: num 10, AssNum_ 2, BaseNum_ 1, LoseRate_
            // 0.05 and FixedLoss_ 1 give 10 × 2 / 1 × 1.05 + 1 = 22.
            double baseNum = bom.getDouble("BaseNum_") == 0 ? 1 : bom.getDouble("BaseNum_");
            double need = num * bom.getDouble("AssNum_") / baseNum * (1 + bom.getDouble("LoseRate_")) + bom.getDouble("FixedLoss_");
            expand(handle, bom.getString("PartCode_"), need, cusCode, dataOut, level + 1);
        }
    }

    private MysqlQuery open(IHandle handle, String partCode, String cusCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_ from %s h", "BOMH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        // ifnull makes both a null and an empty CusCode_ count as the generic BOM.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", true).eq("b.PartCode_", partCode)
                .add(cusCode.isEmpty() ? "ifnull(h.CusCode_,'')=''" : "h.CusCode_=" + SqlWhere.quote(cusCode)).build();
        ds.openReadonly();
        return ds;
    }
}
