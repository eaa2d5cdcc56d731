/*
 * Finds the receipt request that the cloud warehouse created for a connected company's purchase
 * document. It returns that request's header, with entrusted-company and supplier names, and its
 * lines as one DataSet.
 */
package site.obvoro.csm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 云仓入库申请单：单头 t_tran_iw_h（来源单号 src_no_、接入企业 net_corp_no_、托管企业 entrust_code_、供应商 sup_code_），
 * 单身 t_tran_iw_b
 */
@Component
public class SvrTranIW implements IService {

    /**
     * 接入企业 netCorpNo 的进货单 src_no_ 所生成的入库申请单：单头带托管企业名称 entrustName 与供应商名称 supName，单身为各笔明细
     */
    public DataSet searchIwByAb(IHandle handle, DataRow headIn) throws DataValidateException {
        String srcNo = headIn.getString("src_no_");
        DataValidateException.stopRun("进货单号不允许为空！", "".equals(srcNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select h.*,e.short_name_ as entrustName,s.ShortName_ as supName from %s h", "t_tran_iw_h");
        // Joins the entrusted-company table through its shared TABLE constant to get short_name_.
        cdsTranH.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", SvrEntrustCus.TABLE);
        cdsTranH.add("left join %s s on s.CorpNo_=h.corp_no_ and s.Code_=h.sup_code_", "supinfo");
        // A request is identified by both the source number and netCorpNo, since source numbers
        // from different companies can repeat.
        cdsTranH.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.src_no_", srcNo)
                .eq("h.net_corp_no_", headIn.getString("netCorpNo")).build();
        // When several requests come from the same source, the highest tb_no_ is taken.
        cdsTranH.add("order by h.tb_no_ desc");
        cdsTranH.setMaximum(1);
        cdsTranH.openReadonly();
        DataValidateException.stopRun(String.format("进货单 %s 没有对应的入库申请单！", srcNo), cdsTranH.eof());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(cdsTranH.current());

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "t_tran_iw_b");
        // The lines are read by the tb_no_ of the chosen header, not by the source number.
        cdsTranB.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", cdsTranH.getString("tb_no_")).build();
        cdsTranB.add("order by it_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }
}
