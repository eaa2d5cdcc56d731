/*
 * Serves the web pages for outsourced purchase orders of document type DB. The pages cover a
 * filtered order list, creation after a supplier is picked, a header-and-detail edit page,
 * single-line editing, import of production-order lines, supplier replacement, a unit-price
 * refresh, a change-log query, sign-off and printing. The methods share per-user MemoryBuffers
 * keyed by the user code and a page name. The "FrmTranDB.modify" buffer carries the current order
 * number, a one-shot message and a chosen supplier code between the edit page and the actions it
 * links to. Order data is loaded with TAppTranDA.download, changed in memory and written back with
 * TAppTranDA.modify or append, usually followed by a redirect that shows the buffered message.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.ColumnDefine;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring registers the form as a prototype-scoped component, so each bean lookup yields a fresh
 * instance. The Permission and Webform annotations place it under the "purchase.order" permission
 * and the TPur module's daily-operation menu.
 */
@LastModified(name = "张三", date = "2024-01-23")
@Webform(module = "TPur", name = "委外采购订单", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmTranDB extends CustomForm {

    /**
     * Injected currency helper. It supplies the company default currency for new headers and
     * hidden form values, and formats amounts to a currency's precision in saveData and
     * updateOriUP.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the order list. It reads the search conditions, calls TAppTranDA.search with TB_
     * forced to DB, lays the result out as a grid (stacked lines on phones, user-configurable
     * columns on desktop), then adds totals, menu links and any message left in the "FrmTranDB"
     * buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("委外采购订单");
        // 底部
        UIFooter footer = jspPage.getFooter();
        // Creation starts at appendStep1, which routes through supplier selection before
        // appendHead builds the header.
        footer.addButton("增加单据", "FrmTranDB.appendStep1");
        // 缓存数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB")) {
            // js脚本
            jspPage.addScriptFile("js/pur/TFrmTranDA.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");// 清除界面浮动条浮动隐藏功能
                html.print("trCheck();");// 当查无数据，点击清空按钮时，显示空表格
            });
            // 第一步：获取查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Tying the form to the "FrmTranDB" buffer with strict(false) lets it keep this user's
            // last search. The template id differs for phone and PC, so each layout has its own
            // saved template.
            search.action("FrmTranDB").buffer(buff).dataRow(new DataRow()).strict(false);
            // The display mode applies to the optional supplier and maker blocks below: hidden by
            // default on phones, user-selectable on PC.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("委外单号", "TBNo_").autofocus(true)));
            // The number filter defaults to the pattern "DB*". The date range defaults to the
            // first day of the current month through today.
            search.dataRow().setValue("TBNo_", "DB*");
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商")).display(display);
            // 判断是否允许查看全部制单
            if (ShowAllCus.isOn(this))
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())
                        .placeholder("请点击获取制单人员")).display(display);
            search.addBlock(formStyle.getString("审核状态", "Approval_").toMap("1", "已审核").toMap("0", "未审核"));
            // Approval defaults to "1", which the block maps to approved orders only.
            search.dataRow().setValue("Approval_", "1");
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));

            // 判断是否存在已签状态
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.DB.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // The "2" status option is offered only when the DB workflow option is on.
            // getHeadOutElseThrow throws if that option lookup fails, so the list does not render
            // with a guessed status set.
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }
            // Every default is set before loadConfig and readAll, so a saved configuration or the
            // submitted request can replace it.
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this); // 如果从未单据打开
            search.readAll(getRequest(), "submit");

            // 第二步：根据查询条件获取数据
            search.dataRow().setValue("TB_", TBType.DB.name());
            // TB_ is written after readAll, so request data cannot switch the search to another
            // document type.
            ServiceSign svr = TradeServices.TAppTranDA.search.callLocal(this, search.dataRow());
            // On a failed search only the service message is shown; the grid, totals and menus are
            // skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 第三步：形成列表
            // 根据用户档案中的“单据金额汇总”来控制其可否
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            ReportOptions report = new ReportOptions(this);
            // Price data shows unless the report option is upHide. When hidden, col5 stays null
            // and the amount total is left out of the toolbar.
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField it = new ItField(grid);
            // 委外单号
            AbstractField col1 = new TBNoField(grid, "委外单号", "TBNo_", "Status_").setShortName("");

            // Each order number links to modify with the order number as tbNo.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranDB.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 委外日期
            AbstractField col2 = new DateField(grid, "委外日期", "TBDate_").setAlign("center");
            // 交货日期
            AbstractField col7 = new DateField(grid, "交期", "ReceiveDate_").setAlign("center");
            // 供應商
            AbstractField col3 = new SupField(grid, "供应商", "SupCode_", "ShortName");
            // 业务员
            AbstractField col4 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            // 订单金额
            AbstractField col5 = null;
            if (showInUP)
                col5 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
            // 印数
            AbstractField col6 = new DoubleField(grid, "印数", "PrintTimes_", 2);
            // 更新时间
            DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
            // 管理编号
            StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 6);
            // 供应商接收标识
            BooleanField col10 = new BooleanField(grid, "供应商接收", "IsReturn_", 4);
            col10.setBooleanText("已接收", "未接收");
            // 合计数量
            DoubleField col11 = new DoubleField(grid, "合计数量", "SumNum_", 4);
            // 仓别
            AbstractField col13 = new StringField(grid, "仓别", "WHCode_", 4).setAlign("center");

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // The internal remark is the only editable grid field here. The "保存" button on the
            // same sub-line passes the row's order number to the page script's updateRemark.
            StringField payRemark = new StringField(line1, "内部备注", "PayRemark_", 2);
            payRemark.setReadonly(false);

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "备注", "Remark_");

            AbstractGridLine line3 = grid.getLine(3);
            new StringField(line3, "", "blank");
            new StringField(line3, "签核进度", "CheckRecord");

            ButtonField col12 = new ButtonField(line1, "", "submit", "search");
            col12.createText((record, html) -> {
                html.print("<button onclick=\"updateRemark(this,'%s')\">保存</button>", record.getString("TBNo_"));
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(5);
            opera2.setField("opera2");
            opera2.setShortName("");
            opera2.createText((record, html) -> {
                // The link toggles the element "tr{recNo}_1", the first sub-line of that record.
                // For example, record 3 toggles "tr3_1".
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">内部备注</a>", record.dataSet().recNo());
                html.print(url);
            });

            // Phones get fixed stacked lines with both dates, supplier and salesperson, plus an
            // always-present remark line. The desktop branch below instead lets users choose among
            // the optional columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                PhoneLine line7 = grid.addLine();
                new StringField(line7, "备注", "Remark_");
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The saved column layout is loaded under "FrmTranDB", the same owner name
                // setExecuteCustomGrid edits. The five listed fields are the optional columns, and
                // the last argument is true only when the search returned rows.
                gcm.loadFromMongo(FrmTranDB.class.getSimpleName(), items, grid.dataSet().size() > 0);
                grid.setBeforeOutput(line -> {
                    // Sub-lines are told apart by the text of their field list. PayRemark_ must be
                    // tested first because "PayRemark_" also contains "Remark_"; in the other
                    // order the internal-remark line would follow Remark_ instead. A line with
                    // neither name is taken as the sign-off line and is shown only when
                    // CheckRecord is non-empty.
                    if (line.getFields().toString().contains("PayRemark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("PayRemark_")));
                    } else if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // i starts at 2 and grows by one for each hidden column definition. The
                // internal-remark cell then spans the master field count minus i. Example: 15
                // master fields and 2 hidden definitions give i = 4 and a span of 11. The remark
                // and sign-off cells span the full count.
                int i = 2;
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible())
                        i++;
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 搜集最后资料
            double TOriAmount = 0;
            double TSumNum = 0;
            // Totals run over every returned row from the first record. With no rows both stay 0.
            dataOut.first();
            while (dataOut.fetch()) {
                TOriAmount += dataOut.getDouble("TOriAmount_");
                TSumNum += dataOut.getDouble("SumNum_");
            }
            // 显示尾部资料
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 使用说明
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("委外采购订单用于对供应商委外所需商品");
            // 功能选单
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("委外明细变更查询").setSite("FrmTranDB.purLog");
            section1.addUrl().setName("委外进度查询").setSite("FrmOutPlan");
            if (!getClient().isPhone()) {
                section1.addUrl().setName("表格自定义").setSite("FrmTranDB.setExecuteCustomGrid");
            }
            Plugins.attachMenu(this, section1, "execute");

            // 数据汇总
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            if (showInUP) {
                new StrongItem(section2).setName("总额").setValue(TOriAmount);
            }
            new StrongItem(section2).setName("总数量").setValue(TSumNum);
            // A message left here by appendHead on failure is shown once and then cleared, so
            // reloading the list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the column customisation page for the list grid. Its owner "FrmTranDB" matches the key
     * execute passes to loadFromMongo.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("FrmTranDB", "委外采购订单");
        page.setOwnerPage("FrmTranDB");
        page.setAction("FrmTranDB.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 增加委外单据时的条件设置
    public IPage appendStep1() {
        // Stores the user's local default incoming warehouse for appendHead, which falls back to
        // the company default warehouse when this value is empty.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // Configures the shared supplier picker: its selection target is appendHead, its previous
        // page is the list, and its title is set here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranDB.appendHead");
            buff.setValue("proirPage", "FrmTranDB");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 增加委外单头
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        // Creates a new DB header from the values buffered under "FrmTranDB.appendHead" and saves
        // it through TAppTranDA.append. The result redirects to the list with a message, or to the
        // new order's edit page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.appendHead");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB")) {
            // corpCode is present only when a related company is used. It is written to
            // CostCorpNo_ even when empty.
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode"); // 使用关联公司时有此参数
            // The user's local warehouse wins when set. For example, localWH "" falls back to
            // DefaultCWCode, while localWH "W2" keeps "W2".
            String whCode = "".equals(localWH) ? DefaultCWCode.getString(this) : localWH;
            // 创建单头记录
            DataRow head = new DataRow();
            head.setValue("WHCode_", whCode);
            head.setValue("RecCode_", supCode);
            head.setValue("SupCode_", supCode);
            head.setValue("PayType_", 1);
            // 启用多币别时取供应商的币别，否则使用默认币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                head.setValue("Currency_", supInfo.getCurrency_());
            } else
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            // The exchange rate is the currency header's NewRate_. When no header exists for that
            // code it is 1.0.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("CostCorpNo_", corpCode);
            head.setValue("TB_", TBType.DB.name());
            // The new header starts as a draft: status 0, no tax, the current user as salesperson,
            // today's date, not final, not received by the supplier and no reconciliation
            // document.
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("SalesCode_", getUserCode());
            // 加入系统日期
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false); // 加入未结案的标识
            head.setValue("IsReturn_", false); // 供应商接收
            // 是否产生对帐单据
            head.setValue("MakeToDA_", false);
            // 开始创建单据
            ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(this, head);
            // On failure the message goes to the list page's buffer, because the redirect target
            // is the list. On success the new number comes from the returned head and is passed to
            // modify in the query.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranDB");
            }
            // 返回后续处理页
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s", tbNo));
        }
    }

    // 修改委外单身资料
    public IPage modify()
            throws WorkingException, ServiceExecuteException, DataValidateException {
        // Shows one order for editing or viewing. It downloads the order, applies any status
        // button pressed on this submit, downloads again, then builds header fields, a detail
        // grid, totals, menus and print links. Which buttons and editable cells appear depends on
        // the stored status.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB", "委外采购订单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify")) {
            // js脚本
            jspPage.addScriptCode(html -> {
                // Puts the supplier quotation grade flag and the unit-price decimal count (read
                // for TBType.DA) into global values for the page scripts.
                boolean supply = SupplyQuotationGrade.isOn(this);
                html.println("Application.SupplyQuotationGrade=%s;", supply);
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.DA));
            });

            // Every later service call uses this number, so an empty value ends the page with an
            // error before anything is downloaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 商品快递
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);

            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的委外单单号！");
                return jspPage;
            }

            // 产生查询界面
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The header is edited in a horizontal search form whose id the page also uses while
            // waiting on submits.
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The first download supplies the head Currency_ for the decimal lookup, the Status_
            // that chooses the revoke button's value, and the service id and export key used later
            // for printing.
            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            dataOut.first();
            // 条件1：单据状态
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "委外单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
            new CodeNameField(search, "收款供应商", "SupCode_").setNameField("SupName_").setReadonly(true);
            new CodeNameField(search, "发货单位", "RecCode_").setNameField("RecName_").setReadonly(true)
                    .setDialog(DialogConfig.showSupDialog());
            // 业务员
            new CodeNameField(search, "经办人员", "SalesCode_").setNameField("SalesName").setReadonly(true)
                    .setDialog(DialogConfig.showsalesmanDialog());
            // A ShowInUP value of 0 hides all header amounts. Otherwise multi-currency adds
            // currency, rate and original amount, plus hidden default-currency and decimal-place
            // values for the client scripts.
            if (ShowInUP.val(this) != 0) {
                new DoubleField(search, "订单金额", "TOriAmount_").setReadonly(true);
                if (multiQuote)
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new StringField(search, "母币", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                    // 取得原币的取位
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // Point1_ is the order currency's decimal places and Point2_ the default
                    // currency's. Each is 0 when no currency header is found.
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    // 取得母币的取位
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }
            } else {
                // With amounts hidden, the currency codes still go to the page as hidden fields.
                new StringField(search, "币别", "Currency_").setHidden(true);
                new StringField(search, "母币", "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
            }
            new StringField(search, "存储仓别", "WHCode_").setReadonly(true)
                    .setDialog(DialogConfig.showPartStockDialog());
            new DateField(search, "订单交期", "ReceiveDate_").setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
            new StringField(search, "订单备注", "Remark_");
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            // 额外选项
            new ExpendField(search, "其他内容", "other");
            new DoubleField(search.getExpender(), "税金", "Tax_");
            // 最后更新的人员
            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            // 建档人员
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);
            // 按钮
            // bt0保存，仅单据为未生效状态时显示
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Save is a plain button: saveTran posts the grid to saveData instead of submitting
            // this form.
            bt0.setType("button").setOnclick("saveTran('FrmTranDB.saveData',this)");
            // bt1生效，仅单据为未生效状态时显示
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            // bt2作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // bt3：撤销
            ButtonField bt3;
            // While the order is at status 2, revoke carries "2", which the submit handler routes
            // to updateFlowH_B. In any other status it carries "0".
            if (dataOut.head().getInt("Status_") == 2)
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            else
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button, or null when none was pressed. The button's data
            // is the requested status as text and is parsed as an integer.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // A requested status of 2 calls updateFlowH_B with only the order number. Success
                // or failure is shown as a message on this same response.
                if (updateStatus == 2) { // 送签
                    ServiceSign svr2 = TradeServices.TAppTranDA.updateFlowH_B.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (svr2.isFail())
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                    else
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));

                } else {
                    // Any other status goes to update_status. A WorkFlow_ value in the result
                    // means the change was sent for signing: the message is buffered and the page
                    // redirects to itself so it reloads from stored data.
                    ServiceSign svr2 = TradeServices.TAppTranDA.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr2.isFail())
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                    else {
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // On a plain change, the new status is copied into the first
                            // download's head. The re-download below replaces that data set in any
                            // case.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 重读明细资料
            ServiceSign svr3 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // The order is read again after any status change, so the header, buttons and grid
            // reflect what the service stored.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            boolean purFrontTag = dataOut.head().getBoolean("PurFrontTag"); // 是否为系统自动产生
            boolean cwctrl = EnableTranDetailCW.isOn(this); // 开启仓别控制

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/TFrmTranDA_modify-3.js");
            // 以下为动态产生的脚本
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s,%s);", status, purFrontTag);
                html.println("trPosition();"); // 在瀏覽器尺寸改變時重新排列表格内容
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden markup for the sign-off remark dialog. Its confirm button calls submitCheck
            // with the check action.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranDB.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 电子签核流程提示  手机版本
            IPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (flowPage != null)
                return flowPage;

            // 根据单据状态显示不同的标题，并决定不同结构的按钮是否显示
            if (status == 0) {
                header.setPageTitle("修改委外单");
                search.getButtons().remove(bt3);
            } else { // status不为0时，不显示按钮
                header.setPageTitle("查看委外单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // 产生Grid形式
            UIForm acform = new UIForm(jspPage.getContent());
            // This form posts to deleteBody. The four hidden fields feed the sign-off parameters
            // (isAgree, flowRemark, flowIt, flowTBNo) that check reads.
            acform.setId("deleteBody");
            acform.setAction("FrmTranDB.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all detail lines of an order on one page.
            grid.getPages().setPageSize(10000);
            // 序号
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            // 商品编号
            AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            if (CorpConfig.showPartImage(this)) {
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else
                        html.print("");
                });
            }

            // 商品名称 规格
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            // 单位
            StringField col11 = new StringField(grid, "单位", "Unit_", 3);
            col11.setAlign("center");
            // 仓别
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
            // 仓别查询链接
            col2.setOnclick("selectCWCode(this)");
            col2.getEditor().getDataField().add("PartCode_");
            // The warehouse cell is editable only on drafts. Its lookup also sends PartCode_, and
            // a width of 0 hides the column unless detail-warehouse control is enabled.
            col2.setReadonly(status != 0);
            if (cwctrl) {
            } else {
                col2.setWidth(0);
            }
            // 包装量
            DoubleField col10 = new DoubleField(grid, "包装量", "Rate1_", 3);
            boolean showNum1 = EnablePackageNumInput.isOn(this);

            // 件数
            DoubleField col3 = new DoubleField(grid, "件数", "Num1_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            // The package count is editable only on drafts and only when package-count input is
            // enabled.
            col3.setReadonly((status != 0) || !showNum1);
            // 数量
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);

            // 材料用量
            AbstractField col23 = null;
            AbstractField col24 = null;
            // Only for the two listed company numbers are material-use and order-quantity columns
            // added. The phone layout below repeats the same check before placing them.
            if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                col23 = new StringField(grid, "材料用量", "UseNum", 3);
                col24 = new StringField(grid, "订单数量", "MakeNum", 3);
            }

            // 标准售价
            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            // 折扣
            DoubleField col7 = new DoubleField(grid, "折数", "Discount_", 3);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);
            col7.setFormat("0.##");
            // 实价
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0);
            // 金额
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // Only for company "224023" is the amount cell editable. saveData matches this by not
            // recomputing OriAmount_ for that company.
            if ("224023".equals(getCorpNo())) {
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(status != 0);
            }
            // 赠品标识
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);
            // 包装单位
            StringField col20 = new StringField(grid, "包装单位", "Unit1_", 3);
            col20.setAlign("center");
            // 包装单价
            DoubleField col21 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
            col21.getEditor().setOnUpdate("onGridEdit()");
            col21.setReadonly(status != 0);
            // 包装金额
            DoubleField col22 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
            // Without multi-unit quoting the package unit, price and amount columns get width 0.
            if (!multiQuote) {
                col20.setWidth(0);
                col21.setWidth(0);
                col22.setWidth(0);
            }
            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            // The empty first cell leaves room so the remark cell below can span the rest of the
            // row.
            new StringField(line1, "", "").createText((record, html) -> {

            });
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);

            // 以下为附加栏位
            // 商品编号
            new StringField(grid.getExpender(), "商品编号", "PartCode_", 4);
            // 订购多少
            new DoubleField(grid.getExpender(), "请购数量", "ReqNum_", 4);
            // 赠品
            new DoubleField(grid.getExpender(), "赠品数量", "SpareNum_", 4);
            // 已送货数量
            new DoubleField(grid.getExpender(), "已送数量", "InNum_", 4);
            // 已送赠品
            new DoubleField(grid.getExpender(), "已送赠品", "SpareIn_", 4);
            // 期望交期
            AbstractField col16 = new StringField(grid.getExpender(), "期望交期", "ReceiveDate_");
            col16.createText((record, html) -> {
                html.print(record.getFastDate("ReceiveDate_").getDate());
            });
            // 审核状态
            AbstractField col17 = new StringField(grid.getExpender(), "审核状态", "Approval_", 4);
            col17.createText((record, html) -> {
                if (record.getBoolean("Approval_"))
                    html.print("已审核");
                else
                    html.print("未审核");
            });
            // 是否结案
            RadioField col19 = new RadioField(grid.getExpender(), "结案否", "Finish_", 4);
            col19.add("未完成", "已完成", "已结案");
            // 备注
            new StringField(grid.getExpender(), "备注", "Remark_", 4);

            // 操作
            OperaField opera = new OperaField(grid);
            opera.setName("查看").setWidth(3).setField("opera");
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranDB.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
            }

            if (status == 0) { // 删除
                OperaField fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除");
                fdDelete.setShortName("").createUrl((record, url) -> {
                    // Delete is a script link that passes deleteBody and the line's It_ to
                    // deleteAlter.
                    url.setSite(String.format("javascript:deleteAlter('FrmTranDB.deleteBody',%s)", record.getInt("It_")));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdDelete);
                }
            }

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("").createUrl((record, url) -> {
                String tmp = String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo());
                url.setSite(tmp);
            });

            // 更多按钮
            ExpendField expend = new ExpendField(grid, "更多", "expend", 3);
            expend.setShortName("");
            // 备注总共占满一行
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            ReportOptions app = new ReportOptions(this);
            boolean notShowInUP = app.getShowInUP() == TUserUPControl.upHide;

            if (getClient().isPhone()) {
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo()))
                    grid.addLine().addItem(col23, col24).setTable(true);
            }

            // Two independent settings hide prices: this report option (upHide) and the ShowInUP
            // value handled below. Either one can zero the price column widths.
            if (notShowInUP) {
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
                col21.setWidth(0);
                col22.setWidth(0);
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col8, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(col9, col2).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col14);
                // On desktop the remark sub-line is hidden when empty. The column layout is stored
                // under "FrmTranDB.modify", the owner setCustomGrid edits, and the last argument
                // is true only for drafts.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(FrmTranDB.class.getSimpleName() + ".modify", items, status == 0);
            }

            // 处理单价、金额
            switch (ShowInUP.val(this)) {
                case 0 -> {
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                    col8.setWidth(0);
                    col21.setWidth(0);
                    col22.setWidth(0);
                }
                case 1 -> {
                    col5.setReadonly(true);
                    col6.setReadonly(true);
                    col7.setReadonly(true);
                    col8.setReadonly(true);
                    col21.setReadonly(true);
                    col22.setReadonly(true);
                }
                default -> {

                }
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();

            // 显示尾部资料
            UIToolbar toolbar = jspPage.getToolBar(this);

            // 使用说明
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("委外采购订单是向供应商委外所需货物，若订单交期显示为红色，则表示此单中有商品的委外前置天数加上单据日期，小于订单交期");

            // 数据汇总
            if (dataOut.size() > 0) {
                // Quantity is summed over the detail rows. The amount total is taken from the
                // head's TOriAmount_, not summed here, and is shown only when ShowInUP is not 0.
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");

                double sumNum = 0;
                while (dataOut.fetch()) {
                    sumNum += dataOut.getDouble("Num_");
                }
                // 数量汇总
                new StrongItem(section3).setName("数量汇总").setValue(sumNum).setId("totalNum");
                if (ShowInUP.val(this) != 0) {
                    // 金额汇总
                    new StrongItem(section3).setName("金额汇总").setValue(dataOut.head().getDouble("TOriAmount_"))
                            .setId("totalAmount");
                }
            }

            // 操作选单
            initLinkOpera(toolbar, dataOut);

            // 依据不同权限显示不同的选单
            String flowIt = getRequest().getParameter("flowIt");
            // 送签
            if (status == 2) {
                // For status 2, the signature script and workflow buttons are added. The buttons
                // post to check, and flowIt is taken from the request.
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranDB.check");
            }
            // Menus and the print link appear only when the order has detail rows.
            if (dataOut.size() > 0) {
                UISheetUrl section = new UISheetUrl(toolbar);
                // Material analysis is offered only for effective orders without a MakeNo_. It
                // passes the order's ManageNo_ as tbNo.
                if (status == 1 && Utils.isEmpty(dataOut.head().getString("MakeNo_"))) {
                    UrlRecord url = section.addUrl();
                    url.setName("物料分析");
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", dataOut.head().getString("ManageNo_"));
                }
                UrlRecord url = section.addUrl();
                url.setName("委外采购审核");
                url.setSite("FrmApprovalDB");
                // 打印
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("打印报表");

                // 打印
                ExportFile export = new ExportFile(svr1.id(), svr1.getExportKey());
                UrlRecord tmpurl = section2.addUrl();
                tmpurl.setName("打印委外采购报表");
                tmpurl.setSite("FrmTranDB.sendPrint");
                tmpurl.putParam("service", export.getService());
                tmpurl.putParam("key", export.getKey());
                tmpurl.putParam("tbNo", tbNo);
                tmpurl.putParam("status", String.valueOf(status));
                tmpurl.putParam("final", String.valueOf(dataOut.head().getBoolean("Final_")));
                tmpurl.putParam("class", "TExportTranDA");// 打印所需参数
                tmpurl.putParam("printClassName", "TRptTranDA");// 打印所需参数
                tmpurl.putParam("type", "CWOD");// 打印所需参数

                Plugins.attachPrint(this, section2, tbNo, export, String.valueOf(status), "modify");
            }
            // 记录商品快递
            DataRow head = dataOut.head();
            // A draft is written to the shopping record with its line count. Any other status
            // removes that record.
            if (head.getInt("Status_") == 0) {
                shop.write(TBType.DB, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DB, tbNo);
            }
            // 缓存供应商代码
            buff.setValue("supCode", head.getString("SupCode_"));
            // Messages buffered by the actions this page links to are shown once here and then
            // cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the per-status action menu to the edit page's toolbar. Only drafts (0) and orders in
     * signing (2) get entries.
     */
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut) throws WorkingException, ServiceExecuteException {
        // 功能选单
        DataRow head = dataOut.head();
        int status = head.getInt("Status_");
        String tbNo = head.getString("TBNo_");

        UISheetUrl section = new UISheetUrl(toolbar);
        // 未生效状态
        if (status == 0) {
            section.addUrl().setName("从生产订单导入").setSite("FrmTranDB.searchMKToDA")
                    .putParam("supCode", head.getString("SupCode_"));
            section.addUrl().setName("更换供应商").setSite("FrmTranDB.replaceStep1")
                    .setTitle("只更换供应商单据其他资料不变");
            section.addUrl().setName("更新商品单价").setSite("FrmTranDB.updateOriUP");
            if (!getClient().isPhone()) {
                section.addUrl().setName("表格自定义").setSite("FrmTranDB.setCustomGrid");
            }
        }
        // 签核状态
        if (status == 2) {
            // For orders in signing, the link opens the sign-off record through the page script
            // with the order number.
            section.addUrl().setName("查看签核记录").setSite(
                    String.format("javascript:showFlowRecord('%s')", tbNo));
        }
    }

    /**
     * Opens column customisation for the detail grid. Owner "FrmTranDB.modify" matches the key
     * modify passes to loadFromMongo.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("FrmTranDB", "委外采购订单");
        page.addMenuPath("FrmTranDB.modify", "修改委外采购订单");
        page.setOwnerPage("FrmTranDB.modify");
        page.setAction("FrmTranDB.setCustomGrid");
        page.call();
        return page;
    }

    // 保存单据
    public Object saveData() throws IOException {
        // Saves the edit grid. It merges the client's JSON "data" into a fresh download,
        // recomputes prices and amounts, and writes through TAppTranDA.modify. Errors before the
        // write are printed to the response directly and null is returned; after the write a
        // JsonPage carries the result.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo = dataSet.head().getString("TBNo_");
        // A missing number ends the save before any service call.
        if ("".equals(tbNo)) {
            rm.setMessage("单号不能为空");
            getResponse().getWriter().print(rm);
            return null;
        }
        ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            rm.setMessage(svr1.dataOut().message());
            getResponse().getWriter().print(rm);
            return null;
        }

        // 将来自客户端的update栏位更新至库中
        DataSet dataOut = svr1.dataOut();
        // The settings are read once and applied to every row in the loop.
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = dataOut.head().getString("Currency_");
        // 子表是否存在仓别资料
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 是否启用多单位报价机制
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 取得单价的小数位
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.DA);

        // 将master中需要更新的栏位设置更新值
        dataOut.head().copyValues(dataSet.head());
        // 要处理的欄位
        FieldDefs defs = new FieldDefs();
        // Only these nine fields are copied from each client row. Other stored detail fields keep
        // their values, and the warehouse is handled separately.
        String[] fields = new String[]{"It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Remark_", "IsFree_",
                "BoxOriUP_"};
        for (String code : Arrays.asList(fields))
            defs.add(code);

        // 批量更新
        dataSet.first();
        while (dataSet.fetch()) {
            // 先找到此欄的原始位置
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                // A line number not found in the stored order aborts the whole save, and nothing
                // is written.
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // 存在仓别的时候，单独处理仓别栏位
            if (cwctrl && dataSet.fields().exists("CWCode_")) {
                // CWCode_ is taken only when warehouse control is on and the client sent that
                // column.
                dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }

            // 对单价金额取位
            dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
            dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
            // 单据勾选赠品时，对单据中的货物全部设置为赠品。
            if (dataOut.getBoolean("IsFree_")) {
                // A gift line turns its whole quantity into spare quantity and clears both
                // amounts.
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                dataOut.setValue("OriAmount_", 0);
                dataOut.setValue("BoxOriAmount_", 0);
            } else {
                dataOut.setValue("SpareNum_", 0);
                if (isOrderMenu) {
                    // With multi-currency, amounts are formatted for the order currency. For
                    // company "224023", OriAmount_ keeps the value the client entered.
                    if (!"224023".equals(getCorpNo()))
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                    if (multiQuote) // 启用多单位报价功能
                        dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                } else {
                    // Without multi-currency, amounts are rounded to two decimals. Example: Num_ 3
                    // × OriUP_ 1.2345 = 3.7035, saved as 3.70.
                    if (!"224023".equals(getCorpNo()))
                        dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                    if (multiQuote) // 启用多单位报价功能
                        dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                }
            }
        }

        // 批量更新结束，写入至服务程序
        ServiceSign svr = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
        // The result flag is set only on success. A failed save still returns the service's
        // message.
        if(svr.isOk()){
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }else{
            rm.setMessage(svr.message());
        }
        return new JsonPage(this).setData(rm);
    }

    // 从生产订单制作
    public IPage searchMKToDA() {
        // Lists production-order lines that can be imported into the current order. Checked lines
        // are posted to mkAppendToDA, and its outcome is shown here through the buffered message.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB.modify", "修改委外采购订单");

        header.setPageTitle("从生产订单导入");
        // 显示尾部资料
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 使用说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择生产订单明细添加到委外单中");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.searchMKToDA")) {
            // The supplier code arrives as the import link's supCode parameter and is read
            // together with this page's buffer.
            String supCode = jspPage.getValue(buff, "supCode");// 供应商代码

            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/pur/TFrmTranDA_modify-3.js");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranDB.searchMKToDA").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchMKToDA_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchMKToDA_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")
                    .autofocus(true), "MaxRecord_"));
            // The result limit defaults to 500 and is bound to the search button block.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("订单单号", "TBNo_"));
            // The order number filter defaults to the pattern "MK*".
            search.dataRow().setValue("TBNo_", "MK*");
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog()).placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getString("库存状态", "StockStatus_").toMap("0", "全部显示").toMap("1", "库存充足").toMap("2", "库存不足"));
            search.dataRow().setValue("StockStatus_", "0");

            search.loadConfig(this); // 如果从未单据打开
            search.readAll(getRequest(), "submit");
            // 开始查询
            DataRow headIn = new DataRow();
            // The service receives every search value plus the supplier and the isMK flag.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("isMK", true);

            ServiceSign svr = TradeServices.TAppTranOD.Search_ODToDA.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 过滤库存
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // Filter 1 keeps lines whose Num_ is at most Stock_; filter 2 keeps the rest. Example:
            // Num_ 10 with Stock_ 8 is dropped by filter 1 and kept by filter 2. Filter 0 keeps
            // everything.
            if (!dataOut.eof() && stockStatus > 0) {
                while (dataOut.fetch()) {
                    if (stockStatus == 1) { // 过滤掉库存不足的数据
                        if (dataOut.getDouble("Num_") > dataOut.getDouble("Stock_"))
                            dataOut.delete();
                    } else { // 过滤掉库存充足的数據
                        if (dataOut.getDouble("Num_") <= dataOut.getDouble("Stock_"))
                            dataOut.delete();
                    }
                }
            }
            // 开始显示
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmTranDB.mkAppendToDA");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value is order number, line and suggested quantity joined by backticks,
            // e.g. "MK001`3`20". mkAppendToDA splits it back in that order.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"),
                        record.getString("It_"), record.getDouble("PurNum_"));
            });
            // 序号
            AbstractField it = new ItField(grid);
            // 订单编号
            TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
            // 订序
            AbstractField col2 = new StringField(grid, "订序", "It_", 3);
            // 交期
            AbstractField col3 = new DateField(grid, "计划交期", "OutDate_");
            // 商品名称
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            // 单位
            AbstractField col5 = new StringField(grid, "单位", "Unit_", 3);
            // 库存量
            AbstractField col6 = new DoubleField(grid, "库存量", "Stock_", 4);
            // 制单数量
            AbstractField col7 = new DoubleField(grid, "订单数量", "MakeNum_", 4);
            // 委外数量
            DoubleField col8 = new DoubleField(grid, "委外数量", "PurNum_", 4);
            // The outsourced quantity stays editable so the user can change it before the lines
            // are imported.
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit1()");
            // 已转委外数量
            AbstractField col9 = new DoubleField(grid, "已转委外数量", "DBNum_", 4);
            // 备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, "备注", "Remark_");
            // 生产订单备注占整行
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phones show the selection box with the item and stack the other values in pairs.
            // Desktop hides the remark sub-line when it is empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else { // 如果有输入备注，显示出来
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
            // 取出缓存消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 从生产订单制作委外单
    public IPage mkAppendToDA() throws IOException, WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // Adds the checked production-order lines to the order named in the modify buffer. A line
        // already taken from the same source line gets its quantity increased; otherwise a new
        // detail line is built. The order is then saved and the user is sent back to the import
        // page.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.searchMKToDA")) {
            // 取出选中要制成委外单的单号
            String[] tbNos = getRequest().getParameterValues("chkPartCode");
            // With nothing checked, a message is buffered and the page returns without loading the
            // order.
            if (tbNos == null) {
                buff.setValue("msg", "请选择要加入的订单明细！");
                return new RedirectPage(this, "FrmTranDB.searchMKToDA");
            }
            // The target order is the one the modify buffer names.
            String tbNoDA = buffModify.getString("tbNo");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 读取当前委外单
            ServiceSign svr2 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNoDA));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
                return new RedirectPage(this, "FrmTranDB.searchMKToDA");
            }
            DataSet dsDA = svr2.dataOut();
            String supCode = dsDA.head().getString("SupCode_");

            // The price helper is bound to the order's supplier. Each part is prepared before it
            // is priced.
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // isMK is set in the head sent to modify.
            dsDA.head().setValue("isMK", true);
            // The two arrays map position by position. Only InUP_ is renamed, becoming the
            // detail's OriUP_.
            String[] sourceFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "SpareNum_", "GoodUP_", "Discount_", "InUP_", "UPControl_", "Num_", "Remark_"};
            String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "Num_", "Remark_"};
            for (String tbNo : tbNos) {
                // A missing or unparsable quantity in the third part becomes 0.
                String[] arr = tbNo.split("`");
                double num = Utils.strToDoubleDef(arr[2], 0);
                ServiceSign svr = TradeServices.TAppTranOD.Search_ODToDA.callLocal(this,
                        DataRow.of("TBNo_", arr[0], "It_", arr[1], "SupCode_", supCode, "isMK", true));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranDB.searchMKToDA");
                }
                DataSet dsOD = svr.dataOut();
                // The part code is read from the current row of the service result.
                String partCode = dsOD.getString("PartCode_");
                price.prepare(partCode); // 取多个商品的价格
                // A line matches on part code, source order and source line. Its quantity grows by
                // the selected amount, and the source remark is appended with ";" unless already
                // contained. For example, "A" plus "B" gives "A;B".
                if (dsDA.locate("PartCode_;ODNo_;ODIt_", partCode, arr[0], arr[1])) { // 累计数量
                    dsDA.setValue("Num_", dsDA.getDouble("Num_") + num);
                    if (!dsDA.getString("Remark_").contains(dsOD.getString("Remark_")))
                        dsDA.setValue("Remark_", dsDA.getString("Remark_") + ";" + dsOD.getString("Remark_"));
                } else { // 新增一条记录
                    // A new line takes its record number as It_ and the header warehouse as
                    // CWCode_. Its delivery date is set three days ahead and it starts unapproved.
                    dsDA.append(); // 新增一条记录
                    dsDA.copyRecord(dsOD.current(), sourceFields, targetFields);
                    dsDA.setValue("It_", dsDA.recNo());
                    dsDA.setValue("CWCode_", dsDA.head().getString("WHCode_"));
                    dsDA.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));// 默认交货日期为当日加上3天
                    dsDA.setValue("Approval_", false);
                    // Example: with PurNum_ 50, a selected 30 is kept, while 80 is capped at 50. A
                    // selected 0 is kept as 0.
                    if (num == 0 || num < dsOD.getDouble("PurNum_")) {
                        dsDA.setValue("Num_", num);
                    } else {
                        dsDA.setValue("Num_", dsOD.getDouble("PurNum_"));
                    }
                    dsDA.setValue("ODNo_", arr[0]);
                    dsDA.setValue("ODIt_", arr[1]);

                    // 采购订单产生之后，应自动更新商品单价
                    if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                        // Price is the supplier quote for the quantity, then the base price, then
                        // the copied OriUP_. The result is formatted to at most four decimals.
                        double oriUP = 0;
                        oriUP = price.of(partCode).orGetCDPrice(dsDA.getDouble("Num_"), true).orGetBasePrice().orElse(dsDA.getDouble("OriUP_"));
                        double goodUP = dsDA.getDouble("GoodUP_");
                        dsDA.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                        // Example: OriUP_ 8 and GoodUP_ 10 give a discount of 0.8. If either is 0
                        // the discount is 1.
                        if (oriUP != 0 && goodUP != 0)
                            dsDA.setValue("Discount_", Utils.roundTo(oriUP / goodUP, -2));
                        else
                            dsDA.setValue("Discount_", 1);
                    }
                }
                // Runs for both matched and new lines. Example: Num_ 120 with Rate1_ 12 gives
                // Num1_ 10; Rate1_ 0 gives Num1_ = Num_.
                dsDA.setValue("Num1_", dsDA.getDouble("Rate1_") != 0 ? dsDA.getDouble("Num_") / dsDA.getDouble("Rate1_") : dsDA.getDouble("Num_"));
                // The amount is quantity times unit price and is not rounded here.
                dsDA.setValue("OriAmount_", dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_"));
            }
            // 写入并刷新数据
            ServiceSign svr = TradeServices.TAppTranDA.modify.callLocal(this, dsDA);
            // Success or failure is buffered for the import page, which the redirect shows.
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "添加成功");
            return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".searchMKToDA");
        }
    }

    // 删除委外明细
    public IPage deleteBody() {
        // Deletes the posted detail lines of the buffered order and answers with JSON instead of a
        // page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            // Every "it" value is located and removed, and unknown numbers are skipped. With no
            // "it" values the order is still saved unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it))
                        dataOut.delete();
                }
            }
            // The result flag is true in both cases; only the message tells success from failure.
            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else
                rm.setMessage("删除成功！");
            rm.setResult(true);
            return new JsonPage(this).setData(rm);
        }
    }

    // 查看或修改商品明细
    public IPage modifyBody() {
        // Edits a single detail line through BuildModifyRecord. The hooks below add the scripts,
        // fields, pre-save totals and help text, and build loads and saves through the download
        // and modify service names.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranDB.modify", "修改委外采购订单");
        header.setPageTitle("修改订单单身");

        // 是否允许输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 是否为外币单据
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 是否启用多单位报价方式
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 取得单价的小数位
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.DA);
        // Settings read above are captured by the anonymous hooks and used when build calls them.
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow record = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranDA_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Package rate, standard price, price decimals and status go to the
                    // line-editing script.
                    html.println("Application.Rate1_=%s;", record.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", record.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.print("page_main(%s);", record.getInt("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                // 如果是外币单据，取得原币的小数位数
                if (isOrderMenu) {
                    // 取得原币的取位
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // For foreign-currency orders, the order currency's decimal places go in a
                    // hidden field, or 0 when no currency header is found.
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }
                // 商品名称 规格
                new StringField(search, "品名规格", "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc))
                        descSpec += "，" + sepc;
                    html.println(descSpec);
                }).setReadonly(true);
                // 单位
                new StringField(search, "单位", "Unit_").setReadonly(true);
                // 仓别
                new StringField(search, "仓别", "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                // 包装量
                new StringField(search, "包装量", "Rate1_").setReadonly(true);
                // 件数
                new DoubleField(search, "件数", "Num1_").setOninput("Num1_oninput()").setOnclick("this.select()")
                        .setReadonly(!showNum1);
                // 数量
                AbstractField fdNum = new DoubleField(search, "数量", "Num_").setAutofocus(true)
                        .setOninput("Num_oninput()").setOnclick("this.select()");
                // 是否为赠品
                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                // 赠品数量
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);
                // 请购数量
                new DoubleField(search, "请购数量", "ReqNum_").setReadonly(true);
                // Discount and unit price are editable only when the report option is upReadWrite.
                // upHide hides the price fields entirely.
                ReportOptions app = new ReportOptions(jspPage.getForm());
                TUserUPControl showInUP = app.getShowInUP();
                //标准单价
                AbstractField fdGoodUP = new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                //折扣
                DoubleField fdDiscount = new DoubleField(search, "折数", "Discount_");
                fdDiscount.setOninput("Discount_oninput()");
                fdDiscount.setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                fdDiscount.setFormat("0.##");
                //单价
                AbstractField fdOriUP = new DoubleField(search, "单价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()")
                        .setReadonly(showInUP != TUserUPControl.upReadWrite);
                //金额
                AbstractField fdOriAmount = new DoubleField(search, "金额", "OriAmount_").setReadonly(true);

                // For company "131001" the quantity follows the same upReadWrite rule as prices.
                if ("131001".equals(FrmTranDB.this.getCorpNo())) {
                    fdNum.setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                if (multiQuote) {
                    // 包装单位
                    StringField fdUnit1 = new StringField(search, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);
                    // 包装单价
                    AbstractField fdBoxOriUP = new DoubleField(search, "包装单价", "BoxOriUP_").setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);
                    // 包装金额
                    AbstractField fdBoxOriAmount = new DoubleField(search, "包装金额", "BoxOriAmount_").setReadonly(true);
                    // The package price and amount are hidden under upHide as well.
                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }
                if (showInUP == TUserUPControl.upHide) {
                    fdGoodUP.setHidden(true);
                    fdOriUP.setHidden(true);
                    fdOriAmount.setHidden(true);
                    fdDiscount.setHidden(true);
                }
                // 备注
                new StringField(search, "备注", "Remark_");
                // 已送数量
                new DoubleField(search, "已送数量", "InNum_").setReadonly(true);
                // 已送赠品
                new DoubleField(search, "已送赠品", "SpareIn_").setReadonly(true);
                // 关联销货
                new StringField(search, "销售订单号", "ODNo_").setReadonly(true);
                new StringField(search, "订序", "ODIt_").setReadonly(true);
                // 是否结案
                StringField fdFinish = new StringField(search, "结案状态", "IsFinish");
                fdFinish.setReadonly(true);
                fdFinish.createText((rs, html) -> {
                    // Finish_ 0, 1 and 2 show as incomplete, complete and closed. Any other value
                    // is printed as its number.
                    int finish = rs.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            html.println("未完成");
                            break;
                        case 1:
                            html.println("已完成");
                            break;
                        case 2:
                            html.println("已结案");
                            break;
                        default:
                            html.println("" + finish);
                            break;
                    }
                });
                // 是否审核
                StringField fdApproval = new StringField(search, "审核状态", "IsApproval");
                fdApproval.createText((rs, html) -> {
                    if (rs.getBoolean("Approval_"))
                        html.print("已审核");
                    else
                        html.print("未审核");
                });
                fdApproval.setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before saving, the line amounts are summed into the head's Amount_. For example,
                // lines of 100 and 250.5 give 350.5.
                double TOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 使用说明
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine("请依实际情况填写");
                help.addLine("选择赠品则商品数量全部为赠品");
            }
        }.build(jspPage, this, FrmTranDB.class.getSimpleName(), "TAppTranDA.download", "TAppTranDA.modify");
    }

    public IPage contentDeleteBody() {
        // Deletes one detail line given by "it" from the buffered order and redirects back to
        // modify with a message.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
            }

            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // An unknown line number deletes nothing, but the order is still saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", "删除成功！");
        }
        return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
    }

    /** 以下函式供 FrmTranDB.modify 使用 */
    // 更换供应商第一步，更换前先进行选择
    public IPage replaceStep1() {
        // Configures the supplier picker to continue at replaceSup and to go back to the edit
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranDB.replaceSup");
            buff.setValue("proirPage", "FrmTranDB.modify");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 更换供应商第二步，将新的供应商设定好
    public IPage replaceSup() {
        // Replaces the supplier by voiding the current order and creating a copy under the new
        // supplier. An effective order is first set back to draft. Orders at other statuses are
        // left as they are, and the copy is still created.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify");
             TranDARecord oldObj = new TranDARecord(this);
             TranDARecord newObj = new TranDARecord(this)) {
            String supCode = jspPage.getValue(buff, "code"); // 新选定的供应商ID
            String oldTbNo = jspPage.getValue(buff, "tbNo"); // 旧委外单单号

            // 读取旧资料
            DataSet oldDs = oldObj.open(oldTbNo);
            // 若此单据已生效，则先将其更至未审核状态，然后作废
            if (oldDs.head().getInt("Status_") == 1) {
                // An effective order must return to draft before it can be voided. If that fails,
                // the message is buffered and nothing else changes.
                if (!oldObj.updateStatus(0)) {
                    buff.setValue("msg", oldObj.getMessage());
                    return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
                }
                // 重读资料
                oldDs.clear();
                // The old data is cleared and reopened so the status check below sees the draft
                // state.
                oldDs = oldObj.open(oldTbNo);
            }

            // 作废单据
            if (oldDs.head().getInt("Status_") == 0) {
                // Only a draft reaches this void step. If voiding fails, no new order is created.
                if (!oldObj.updateStatus(-1)) { // 作废旧订单
                    buff.setValue("msg", oldObj.getMessage());
                    return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
                }
            }

            // 新增一张单据
            DataSet newDs = newObj.dataSet;
            // The new head copies the old one, then takes the new supplier as both payer and
            // sender.
            newDs.head().copyValues(oldDs.head()); // 复制单头
            // 修改单头栏位
            newDs.head().setValue("RecCode_", supCode); // 发货单位
            newDs.head().setValue("SupCode_", supCode); // 供应商编号
            newDs.head().setValue("TBNo_", ""); // 生成空单号以使其自动产生新的单号

            // 复制单身
            newDs.appendDataSet(oldDs);
            // Detail lines are copied from the old order before append. On failure the user
            // returns to the old order with the message.
            if (!newObj.append()) {
                buff.setValue("msg", newObj.getMessage());
                return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
            }
            buff.setValue("msg", "供应商更换成功！");
            // Success opens the new order's number.
            return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s", newDs.head().getString("TBNo_")));
        }
    }

    // 将所有的单价更新一次
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        // Re-prices every line of the buffered order from the supplier's quotes. It recomputes
        // discount, amount and package amount, then saves through TAppTranDA.modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.modify")) {
            // The number is read straight from the modify buffer, so the refresh applies to the
            // order that buffer currently names.
            ServiceSign svr1 = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
            }
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this); // 启用多单位报价功能
            // 供应商报价读取类
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // 先进行预扫，取得多个商品的价格
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));
            // Every part is prepared in one pass before any line is priced.
            dataOut.first();
            // 重新读取单价
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                double oriUP;
                // Only a multi-currency order in a non-default currency uses quotes in that
                // currency. A quote of 0 keeps the line's existing price.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    // 更新原币单价
                    oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_"), true).get();
                    if (oriUP != 0) {
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    } else {
                        oriUP = ds.getDouble("OriUP_");
                    }
                    // The package price falls back to unit price × package rate. For example, 2 ×
                    // 12 gives 24.
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"), true)
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    // In the default currency the price chain is quote, base price, then the
                    // current price. The standard price comes from the helper's good price.
                    oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_"), true).orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_"), true)
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                }
                // Discount is the unit price over the standard price to two decimals, or 1 when
                // either is 0.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0)
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                else
                    ds.setValue("Discount_", 1);

                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                // Only non-gift quantity is charged. Example: Num_ 100, SpareNum_ 10 and unit
                // price 2.5 give 225.00.
                if (isOrderMenu)
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                else
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);

                // 启用多单位报价时处理方式
                if (multiQuote) {
                    // Any spare quantity clears the package amount. Otherwise it is package price
                    // times package count.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        } else {
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }
                }
            }
            ServiceSign svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", "单价更新成功！");
        }
        return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify");
    }

    // 貨品明细變更查詢
    public IPage purLog() {
        // Queries changes to outsourced order lines, with defaults the request or saved
        // configuration can override. The change source options come from TypeSet.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmTranDB.class.getSimpleName(),
                "委外采购订单");
        header.setPageTitle("委外采购明细变更查询");
        // 显示尾部资料
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 使用说明
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("委外采购明细变更查询");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranDB.purLog")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranDB.purLog").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_purLog_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_purLog_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString("委外单号", "TBNo_").autofocus(true));
            search.dataRow().setValue("TBNo_", "DB*");
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The date range defaults to the whole current month.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            Map<String, String> typeMap = TypeSet.getOutChangeSource();
            search.addBlock(formStyle.getString("变更来源", "Type_").toMap(typeMap));
            // The source defaults to the first key of the map, or "" when the map is empty.
            search.dataRow().setValue("Type_", typeMap.keySet().stream().findFirst().orElse(""));
            search.addBlock(formStyle.getCodeName("制单人员", "UpdateCode_", DialogConfig.showUserDialog())
                    .placeholder("请点击获取制单人员")).display(display);
            search.loadConfig(this); // 如果从未单据打开
            search.readAll(getRequest(), "submit");
            // 开始查询
            ServiceSign svr = TradeServices.TAppTranDA.search_PurLog.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 产生Grid形式
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            // 序号
            AbstractField it = new ItField(grid);
            // 委外单号
            TBLinkField col1 = new TBLinkField(grid, "委外单号", "TBNo_");
            // 管理编号
            AbstractField col10 = new StringField(grid, "管理编号", "ManageNo_", 5);
            // 变更类别
            RadioField col2 = new RadioField(grid, "来源", "Type_", 5);
            // The radio labels come from the same source map's values, in their iteration order.
            col2.add(TypeSet.getOutChangeSource().values().toArray(new String[] {}));
            // 商品编号
            AbstractField col3 = new StringField(grid, "商品编号", "PartCode_", 4);
            // 旧数量
            AbstractField col4 = new DoubleField(grid, "旧数量", "OldNum_", 4);
            // 新数量
            AbstractField col5 = new DoubleField(grid, "新数量", "NewNum_", 4);
            // 商品品名
            AbstractField col6 = new StringField(grid, "商品品名", "descSpec", 12).setShortName("");
            // Name and spec are joined with a comma and link to PartInfo for the part code,
            // opening in a new tab.
            col6.createText((record, html) -> {
                String descSpec = record.getString("Desc_");
                if (!"".equals(record.getString("Spec_")))
                    descSpec += "," + record.getString("Spec_");
                html.print(String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                        "PartInfo" + "?code=" + record.getString("PartCode_"), descSpec));
            });
            // 变更说明
            AbstractField col7 = new StringField(grid, "变更说明", "Log_", 12);
            // 更多按钮
            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            expender.createText((record, html) -> {
                // The toggle uses the grid's current record number to name the row to expand.
                String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>", grid.dataSet().recNo());
                html.print(url);
            });

            AbstractField col8 = new StringField(grid.getExpender(), "更新人员", "UpdateName_");
            AbstractField col9 = new StringField(grid.getExpender(), "更新时间", "UpdateDate_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6, expender);
                grid.addLine().addItem(col1, col10).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7);
                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    public IPage check() {
        // Handles a sign-off decision posted by the workflow buttons. Input errors and service
        // failures go back to the same order and flow line with a message; success sets work_flow_
        // and reopens the order.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranDB.class.getSimpleName() + ".modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 如果拒绝签核，但是没有填写代签备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // isAgree "0" means a refusal, which needs a remark.
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 生成服务端需要的Head资料
            DataSet dataIn = new DataSet();
            // The single row carries the order number and flow line.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree other than "0" counts as agreement. TB_ is the first two characters of
            // the number; for example, "DB0012" gives "DB".
            DataRow headIn = dataIn.head().setValue("IsAgree_", !("0".equals(isAgree))).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // 签核模块
            if (EnableWorkFlowSign.isOn(this)) {
                // 签核参数
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
                // With the sign module on, reusing a signature requires a number of days.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // With the sign module on, approving requires a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranDB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // The flag is left in the modify buffer, and the reopened page omits flowIt.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, FrmTranDB.class.getSimpleName() + ".modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage showFlowRecord() {
        // Shows the sign-off record of the order given by the "TBNo" parameter on a page with its
        // header hidden.
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        // A missing or empty number stops the page before any service call.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入订单单号！");
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        // An empty head means the order has no sign-off record.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        // 显示资料
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("委外单号：%s", tbNo));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        // The remark is passed through escapeHtml before it is shown.
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    /**
     * Null becomes "". "&" is replaced first so the entities added later are not escaped again.
     * For example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 打印委外单
    public IPage sendPrint() {
        // Checks whether the order may be printed, then fills the "FrmSendPrint" buffer with the
        // print command and export parameters and redirects there. Refusals go back to the order
        // with a message in the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranDB.modify?tbNo=%s", tbNo);
            // 以单据实际状态为准
            ServiceSign svrTran = TradeServices.TAppTranDA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svrTran.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        FrmTranDB.class.getSimpleName() + ".modify")) {
                    buff1.setValue("msg", svrTran.message());
                }
                return new RedirectPage(this, url);
            }
            // The status comes from a fresh download, not from the "status" link parameter.
            String status = String.valueOf(svrTran.dataOut().head().getInt("Status_"));
            // 未生效或签核中的单据，检查是否允许打印
            if ("0".equals(status) || "2".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        FrmTranDB.class.getSimpleName() + ".modify")) {
                    // Drafts and orders in signing are refused outright when report security is
                    // on.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }

                    // 检查未生效时是否允许打印
                    ServiceSign svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this,
                            DataRow.of("TB_", TBType.DB.name()));
                    if (svr.isFail()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    DataRow rs = svr.dataOut().head();
                    // Otherwise the DB option AllowDraftPrint_ decides.
                    if (!rs.getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // The buffer tells the print page what to print and where lastUrl should return.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.DB.name());
            buff.setValue("tableName", "PurH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name parameter is used as a key whose value is the type parameter.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            // 导出类需要的参数
            params.put("final", getRequest().getParameter("final"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Named calls are passed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
