/*
 * Builds a page for picking a drop-ship customer by trade zone. A search form (level, keyword,
 * province, city) is filled from a per-user memory buffer and sent to the local zone-area search
 * service. The results appear in a grid with a select link on each row. Province options come from
 * BaseArea before the form is read. City options are loaded only afterwards, from the chosen
 * province. The link target and a one-time message are both taken from the same buffer.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.TradeZoneEnum;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "选择代发客户", group = MenuGroupEnum.其它工具)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class SelectTradeZone extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("选择代发客户");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择代发客户");

        // The buffer is keyed by the user code and "SelectTradeZone". It is closed when the try
        // block ends, including on the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectTradeZone")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("page_main();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("SelectTradeZone");
            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdAreaLevel = new OptionField(search, "代发等级", "AreaLevel_");
            fdAreaLevel.copyValues(TradeZoneEnum.ordinals());
            // The default level is the 指定市 ordinal. It is set before readAll, so a value read
            // there can replace it.
            search.current().setValue(fdAreaLevel.getField(), TradeZoneEnum.指定市.ordinal());
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            OptionField fdArea1 = new OptionField(search, "省", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    // A province stored earlier in the buffer is preselected, but only when it
                    // still appears in the list from BaseArea.
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(search, "市", "Area2_");

            ButtonField btnSearch = new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after every search field exists. The city options below depend on the
            // province value it yields, so they are filled only after this call.
            search.readAll();

            // With no province chosen, the city field gets no options and nothing is preselected.
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (area.equals(buff.getString("Area2_"))) {
                        search.current().setValue(fdArea2.getField(), area);
                    }
                }
            }
            //发送查询条件（代发等级 关键字 省 市）
            ServiceSign svr = PdmServices.SvrZoneArea.search.callLocal(this, search.current());
            // On failure the service message is shown and the page is returned without a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //服务返回结果集
            DataSet dataOut = svr.dataOut();

            //创建表格进行显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // 操作
            AbstractField selectOpera = new OperaField(grid).setShortName("");
            // The target is read once and shared by every row. A row with Code_ "C001" renders a
            // link to that target with "?code=C001" appended. The page gives no default, so the
            // caller must have stored "selectTarget" in the buffer first.
            String selectTarget = buff.getString("selectTarget");
            selectOpera.createText((row, html) -> {
                String deptCode = row.getString("Code_");
                html.print("<a href=\"%s?code=%s\">选择并生效</a>", selectTarget, deptCode);
            });

            //客户简称(客户代码)
            LinkBothField colCus = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_");
            colCus.setShortName("");
            // The customer name links to CusInfo for the row's Code_ and opens in a new window.
            colCus.createUrl((row, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", row.getString("Code_"));
                url.setTarget("_blank");
            });

            RadioField colAreaLevel = new RadioField(grid, "代发等级", "AreaLevel_", 3);
            colAreaLevel.setAlign("center");
            // The level column shows TradeZoneEnum.names() for the stored level value, matching
            // the ordinals offered in the search option list.
            colAreaLevel.add(TradeZoneEnum.names());
            StringField colArea1 = new StringField(grid, "省", "Area1_", 4);
            StringField colArea2 = new StringField(grid, "市", "Area2_", 4);
            StringField colArea3 = new StringField(grid, "县", "Area3_", 4);
            StringField colArea4 = new StringField(grid, "镇", "Area4_", 4);
            // On phones each record is laid out as four stacked lines. Otherwise the grid keeps
            // its default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, colCus);
                grid.addLine().addItem(colAreaLevel).setTable(true);
                grid.addLine().addItem(colArea1, colArea2).setTable(true);
                grid.addLine().addItem(colArea3, colArea4).setTable(true);
            }
            // A stored message is shown once, then blanked so it does not reappear on the next
            // load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Requests for other function ids go through the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
