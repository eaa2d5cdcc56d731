/*
 * Exposes to a customer's account the sales documents it imports from this corp, by delegating to
 * TAppTranAB.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.trade.api.ApiTranAA;

/**
 * 期初进货单（AA）对上游的服务
 */
@Component
@Scope("prototype")
public class TAppTranAA implements ApiTranAA {

    /**
     * 供客户帐套导入本帐套（上游）的销售单，内容同 TAppTranAB.Search_ImportFromSupBC2：head 中 TBNo_ 为销售单号，
     * CusCorpNo_ 为客户帐套
     */
    @Override
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow head) {
        // A bean obtained for the caller's handle does the work, so the result is exactly what
        // TAppTranAB returns.
        return Application.getBean(handle, TAppTranAB.class).Search_ImportFromSupBC2(handle, head);
    }

}
