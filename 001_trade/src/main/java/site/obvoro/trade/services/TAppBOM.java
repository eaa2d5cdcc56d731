/*
 * Answers ApiBomInfo queries on bills of materials for the current company. Every public method
 * first resolves a BOM number through getBomNo, taking TBNo_ from the head or else the effective
 * BOM that lists the head's PartCode_. It then reads one of the four tables by that number. Errors
 * come back as a DataSet with state 0 and a message.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.trade.api.ApiBomInfo;

/**
 * 产品结构（BOM）查询：单头 BOMH、适用产品 BOMB、用料 BOML1、工序 BOML2。
 * 各方法的 Head 给出 BOM 单号 TBNo_，或给出产品料号 PartCode_（取其已生效的 BOM）
 */
@Component
@Scope("prototype")
public class TAppBOM implements ApiBomInfo {

    /**
     * BOM 单头
     */
    @Override
    public DataSet getBOMH(IHandle handle, DataRow Head) {
        // getBOMH is the one method here that rejects an unresolved, empty number.
        String tbNo = getBomNo(handle, Head);
        if ("".equals(tbNo))
            return new DataSet().setState(0).setMessage("没有找到对应的BOM！");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "BOMH");
        // in with a one-item list matches exactly that number.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", List.of(tbNo)).build();
        ds.openReadonly();
        // A number that resolves but has no header row gets its own message, naming the number.
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("没有找到BOM %s！", tbNo));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * BOM 适用的产品
     */
    @Override
    public DataSet getBOMB(IHandle handle, DataRow Head) {
        String tbNo = getBomNo(handle, Head);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,p.Desc_,p.Spec_,p.Unit_ from %s b", "BOMB");
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).in("b.TBNo_", List.of(tbNo)).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        // The resolved number is echoed in the head, so a caller that sent only PartCode_ learns
        // which BOM was used.
        ds.head().setValue("TBNo_", tbNo);
        // The query dataset itself is returned as the result.
        return ds.setOk().disableStorage();
    }

    /**
     * BOM 用料：Head 另给出 Num_（产品数量）时，按用量、底数、损耗率与固定损耗算出需求数量 NeedNum_
     */
    @Override
    public DataSet getBOML1(IHandle handle, DataRow Head) {
        String tbNo = getBomNo(handle, Head);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l1.*,p.Desc_,p.Spec_,p.Unit_,bp.Name_ as ProcName_ from %s l1", "BOML1");
        ds.add("left join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.add("left join %s bp on bp.CorpNo_=l1.CorpNo_ and bp.Code_=l1.ProcCode_", "BOMProcess");
        ds.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).in("l1.TBNo_", List.of(tbNo)).build();
        ds.add("order by l1.It_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        // Read once; it is applied only when the head actually holds Num_.
        double num = Head.getDouble("Num_");
        while (ds.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            // NeedNum_ = Num_ × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_; for example 100
            // × 2 / 1 = 200, × 1.05 = 210, + 3 = 213. Without Num_ in the head, or with BaseNum_
            // 0, the row carries no NeedNum_.
            if (Head.hasValue("Num_") && ds.getDouble("BaseNum_") != 0)
                dataOut.setValue("NeedNum_", num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_")
                        * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"));
        }
        return dataOut.setOk();
    }

    /**
     * BOM 工序：Head 另给出 ProcCode_ 时只取该工序
     */
    @Override
    public DataSet getBOML2(IHandle handle, DataRow Head) {
        String tbNo = getBomNo(handle, Head);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l2.*,bp.Name_ as ProcName_ from %s l2", "BOML2");
        ds.add("left join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        SqlWhere where = ds.addWhere().eq("l2.CorpNo_", handle.getCorpNo()).in("l2.TBNo_", List.of(tbNo));
        // ProcCode_ narrows the list to that one process.
        if (Head.hasValue("ProcCode_"))
            where.in("l2.ProcCode_", List.of(Head.getString("ProcCode_")));
        where.build();
        ds.add("order by l2.It_");
        ds.openReadonly();
        ds.head().setValue("TBNo_", tbNo);
        return ds.setOk().disableStorage();
    }

    /**
     * Head 的 TBNo_；没有时取产品 PartCode_ 已生效的 BOM 单号（找不到时为空）
     */
    private String getBomNo(IHandle handle, DataRow head) {
        if (head.hasValue("TBNo_"))
            return head.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        // Only the first match is kept when several effective BOMs list the part.
        ds.setMaximum(1);
        ds.add("select h.TBNo_ from %s h", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        // Final_=1 limits the search to effective BOMs, and the part is matched among BOMB's
        // applicable products.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).add("h.Final_=1")
                .in("b.PartCode_", List.of(head.getString("PartCode_"))).build();
        ds.openReadonly();
        // An empty string means no BOM was found.
        return ds.eof() ? "" : ds.getString("TBNo_");
    }
}
