/*
 * A Spring component for corp "240001" that plugs into TFrmTranOD's modify page. Three of its four
 * hooks are empty. modify_attachUrl adds a "选择材料" link to TFrmTranOD.selectMaterial.
 */
package site.obvoro.trade.custom.book240001;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.trade.forms.TFrmTranOD;

@Component
public class TFrmTranOD_240001_new implements TFrmTranOD.TFrmTranOD_modifyImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    /**
     * Adds no phone columns, grid columns or print reports for this corp.
     */
    @Override
    public void modify_phone_attachColumn(DataGrid grid, List<StringField> list) {

    }

    @Override
    public void modify_addGridColumn(DataGrid grid, TUserUPControl upControl) {


    }

    @Override
    public void modify_attachPrintReport(UISheetUrl section, DataRow head, ExportFile export) {

    }

    @Override
    public void modify_attachUrl(UISheetUrl section3, DataSet dataOut) {
        // The link's tbNo parameter comes from the TBNo_ field of dataOut's head row.
        section3.addUrl()
                .setName("选择材料").setSite("TFrmTranOD.selectMaterial")
                .putParam("tbNo", dataOut.head().getString("TBNo_"));

    }


}
