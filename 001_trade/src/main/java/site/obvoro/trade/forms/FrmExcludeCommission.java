/*
 * Shows a sales document's lines in a grid so the user can mark chosen items as excluded from
 * commission, or clear that mark. The document number is read from a per-user buffer keyed by user
 * code and "FrmExcludeCommission". The exclude and cancel buttons post the ticked rows to exclude
 * or cancelExclude, which call a local service, store a result message under "msg" in the same
 * buffer and redirect back. Execute then shows that message once and clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "佣金排除设置", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmExcludeCommission extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", "查看销售单");
        header.setPageTitle("佣金排除设置");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作提示
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add("将单据指定商品从佣金计算中排除");
        // The buffer is opened in try-with-resources in each of the three entry points, so every
        // page view or action gets its own handle to the same per-user entry.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExcludeCommission")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // 读取销售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // With no document number there is nothing to load, so the page returns with only the
            // error message and no grid.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单单号！");
                return jspPage;
            }

            // 执行赠品排除服务
            LocalService freeProductExcludeSvr = new LocalService(this,
                    TradeServices.SvrExcludeCommission.freeProductExclude.id());
            freeProductExcludeSvr.dataIn().head().setValue("TBNo_", tbNo);
            // The free-product exclusion runs on every display, before the lines are downloaded;
            // if it fails, the page stops with that service's message.
            if (!freeProductExcludeSvr.exec()) {
                jspPage.setMessage(freeProductExcludeSvr.message());
                return jspPage;
            }

            // 读取单据明细
            LocalService downloadSvr = new LocalService(this, TradeServices.SvrExcludeCommission.download.id());
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            // The grid is built only from this service's output, so a failed download also leaves
            // the page without a grid.
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("exclude");

            DataGrid grid = jspPage.createGrid(acForm, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox packs document number, line number and part code into one value joined
            // by backticks, e.g. "B001`3`P100"; exclude and cancelExclude split it back on the
            // backtick in that order.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", //
                        escapeAttr(record.getString("TBNo_")), escapeAttr(record.getString("It_")),
                        escapeAttr(record.getString("PartCode_")));
            });

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            // This column shows the current flag as text, letting the user see which lines the two
            // buttons have changed after the redirect.
            BooleanField col10 = new BooleanField(grid, "排除设置", "Exclude_", 2);
            col10.setTrueText("已排除");
            col10.setFalseText("未排除");
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 4);
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            AbstractField col7 = new DoubleField(grid, "金额", "OriAmount_", 3).setReadonly(true);
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            // 页脚
            UIFooter footer = jspPage.getFooter();
            // The footer's select-all control targets the checkbox name used in each row, which is
            // also the request parameter the two actions read.
            footer.setCheckAllTargetId("chkPartCode");
            // Both buttons submit the form whose id is "exclude" and differ only in the action
            // they invoke.
            footer.addButton("排除佣金", String.format("javascript:submitForm('%s','','FrmExcludeCommission.exclude')", //
                    acForm.getId()));
            footer.addButton("取消排除",
                    String.format("javascript:submitForm('%s','','FrmExcludeCommission.cancelExclude')", //
                            acForm.getId()));

            // 手机端使用手机布局
            if (getClient().isPhone()) {
                // On phones the fields are regrouped into one header line and three table lines;
                // other clients skip this grouping.
                grid.addLine().addItem(select, it, col1);
                // 设置为复杂表格（仅限于手机布局）
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col7, col10).setTable(true);
                grid.addLine().addItem(col2, col9).setTable(true);
            }

            // 读出提示信息
            String msg = jspPage.getValue(buff, "msg");
            // An action's result message lives in the buffer only until the next display: it is
            // shown here and then blanked so a refresh does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    // 排除选中产品
    public IPage exclude() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExcludeCommission")) {
            // The parameter holds one value per ticked row; if no rows are ticked, it is null or
            // empty.
            String[] products = getRequest().getParameterValues("chkPartCode");
            // With nothing ticked, a prompt is stored and the user is sent back without calling
            // the service.
            if (null == products || products.length == 0) {
                buff.setValue("msg", "请勾选记录");
                return new RedirectPage(this, "FrmExcludeCommission");
            }

            DataSet dsBC = new DataSet();
            // Each packed value becomes one record; for "B001`3`P100" the record gets TBNo_
            // "B001", It_ "3", PartCode_ "P100".
            for (String item : products) {
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                String partCode = item.split("`")[2];

                dsBC.append();
                dsBC.setValue("TBNo_", tbNo);
                dsBC.setValue("It_", it);
                dsBC.setValue("PartCode_", partCode);
            }

            LocalService svr = new LocalService(this, TradeServices.SvrExcludeCommission.appendExclude.id());
            DataSet dataIn = svr.dataIn();
            // The collected records are appended to the service input as its body rows.
            dataIn.appendDataSet(dsBC);

            // On failure the service's own message replaces the success text; in both cases the
            // redirect reruns execute, which displays it.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmExcludeCommission");
            }
            buff.setValue("msg", "佣金排除设置成功");
            return new RedirectPage(this, "FrmExcludeCommission");
        }
    }

    // 取消排除选中产品
    public IPage cancelExclude() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExcludeCommission")) {
            // Same validation, parsing and redirect as exclude; only the service called and the
            // success text differ.
            String[] products = getRequest().getParameterValues("chkPartCode");
            if (null == products || products.length == 0) {
                buff.setValue("msg", "请勾选记录");
                return new RedirectPage(this, "FrmExcludeCommission");
            }

            DataSet dsBC = new DataSet();
            for (String item : products) {
                String tbNo = item.split("`")[0];
                String it = item.split("`")[1];
                String partCode = item.split("`")[2];

                dsBC.append();
                dsBC.setValue("TBNo_", tbNo);
                dsBC.setValue("It_", it);
                dsBC.setValue("PartCode_", partCode);
            }

            LocalService svr = new LocalService(this, TradeServices.SvrExcludeCommission.cancelExclude.id());
            DataSet dataIn = svr.dataIn();
            dataIn.appendDataSet(dsBC);

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "取消佣金排除设置成功");
            }
            return new RedirectPage(this, "FrmExcludeCommission");
        }
    }

    /**
     * Escapes the five HTML-sensitive characters so field values can sit inside the checkbox's
     * double-quoted value attribute; null passes through unchanged. The ampersand is replaced
     * first so the entities added afterwards are not escaped again.
     */
    private static String escapeAttr(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Hands the function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
