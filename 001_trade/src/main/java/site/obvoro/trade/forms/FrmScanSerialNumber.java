/*
 * Lets a user scan serial numbers against a sales document and see their sale status in a grid.
 * The search form's sales number and serial number go to PdmServices.SvrBatchNumber. The service
 * called depends on the serial number: a non-empty one is scanned, while an empty one lists the
 * numbers already scanned for the document. A page script selects the serial field after each load
 * so the next scan replaces the old value. A pending note in the per-user buffer is shown once and
 * then blanked.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "标识码扫描", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmScanSerialNumber extends CustomForm {
    
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("标识码扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("标识码扫描");
        section.addLine("不输入序列号点击扫描可查询当前单据已扫描的序列号");
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmScanSerialNumber")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmScanSerialNumber");
            new StringField(search, "销售单号", "TBNo_");
            StringField fdSerialNumber = new StringField(search, "序列号", "SerialNumber_");
            // Autofocus and select-on-click let a scanner's input overwrite the previous serial
            // number without the user clearing it.
            fdSerialNumber.setAutofocus(true);
            fdSerialNumber.setOnclick("$(this).select();");
            // The 扫描 button submits the search form to this same page, so each scan is a fresh
            // call of execute().
            new ButtonField(search.getButtons(), "扫描", "submit", "search");
            search.readAll();

            // This runs on page load and selects the serial field by its field name, readying it
            // for the next scan.
            jspPage.addScriptCode(htmlWriter -> {
                htmlWriter.print("$('#%s').select();", fdSerialNumber.getField());
            });

            ServiceSign svr;
            // A non-empty serial number scans that number against the document; an empty one only
            // lists what the document has already scanned.
            if (!"".equals(fdSerialNumber.getString())) {
                svr = PdmServices.SvrBatchNumber.scanSerialNumber.callLocal(this, search.current());
            } else {
                svr = PdmServices.SvrBatchNumber.scannedNumber.callLocal(this, search.current());
            }
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = null;
            // The row-number column is added only in list mode, when no serial number was entered.
            if ("".equals(fdSerialNumber.getString())) it = new ItField(grid);
            AbstractField col3 = new StringField(grid, "品名规格", "DescSpec", 8);
            AbstractField col1 = new StringField(grid, "序列编号", "SerialNumber_", 5).setAlign("center");
            RadioField col2 = new RadioField(grid, "销售状态", "Status_", 3);
            // The labels follow the order of the Status_ values: not sold, sold, voided.
            col2.add("未销售", "已销售", "已作废").setAlign("center");

            StringField col4 = new StringField(grid, "销售时间", "UpdateDate_", 6);

            StringField col5 = new StringField(grid, "销售对象", "OutObject_", 8);

            // Phones get one field per line; other clients keep the plain column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            jspPage.add("grid", grid);

            // Shows a pending note from this page's buffer once, then blanks it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
