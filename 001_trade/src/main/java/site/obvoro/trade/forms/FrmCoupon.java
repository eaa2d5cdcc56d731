/*
 * Serves a coupon management web form: a filtered coupon list, creating, editing, copying,
 * confirming and deleting coupons, assigning downstream customers and parts, viewing coupon use,
 * and picking coupons and gift parts for an order. Pages gather filters or selections, call the
 * matching TradeServices.SvrCoupon (or TAppTranOD) service locally, and render the returned
 * DataSet in grids. Actions call a service, then either redirect with a message or write a
 * ResultMessage straight to the response. State crosses requests through per-user MemoryBuffer
 * entries keyed by a form name, chiefly a coupon "code" and a one-shot "msg" that the target page
 * shows and then clears. The edit flow expects modify to be opened first, since saveData and
 * deleteBody read the coupon code from the FrmCoupon.modify buffer, and appendCus/appendPart parse
 * the backtick-joined checkbox values written by selectCus/selectProduct.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.coupon.ICoupon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance on each lookup of this bean, so request data
 * read by one page is not shared with another.
 */
@Webform(module = "TRetail", name = "优惠券管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmCoupon extends CustomForm {

    /**
     * Builds the coupon list: reads search filters, calls SvrCoupon.search, renders one row per
     * coupon with links to modify and config, and shows any one-shot message left in the FrmCoupon
     * buffer.
     */
    @Override
    public IPage execute() {
        //  页面、头部、脚部
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();
        header.setPageTitle("优惠券管理");
        //    工具
        UIToolbar toolBar = pageCustom.getToolBar(this);
        // 工具说明
        var sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("用于维护优惠券的登记、修改、配置等");
        UISheetUrl sheetUrl = new UISheetUrl(toolBar);
        // Toolbar link to cusCouponUseDetail, which lists per-customer use of coupons rather than
        // the coupons themselves.
        var urlCusDetail = sheetUrl.addUrl();
        urlCusDetail.setSite("FrmCoupon.cusCouponUseDetail").setName("优惠券使用查询");

        // 脚部 “新增” 操作
        var footer = pageCustom.getFooter();
        footer.addButton("增加", "FrmCoupon.append");

        // The FrmCoupon buffer holds this page's submitted filters and the msg that delete writes
        // after a successful removal; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon")) {
            // 主体查询
            VuiForm render = new VuiForm(pageCustom.getContent());
            DataRow dataIn = new DataRow();
            // Default filters used when nothing was submitted: effective date from the first day
            // of the current month up to today, and status -2, which the status list labels as all
            // valid coupons. Example: opened on the 20th of a month, the list covers days 1
            // through 20.
            dataIn.setValue("BeginDateFrom", new FastDate().toMonthBof().getDate()).setValue("BeginDateTo", new FastDate()).setValue("Status_", "-2");
            render.action("FrmCoupon").buffer(buff).dataRow(dataIn).strict(false);
            // 显示样式
            int display = ViewDisplay.默认隐藏.ordinal();
            // The phone template starts with the extra filter blocks hidden; on PC the display
            // mode lets the user choose which to show. The chosen display value is applied only to
            // the end-date block below.
            render.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                render.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 筛选样式
            SsrFormStyleDefault style = render.defaultStyle();
            render.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // 生效时间
            render.addBlock(style.getDateRange("生效日期", "BeginDateFrom", "BeginDateTo").placeholder("BeginDateTo").patten("\\d{4}-\\d{2}-\\d{2}"));
            // Status values sent to the service: -2 all valid, 1 confirmed, 0 unconfirmed, -1
            // voided.
            render.addBlock(style.getString("状态", "Status_").toMap("-2", "所有有效优惠券")
                    .toMap("1", "已确认").toMap("0", "未确认").toMap("-1", "已作废"));
            // 失效时间
            render.addBlock(style.getDateRange("失效日期", "EndDateFrom", "EndDateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // readAll runs after every block is added, so each block's field is read from the
            // request; the merged row is what SvrCoupon.search receives.
            render.loadConfig(this);
            render.readAll(getRequest(), "submit");
            //  服务
            ServiceSign callLocal = TradeServices.SvrCoupon.search.callLocal(this, render.dataRow());

            // On a service failure the page shows only the message, with no grid.
            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;
            }
            DataSet ds = callLocal.dataOut();
            // 主体表格栏位
            DataGrid grid = pageCustom.createGrid(pageCustom.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col6 = new StringField(grid, "优惠券编号", "Code_", 5);
            // Each coupon number links to modify, passing the row's Code_ as the code parameter.
            col6.createUrl((ds1, url) -> {
                url.setSite("FrmCoupon.modify");
                url.putParam("code", ds1.getString("Code_"));
            });
            StringField col1 = new StringField(grid, "标题", "Subject_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, "生效时间", "BeginDate_");
            DateField col3 = new DateField(grid, "失效时间", "EndDate_");
            DoubleField col4 = new DoubleField(grid, "发行数量", "Num_", 4);
            StringField col5 = new StringField(grid, "状态", "Status_", 4);
            // Maps Status_ to a label: 0 shows as unconfirmed, 1 as confirmed, and any other
            // value, -1 included, as voided.
            col5.createText((rs, e) -> {
                if (rs.getInt("Status_") == 0) {
                    e.print("未确认");
                } else if (rs.getInt("Status_") == 1) {
                    e.print("已确认");
                } else {
                    e.print("已作废");
                }
            });
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("").setField("opera1").setValue("配置");
            // The config link goes to config, which hands rendering to the coupon class's own
            // configuration page.
            opera1.createUrl((rs, url) -> {
                url.setSite("FrmCoupon.config");
                url.putParam("code", rs.getString("Code_"));
            });
            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            StringField blank = new StringField(line1, "", "blank");
            StringField remark_ = new StringField(line1, "备注", "Remark_");
            // The remark cell spans all master-line fields except the first; with the eight
            // columns created above (it, col6, col1 to col5, opera1) it spans seven, so the remark
            // sits under every column but the row number.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                // 当无记录时显示一个图片
                if (ds.eof()) {
                    new UINoData(pageCustom.getContent());
                }
                // The phone layout regroups the same fields into stacked lines: row number, title
                // and config link first, then the code, dates, quantity and status.
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            } else {
                // On PC the remark line of a record is hidden when its Remark_ is an empty string,
                // so only coupons with a remark get the extra line.
                grid.setBeforeOutput(line -> line.setVisible(!("".equals(line.dataSet().getString("Remark_")))));
            }
            // 存在信息提示
            String msg = pageCustom.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pageCustom.setMessage(msg);
                buff.setValue("msg", "");
            }
            return pageCustom;
        }

    }

    /**
     * 新增优惠券
     *
     * @return
     */
    public Object append() {

        // Serves both the empty create form and its submission. The form always renders; only when
        // the request carries a non-empty opera parameter is SvrCoupon.append called and the user
        // redirected to modify for the new coupon.
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();

        header.addLeftMenu("FrmCoupon", "优惠券管理");

        header.setPageTitle("增加优惠券");
        UIToolbar toolBar = pageCustom.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("新增优惠券");
        // Each Class_ option value is "beanName`maxSelect"; on change the script takes the part
        // after the backtick into the read-only maxSelect box. Example: value "someCoupon`3" puts
        // 3 in the box.
        pageCustom.addScriptCode((html) -> {
            html.println("$('#Class_').on('change', function() {");
            html.println("    var val = $('#Class_').val();");
            html.println("    $('#maxSelect').val(val.split('`')[1]);");
            html.println("});");
        });

        UIFormVertical form = pageCustom.createForm();
        form.setAction("FrmCoupon.append");
        form.setId("append");
        // 脚部 “保存” 操作
        UIFooter footer = pageCustom.getFooter();
        // The save button submits the form by the id set just above, so the id must stay in step
        // with this call.
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        // Options come from every ICoupon bean in the application context, keyed by bean name, so
        // adding a coupon type means registering another ICoupon bean.
        Map<String, ICoupon> items = Application.getContext().getBeansOfType(ICoupon.class);
        OptionField fdCoupon = new OptionField(form, "优惠券类型", "Class_");
        for (String key : items.keySet()) {
            // The label is the bean's subject; the value joins bean name and maxSelect with a
            // backtick, and that combined text is what the form posts as Class_.
            fdCoupon.put(key + "`" + items.get(key).maxSelect(), items.get(key).getSubject());
        }
        DateField beginDate = new DateField(form, "生效时间", "BeginDate_");
        beginDate.setPlaceholder("yyyy-MM-dd");
        beginDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
        beginDate.setRequired(true);
        DateField endDate = new DateField(form, "失效时间", "EndDate_");
        endDate.setPlaceholder("yyyy-MM-dd");
        endDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
        endDate.setRequired(true);
        DoubleField num = new DoubleField(form, "发行数量", "Num_");
        StringField fdRemark = new StringField(form, "备注", "Remark_");
        //    只读字段
        DoubleField maxSelect = new DoubleField(form, "一次最多使用", "maxSelect");
        maxSelect.setReadonly(true);
        form.current().setValue("maxSelect", 1);
        // readAll copies submitted values into form.current(); on first open there are none and
        // the defaults remain.
        form.readAll();

        // A non-empty opera parameter marks a real submit; a plain visit only renders the form.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign callLocal = TradeServices.SvrCoupon.append.callLocal(this, form.current());
            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;
            }
            // The service returns the new coupon number in its head; modify is opened on it so
            // customers can be added next.
            return new RedirectPage(this, "FrmCoupon.modify").put("code", callLocal.dataOut().head().getString("Code_"));
        }
        return pageCustom;
    }

    /**
     * 删除优惠券
     *
     * @return
     */
    public IPage delete() {

        // The list page's FrmCoupon buffer receives the success message and the modify page's
        // buffer receives failure messages, so the text appears on whichever page the redirect
        // lands on.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
                String code = getRequest().getParameter("code");
                // An empty code is refused before calling the service; the user goes back to
                // modify with the reason.
                if ("".equals(code)) {
                    buff1.setValue("msg", "优惠券编号为空，无法删除");
                    return new RedirectPage(this, "FrmCoupon.modify");
                }
                // SvrCoupon.delete receives only Code_; any rule about which statuses may be
                // deleted lives in the service, though modify offers the link only for unconfirmed
                // coupons.
                ServiceSign callLocal = TradeServices.SvrCoupon.delete.callLocal(this, DataRow.of("Code_", code));
                if (callLocal.isFail()) {
                    buff1.setValue("msg", callLocal.message());
                    return new RedirectPage(this, "FrmCoupon.modify");
                }
                buff.setValue("msg", "优惠券已删除");
                return new RedirectPage(this, "FrmCoupon");
            }
        }
    }

    /**
     * 修改优惠券
     *
     * @return
     */
    public IPage modify() {

        // Shows one coupon for editing: header fields are editable only while unconfirmed (status
        // 0), the customer rows below can be removed or have remarks edited in that state, and
        // toolbar and footer links change with status to delete, add customers, confirm, revoke,
        // copy or configure.
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();
        header.addLeftMenu("FrmCoupon", "优惠券管理");
        header.setPageTitle("修改");
        UIToolbar toolBar = pageCustom.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("在此设置此优惠券可以使用的下游，设置个数根据发行数量决定");
        sheetHelp.addLine("当存在可使用下游明细时，不允许修改发行数量");

        // The FrmCoupon.modify buffer is shared: saveData and deleteBody read code from it, and
        // delete, copyCoupon, updateFnl and deleteBody leave msg in it for this page to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            String code = pageCustom.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                pageCustom.setMessage("优惠券编号为空！");
                return pageCustom;
            }
            //  服务
            ServiceSign callLocal = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));

            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;
            }
            // Head holds the coupon fields; body records are the downstream customers allowed to
            // use it, each keyed by It_.
            DataSet ds = callLocal.dataOut();
            UIFormHorizontal search = pageCustom.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the header form by its id.
            pageCustom.setSearchWaitingId(search.getId());
            search.setRecord(ds.head());
            // Status drives editability: with 0 every header field except code and status is
            // editable; with 1, -1 or any other value all are read-only.
            int status = ds.head().getInt("Status_");
            StringField fdCode_ = new StringField(search, "优惠券号", "Code_");
            fdCode_.setReadonly(true);
            StringField fdSubject_ = new StringField(search, "标题", "Subject_");
            fdSubject_.setReadonly(status == 0 ? false : true);
            DateField fdBeginDate_ = new DateField(search, "生效日期", "BeginDate_");
            fdBeginDate_.setReadonly(status == 0 ? false : true);
            DateField fdEndDate_ = new DateField(search, "失效日期", "EndDate_");
            fdEndDate_.setReadonly(status == 0 ? false : true);
            DoubleField fdNum_ = new DoubleField(search, "发行数量", "Num_");
            fdNum_.setReadonly(status == 0 ? false : true);
            StringField fdRemark_ = new StringField(search, "备注", "Remark_");
            fdRemark_.setReadonly(status == 0 ? false : true);
            StringField fdStatus_ = new StringField(search, "状态", "Status_");
            fdStatus_.setReadonly(true).createText((row, ctx) -> {
                if (row.getInt("Status_") == 0) {
                    ctx.print("未确认");
                } else if (row.getInt("Status_") == 1) {
                    ctx.print("已确认");
                } else {
                    ctx.print("已作废");
                }
            });
            if (status == 0) {
                // The save button exists only for unconfirmed coupons; saveTran posts the page's
                // data to saveData, which is why the modifyDocument script is loaded only then.
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmCoupon.saveData', this)");
                pageCustom.addScriptFile("js/modifyDocument-7.js");
            }

            //脚部 未确认时放入待添加的下游，已确认时放入取消确认按钮
            UIFooter footer = pageCustom.getFooter();
            // Footer by status: confirmed (1) gets a revoke link calling updateFnl with fnl=false;
            // unconfirmed (0) gets an add-customers link and a confirm link with fnl=true; any
            // other status gets neither.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmCoupon.updateFnl");
            url.putParam("code", code);
            if (status == 1) {
                url.putParam("fnl", "false");
                footer.addButton("撤销", url.getUrl());
            } else if (status == 0) {
                footer.addButton("增加", String.format("FrmCoupon.selectCus?code=%s", code));
                url.putParam("fnl", "true");
                footer.addButton("生效", url.getUrl());
            }

            // Unconfirmed coupons can be deleted; all others get a copy link instead, which
            // creates a new coupon through copyCoupon. The config link is added in every case.
            UISheetUrl sheetUrl = new UISheetUrl(toolBar);
            if (status == 0) {
                var urlDelete = sheetUrl.addUrl();
                urlDelete.setName("删除");
                urlDelete.setSite("FrmCoupon.delete");
                urlDelete.putParam("code", code);
            } else {
                var urlcopy = sheetUrl.addUrl();
                urlcopy.setName("复制此优惠券生成新的优惠券");
                urlcopy.setSite("FrmCoupon.copyCoupon");
                urlcopy.putParam("copyCode", code);
            }
            var urlConfig = sheetUrl.addUrl();
            urlConfig.setName("配置");
            urlConfig.setSite("FrmCoupon.config");
            urlConfig.putParam("code", code);

            // The customer grid sits inside a form posting to deleteBody, separate from the header
            // form.
            UIForm acform = new UIForm(pageCustom.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmCoupon.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(ds);
            // A page size of 10000 puts all customer rows of a coupon on one page.
            grid.getPages().setPageSize(10000);

            // It_ is the row key used by saveData and deleteBody to find a record, so it is shown
            // as the sequence column.
            AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col1.setShortName("");
            StringField col4 = new StringField(grid, "客户类别", "CusType_", 4);
            RadioField col5 = new RadioField(grid, "取价设置", "OutUPLevel_", 4);
            col5.add("出厂价", "批发价", "零售价", "进货价", "会员价");
            StringField col2 = new StringField(grid, "帐套代码", "VineCorp_", 4);
            StringField col3 = new StringField(grid, "备注", "Remark_", 10);
            // Remarks are the only body column editable, and only while unconfirmed; saveData
            // copies Remark_ back into the stored rows.
            col3.setReadonly(status == 0 ? false : true);
            OperaField fdDelete = null;
            // The delete column is created only for unconfirmed coupons; otherwise fdDelete stays
            // null.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setShortName("").setWidth(3);
                fdDelete.setField("fdDelete").setValue("删除");
                fdDelete.createUrl((rs, url2) -> {
                    // The link runs the page script deleteBody with the row's It_, which reaches
                    // deleteBody as the it parameter.
                    url2.setSite(String.format("javascript:deleteBody('FrmCoupon.deleteBody',%s)", rs.getInt("It_")));
                });
            }

            // Phone layout stacks the same fields; on PC the grid keeps its single-line column
            // order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3);
            }
            // 存在信息提示
            String msg = pageCustom.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                pageCustom.setMessage(msg);
                buff.setValue("msg", "");
            }
            return pageCustom;
        }
    }

    /**
     * 复制此优惠券生成新的优惠券
     *
     * @return
     */
    public IPage copyCoupon() {

        // Asks SvrCoupon.copyCoupon to create a new coupon from copyCode, then opens modify on the
        // new number so it can be adjusted before confirmation.
        String copyCode = getRequest().getParameter("copyCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {

            ServiceSign callLocal = TradeServices.SvrCoupon.copyCoupon.callLocal(this,
                    DataRow.of("CopyCode_", copyCode));
            // On failure the text goes to the modify buffer and the redirect carries no code
            // parameter.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "FrmCoupon.modify");
            }
            buff.setValue("msg", "已创建新的优惠券，您可以调整相关栏位后进行确认！");
            // The new coupon number comes back in the head of the service output.
            String code = callLocal.dataOut().head().getString("Code_");
            return new RedirectPage(this, "FrmCoupon.modify").put("code", code);
        }
    }

    /**
     * 选择客户
     *
     * @return
     */
    public IPage selectCus() {

        // Lists candidate downstream customers for a coupon with checkboxes; the checked ones are
        // posted to appendCus together with the coupon code.
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();

        header.addLeftMenu("FrmCoupon", "优惠券管理");
        header.addLeftMenu("FrmCoupon.modify", "优惠券管理");
        header.setPageTitle("选择客户");
        //    工具
        UIToolbar toolBar = pageCustom.getToolBar(this);
        // 工具说明
        var sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("选择可使用优惠券的互联下游客户");
        UIFooter footer = pageCustom.getFooter();
        // 全选
        footer.setCheckAllTargetId("checkBoxName");
        // 脚部 “添加” 操作
        footer.addButton("添加", "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectCus")) {
            pageCustom.addScriptCode((html) -> {
                html.println("trCheck();");
            });
            //  优惠券编号
            String code = pageCustom.getValue(buff, "code");

            // 主体查询
            VuiForm render = new VuiForm(pageCustom.getContent());
            DataRow dataIn = new DataRow();
            // MaxRecord_ caps the search at 500 customers unless the user changes it through the
            // custom search button.
            dataIn.setValue("MaxRecord_", 500);
            render.action("FrmCoupon.selectCus").buffer(buff).dataRow(dataIn).strict(false);
            // 显示样式
            int display = ViewDisplay.默认隐藏.ordinal();
            render.templateId(this.getClass().getSimpleName() + "_selectCus_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                render.templateId(this.getClass().getSimpleName() + "_selectCus_search_pc");
            }
            // 筛选样式
            SsrFormStyleDefault style = render.defaultStyle();
            render.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("客户搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            render.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder("请点击获取业务人员"));
            // Price level filter: empty means all, 0 to 3 select one level.
            render.addBlock(
                    style.getString("取价设置", "OutUPLevel_").toMap("", "所有取价").toMap("0", "出厂价").toMap("1", "批发价").toMap("2", "零售价").toMap("3", "进货价")

            ).display(display);
            FormStringField fdCusType = style.getString("客户类别", "CusType_");
            // Only for the corporation number in this literal, customer type is picked from a
            // dialog and cannot be typed.
            if ("131001".equals(getCorpNo())) {
                fdCusType.readonly(true).dialog("showCusTypeDialog");
            }
            render.addBlock(fdCusType).display(display);
            //	   地区直选增加
            render.addBlock(style.getString("地区搜索", "searchArea").dialog("showAreaDialog")
                    .readonly(true).placeholder("请点击选择地区")).display(display);

            render.loadConfig(this);
            render.readAll(getRequest(), "submit");

            // A copy of the form row is sent, so the split area fields below are added without
            // touching the row kept by the form.
            DataRow headIn = new DataRow();
            headIn.copyValues(render.dataRow());
            //  计算拆分地区
            if (!Utils.isEmpty(render.dataRow().getString("searchArea"))) {
                // searchArea is a slash-separated path split into up to three levels. Example:
                // "A/B/C" sets Area1_=A, Area2_=B, Area3_=C; "A/B" sets two; "A" sets only Area1_;
                // a fourth level, as in "A/B/C/D", is ignored.
                String[] area = render.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }
            // 	服务查询
            ServiceSign callLocal = TradeServices.SvrCoupon.searchCus.callLocal(this, headIn);
            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;

            }
            //    结果
            DataSet ds = callLocal.dataOut();
            //选择客户Form
            UIForm form2 = new UIForm(pageCustom.getContent());
            form2.setAction("FrmCoupon.appendCus");
            form2.setId("form2");
            // Hidden code travels with the selection so appendCus knows which coupon to extend.
            form2.addHidden("code", code);

            DataGrid grid = pageCustom.createGrid(form2, ds);
            // 勾选
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, ctx) -> {
                // The checkbox value is "customerCode`vineCorp", both HTML-escaped; appendCus
                // splits it on the backtick.
                ctx.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        escapeHtml(rs.getString("Code_")), escapeHtml(rs.getString("VineCorp_")));
            });
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "Code_", "ShortName_");
            col1.setShortName("");
            RadioField col2 = new RadioField(grid, "取价设置", "OutUPLevel_", 4);
            col2.add("出厂价", "批发价", "零售价", "进货价", "会员价");
            StringField col5 = new StringField(grid, "客户类别", "CusType_", 5);
            UserField col3 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            StringField col4 = new StringField(grid, "地藤帐套", "VineCorp_", 4);

            if (getClient().isPhone()) {
                if (ds.eof()) {
                    new UINoData(pageCustom.getContent());
                }
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            // 存在信息提示
            String msg = pageCustom.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pageCustom.setMessage(msg);
                buff.setValue("msg", "");
            }
            return pageCustom;
        }
    }

    /**
     * 添加客户
     *
     * @return
     */
    public IPage appendCus() {

        // The buffer key equals the redirect target, so every message written here appears on
        // selectCus after the redirect.
        String url = "FrmCoupon.selectCus";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing checked sends the user back with a prompt and no service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要新增的客户！");
                return new RedirectPage(this, url);
            }

            String code = getRequest().getParameter("code");
            // The coupon is downloaded fresh, so the capacity check uses the stored customer rows,
            // not what the page showed.
            ServiceSign callLocal = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (callLocal.isFail()) {
                return new JspPage().setMessage(callLocal.message());
            }
            DataSet couponData = callLocal.dataOut();

            int num = couponData.head().getInt("Num_");
            int size = couponData.size();
            // Capacity check: free slots are Num_ minus existing rows. Example: Num_ 10 with 7
            // rows gives 3 slots; checking 4 customers is refused with a message naming all three
            // numbers, checking 3 proceeds.
            int appendNum = num - size;
            if (appendNum < items.length) {
                buff.setValue("msg",
                        String.format("此优惠券发行数量为 %s ,已添加客户 %s 个，本次勾选添加 %s 个，不允许大于发行数量", num, size,items.length));
                return new RedirectPage(this, url);
            }

            for (String item : items) {
                // Stops adding once the row count reaches Num_, as a second guard beyond the check
                // above.
                if (couponData.size() == num) {
                    break;
                }
                // Splits "customerCode`vineCorp"; a value without a backtick keeps vineCorp empty.
                String[] arr = item.split("`");
                String cusCode = arr[0];
                String vineCorp = "";
                if (arr.length > 1) {
                    vineCorp = arr[1];
                }
                // Customers already on the coupon are skipped, so duplicates neither fail nor add
                // a row; fewer rows than checked may be added.
                if (!couponData.locate("CusCode_", cusCode)) {
                    couponData.append();
                    // It_ takes the new row's position. Example: with 7 rows, the appended
                    // customer gets It_ 8.
                    couponData.setValue("It_", couponData.recNo());
                    couponData.setValue("CusCode_", cusCode);
                    couponData.setValue("VineCorp_", vineCorp);
                }
            }

            // The whole dataset, head and body, goes to SvrCoupon.modify; success and failure both
            // return to selectCus with a message.
            ServiceSign callLocal2 = TradeServices.SvrCoupon.modify.callLocal(this, couponData);
            if (callLocal2.isFail()) {
                buff.setValue("msg", callLocal2.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * 优惠券类别配置界面
     *
     * @return
     */
    public IPage config() {

        // Downloads the coupon to learn its Class_, looks up the bean of that name as an ICoupon,
        // and returns whatever page that coupon type builds for its configuration.
        String code = getRequest().getParameter("code");
        ServiceSign callLocal = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
        if (callLocal.isFail()) {
            return new JspPage().setMessage(callLocal.message());
        }
        String className = callLocal.dataOut().head().getString("Class_");
        ICoupon obj = (ICoupon) Application.getBean(this, className);
        return obj.couponConfig(this, code);
    }

    /**
     * 选择商品
     *
     * @return
     */
    public IPage selectProduct() {

        //  页面、头部、脚部
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();
        // Lists parts to add to a coupon's configuration with checkboxes; checked parts are posted
        // to appendPart, either as ordinary parts or, when showSpare is present, optionally as
        // gifts.
        header.addLeftMenu("FrmCoupon", "优惠券管理");
        //    工具
        UIToolbar toolBar = pageCustom.getToolBar(this);
        // 工具说明
        var sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("新增需要进行优惠的商品");
        //  脚部
        UIFooter footer = pageCustom.getFooter();
        // 全选
        footer.setCheckAllTargetId("checkBoxName");
        // 脚部 “添加” 操作
        footer.addButton("添加", "javascript:submitForm('form2');");
        // A non-empty showSpare adds a gift button whose submit passes 'true' and targets
        // appendPart; appendPart records parts as gifts only when its opera parameter is "true".
        String showSpare = getRequest().getParameter("showSpare");
        //  显示赠品标识
        if (!Utils.isEmpty(showSpare)) {
            footer.addButton("赠品", "javascript:submitForm('form2', 'true', 'FrmCoupon.appendPart');");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectProduct")) {
            pageCustom.addScriptCode((html) -> {
                html.println("trCheck();");
            });

            // The breadcrumbs are added after the code is known so the config link points at this
            // coupon.
            String code = pageCustom.getValue(buff, "code");
            header.addLeftMenu("FrmCoupon.modify", "修改");
            header.addLeftMenu("FrmCoupon.config?code=" + code, "配置");
            header.setPageTitle("选择商品");
            // 主体查询
            VuiForm render = new VuiForm(pageCustom.getContent());
            DataRow dataIn = new DataRow();
            // showSpare is kept in the form row and a hidden block so it survives search submits.
            dataIn.setValue("showSpare", showSpare).setValue("MaxRecord_", 500);
            render.action("FrmCoupon.selectProduct").buffer(buff).dataRow(dataIn).strict(false);
            // 显示样式
            render.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 筛选样式
            SsrFormStyleDefault style = render.defaultStyle();
            render.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            render.addBlock(style.getHiddenField("showSpare", "showSpare"));
            render.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            render.addBlock(
                    style.getString("商品类别", "partClass").placeholder("请点击选择商品类别").dialog("showProductClassDialog")
                            .readonly(true));
            render.loadConfig(this);
            render.readAll(getRequest(), "submit");
            // The service row starts with Code_ and then takes every filter value from the form.
            DataRow headIn = DataRow.of("Code_", code);
            headIn.copyValues(render.dataRow());
            // partClass is a "->" path split into up to three class levels. Example: "A->B->C"
            // sets Class1_ to Class3_; an empty partClass still splits into one empty element, so
            // Class1_ is set to an empty string.
            String[] partClasss = render.dataRow().getString("partClass").split("->");
            if (partClasss.length > 0) {
                headIn.setValue("Class1_", partClasss[0]);
            }
            if (partClasss.length > 1) {
                headIn.setValue("Class2_", partClasss[1]);
            }
            if (partClasss.length > 2) {
                headIn.setValue("Class3_", partClasss[2]);
            }


            // 	服务查询
            ServiceSign callLocal = TradeServices.SvrCoupon.searchPart.callLocal(this, headIn);
            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;

            }
            //    结果
            DataSet ds = callLocal.dataOut();
            //选择商品Form
            UIForm form2 = new UIForm(pageCustom.getContent());
            form2.setId("form2");
            form2.setAction("FrmCoupon.appendPart");
            // Code and showSpare go along with the selection so appendPart can reload the coupon
            // and redirect back with the same gift option.
            form2.addHidden("code", code);
            form2.addHidden("showSpare", showSpare);
            DataGrid grid = pageCustom.createGrid(form2, ds);
            // 勾选
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, ctx) -> {
                // The checkbox value is "partCode`class1", both HTML-escaped; appendPart compares
                // the class part with the coupon's required class.
                ctx.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        escapeHtml(rs.getString("Code_")), escapeHtml(rs.getString("Class1_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);


            StringField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            // Shows the class path joined with dashes, skipping empty levels. Example: Class1_
            // "A", Class2_ "B", Class3_ "" prints "A-B".
            col2.createText((ds1, ctx) -> {
                String partClass1 = ds1.getString("Class1_");
                if (!"".equals(ds1.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + ds1.getString("Class2_");
                }
                if (!"".equals(ds1.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + ds1.getString("Class3_");
                }
                ctx.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);

            if (getClient().isPhone()) {
                // 当无记录时显示一个图片
                if (ds.eof()) {
                    new UINoData(pageCustom.getContent());
                }
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // 存在信息提示
            String msg = pageCustom.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pageCustom.setMessage(msg);
                buff.setValue("msg", "");
            }

            return pageCustom;
        }
    }

    /**
     * 添加商品
     *
     * @return
     */
    public IPage appendPart() {

        // The redirect URL keeps showSpare so the gift button is still there when the user returns
        // to selectProduct.
        String showSpare = getRequest().getParameter("showSpare");
        String url = "FrmCoupon.selectProduct?showSpare=" + showSpare;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.selectProduct")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要新增的产品！");
                return new RedirectPage(this, url);
            }

            String code = getRequest().getParameter("code");
            // opera equal to "true" means the checked parts are added as gifts.
            String opera = getRequest().getParameter("opera");
            ServiceSign callLocal = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (callLocal.isFail()) {
                return new JspPage().setMessage(callLocal.message());
            }
            // The coupon's configuration is a JSON DataSet in Config_: the head may name a
            // required top-level class, the body lists parts with an optional IsFree_ flag.
            String config = callLocal.dataOut().head().getString("Config_");
            String configClass = callLocal.dataOut().head().getString("Class_");

            DataSet couponConfig = new DataSet().setJson(config);
            String class1 = couponConfig.head().getString("Class1_");

            for (String item : items) {
                // The -1 limit keeps trailing empty parts, so "P001`" still yields two elements
                // and arr[1] is an empty class.
                String[] arr = item.split("`", -1);
                String partCode = arr[0];
                String partClass1 = arr[1];
                //  要求同一优惠券下的产品大类一致
                if (!Utils.isEmpty(class1) && !class1.equals(partClass1)) {
                    buff.setValue("msg", String.format("优惠券指定大类是 %s，添加产品大类是 %s，二者不一致！", class1, partClass1));
                    return new RedirectPage(this, url);
                }

                // For couponCombination coupons a part may appear once as a gift and once as a
                // normal part, but not twice in the same role. Example: a part already stored with
                // IsFree_ true is refused when opera is "true" and accepted when it is not.
                if ("couponCombination".equals(configClass)) {
                    if (couponConfig.locate("PartCode_", partCode)) {
                        boolean isFree = couponConfig.getBoolean("IsFree_");
                        if (isFree && "true".equals(opera) || !isFree && !"true".equals(opera)) {
                            buff.setValue("msg", String.format("商品 %s 已添加，不允许重复添加", partCode));
                            return new RedirectPage(this, url);
                        }

                    }
                }
                // Each checked part becomes a new config row; IsFree_ is set only in gift mode.
                couponConfig.append();
                couponConfig.setValue("PartCode_", partCode);

                if ("true".equals(opera)) {
                    couponConfig.setValue("IsFree_", true);
                }
            }

            // The full configuration, old rows plus new, is saved back as JSON in one call.
            ServiceSign callLocal2 = TradeServices.SvrCoupon.saveConfig.callLocal(this,
                    DataRow.of("Code_", code, "Config_", couponConfig.json()));
            if (callLocal2.isFail()) {
                buff.setValue("msg", callLocal2.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * Request dispatch is left to the base form's default handling of the function id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for HTML attributes and content; & is replaced first so the entities added
     * afterwards are not escaped again. Example: a<b"c becomes a&lt;b&quot;c; null becomes an
     * empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String escapeJs(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Answers the modify page's save script: applies the posted header values and remarks to the
     * stored coupon and saves it, reporting the outcome as a ResultMessage written directly to the
     * response.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // The data parameter carries a JSON DataSet whose head holds header fields and whose body
        // rows carry It_ and Remark_.
        String val = getRequest().getParameter("data");
        DataSet ds = new DataSet();
        ds.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {
            // The coupon to update is the one modify last stored in the shared buffer, not one
            // named in the request.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage("优惠券编号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign callservice = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (callservice.isFail()) {
                rm.setMessage(callservice.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds2 = callservice.dataOut();
            // Posted header values overwrite the downloaded head.
            ds2.head().copyValues(ds.head());
            ds.first();
            // Each posted row must match a stored row by It_; one miss aborts the whole save
            // before anything is sent to the service.
            while (ds.fetch()) {
                if (!ds2.locate("It_", ds.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", ds.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // copyRecord is given Remark_ as its field argument, the only body column the page
                // leaves editable.
                ds2.copyRecord(ds.current(), "Remark_");
            }
            ServiceSign callLocal = TradeServices.SvrCoupon.modify.callLocal(this, ds2);
            if (callLocal.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(callLocal.message());
            }
            // Returning null after writing the ResultMessage leaves the response body to this
            // JSON-style message alone.
            getResponse().getWriter().print(rm);
            return null;
        }
    }


    //  删除明细
    public IPage deleteBody() throws IOException {
        // Removes customer rows chosen on modify: downloads the coupon named in the modify buffer,
        // deletes each row whose It_ matches an it parameter, and saves the rest.
        JspPageDialog jpm = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.modify")) {

            String code = jpm.getValue(buff, "code");
            //  取出原单记录
            ServiceSign callLocal = TradeServices.SvrCoupon.download.callLocal(this, DataRow.of("Code_", code));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                // On a download failure the message goes to the modify buffer and the user is
                // redirected with the code.
                return new RedirectPage(this, String.format("FrmCoupon.detail?code=%s", code));
            }
            DataSet ds = callLocal.dataOut();
            //获取明细
            String[] its = getRequest().getParameterValues("it");
            // With no it parameters nothing is removed, but the unchanged coupon is still saved.
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            ResultMessage rm = new ResultMessage();
            // Saving the remaining rows is what makes the deletion stick; the outcome text goes
            // back as a ResultMessage.
            ServiceSign callLocal2 = TradeServices.SvrCoupon.modify.callLocal(this, ds);
            if (callLocal2.isFail()) {
                rm.setMessage(callLocal2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * 修改生效
     *
     * @return
     */
    public IPage updateFnl() {

        String url = "FrmCoupon.modify";
        // fnl is "true" to confirm and "false" to revoke, matching the two footer links built by
        // modify.
        String code = getRequest().getParameter("code");
        String fnl = getRequest().getParameter("fnl");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            ServiceSign callLocal = TradeServices.SvrCoupon.updateFinal.callLocal(this,
                    DataRow.of("Code_", code, "Final_", fnl));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
            } else {
                // The success text follows fnl; both outcomes land on modify through its buffer.
                buff.setValue("msg", "true".equals(fnl) ? "优惠券已生效" : "优惠券已撤销");
            }
            return new RedirectPage(this, url);
        }
    }

    /**
     * 优惠券使用查询
     *
     * @return
     */
    public IPage cusCouponUseDetail() {

        // Lists coupon use per customer, filtered by text, customer and used/unused status, with
        // each coupon number linking to modify in a new tab.
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();
        header.addLeftMenu("FrmCoupon", "优惠券管理");
        header.setPageTitle("优惠券使用详情");
        UIToolbar toolBar = pageCustom.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("查询优惠券下游使用详情");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCoupon.cusCouponUseDetail")) {
            VuiForm render = new VuiForm(pageCustom.getContent());
            DataRow dataIn = new DataRow();
            render.action("FrmCoupon.cusCouponUseDetail").buffer(buff).dataRow(dataIn).strict(false);
            // 显示样式
            int display = ViewDisplay.默认隐藏.ordinal();
            render.templateId(this.getClass().getSimpleName() + "_cusCouponUseDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                render.templateId(this.getClass().getSimpleName() + "cusCouponUseDetail_search_pc");
            }
            // 筛选样式
            SsrFormStyleDefault style = render.defaultStyle();
            render.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            render.addBlock(style.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            // Status filter: empty for all, 0 unused, 1 used.
            render.addBlock(style.getString("使用状态", "Status_").toMap("", "所有").toMap("0", "未使用").toMap("1", "已使用"))
                    .display(display);

            render.loadConfig(this);
            render.readAll(getRequest(), "submit");

            //  服务
            ServiceSign callLocal =
                    TradeServices.SvrCoupon.searchCusUseDetail.callLocal(this, render.dataRow());
            if (callLocal.isFail()) {
                pageCustom.setMessage(callLocal.message());
                return pageCustom;
            }
            DataSet ds = callLocal.dataOut();
            // 主体表格栏位
            DataGrid grid = pageCustom.createGrid(pageCustom.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "优惠券编号", "Code_", 5);
            col1.createText((rs, ctx) -> {
                // The link text joins coupon code and line number. Example: Code_ C001 with It_ 3
                // shows C001-3 and opens modify for C001.
                ctx.println("<a href=\"FrmCoupon.modify?code=%s\" target=\"_blank\">%s-%s</a>",
                        escapeHtml(rs.getString("Code_")), escapeHtml(rs.getString("Code_")),
                        escapeHtml(rs.getString("It_")));
            });
            StringField col2 = new StringField(grid, "标题", "Subject_", 6);
            col2.setShortName("");
            DateField col3 = new DateField(grid, "生效时间", "BeginDate_");
            DateField col4 = new DateField(grid, "失效时间", "EndDate_");
            CusField col5 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            RadioField col6 = new RadioField(grid, "使用状态", "Status_", 4);
            col6.add("未使用", "已使用");
            DateTimeField col7 = new DateTimeField(grid, "使用时间", "UseDate_", 5);
            StringField col8 = new StringField(grid, "配置信息", "ConfigInfo", 8);
            DateTimeField col9 = new DateTimeField(grid, "建档时间", "AppDate_", 5);

            // The phone layout stacks the same columns; on PC they stay on one line.
            if (getClient().isPhone()) {
                // 当无记录时显示一个图片
                if (ds.eof()) {
                    new UINoData(pageCustom.getContent());
                }
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col8);
            }
        }
        // The page is returned after the buffer is closed, so search filters are written back
        // before rendering finishes.
        return pageCustom;
    }

    /**
     * 选择优惠券
     *
     * @return
     */
    public IPage selectCoupon() {

        // Lists the coupons a customer can use on an order, taking both the order number and
        // customer from the order page's buffer, and posts the checked ones to confimCoupon.
        UICustomPage pageCustom = new UICustomPage(this);
        //    标结头部
        UIHeader header = pageCustom.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改");
        header.setPageTitle("选择优惠券");
        //    工具
        UIToolbar toolBar = pageCustom.getToolBar(this);
        // 工具说明
        var sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("选择可使用的优惠券加入单据明细");
        //  脚部
        UIFooter footer = pageCustom.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2');");
        // The TFrmTranOD.modify buffer is shared with the order page and confimCoupon, which
        // leaves its messages there for this page to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {

            String tbNo = pageCustom.getValue(buff, "tbNo");
            String cusCode = pageCustom.getValue(buff, "cusCode");
            pageCustom.addScriptFile("js/layer/layer.js");
            pageCustom.addScriptFile("js/selectCoupon-pc.js");

            pageCustom.addScriptCode((html) -> {
                // Both values are script-escaped before going into the initCoupon call's quoted
                // arguments.
                html.print("initCoupon('%s','%s');", escapeJs(cusCode), escapeJs(tbNo));
            });

            //  获取可使用的优惠券
            ServiceSign callLocal2 = TradeServices.SvrCoupon.getCouponData.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
            if (callLocal2.isFail()) {
                pageCustom.setMessage(callLocal2.message());
                return pageCustom;
            }
            //    结果
            DataSet ds = callLocal2.dataOut();
            // An empty result stops here with a notice instead of an empty grid.
            if (ds.eof()) {
                pageCustom.setMessage("当前客户暂无可用优惠券");
                return pageCustom;
            }

            //选择优惠券Form
            UIForm form2 = new UIForm(pageCustom.getContent());
            form2.setId("form2");
            form2.setAction("FrmCoupon.confimCoupon");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("cusCode", cusCode);
            DataGrid grid = pageCustom.createGrid(form2, ds);
            // 勾选
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, ctx) -> {
                // The checkbox value is "couponCode`class", both HTML-escaped; confimCoupon checks
                // the class part and sends the code part to the service.
                ctx.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        escapeHtml(rs.getString("Code_")), escapeHtml(rs.getString("Class_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "标题", "Subject_", 6);
            col1.setShortName("");
            DateField col2 = new DateField(grid, "生效时间", "BeginDate_");
            DateField col3 = new DateField(grid, "失效时间", "EndDate_");
            DoubleField col4 = new DoubleField(grid, "金额", "Amount_");
            StringField col5 = new StringField(grid, "优惠信息", "ConfigInfo", 5);
            StringField col6 = new StringField(grid, "Class_", "Class_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }
            // 存在信息提示
            String msg = pageCustom.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                pageCustom.setMessage(msg);
                buff.setValue("msg", "");
            }
            return pageCustom;
        }
    }

    /**
     * 使用优惠券
     *
     * @return
     */
    public IPage confimCoupon() {
        // Applies the checked coupons to the order. All must share one class and their count may
        // not exceed that class's maxSelect; each is then sent to SvrCoupon.selectCoupon in turn.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选优惠券");
                return new RedirectPage(this, "FrmCoupon.selectCoupon");
            }
            //  一次只允许选择同一类型的优惠券
            String oldCouponClass = "";
            // Class check: the first item sets the class and any later one that differs is
            // refused. Example: C1`A, C2`A, C3`B fails on C3 before any coupon is applied.
            for (String arr : items) {
                String couponClass = arr.split("`")[1];
                if (!"".equals(oldCouponClass) && !oldCouponClass.equals(couponClass)) {
                    buff.setValue("msg", "一次只能选择同一类型的优惠券！");
                    return new RedirectPage(this, "FrmCoupon.selectCoupon");
                }
                oldCouponClass = couponClass;
            }

            //  优惠券一次最多使用张数校验
            ICoupon obj = (ICoupon) Application.getBean(this, oldCouponClass);
            int maxSelect = obj.maxSelect();
            if (items.length > maxSelect) {
                buff.setValue("msg", String.format("当前优惠券一次最多允许使用%s张！", maxSelect));
                return new RedirectPage(this, "FrmCoupon.selectCoupon");
            }

            String tbNo = getRequest().getParameter("tbNo");
            String cusCode = getRequest().getParameter("cusCode");

            // Coupons are applied one service call at a time; if one fails the loop stops, and
            // calls already made for earlier coupons have been sent.
            for (String code : items) {
                ServiceSign callLocal = TradeServices.SvrCoupon.selectCoupon.callLocal(this,
                        DataRow.of("CusCode_", cusCode, "TBNo_", tbNo, "Code_", code.split("`")[0]));
                if (callLocal.isFail()) {
                    buff.setValue("msg", callLocal.message());
                    return new RedirectPage(this, "FrmCoupon.selectCoupon");
                }
            }
            buff.setValue("msg", "优惠券选择完成！");
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * 选择赠品
     *
     * @return
     */
    public IPage selectFreePart() {

        //  页面、头部、脚部
        UICustomPage pageCustom = new UICustomPage(this);

        //  自适应样式
        if (getClient().isPhone()) {
            // Loads the phone stylesheet on phones only; the coupon stylesheet and both scripts
            // are added on every client.
            pageCustom.addCssFile("css/GetSupPartList_phone-1.css");
        }
        pageCustom.addCssFile("css/selectCoupon.css");
        pageCustom.addScriptFile("js/selectCoupon-pc.js");
        pageCustom.addScriptFile("js/layer/layer.js");

        // Builds the gift picker for one coupon on an order: works out how many gifts, or how much
        // value, the customer may take, lists the coupon's gift parts with a quantity each, and
        // confirms through a page script.
        String tbNo = getRequest().getParameter("tbNo");
        String cusCode = getRequest().getParameter("cusCode");
        String couponCode = getRequest().getParameter("couponCode");
        UIForm form = new UIForm(pageCustom.getContent());
        form.setAction("FrmCoupon.confirmCoupon");
        form.addHidden("tbNo", tbNo);
        form.addHidden("cusCode", cusCode);
        form.addHidden("code", couponCode);
        form.setId("form2");

        // The script strips the page header and its top padding, and on PC lightens the notice
        // background.
        pageCustom.addScriptCode((html) -> {
            html.print("trCheck();");

            html.print("$(\".page-header\").remove();");
            html.print("$('body').css('padding-top', 0);");

            if (!getClient().isPhone()) {
                html.print("$('.conponNotice').css('background-color', '#ffffff');");
            }
        });

        UIFooter footer = pageCustom.getFooter();
        // 全选
        footer.setCheckAllTargetId("checkBoxName");
        // 脚部 “确定” 操作
        footer.addButton("确定", "javascript:confirmFreePartOD();");
        // 获取优惠券可赠信息
        ServiceSign ss = TradeServices.SvrCoupon.getMyCoupon.callLocal(this, DataRow.of("Code_", couponCode));
        if (ss.isFail()) {
            return pageCustom.setMessage(ss.message());
        }
        DataSet dataCoupon = ss.dataOut();
        if (dataCoupon.eof()) {
            pageCustom.setMessage("您无法使用此优惠券！");
            return pageCustom;
        }
        String config = dataCoupon.getString("Config_");
        // Config_ holds the rules: Amount_ as the spend per gift, Num_ as a fixed gift count and
        // SpareAmount_ as a value limit; the body lists parts with IsFree_.
        DataSet data = new DataSet().setJson(config);
        double amount = data.head().getDouble("Amount_");
        int num = data.head().getInt("Num_");
        double spareAmount = data.head().getDouble("SpareAmount_");

        // 优惠券"Config_"中的赠品数量Num_为0时，获取订单信息并计算赠品数量
        if (num == 0) {
            // A zero Num_ means the count is derived from the order: the original amounts of order
            // lines whose parts appear in the config as non-gift parts are summed, then divided by
            // Amount_.
            ServiceSign ss2 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (ss2.isFail()) {
                pageCustom.setMessage(ss2.message());
                return pageCustom;
            } else {
                DataSet cdsTranB = ss2.dataOut();
                double tAmount = 0;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    if (data.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                        if (!data.getBoolean("IsFree_")) {
                            tAmount += cdsTranB.getDouble("OriAmount_");
                        }
                    }
                }
                // Truncating to an int rounds down. Example: qualifying lines totalling 250 with
                // Amount_ 100 give 2 gifts.
                num = (int) (tAmount / amount);  // 计算赠品数量
            }
        }
        //优惠券记录界面上部提示
        UIDiv conpon = new UIDiv(form);
        conpon.setCssClass("conponNotice");
        UISpan span = new UISpan(conpon);
        // A non-zero SpareAmount_ puts a value limit in the notice; otherwise the count is shown.
        if (spareAmount != 0) {
            span.setText("您最多可以选择 %s 元以内的赠品！", spareAmount);
        } else {
            span.setText("您最多可以选择%s个赠品！", num);
        }

        //自行选赠Form
        DataSet freeData = new DataSet();
        // Config rows with IsFree_ set are copied into freeData; these are the gift parts offered.
        while (data.fetch()) {
            if (data.getBoolean("IsFree_")) {
                freeData.append();
                freeData.copyRecord(data.current());
            }
        }
        StringBuilder str = new StringBuilder();
        // Joins gift part codes in brackets with commas as the search text. Example: P1 and P2
        // give [P1,P2]; a single part gives [P1]; no gift rows give an empty string.
        while (freeData.fetch()) {
            if (freeData.recNo() == 1) {
                str.append("[");
            }
            str.append(freeData.getString("PartCode_"));
            if (freeData.recNo() == freeData.size()) {
                str.append("]");
            } else {
                str.append(",");
            }
        }

        ServiceSign ss3 = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("SearchText_", str.toString()));
        if (ss3.isFail()) {
            pageCustom.setMessage(ss3.message());
            return pageCustom;
        } else {
            DataSet ds = ss3.dataOut();
            DataGrid grid = new DataGrid(form);
            grid.setDataSet(ds);
            // A page size of 5000 puts all gift parts on one page.
            grid.getPages().setPageSize(5000);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((rs, ctx) -> {
                // The checkbox value is "partCode`1", with 1 as the starting quantity;
                // confirmFreePart reads the part after the backtick as Num_.
                ctx.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`1\"/>",
                        escapeHtml(rs.getString("Code_")));
            });

            ItField it = new ItField(grid);
            new StringField(grid, "商品编号", "Code_", 0).createText((rs, ctx) -> {
                ctx.println(escapeHtml(rs.getString("Code_")));
            });
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "Code_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "商品类别", "Class3_", 6);
            col2.createText((ds1, ctx) -> {
                String partClass1 = ds1.getString("Class1_");
                if (!"".equals(ds1.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + ds1.getString("Class2_");
                }
                if (!"".equals(ds1.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + ds1.getString("Class3_");
                }
                ctx.print(partClass1);
            });
            StringField col8 = new StringField(grid, "包装量", "Rate1_", 3);
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col10 = new DoubleField(grid, "批发价", "OutUP2_", 4);
            DoubleField col9 = new DoubleField(grid, "数量", "Num_", 4);
            // Quantity shows as 1 and edits are reported to onGridEdit.
            col9.setReadonly(false).createText((rs, ex) -> ex.print("1"));
            col9.getEditor().setOnUpdate("onGridEdit()");
            if (getClient().isPhone()) {
                // Phones get a plain input per part, tagged with the part code, reporting edits to
                // onGridEdit_phone.
                col9.createText((rs, ctx) -> {
                    ctx.print(
                            "<input type=\"text\" name=\"num\" role='num' data-num_='%s' oninput=\"onGridEdit_phone(this);\" value=\"1\" style=\"width:4.5rem;text-align:left;padding:0.4rem;\"/>",
                            escapeHtml(rs.getString("Code_")));
                });
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col8, col4).setTable(true);
                grid.addLine().addItem(col10, col9).setTable(true);
            }
        }
        return pageCustom;
    }

    /**
     * 手动选赠电脑端确认保存
     */
    public void confirmFreePart() throws IOException {
        // Confirms gift parts for an order through SvrCoupon.selectCoupon and reports the outcome
        // as a ResultMessage; nothing is sent when no part is given.
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String cusCode = getRequest().getParameter("cusCode");
        String code = getRequest().getParameter("code");
        // The parameter name carries the [] suffix, so this reads values posted under that exact
        // name.
        String[] freeParts = getRequest().getParameterValues("checkBoxName[]");
        if (freeParts == null || freeParts.length == 0) {
            rm.setMessage("请先选择需要的赠品");
            getResponse().getWriter().print(rm);
            return;
        }
        // The head carries customer, order and coupon code; one body row per gift part carries its
        // code and quantity.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", cusCode).
                setValue("TBNo_", tbNo).
                setValue("Code_", code);
        for (String partCode : freeParts) {
            // Each value is "partCode`quantity". Example: P1`2 adds P1 with Num_ 2.
            String[] arr = partCode.split("`");
            dataIn.append().setValue("PartCode_", arr[0]).setValue("Num_", arr[1]);
        }
        ServiceSign ss = TradeServices.SvrCoupon.selectCoupon.callLocal(this, dataIn);
        if (ss.isFail()) {
            rm.setMessage(ss.message());
        } else {
            rm.setResult(true);
        }
        getResponse().getWriter().print(rm);
    }

}
