package site.obvoro.stock.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 单据批号明细（表 t_lotno_detail）
 */
@Component
@Scope("prototype")
public class SvrLotNo extends CustomService {

    /** 单据（TBNo_）各单身所选的批号明细 */
    public boolean searchTBNoLotNoDetail() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select d.*,p.Desc_,p.Spec_,p.EnDesc_ from %s d", "t_lotno_detail");
        ds.add("left join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        ds.addWhere().eq("d.CorpNo_", getCorpNo()).eq("d.TBNo_", dataIn().head().getString("TBNo_")).build();
        ds.add("order by d.PartCode_,d.LotNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
