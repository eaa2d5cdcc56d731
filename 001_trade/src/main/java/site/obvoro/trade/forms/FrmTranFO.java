package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 预测订单
 */
@Webform(module = "TOrd", name = "预测订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTranFO extends CustomForm implements ShoppingForm, IimportExcel {

    /**
     * Builds the list page: toolbar links, a search form whose values persist in the per-user
     * "FrmTranFO" buffer, a call to the search service with that form's row, a grid whose layout
     * depends on phone or PC, and a one-time message that appendHead may have left in the same
     * buffer.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 定义标题区
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("预测订单");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        // 定义页脚
        UIFooter footer = jspPage.getFooter();
        // 增加与导入权限相关判断
        var ps = new PassportRecord(this, "sell.order.wholesale");
        // Only users with append rights on the wholesale-order permission get the add button and
        // the Excel import link; other users can only browse.
        if (ps.isAppend()) {
            footer.addButton("增加", "FrmTranFO.appendHead");
            // 导入Excel
            section.addUrl().setSite("FrmTranFO.importExcel").setName("Excel导入");
        }

        // This buffer has the same name as the selectBuff in appendHead, so a failure message
        // written there during header creation shows up on this page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO")) {
            // 定义查询区域
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmTranFO").buffer(buff).dataRow(new DataRow()).strict(false);

            // 定义搜索栏位
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("预测单号", "tb_no_"), "MaxRecord_"));
            // These defaults are written before readAll, so values that are submitted or restored
            // from the buffer replace them; the search service gets "FO" as the number field and a
            // record cap of 500.
            search.dataRow().setValue("tb_no_", "FO");
            search.dataRow().setValue("MaxRecord_", 500);
            // 日期查询
            var dateBlock = formStyle.getDateRange("单号日期", "tb_date_from", "tb_date_to").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}");
            search.addBlock(dateBlock);
            // Both date bounds default to today, so on first open the list shows only orders dated
            // today.
            search.dataRow().setValue("tb_date_from", new FastDate()).setValue("tb_date_to", new FastDate());
            // 增加管理编号
            var ManageNo = formStyle.getString("管理编号", "manage_no_");
            search.addBlock(ManageNo);
            // 仓别查询
            var w = formStyle.getString("仓别查询", "wh_code_").dialog(DialogConfig.showPartStockDialog())
                    .placeholder("请点击获取仓别");
            search.addBlock(w).display(display);
            // 单据状态
            search.addBlock(StatusField.get("status_"));
            // The status filter is seeded as a string before readAll, so a choice the user submits
            // overrides it; the service decides how the value filters.
            search.dataRow().setValue("status_", "-2");
            // 非业务员查询全部客户
            boolean showAll = ShowAllCus.isOn(this);
            // When ShowAllCus is on for this user, creator and updater filters with user dialogs
            // are added; otherwise those fields are never put on the form.
            if (showAll) {
                var b1 = formStyle.getCodeName("制单人员", "create_user_", DialogConfig.showUserDialog())
                        .placeholder("请点击获取制单人员");
                search.addBlock(b1).display(display);
                var b2 = formStyle.getCodeName("更新人员", "update_user_", DialogConfig.showUserDialog())
                        .placeholder("请点击获取更新人员");
                search.addBlock(b2).display(display);
            }

            // The saved form configuration must load before readAll reads the "submit" request,
            // because readAll fills search.dataRow(), which is the row sent to the search service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign callLocal = TradeServices.SvrTranFO.search.callLocal(this, search.dataRow());
            // On a failed search the page returns with only the message and no grid.
            if (callLocal.isFail()) {
                return jspPage.setMessage(callLocal.message());
            }
            DataSet dataOut = callLocal.dataOut();
            // 主数据使用表格方式显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // 预测单号
            TBNoField col1 = new TBNoField(grid, "预测单号", "tb_no_", "status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranFO.modify");
                url.putParam("tbNo", record.getString("tb_no_"));
            });
            // 日期
            DateField col2 = new DateField(grid, "单据日期", "tb_date_");
            // 数量
            DoubleField col3 = new DoubleField(grid, "数量", "sum_num_", 4);
            // 仓别
            StringField col4 = new StringField(grid, "仓别", "wh_code_", 4);
            // 管理编号
            StringField col5 = new StringField(grid, "管理编号", "manage_no_", 6);
            // 建档人员
            UserField col6 = new UserField(grid, "建档人员", "create_user_", "create_name_");
            // 更新人员
            UserField col7 = new UserField(grid, "更新人员", "update_user_", "update_name_");
            // 更新时间
            DateTimeField col8 = new DateTimeField(grid, "更新时间", "update_time_", 7);
            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "remark_");
            // Phones get a fixed stacked layout built from the column objects; PC instead gets a
            // column-customization link and a saved column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                UrlRecord url = section.addUrl();
                url.setName("表格自定义");
                url.setSite("FrmTranFO.setExecuteCustomGrid");
                List<AbstractField> items = new ArrayList<>();
                items.add(col4);
                items.add(col6);
                items.add(col7);
                items.add(col8);
                // The four listed columns are the ones the saved layout for "FrmTranFO" may
                // rearrange or hide; the last argument is true only when the search returned rows.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranFO", items, grid.dataSet().size() > 0);

                // 备注如果有数据则显示,并且前几个栏位隐藏
                grid.setBeforeOutput(line -> line1.setVisible(!"".equals(line.dataSet().getString("remark_"))));
                // The remark cell spans every master field except the one taken by the blank cell;
                // e.g. with 10 master fields the remark spans 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            jspPage.add("grid", grid);
            // 预测达成分析
            UrlRecord url = section.addUrl();
            url.setName("预测达成分析");
            url.setSite("FrmTranFO.searchPredictiveAnalysis");

            // 消息反馈
            String msg = jspPage.getValue(buff, "msg");
            // Clearing the buffered message after showing it means it appears once and not again
            // on the next refresh.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回页面
        return jspPage;
    }

    /**
     * Column-customization page for the list grid; the owner page "FrmTranFO" is the same key
     * execute passes to loadFromMongo, so layouts saved here are the ones the list loads.
     */
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("FrmTranFO", "预测订单");
        page.setOwnerPage("FrmTranFO");
        page.setAction("FrmTranFO.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Opens product selection and filters it by the warehouse stored as "cwCode". The Redis key is
     * built with MemoryBuffer.buildKey for the selector's owner page, so a plain RedisRecord reads
     * the same entry a MemoryBuffer with that name wrote.
     */
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranFO.selectProduct");

        // 按上一页指定的仓别进行选料
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("cw_code_", buff.getString("cwCode"));
    }

    // 订单頭建立
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.appendHead");
                MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO")) {
            // 默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            String def = Utils.isEmpty(localWHCode.trim()) ? DefaultCWCode.getString(this) : localWHCode;

            DataRow headIn = new DataRow();
            headIn.setValue("wh_code_", def);
            // Only wh_code_ is sent; the append service fills the rest of the header and returns
            // the new tb_no_ in its head.
            ServiceSign serviceSign = TradeServices.SvrTranFO.append.callLocal(this, headIn);
            if (serviceSign.isFail()) {
                selectBuff.setValue("msg", serviceSign.message());
                return new RedirectPage(this, "FrmTranFO");
            }
            String tbNo = serviceSign.dataOut().head().getString("tb_no_");
            // The order number goes in the query string because modify reads tbNo through getValue
            // on its own buffer.
            return new RedirectPage(this, String.format("FrmTranFO.modify?tbNo=%s", tbNo));
        }
    }

    // 修改预测订单
    @Override
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 定义标题区
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFO", "预测订单");
        header.setPageTitle("修改预测订单");
        // 是否启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 定义参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.modify")) {
            // getValue takes tbNo from the request or from this buffer, so a repeat visit without
            // the parameter still finds the order; an empty result ends with only a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到要修改的预测单号！");
            }
            // 加载 js 脚本文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/fo/FrmTranFO.js");
            /// 查询部份
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setCssClass("modify");
            form.setId("search");
            // 加载查询数据并等待网页刷新后出现
            jspPage.setSearchWaitingId(form.getId());

            // download returns the header in head() and one record per line; saveData and
            // appendBody use the same call to get a fresh copy before they modify it.
            ServiceSign callOut = TradeServices.SvrTranFO.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (callOut.isFail()) {
                return jspPage.setMessage(callOut.dataOut().message());
            }
            DataSet dataOut = callOut.dataOut();

            // 单号
            new StringField(form, "预测单号", "tb_no_").setReadonly(true);
            // 日期
            new DateField(form, "单据日期", "tb_date_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // 仓别
            new StringField(form, "发货仓别", "wh_code_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            // 管理编号
            new StringField(form, "管理编号", "manage_no_");
            // 备注
            new StringField(form, "备注", "remark_");
            // 更新人员
            new UserField(form, "更新人员", "update_user_", "update_name_").setReadonly(true);
            // 建档人员
            new UserField(form, "建档人员", "create_user_", "create_name_").setReadonly(true);

            // Each button carries a "status" value: "save", "1", "-1" or "0". Save and void are
            // plain "button" types that run scripts, while effect and revoke call updateStatus().
            ButtonField bt0 = new ButtonField(form.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranFO.saveData',this)");
            ButtonField bt1 = new ButtonField(form.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(form.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(form.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null on a plain page load; a
            // non-null button's data becomes the requested status, e.g. "1" for effect.
            ButtonField submit = form.readAll();
            int updateStatus = 0;
            if (submit != null) {
                updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svrSign = TradeServices.SvrTranFO.update_status
                        .callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // If the status change fails, updateStatus falls back to the stored status so the
                // buttons below match the unchanged order. On success the in-memory head is
                // updated so the page shows the new status without downloading again.
                if (svrSign.isFail()) {
                    updateStatus = dataOut.head().getInt("status_");
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrSign.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("status_", updateStatus);
                }
            }
            // The form is bound to the head after the status update so that readonly fields and
            // form.current() see the latest status.
            form.setRecord(dataOut.head());
            // 0 = 未生效，1 = 已生效，-1 = 已作废
            int status = dataOut.head().getInt("status_");
            // Traced cases: stored 0 with no submit keeps edit mode and drops only revoke. After a
            // successful effect the head becomes 1, the else branch runs and only revoke remains.
            // After a successful revoke the head is 0 again and edit mode returns.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
                // 显示按钮：“保存、生效、作废”，不需要“撤销”
                header.setPageTitle("修改预测订单");
                form.getButtons().remove(bt3);
            } else {
                // 使用最新的状态显停用按钮
                if (updateStatus != 0 && status != 2) {
                    status = updateStatus;
                    form.current().setValue("status_", status);
                }
                // 显示按钮含义：“撤销、保存、生效、作废”不同时显示
                header.setPageTitle("查看预测订单");
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                // 已作废的单据不可撤销
                if (status == -1) {
                    form.getButtons().remove(bt3);
                }
            }

            // 读取状态字段，方便脚本使用
            String status1 = form.current().getString("status_");
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            /// 表格部份
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranFO.deleteBody");
            // 主数据使用表格方式显示
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // Up to 500 lines are shown on one page.
            grid.getPages().setPageSize(500);
            // 序
            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");
            col1.setShortName("");
            // 单位
            StringField col2 = new StringField(grid, "单位", "unit_", 3);
            // 订单仓库，移动平台在此显示只读仓别
            StringField col3;
            // The line warehouse column can be edited only when line warehouses are enabled, the
            // client is not a phone, warehouse control is at line level and the order is
            // unconfirmed (0). Otherwise it is created with width 0. The local named readonly is
            // true when editing is allowed, hence the negation.
            if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                col3 = new StringField(grid, "仓别", "cw_code_", 4);
                boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                col3.setOnclick("selectCWCode(this)"); // 处理移动平台在js,pc端在此处理
                // PartCode_ is added so the warehouse dialog also returns the line's part code to
                // the grid.
                col3.getEditor().getDataField().add("PartCode_"); // 需要返回数据的列
                col3.setReadonly(!readonly); // 是否只读
            } else {
                col3 = new StringField(grid, "仓别", "cw_code_", 0);
            }
            // 当前库存
            DoubleField col4 = new DoubleField(grid, "当前库存", "cur_stock_", 4);
            // 预测数量
            DoubleField col5 = new DoubleField(grid, "预测数量", "num_", 4);
            // The three quantity columns can be edited only while the status is 0, and each edit
            // triggers onGridEdit() so the page script can track changes and totals.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);

            // 下个月预测数量
            DoubleField col6 = new DoubleField(grid, "下月预测数量", "next_num_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0);

            // 下下个月预测数量
            DoubleField col7 = new DoubleField(grid, "下下月预测数量", "nnext_num_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);


            // 删除
            OperaField fdDelete = null;
            // The delete column exists only while the status is 0, and each link passes the line's
            // it_ to deleteAlter, which posts to deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranFO.deleteBody',%s)", record.getInt("it_")));
                });
            }
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The toggle targets the row's remark line by an id built from the record number; e.g.
            // the third record toggles "tr3_1".
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            // An empty first cell on the remark line, so the remark below starts in the second
            // cell.
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            StringField remark = new StringField(grid.getLine(1), "备注", "remark_", 2);
            remark.setReadonly(status != 0);
            // Here the remark cell spans the full master field count.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones fdDelete is null unless the status is 0, so the first line is built
            // without it in that case.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                /** 移动平台输入框 */
                DoubleField[] postArr = new DoubleField[]{col5, col6, col7};
                for (DoubleField field : postArr) {
                    field.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, field.getField(), record.getString(field.getField()), this.getCorpNo());
                    });
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // 备注如果有数据则显示,并且前几个栏位隐藏
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // 消息反馈
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            // More products can be added only to an unconfirmed order and only by users with
            // append rights; the button opens selectProduct.
            if (status == 0) {
                var ps = new PassportRecord(this, "sell.order.wholesale");
                if (ps.isAppend()) {
                    footer.addButton("增加", "FrmTranFO.selectProduct");
                }
            }
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护预测订单");
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums num_ over all lines after rewinding with first(); e.g. lines of 2, 5 and 1.5
            // give 8.5, which the script updates through the "totalNum" id.
            double totalNum = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalNum += dataOut.getDouble("num_");
            }
            new StrongItem(section2).setName("数量").setValue(totalNum).setId("totalNum");
            // The shopping registry holds an entry with the line count while the order is
            // editable, and the entry is removed once it is not, so products can be added only to
            // open orders.
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.FO, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FO, tbNo);
            }

            // The material analysis link appears only on confirmed orders. hasBom is true when any
            // line has BomLevel_ above 0, and it is passed as the string "true" or "false" because
            // searchMateriel compares it as text.
            if (status == 1) {
                boolean hasBom = false;
                List<DataRow> list = dataOut.records().stream().filter(item -> {
                    return item.getInt("BomLevel_") > 0;
                }).toList();
                if (list.size() > 0) {
                    hasBom = true;
                }
                // 物料分析
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName("物料分析");
                url.setSite("FrmTranFO.searchMateriel");
                url.putParam("tbNo", tbNo);
                url.putParam("hasBom", String.valueOf(hasBom));
            }
            // These buffer values are what later calls rely on: appendBody reads cwCode to look up
            // products, and saveData replaces cwCode after a save.
            DataRow head = dataOut.head();
            buff.setValue("cwCode", head.getString("wh_code_"));
            buff.setValue("deptCode", head.getString("DeptCode_"));
            buff.setValue("deptName", head.getString("DeptName"));
            buff.setValue("status", head.getInt("status_"));
        }
        return jspPage;
    }

    // 保存数据,pc客户端
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 读取传送过来的数据
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.modify")) {
            String tbNo = dataSet.head().getString("tb_no_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 日期格式检查
            if (!dataSet.head().getString("tb_date_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 读取单据资料
            ServiceSign callOut = TradeServices.SvrTranFO.download
                    .callLocal(this, DataRow.of("tb_no_", tbNo));
            if (callOut.isFail()) {
                getResponse().getWriter().print(callOut.message());
                return null;
            }
            DataSet dbData = callOut.dataOut();

            // 主档数据更新
            dbData.head().copyValues(dataSet.head());

            // 读取需要修改的栏位
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("it_", "num_", "next_num_", "nnext_num_", "remark_")) {
                defs.add(code);
            }
            // 明细数据更新
            dataSet.first();
            while (dataSet.fetch()) {

                // Only num_ is checked for being numeric; the first bad line ends the request with
                // nothing saved.
                if (Utils.isNotNumeric(dataSet.getString("num_"))) {
                    rm.setMessage(
                            String.format("数量%s传入错误,请检查并输入数字", dataSet.getString("num_")));
                    getResponse().getWriter().print(rm);
                    return null;

                }
                // 找不到原记录则报错
                if (!dbData.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 找到原记录则更新栏位
                dbData.copyRecord(dataSet.current(), defs);
                // A line's warehouse is taken from the submitted data only when line warehouses
                // are enabled and the submitted set actually has a cw_code_ field.
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                if (cwCtrl && dataSet.fields().exists("cw_code_"))
                    dbData.setValue("cw_code_", dataSet.getString("cw_code_"));
            }
            // 数据回传保存
            ServiceSign callModify = TradeServices.SvrTranFO.modify.callLocal(this, dbData);
            if (callModify.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(callModify.message());
            }
            // 修改单据仓库
            buff.setValue("cwCode", dbData.head().getString("wh_code_"));
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 添加商品至单身
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty selection returns before any service is called.
            if (items.size() <= 0) {
                sh.addMessage("请选择商品再添加");
                return;
            }
            // 读取单据资料
            ServiceSign tranFO = TradeServices.SvrTranFO.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (tranFO.isFail()) {
                sh.addMessage(tranFO.message());
                return;
            }
            DataSet dsTranFO = tranFO.dataOut();

            // 检查单头仓别是否存在
            ServiceSign svrCW = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svrCW.isFail()) {
                sh.addMessage(svrCW.message());
                return;
            }
            if (!svrCW.dataOut().locate("CWCode_", dsTranFO.head().getString("wh_code_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // Product data is looked up with the document type "FO" and the warehouse cached
                // by modify, not the header's current warehouse.
                ServiceSign svrPart = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.FO.name(), "PartCode_", partCode, "CWCode_",
                                buff.getString("cwCode")));
                if (svrPart.isFail()) {
                    sh.addMessage(svrPart.message());
                    return;
                }
                DataSet partData = svrPart.dataOut();
                // 已存在的商品累加数量
                if (dsTranFO.locate("part_code_", partCode)) {
                    dsTranFO.setValue("num_", dsTranFO.getDouble("num_") + num);
                    continue;
                }
                // A product the stock service returns no row for is skipped without a message.
                if (!partData.eof()) {
                    dsTranFO.append();
                    // Description, spec, unit and stock are copied from the stock columns into the
                    // order's lower-case columns.
                    dsTranFO.copyRecord(partData.current(), new String[]{"Desc_", "Spec_", "Unit_", "Stock_"},
                            new String[]{"desc_", "spec_", "unit_", "cur_stock_"});
                    // After append, recNo is the new row's position, so it_ continues the
                    // numbering; e.g. three existing lines give the new one it_ 4.
                    dsTranFO.setValue("it_", dsTranFO.recNo()).setValue("part_code_", partCode).setValue("tb_no_", tbNo)
                            .setValue("num_", num).setValue("final_", false);
                    // With line warehouses enabled the line takes the product's CWCode_; otherwise
                    // it inherits the header warehouse.
                    if (cwctrl) {
                        dsTranFO.setValue("cw_code_", partData.getString("CWCode_"));
                    } else {
                        dsTranFO.setValue("cw_code_", dsTranFO.head().getString("wh_code_"));
                    }
                }
            }
            // 数据回传保存
            ServiceSign callModify = TradeServices.SvrTranFO.modify.callLocal(this, dsTranFO);
            if (callModify.isFail()) {
                sh.addMessage(callModify.message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // The count returned to the shopping handle and written to the registry is the order's
            // total line count after the additions.
            sh.setNum(dsTranFO.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.FO, tbNo, dsTranFO.size());
        }
    }

    // 删除表身
    public IPage deleteBody() throws IOException {
        ResultMessage rm = new ResultMessage();
        JspPageDialog jspPage = new JspPageDialog(this);

        // 定义参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.modify");
                TFrmTranODRecord obj = new TFrmTranODRecord(this);) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign callOut = TradeServices.SvrTranFO.deleteBody
                    .callLocal(this, DataRow.of("tb_no_", tbNo,
                            "it_", it));
            if (callOut.isFail()) {
                rm.setMessage(callOut.dataOut().message());
                rm.setResult(false);
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 物料分析
    public IPage searchMateriel() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/fo/FrmTranFO_searchMateriel.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("trPosition();");
        });
        // Defines a client function that copies the suggested quantity into the request input,
        // only for rows whose status text equals the pending text that col11 renders for status 0.
        // The PC loop starts at 1 to skip the table header row; the phone list starts at 0.
        jspPage.addScriptFunction(html -> {
            html.print("function copyReqNumToReqNum_() {");
            html.print("    showMsg('');");
            html.print("    var rows;");
            html.print("    var i = 1;");
            html.print("    if(isPhone()){");
            html.print("        rows = $('.scrollArea li');");
            html.print("        i=0;");
            html.print("    } else {");
            html.print("        rows = $('.dbgrid tr');");
            html.print("    }");
            html.print("    for (i; i < rows.length; i++) {");
            html.print("        var row = new GridRow(rows[i]);");
            html.print("        if (row.get('pur_status_') == '待转采购'){");
            html.print("            $(rows[i]).attr('role', 'edit');");
            html.print("            $(rows[i]).find('input[name=ReqNum_]').val(row.get('ReqNum'));");
            html.print("        }");
            html.print("    }");
            html.print("    showMsg('建议采购复制到请购数量,操作成功！');");
            html.print("}");
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("物料分析");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFO.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmTranFO.searchMateriel")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                String hasBom = jspPage.getValue(buff, "hasBom");

                // Without a BOM line there is nothing to analyse, so the message is left in the
                // modify buffer and the user goes back to the order.
                if (!"true".equals(hasBom.trim())) {
                    buff1.setValue("msg", "产品没有BOM,不能做物料分析！");
                    return new RedirectPage(this, "FrmTranFO.modify");
                }

                var pidParam = getRequest().getParameter("pid");
                // pid is kept only when it contains just digits and hyphens; e.g. "2-5" is kept
                // and "2a" becomes null. It is the parent row id used in the expand links.
                var pid = pidParam != null && pidParam.matches("[0-9-]*") ? pidParam : null;
                String PartCode = getRequest().getParameter("part_code_");
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmTranFO.searchMateriel").buffer(buff).dataRow(new DataRow()).strict(false);

                // When an expand link supplies part_code_, the search row is seeded with that part
                // and the three forecast quantities from the link so the service analyses that
                // component.
                if (!Utils.isEmpty(PartCode)) {
                    search.dataRow().setValue("part_code_", PartCode).setValue("num_", jspPage.getValue(buff, "num"))
                            .setValue("next_num_", jspPage.getValue(buff, "nextNum"))
                            .setValue("nnext_num_", jspPage.getValue(buff, "nnextNum"));
                }
                // 定义搜索栏位
                search.templateId(this.getClass().getSimpleName() + "_searchMateriel_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The material level filter offers 0, 1 and 2 and defaults to "1"; the default is
                // set before readAll so a submitted choice wins.
                var block = formStyle.getString("材料类别", "levelStatus_")
                        .toMap("0", "所有类别")
                        .toMap("1", "原料")
                        .toMap("2", "半成品");
                // 搜索按钮
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(block));
                // 设置默认值
                search.dataRow().setValue("levelStatus_", "1");

                // 增加单号栏位，只读
                search.addBlock(formStyle.getString("预测单号", "tbNo").readonly(true)).display(ViewDisplay.强制显示.ordinal());
                search.dataRow().setValue("tbNo", tbNo);
                if (getClient().isPhone()) {
                    // Phone clients add an IsPhone_ flag to the search row for the service.
                    search.dataRow().setValue("IsPhone_", true);
                }

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                DataSet dataOut = new DataSet();
                ServiceSign callOut = TradeServices.SvrTranFO.searchMaterials
                        .callLocal(this, search.dataRow());
                if (callOut.isFail()) {
                    jspPage.setMessage(callOut.message());
                    return jspPage;
                }
                dataOut = callOut.dataOut();

                // form标签
                UIForm formGrid = new UIForm(jspPage.getContent());
                formGrid.setId("formGrid");
                // 使用表格方式显示
                DataGrid grid = jspPage.createGrid(formGrid, dataOut);
                // 选择
                var select = new StringField(grid, "选择", "checkbox", 2);
                // The checkbox value joins part code and request quantity with a backtick;
                // createDA splits on the same character.
                select.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s' />",
                            record.getString("part_code_"), record.getString("ReqNum_"));
                });
                // 用来展开或缩小bom
                OperaField col0 = new OperaField(grid);
                col0.setWidth(2);
                col0.setField("opera2");
                col0.setName("");
                // Only rows with a non-empty IsPartCode_ get a "+" expand link, which loads this
                // page for that part. The row id nests under pid, e.g. pid "2" and record 3 give
                // "2-3", and without pid it is just "3". The shared field's value is reset for
                // each row, which clears the sign for other rows.
                col0.createUrl((record, url) -> {
                    if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                        col0.setValue("+");
                        UrlRecord ur = new UrlRecord();
                        ur.setSite("FrmTranFO.searchMateriel");
                        ur.putParam("part_code_", record.getString("part_code_"));
                        ur.putParam("num", record.getString("num_"));
                        ur.putParam("nextNum", record.getString("next_num_"));
                        ur.putParam("nnextNum", record.getString("nnext_num_"));
                        String url1 = ur.getUrl();
                        String it1 = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                        url.setSite(String.format("javascript:showBillDetailed('%s','%s')", it1, url1))
                                .setCssStyle("font-size: 1.6rem");
                    } else {
                        col0.setValue("");
                    }
                });
                // 序
                ItField it = new ItField(grid);
                // 料号
                StringField col1 = new StringField(grid, "料号", "part_code_", 4);
                // 品名规格
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "part_code_");
                col2.setShortName("");
                // 单位
                StringField col3 = new StringField(grid, "单位", "unit_", 2);
                // 预测数量
                DoubleField col4 = new DoubleField(grid, "预测数量", "num_", 4);
                // 建议采购
                var col5 = new DoubleField(grid, "建议采购", "ReqNum", 4);
                // The suggested-purchase figures in this column and the next-month columns link to
                // the PartInfoMRP page for the row's part.
                col5.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                // 请购数量
                DoubleField col6 = new DoubleField(grid, "请购数量", "ReqNum_", 4);
                // Request quantity is the only editable column, and its edits are stored through
                // updateData.
                col6.setReadonly(false);
                col6.getEditor().setOnUpdate("onGridEdit(this)");
                // 下个月预测数量
                DoubleField col7 = new DoubleField(grid, "下月预测数量", "next_num_", 4);
                // 下月建议采购
                var col8 = new DoubleField(grid, "下月建议采购", "nextReqNum", 4);
                col8.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                // 下下个月预测数量
                DoubleField col9 = new DoubleField(grid, "下下月预测数量", "nnext_num_", 4);
                // 下下月建议采购
                var col10 = new DoubleField(grid, "下下月建议采购", "NnextReqNum", 4);
                col10.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });

                StringField col11 = new StringField(grid, "采购状态", "pur_status_", 5);
                // Status 0 shows the pending text, 1 the transferred text, and any other value the
                // not-needed text; the copy function matches the pending text exactly, so the two
                // must stay identical.
                col11.createText((record, html) -> {
                    String text = "";
                    int purStatus = record.getInt("pur_status_");
                    if (purStatus == 0) {
                        text = "待转采购";
                    } else if (purStatus == 1) {
                        text = "已转采购";
                    } else {
                        text = "不需采购";
                    }
                    html.println("%s", text);
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                }

                // 底部工具栏
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                formGrid.setAction("FrmTranFO.createDA");
                footer.addButton("生成采购单", String.format("javascript:submitForm('%s')", formGrid.getId()));
                footer.addButton("保存", "javascript:updateData('FrmTranFO.updateData')");

                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("建议采购->请购数量").setSite("javascript:copyReqNumToReqNum_()")
                        .setTitle("将建议采购栏位的值赋到请购数量栏位的值");

                // 消息反馈
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 生成采购单
    public IPage createDA() {
        try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchMateriel")) {
            String foNo = buffDetail.getString("tbNo");
            // 读取勾选的记录
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked the service is not called and the user returns with a prompt.
            if (items == null || items.length == 0) {
                buffDetail.setValue("msg", "请选择要生成采购订单的记录！");
                return new RedirectPage(this, "FrmTranFO.searchMateriel");
            }
            DataSet dataIn = new DataSet();
            for (String item : items) {

                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                if (arr.length > 1) {
                    dataIn.setValue("ReqNum_", arr[1]);
                } else {
                    dataIn.setValue("ReqNum_", 0);
                }
            }
            dataIn.head().setValue("foNo", foNo);
            ServiceSign callOut = TradeServices.SvrTranFO.appendDA.callLocal(this, dataIn);
            if (callOut.isFail()) {
                buffDetail.setValue("msg", callOut.message());
                return new RedirectPage(this, "FrmTranFO.searchMateriel");
            }
            StringBuilder msg = new StringBuilder("生成订单成功，订单单号为：");
            DataSet dataOut = callOut.dataOut();
            // Each returned number starting with the DA type name links to the TFrmTranDA edit
            // page; any other number links to FrmTranDB.
            for (DataRow rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                if (tbNo.startsWith(TBType.DA.name())) {
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                } else {
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                }
            }
            buffDetail.setValue("msg", msg.toString());
            return new RedirectPage(this, "FrmTranFO.searchMateriel");
        }
    }

    // 保存数据
    public Object updateData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 读取传送过来的数据
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchMateriel")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 读取需要修改的栏位
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("part_code_", "ReqNum_")) {
            defs.add(code);
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }
        // 数据回传保存
        ServiceSign callModify = TradeServices.SvrTranFO.updateReqNum.callLocal(this, dataIn);
        if (callModify.isOk()) {
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(callModify.message());
        }
        rm.setResult(true);
        return new JsonPage(this).setData(rm);
    }

    // 预测达成分析
    public IPage searchPredictiveAnalysis() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 定义标题区
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFO", "预测订单");
        header.setPageTitle("预测达成分析");

        // 定义参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranFO.searchPredictiveAnalysis")) {
            // 查询区域
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranFO.searchPredictiveAnalysis");

            // 商品搜索
            new StringField(search, "商品搜索", "SearchText_");
            // 起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "tb_date_from");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof());
            // 截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "tb_date_to");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof());
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // Defaults are written before readAll, so submitted or buffered values replace them,
            // and search.current() is sent to the service as is.
            search.readAll();
            ServiceSign callOut = TradeServices.SvrTranFO.searchPredictiveAnalysis
                    .callLocal(this, search.current());
            if (callOut.isFail()) {
                return jspPage.setMessage(callOut.message());
            }
            DataSet dataOut = callOut.dataOut();
            // 主数据使用表格方式显示
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            // 预测数量
            DoubleField col2 = new DoubleField(grid, "预测数量", "forecastNum", 4);
            // 订单数量
            DoubleField col3 = new DoubleField(grid, "订单数量", "ordNum", 4);
            // 出货数量
            DoubleField col4 = new DoubleField(grid, "出货数量", "tranNum", 4);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            // 消息反馈
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回页面
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode); // 默认执行 call方法
    }

    /**
     * Maps a management number to the header row returned by the import service for the first
     * imported row with that number, so later rows with the same number reuse its tb_no_. It is an
     * instance field, and the class is prototype scoped, so the map lasts as long as this form
     * instance.
     */
    private Map<String, DataRow> tbNoMap = new HashMap<>();

    /**
     * Builds the Excel import page; each addColumn pairs a data field with the column heading the
     * sheet is matched against, and header and line fields share one flat row per line.
     */
    @Override
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addUrl().setSite("FrmTranFO").setName("预测订单");
        page.addColumn("manage_no_", "管理编号*");
        page.addColumn("tb_date_", "单据日期");
        page.addColumn("HRemark_", "单头备注");
        page.addColumn("wh_code_", "仓库");
        page.addColumn("part_code_", "料号*");
        page.addColumn("num_", "预测数量*");
        page.addColumn("next_num_", "下月预测数量");
        page.addColumn("nnext_num_", "下下月预测数量");
        page.addColumn("BRemark_", "单身备注");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one sheet row. Rows from the same company, file id and management number share a
     * lock key joined with dots. The returned UID_ is reported on success, and any exception
     * becomes a failed result carrying its message.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            String lockKey = String.join(".", handle.getCorpNo(),
                    current.getString("file_id_"), current.getString("manage_no_"));
            DataRow dataOut = importData(handle, current, lockKey);
            return ImportResult.succeed(dataOut.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * Takes the Redis lock, reuses or creates the order number for the row's management number,
     * calls importTranFO with the row, remembers the returned head, and releases the lock.
     */
    private DataRow importData(IHandle handle, DataRow current, String lockKey) throws Exception {
        String manageNo = current.getString("manage_no_");
        try (Jedis jedis = JedisFactory.getJedis()) {
            // 获取订单锁
            Long ok = jedis.setnx(lockKey, "lock");
            // setnx returns 0 when the key already exists, meaning another import for the same key
            // holds it; the method calls itself again until setnx succeeds. A successful lock gets
            // a 5-second expiry so that it is removed even if del is never reached.
            if (ok == 0) {
                // 锁已被占用，重试
                return importData(handle, current, lockKey);
            } else {
                jedis.expire(lockKey, 5);
            }
            try {
                String tbNo = "";
                // The first row of a management number gets a new FO number from BuildTBNo; rows
                // after it reuse the number stored in tbNoMap, so they are added to the same
                // order.
                if (tbNoMap.containsKey(manageNo)) {
                    // 取缓存中订单单号
                    tbNo = tbNoMap.get(manageNo).getString("tb_no_");
                } else {
                    // 重新获取订单单号
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.FO);
                }
                // 设置订单单号
                current.setValue("tb_no_", tbNo);
                // 保存数据
                var headOut = TradeServices.SvrTranFO.importTranFO.callLocal(handle, current)
                        .getHeadOutElseThrow();
                // 记录订单
                tbNoMap.put(manageNo, headOut);
                return headOut;
            } catch (Exception e) {
                // The exception is rethrown so that importExecute reports the row as failed; the
                // finally block still releases the lock.
                throw e;
            } finally {
                // 释放锁
                jedis.del(lockKey);
            }
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result)
            throws Exception {
    }
}
