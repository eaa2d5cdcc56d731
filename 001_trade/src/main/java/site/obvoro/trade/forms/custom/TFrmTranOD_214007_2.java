/*
 * Customization hook for the TFrmTranOD materials search that answers only for corp code 214007.
 * When a service sign is present, it adds one export link to the page's export section. Spring's
 * prototype scope gives each lookup a fresh instance.
 */
package site.obvoro.trade.forms.custom;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.ui.core.UrlRecord;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.trade.forms.TFrmTranOD;

@Scope("prototype")
@Component
public class TFrmTranOD_214007_2 implements TFrmTranOD.TFrmTranOD_searchMaterialsImpl {

    @Override
    public List<String> getSupportCorpList() {
        return List.of("214007");
    }

    @Override
    public void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl section, ServiceSign sign) {
        // The link must carry the sign's export key, so without a sign no link is added and the
        // section is left unchanged.
        if (sign == null) {
            return;
        }

        // The link points at TFrmTranOD.exportMakeInform and passes the make-inform service id
        // plus the sign's export key as request parameters.
        UrlRecord url = section.addUrl();
        url.setName("导出注塑生产通知单").setSite("TFrmTranOD.exportMakeInform");
        url.putParam("service", TradeServices.TAppTranOD.tranODmakeInform.id());
        url.putParam("exportKey", sign.getExportKey());
    }
}
