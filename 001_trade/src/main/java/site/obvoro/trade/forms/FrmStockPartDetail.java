/*
 * Builds a report of materials picked for production orders in one cost month. The main page fills
 * a search form and calls the trade service searchPartDetail with the form's row. It then renders
 * the result as stacked cards on phones or as a summed grid otherwise. Each grid row links to
 * detailBA, which turns the chosen month into a date range and lists the individual picking
 * records from searchBADetail. All pages open the same per-user memory buffer, and importPart uses
 * its "msg" key to hand a one-time message to the main page after redirecting.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the form under the management-report menu behind the acc.product.cost permission;
 * prototype scope gives each Spring lookup a fresh instance, so per-request page state is not
 * shared.
 */
@Webform(module = "McProduceCost", name = "订单领料汇总", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "王一", date = "2023-12-11")
public class FrmStockPartDetail extends CustomForm {

    /**
     * Entry page: it builds the header and toolbar, sets up the search form, queries the service,
     * then picks a phone or desktop layout for the same DataSet and adds totals, an export link
     * and any pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 获取url地址进行返回
        String srcUrl = this.getRequest().getParameter("url");
        UIHeader header = jspPage.getHeader();
        // A back link is added only when the url parameter is present and passes isLocalUrl, so an
        // outside address never becomes a header link.
        if(Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)){
            header.addLeftMenu(srcUrl, "返回上级页面");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看在制产品成本的明细记录");

        // The buffer is keyed by user code and form name, and detailBA and importPart open it with
        // the same key, so they share its values; try-with-resources closes it when the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmStockPartDetail").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("search_text_").maxRecord("maxRecord"));

            // 定义查询条件的显示方式及模板
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // On desktop the optional conditions become selectable instead of hidden, and a
            // separate template id keeps the phone and desktop search layouts configured apart.
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //成本年月
            search.addBlock(style.getDate("成本年月", "ym_").setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // Defaults the required cost month to the month before the current one in yyyyMM form;
            // it is set before loadConfig and readAll, so saved or submitted values can still
            // replace it.
            search.dataRow().setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // 订单单号
            search.addBlock(style.getString("订单单号", "tb_no_")).display(display);
            // 生产商品
            search.addBlock(style.getString("生产商品", "part_code_")).display(display);
            // 领料商品
            search.addBlock(style.getString("领料商品", "ba_code_")).display(display);

            // 最大行设置
            search.dataRow().setValue("maxRecord", 500);
            // Both calls come after every block and default is in place, so the form's row holds
            // the final conditions, including maxRecord of 500, when it is passed to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrStockInitCost.searchPartDetail.callLocal(this, search.dataRow());
            // On failure the page returns with only the service message, so no grid, totals or
            // export link are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The phone branch shows each record as a card of two-slot blocks, and the desktop
            // branch below shows the same DataSet as columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                // 成品信息
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("成本年月", "ym_"));
                block2.slot1(chunkCommonStyle.getTBLinkField("订单单号", "tb_no_", "it_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getString2("单位", "Unit_"));
                block3.slot1(chunkCommonStyle.getDescSpecField(dataOut, "ba_code_")
                        .descField("BADesc_")
                        .specField("BASpec_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("材料单位", "BAUnit_"));
                block4.slot1(chunkStyle.getRowNumber("预计生产数量", "make_num_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowNumber("本期入库数量", "in_num_"));
                block5.slot1(chunkStyle.getRowNumber("累计入库数量", "total_num_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber("期初领料数量", "init_ba_num_"));
                block6.slot1(chunkStyle.getRowNumber("期初领料金额", "init_ba_amount_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowNumber("本期领料数量", "ba_num_"));
                block7.slot1(chunkStyle.getRowNumber("本期领料金额", "amount_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowNumber("期末领料数量", "end_ba_num_"));
                block8.slot1(chunkStyle.getRowNumber("期末领料金额", "end_ba_amount_"));

                VuiBlock2101 block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowNumber("本期入库金额", "in_amount_"));
                // The stored closing status is shown through a three-entry label list instead of
                // its raw value.
                block9.slot1(chunkStyle.getRowNumber("结案状态", "finish_")
                        .toList("未完成", "已完成", "已结案"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                // A summed index column; further down, the quantity and amount columns also call
                // sum, which gives the desktop grid its own totals, while phones get totals from
                // the toolbar.
                grid.addBlock(FinanceTools.getIt().sum());
                // 成本年月
                grid.addBlock(gridStyle.getString("成本年月", "ym_", 5).align(AlginEnum.center));
                // 订单单号
                grid.addBlock(gridCommonStyle.getCustomString("订单单号", "tb_no_", ()-> FinanceTools.getTBNoLink(dataOut.getString("tb_no_"), dataOut.getString("it_")), 10));

                // 成品编号
                grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "成品", "part_code_"));
                // 单位
                grid.addBlock(gridStyle.getString("单位", "Unit_",4).align(AlginEnum.center));
                // 领料商品
                grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "材料", "ba_code_")
                        .setDescField("BADesc_")
                        .setSpecField("BASpec_"));
                // 材料单位
                grid.addBlock(gridStyle.getString("材料单位", "BAUnit_",4).align(AlginEnum.center));

                // 领料数量
                grid.addBlock(FinanceTools.getNumber("领料数量", "ba_num_", 4).sum());
                // 进货加权价
                grid.addBlock(FinanceTools.getNumber("进货加权价", "WAP_", 4));
                // 领料金额
                grid.addBlock(FinanceTools.getNumber("领料金额", "amount_", 4).sum());

                // Builds the detail link with exactly the four values detailBA rejects when empty:
                // order number, item, material code and cost month.
                grid.addBlock(gridCommonStyle.getCustomString("操作", "", () -> {
                    // 超链接细节
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmStockPartDetail.detailBA");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    url.putParam("it", dataOut.getString("it_"));
                    url.putParam("baCode", dataOut.getString("ba_code_"));
                    url.putParam("ym", dataOut.getString("ym_"));
                    return String.format("<a href='%s'>明细</a>",url.getUrl());
                }, 6));

                // Every grid template gets the configuration icon before loadConfig applies the
                // user's saved column setup.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Phones have no summed grid, so SumRecord totals the listed numeric fields across all
            // returned rows, and the toolbar shows the picked quantity and amount totals.
            if (this.getClient().isPhone()) {
                SumRecord sr = new SumRecord(dataOut);
                sr.addField(new String[]{
                        "init_ba_num_", "init_ba_amount_",
                        "ba_num_", "amount_",
                        "end_ba_num_", "end_ba_amount_",
                        "in_amount_"
                }).run();

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3).setName("领料数量").setValue(sr.getDouble("ba_num_"));
                new StrongItem(section3).setName("领料金额").setValue(sr.getDouble("amount_"));
            }

            // The export link carries the service id and export key from this query, so the export
            // can reproduce the same result set.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            section.addUrl().setSite("FrmStockPartDetail.exportList").setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows a message left in the buffer, for example by importPart, then clears it so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue with this form's name and the exportList path.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmStockPartDetail", "FrmStockPartDetail.exportList");
    }

    /**
     * Starts an import for one cost month and redirects back to the main page. The outcome is
     * passed on through the buffer's "msg" key, because the redirect drops any page-level message.
     */
    public IPage importPart(){
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartDetail")) {
            String ym = getRequest().getParameter("ym");

            // An empty month stops before the service call; the validation message still reaches
            // the user through the buffer.
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, "FrmStockPartDetail");
            }

            ServiceSign svr = TradeServices.SvrStockInitCost.importPart.callLocal(this, DataRow.of("ym_", ym));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // Success only means the service accepted the request; the import itself continues
                // in the background.
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            return new RedirectPage(this, "FrmStockPartDetail");
        }
    }

    /**
     * Lists the individual picking records behind one row of the main grid, limited to one order
     * item, one material and one cost month.
     */
    public IPage detailBA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("领料明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("领料明细列表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartDetail")) {
            // Each key is read through getValue with the shared buffer, using the same names that
            // the main grid's detail link puts in its URL.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String baCode = jspPage.getValue(buff, "baCode");
            String ym = jspPage.getValue(buff, "ym");

            // The checks run in order, so only the first missing value is reported, and nothing is
            // queried until all four are present.
            if(Utils.isEmpty(tbNo)){
                jspPage.setMessage("订单单号不允许为空！");
                return jspPage;
            }
            if(Utils.isEmpty(it)){
                jspPage.setMessage("订单单序不允许为空！");
                return jspPage;
            }
            if(Utils.isEmpty(baCode)){
                jspPage.setMessage("领料料号不允许为空！");
                return jspPage;
            }
            if(Utils.isEmpty(ym)){
                jspPage.setMessage("成本年月不允许为空！");
                return jspPage;
            }
            DataRow current = new DataRow();
            // The yyyyMM month becomes a range from the first day of the month to its last day;
            // the end value is converted to a plain date to match the yyyy-MM-dd field below.
            current.setValue("TBDate_From", new FastDate(ym).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ym).toMonthEof().toFastDate());
            current.setValue("TBNo_", tbNo);
            current.setValue("It_", it);
            // The order, item and material filters sit only in this row and have no form field, so
            // the user can change only the dates, picking number and department.
            current.setValue("ba_code_", baCode);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmStockPartDetail.detailBA");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(FrmStockPartDetail.class.getSimpleName() + "_execute");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 查询按钮
            search.addBlock(style.getSubmitButton());

            // The date fields and the picking number are fixed, so they stay visible in the search
            // bar, and the department lookup opens a dialog.
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getString("领料单号", "BANo_").autofocus(true)).fixed(search);
            // 部门查询
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", new String[]{"showDepartmentDialog"}));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service receives current, the row handed to the form, after readAll has run on
            // the form.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchBADetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();


            VuiGrid grid = new VuiGrid(jspPage.getContent());
            // Uses the same template id as the grid in execute.
            grid.templateId(this.getClass().getSimpleName() + "execute_grid");
            grid.dataSet(dataOut);
            SsrGridStyleDefault gridStyle = grid.defaultStyle();
            SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
            grid.addBlock(FinanceTools.getIt().sum());
            // 部门名称
            grid.addBlock(gridStyle.getString("部门名称", "DeptName_",4).align(AlginEnum.center));
            // 领料单号
            grid.addBlock(gridCommonStyle.getCustomString("领料单号", "TBNo_", ()-> FinanceTools.getTBNoLink(dataOut.getString("TBNo_"), dataOut.getString("It_")), 6));
            // 单据日期
            grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
            // 品名规格
            grid.addBlock(gridCommonStyle.getDescSpecField(dataOut, "品名规格", "part_code_"));
            // 单位
            grid.addBlock(gridStyle.getString("单位", "Unit_",3).align(AlginEnum.center));
            // 领料数量
            grid.addBlock(FinanceTools.getNumber("数量", "Num_", 4).sum());
            // The weighted purchase price column has no sum, since adding unit prices gives no
            // meaningful total.
            grid.addBlock(FinanceTools.getNumber("进货加权价", "InUP_", 4));
            // 领料金额
            grid.addBlock(FinanceTools.getNumber("金额", "Amount_", 4).sum());
            grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
            grid.loadConfig(this);


        }

        return jspPage;
    }

    /**
     * Dispatch by function id is left to CustomForm's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
