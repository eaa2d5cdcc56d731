package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 销售订单(批发)
 */
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    public IPage selectMaterial() {
        UICustomPage jspPage = new UICustomPage(this);
        // 取出表头标题，并设置为页面标题
        UIHeader osHeader = jspPage.getHeader();
        osHeader.setPageTitle("选择材料");
        osHeader.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        // 将要加载的js文件显示到页面上
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("page_main(0);");
        });
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("用于添加销售订单中的成品材料到单据中");

        // The buffer is keyed by user and this page name, so the order number saved by the modify
        // page is found here; without it the page stops with a cache error instead of querying.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectMaterial")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError("缓存出错，找不到单据编号");
            }
            // 搜索区域
            var search = new VuiForm(jspPage.getContent());
            // Non-strict mode lets the search row accept fields beyond the declared block, which
            // the order number set below relies on.
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMaterial_search");
            // The order number goes into the search row so the service query is scoped to the
            // current order.
            search.dataRow().setValue("TBNo_", tbNo);
            search.addBlock(search.defaultStyle().getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // Reading the request after loading config means submitted search text overrides any
            // buffered value.
            search.readAll(getRequest(), "submit");
            // 页脚区
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;数量：");
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            footer.addButton("添加", "javascript:postPartCode(false, false, 'OD')");
            footer.addButton("添加并返回", "javascript:postPartCodeBack('TFrmTranOD.modify','OD')");
            footer.addButton("赠品", "javascript:postPartCode(true, false, 'OD')");
            // 执行查询动作
            var svr = TradeServices.TAppTranOD.selectMaterial.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                // The checkbox value packs part code, material quantity and the ship-with-order
                // flag joined by backticks, so the page script that reads chkPartCode must split
                // on the same separator and order; a backtick inside a part code would shift the
                // fields.
                html.print("<input type='checkbox' id='chkPartCode' name='chkPartCode' value='%s`%s`%s'/>",
                        escapeHtml(record.getString("PartCode_")), record.getDouble("AssNum_"), record.getBoolean("Select_"));
            });
            //序号
            ItField itField = new ItField(grid);
            // 品牌、品名、料号、规格、随单发货、材料用量、仓库余量、备注
            StringField col1 = new StringField(grid, "品牌", "Brand_", 2);
            //料号
            StringField col8 = new StringField(grid, "料号", "PartCode_", 5);
            col8.createText((ds, html) -> {
                // When a replacement part exists, the new code is shown on top with a divider and
                // the original below in grey; otherwise only the current code is printed.
                if (ds.hasValue("OldPartCode_")) {
                    String oldPartCode = String.format("<div><font style='color:#999;'>%s</font></div>", escapeHtml(ds.getString("OldPartCode_")));
                    html.print(String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>%s</div>%s", escapeHtml(ds.getString("PartCode_")), oldPartCode));
                } else {
                    html.print(escapeHtml(ds.getString("PartCode_")));
                }
            });
            //品名规格
            AbstractField col2 = null;
            col2 = new StringField(grid, "品名规格", "descSpec", 18);
            col2.createText((ds, html) -> {
                // Marks the replacement with a green tag and the original with a grey tag, each
                // linking to its own part page.
                if (ds.hasValue("OldPartCode_")) {
                    String desc = String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'><a href='PartInfo?code=%s'><span style='display: inline-block;line-height: 1;padding: 2px;color: #008738;border: 1px solid #008738;margin-right: 6px;'>替</span>%s</a> <font style='color: #203346;'>%s</font></div>", escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")), escapeHtml(ds.getString("Spec_")));
                    String oldDesc = String.format("<div><a href='PartInfo?code=%s' style='color: #999;'><span style='display: inline-block;line-height: 1;padding: 2px;border: 1px solid #999;margin-right: 6px;'>原</span>%s</a> <font style='color: #999;'>%s</font></div>", escapeHtml(ds.getString("OldPartCode_")), escapeHtml(ds.getString("OldDesc_")), escapeHtml(ds.getString("OldSpec_")));
                    html.print(desc);
                    html.print(oldDesc);
                } else {
                    html.print("<a href='PartInfo?code=%s'>%s</a> <font style='color: #203346;'>%s</font>", escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")), escapeHtml(ds.getString("Spec_")));
                }
            });
            //单位
            AbstractField col3 = new StringField(grid, "单位", "Unit_", 2);
            //材料用量
            DoubleField col9 = new DoubleField(grid, "用量", "AssNum_", 2);
            //仓库余量
            DoubleField col4 = new DoubleField(grid, "库存量", "Stock_", 3);
            //标准价
            AbstractField col5 = new StringField(grid, "标准价", "GoodUP_", 3).setAlign("right");
            //包装单位
            AbstractField col6 = new StringField(grid, "包装单位", "Unit1_", 3);
            //包装量
            AbstractField col7 = new DoubleField(grid, "包装量", "Rate1_", 3);
            //随单发货
            StringField col11 = new StringField(grid, "随单发货", "Select_", 3);
            col11.setAlign("center").createText((ds, html) -> {
                // The flag is read before the presence check, but it is only printed when a value
                // exists, so an empty field shows a blank cell rather than "否".
                Boolean select = ds.getBoolean("Select_");
                if (ds.hasValue("Select_")) {
                    html.print(select ? "是" : "否");
                }
            });
            //备注
            AbstractField col10 = new StringField(grid, "备注", "Remark_", 5);

            //查询是否有变更控制单
            var svr2 = TradeServices.TAppTranOD.searchECN.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                // An ECN lookup failure only sets a message and returns the page, unlike the
                // material query which shows an error page.
                return jspPage.setMessage(svr2.message());
            }
            DataSet dataOut2 = svr2.dataOut();
            // Lists every open ECN order number, comma-joined, as a warning above the grid when
            // any are in draft or signing state.
            if (!dataOut2.eof()) {
                UISheetHelp section2 = new UISheetHelp(toolBar);
                section2.addLine("<font style='color: #FF9900;font-size: 15px'>存在草稿或签核状态下的ECN变更单：%s</font>", dataOut2.records().stream().map(item -> escapeHtml(item.getString("tb_no_"))).collect(Collectors.joining(",")));
            }

            // A message left by another action is shown once and then cleared so it does not
            // reappear on the next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            //手机端改变显示
            if (isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Creates a part from a customer company's catalogue and links it to the customer, then always
     * returns to the getDADetail page, passing the outcome through the buffered message.
     */
    public IPage appendPartInfo() {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        String cusPart = getRequest().getParameter("cusPart");
        String cusCode = getRequest().getParameter("cusCode");
        String tbNo_DA = getRequest().getParameter("tbNo_DA");

        // Uses the getDADetail buffer key so the message written here is the one that page reads
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {
            // The part is fetched from the customer's corporation through a remote token, not from
            // the local company.
            var svr = PdmServices.TAppPartInfo.download_PartInfo.callRemote(new RemoteToken(this, cusCorpNo), DataRow.of(
                    "Code_", cusPart
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            DataSet partSet = svr.dataOut();
            // An empty result is reported as not found instead of creating an empty link.
            if (partSet.eof()) {
                buff.setValue("msg", String.format("%s 未找到商品编号为 %s 的商品", cusCorpNo, cusPart));
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode).setValue("CusCorpNo_", cusCorpNo);
            // The head carries the customer, and each appended row one customer part code; only
            // one part is sent here.
            dataIn.append().setValue("cusPart", cusPart);

            var svr2 = CrmServices.TAppSyncCus.appendFromCusByCode.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            } else {
                buff.setValue("msg", "新增商品成功，并建立对照关系");
            }

        }
        return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);

    }

    /**
     * Every function id is handled by the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-significant characters so data values can be printed inside element
     * text and single- or double-quoted attributes; null passes through as null rather than
     * becoming an empty string, e.g. "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
