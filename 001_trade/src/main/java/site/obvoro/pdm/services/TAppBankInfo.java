/*
 * Returns one of the company's bank accounts in the head of dataOut.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 银行帐户（表 BankInfo）
 */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {

    /** 默认的收款银行，于 head（Name_ 等）；未设默认时取第一个 */
    public boolean getDefBank() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BankInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        // Sorting Default_ descending with a limit of one picks a default account first. Without
        // one, the first account by Name_ is taken. With no accounts the head stays empty and the
        // call still succeeds.
        ds.add("order by Default_ desc,Name_");
        ds.setMaximum(1);
        ds.openReadonly();
        if (!ds.eof())
            dataOut().head().copyValues(ds.current());
        return true;
    }
}
