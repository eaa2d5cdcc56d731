/*
 * Opens quick retail registration. execute stores a source marker, the default customer code and
 * the default VIP card number in the user's TFrmTranBE.modify buffer for the pages that follow. If
 * no default customer can be found, it leaves a message in the module menu buffer and redirects
 * there. It then searches the user's own documents with Status_ 0. If any exist, it lists them
 * with links to TFrmTranBE.modify and an add button that calls append; if none exist, it calls
 * append directly. append reads the customer code and card that execute stored, copies them into
 * the TFrmTranBE.appendHead buffer, writes a BE document marker through ShoppingImpl and redirects
 * to the barcode scan page.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.BEDefaultCusCode;
import site.obvoro.common.admin.options.user.BEUserDefaultCusCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "快速零售登记", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TEasyEnrollBE extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            try (MemoryBuffer easybuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "WebDefault.moduleMenu")) {
                buff.setValue("source", "easyEnrollBE");// 用于判断是还是从快速零售入口进入零售单据
                // The user-level default customer is tried first. The corp-wide default is
                // consulted only when the user value is exactly the empty string, so a null user
                // value skips the fallback and is caught by the check below.
                String cusCode = Application.getBean(BEUserDefaultCusCode.class).getValue(this);
                if ("".equals(cusCode)) {
                    cusCode = BEDefaultCusCode.getCusCode(this);
                }
                if (cusCode == null || "".equals(cusCode)) {
                    String inputUrl = "TFrmMyInputMode";// 员工默认客户参数
                    String optionUrl = "TFrmVineOptions.modify?code=BEDefaultCusCode";// 系统全局默认客户参数
                    // The message with links to the personal preference page and the system option
                    // page is stored under msg in the WebDefault.moduleMenu buffer, which is the
                    // page the redirect goes to.
                    easybuff.setValue("msg", String.format(
                            "您还未设置快速零售客户信息，请前往 <a href=%s>我的喜好</a> 或  <a href=%s>系统参数<a> 设置",
                            inputUrl, optionUrl));
                    return new RedirectPage(this, "WebDefault.moduleMenu").put("module", "TRetail");
                } else {
                    buff.setValue("cusCode", cusCode);
                }
                // Failing to get a default VIP card ends the flow with the service message shown
                // on an otherwise empty page, before any document search is made.
                ServiceSign vipCardSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
                if (vipCardSvr.isFail()) {
                    jspPage.setMessage(vipCardSvr.message());
                    return jspPage;
                } else {
                    // Only CardNo_ from the head of the result is kept, and append later copies it
                    // into the new document's head buffer as VipCard_.
                    buff.setValue("vipCard", vipCardSvr.dataOut().head().getString("CardNo_"));
                }
                // The search is limited to documents whose SalesCode_ is the current user and
                // whose Status_ is 0, which the code treats as unfinished drafts.
                ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this,
                        DataRow.of("SalesCode_", getUserCode(), "Status_", 0));

                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                int num = dataOut.size();
                // 查看是否存在未结案的草稿单
                if (num > 0) {
                    // 设置标题
                    UIHeader header = jspPage.getHeader();
                    header.setPageTitle("快速零售登记");

                    // 设置尾部按钮：增加按钮
                    UIFooter footer = jspPage.getFooter();
                    footer.addButton("增加", "TEasyEnrollBE.append");

                    // 创建工具栏
                    UIToolbar toolbar = jspPage.getToolBar(this);
                    // 创建帮助提示
                    UISheetHelp section1 = new UISheetHelp(toolbar);
                    // %d is filled with the number of draft rows found, for example 3 gives "您目前尚有
                    // 3 张草稿单未处理".
                    section1.addLine("您目前尚有 %d 张草稿单未处理", num);
                    section1.addLine("您可以选择以下单据继续作业，或者添加新的草稿单");
                    // The draft count is also kept in the module menu buffer next to the message
                    // key used above.
                    easybuff.setValue("num", num);
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    // 输出单据记录
                    ItField it = new ItField(grid);

                    TBLinkField col1 = new TBLinkField(grid, "零售单号", "TBNo_");
                    // An empty short name keeps this column without a label in the compact phone
                    // layout.
                    col1.setShortName("");

                    DateField col2 = new DateField(grid, "单据日期", "TBDate_");

                    CusField col3 = new CusField(grid, "客户", "CusCode_", "CusName");

                    // The four amount columns use width 4 and show the values as text as returned
                    // by the search.
                    StringField col4 = new StringField(grid, "总金额", "TOriAmount_", 4);

                    StringField col5 = new StringField(grid, "现金金额", "CashAmount_",
                            4);

                    StringField col6 = new StringField(grid, "刷卡金额", "BankAmount_",
                            4);

                    StringField col7 = new StringField(grid, "代收金额", "FastAmount_",
                            4);

                    OperaField opera = new OperaField(grid);
                    opera.setShortName("");
                    opera.setValue("选择");
                    // Each row's select link opens TFrmTranBE.modify with that row's TBNo_ as
                    // tbNo, so the user continues an existing draft instead of creating a new one.
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBE.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    // Line grouping is only arranged for phone clients. The first line holds the
                    // index, the document number link and the select action, and the later lines
                    // pair the other columns as table lines.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col1, opera);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                    }
                    return jspPage;
                }
            }
        }
        // This is reached only when the draft search returned no rows. Both buffers are closed by
        // then, so append opens the same buffer keys again and reads the values just stored.
        return this.append();
    }

    /**
     * 创建新的单据，并跳转到条码扫描界面
     *
     * @return 返回条码扫描界面
     */
    public IPage append() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            try (MemoryBuffer buffBE = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.appendHead")) {
                // cusCode and vipCard were written by execute, so reaching append without execute
                // running first for this user gives it whatever those buffer keys held before.
                String cusCode = jspPage.getValue(buff, "cusCode");
                String vipCard = jspPage.getValue(buff, "vipCard");
                // The head buffer uses its own key names, code and VipCard_, while the modify
                // buffer keeps cusCode.
                buffBE.setValue("code", cusCode);
                buffBE.setValue("VipCard_", vipCard);

                buff.setValue("cusCode", cusCode);

                // The ShoppingImpl bean is obtained with this form as its context before writing
                // the BE marker.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // 设置单据号
                shop.write(TBType.BE, "BE0000", 0);
                // 跳转到条码扫描页面
                return new RedirectPage(this, "TWebScanBarcode");
            }
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes such as append, which the footer button targets as TEasyEnrollBE.append,
        // are dispatched by callDefault.
        return super.callDefault(funcCode);
    }
}
