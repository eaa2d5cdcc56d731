/*
 * Submits a document's lines for quality inspection by copying each one into t_tran_qc with status
 * 0, keyed back to its source by number and line. The first two characters of the number choose
 * the source table. Existing rows for that number block a second submission.
 */
package site.obvoro.qcManage.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.PurReceiptBEntity;

/**
 * 单据送检：将单据（tbNo）的单身逐笔记入待检验清单（表 t_tran_qc，status_ 0 待检验）
 */
@Component
@Scope("prototype")
public class SvrTranQC extends CustomService {

    public boolean submission() throws DataValidateException {
        String tbNo = dataIn().head().getString("tbNo");
        // A number shorter than two characters cannot carry a type prefix, so it is rejected
        // before substring is called.
        DataValidateException.stopRun("送检单号不允许为空！", tbNo.length() < 2);
        String tb = tbNo.substring(0, 2);
        MysqlQuery src = new MysqlQuery(this);
        switch (tb) {
        // Receipt lines sit in a lower-case table, so columns are aliased to the names the other
        // branch returns; this lets the copy loop read It_, PartCode_ and the rest from either
        // source.
        case "RN" -> {
            src.add("select it_ as It_,part_code_ as PartCode_,desc_ as Desc_,spec_ as Spec_,num_ as Num_ from %s",
                    SqlWhere.tableOf(PurReceiptBEntity.class));
            src.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo).build();
        }
        case "AB", "BC" -> {
            // AB reads TranA2B and BC reads TranB1B; e.g. a number starting with BC selects
            // TranB1B.
            src.add("select It_,PartCode_,Desc_,Spec_,Num_ from %s", "AB".equals(tb) ? "TranA2B" : "TranB1B");
            src.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        }
        default -> throw new DataValidateException(String.format("单别 %s 不支持送检！", tb));
        }
        src.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 没有可送检的单身！", tbNo), src.eof());

        MysqlQuery qc = new MysqlQuery(this);
        qc.add("select * from %s", "t_tran_qc");
        qc.addWhere().eq("corp_no_", getCorpNo()).eq("src_no_", tbNo).build();
        qc.open();
        // Any existing row for this source number blocks the whole submission, so a document is
        // submitted at most once, not line by line.
        DataValidateException.stopRun(String.format("单据 %s 已送检！", tbNo), !qc.eof());
        while (src.fetch()) {
            qc.append();
            qc.setValue("corp_no_", getCorpNo());
            qc.setValue("tb_", tb);
            qc.setValue("src_no_", tbNo);
            // src_it_ keeps the source line number so that each inspection row points back to
            // exactly one line.
            qc.setValue("src_it_", src.getInt("It_"));
            qc.setValue("part_code_", src.getString("PartCode_"));
            qc.setValue("desc_", src.getString("Desc_"));
            qc.setValue("spec_", src.getString("Spec_"));
            qc.setValue("num_", src.getDouble("Num_"));
            qc.setValue("status_", 0);
            qc.setValue("create_user_", getUserCode());
            qc.setValue("create_time_", new Datetime());
            qc.post();
        }
        return true;
    }
}
