/*
 * Forwards a lookup of one document, by TBNo_, to the remote TAppTranDA download service under the
 * customer corporation named in the request head, and returns that service's output.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.CustomEntityService;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.trade.TradeServices;

@Component
public class SvrSearchCusDAModifyExport extends CustomEntityService<SvrSearchCusDAModifyExport.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws ServiceException, DataException {
        // The RemoteToken is built for cusCorpNo rather than the caller's own corporation, and
        // getDataOutElseThrow turns a failed remote call into an exception.
        return TradeServices.TAppTranDA.download.callRemote(new RemoteToken(handle, headIn.cusCorpNo), DataRow.of("TBNo_", headIn.TBNo_)).getDataOutElseThrow();
    }

    public static class HeadInEntity extends CustomEntity {
        /**
         * Both head fields are declared non-nullable, and their column names serve as display
         * labels.
         */
        @Column(name = "单号", nullable = false)
        String TBNo_;
        @Column(name = "客户账套", nullable = false)
        String cusCorpNo;
    }
}
