package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.ColumnDefine;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
	private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);

	@Autowired
	public CurrencyRate currencyRate;

	@Override
	public IPage execute() throws ServiceExecuteException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("销售单");

		UIFooter footer = jspPage.getFooter();
		PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
		if (ps.isAppend()) {
			footer.addButton("增加单据", "TFrmTranBC.appendStep1");
		}

		// 加载所有插件
		List<TFrmTranBC.TFrmTranBC_executeImpl> impls = PluginsFactory.getPluginsList(this, TFrmTranBC.TFrmTranBC_executeImpl.class);

		footer.addButton("合并打印", "javascript:mergePrint();");
		if (getClient().isPhone()) {
			impls.forEach(impl -> impl.execute_attachFooter(footer));
		}

		// 读取报表选项
		ReportOptions report = new ReportOptions(this);
		// Amount columns and totals are hidden only when the user's wholesale price control is set
		// to hide.
		boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {

			// 设置js文件、css文件
			jspPage.addScriptFile("js/ord/bc/TFrmTranBC.js");
			jspPage.addCssFile("css/FrmMyWorkFlow.css");
			jspPage.addScriptCode(code -> {
				code.println("trCheck();");
				code.println("clearNearHidden();");
				code.println("initTFrmTranBCForm();");
				code.println("setFocusSelect('TBNo_,SearchText_');");
				if (getClient().isPhone()) {
					code.println("initScrollBarHistory('main');");
				} else {
					code.println("initScrollBarHistory('content');");
				}
			});

			jspPage.appendContent(html -> {
				html.println("<div id='payRemark' style='display: none;'>");
				html.println("<div>");
				html.println("<input type='hidden' id='tbNo' name='tbNo'/>");
				html.println("<span style='vertical-align: top;'>内部备注：</span>");
				html.println("<textarea id='payRemark' name='payRemark' rows='4' cols='20'></textarea>");
				html.println("</div>");
				html.println("<div style='margin: 0.5em;'>");
				html.println("<p style='color:red;' id='payRemarkMsg'></p>");
				html.println("<button id='save'>确认</button>");
				html.println("</div>");
				html.println("</div>");
			});

			DataRow dataIn = new DataRow();
			dataIn.setValue("TBNo_", "BC*"); // 销售单号
			// These two corporations start the default date range one month back; everyone else
			// starts from today.
			if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
				// 默认查询一个月前起的单据
				dataIn.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
			} else {
				dataIn.setValue("TBDate_From", new FastDate()); // 单据日期
			}
			dataIn.setValue("TBDate_To", new FastDate());
			// Status -2 is the initial status filter passed to the search; the form may replace it
			// with the value the user chose.
			dataIn.setValue("Status_", "-2");
			dataIn.setValue("MaxRecord_", 500);
			VuiForm findForm = new VuiForm(jspPage.getContent());
			findForm.buffer(buff);
			findForm.dataRow(dataIn);
			findForm.strict(false);
			int defaultDisplay;
			if (isPhone()) {
				defaultDisplay = ViewDisplay.默认隐藏.ordinal();
				findForm.templateId(getId() + "_execute_search"); // 这里是搜索模板ID的命名，要在后台写对应的模板文件
			} else {
				defaultDisplay = ViewDisplay.选择显示.ordinal();
				findForm.templateId(getId() + "_execute_search_pc"); // 这里是搜索模板ID的命名，要在后台写对应的模板文件
			}
			SsrFormStyleDefault formStyle = findForm.defaultStyle();
			findForm.addBlock(formStyle.getString("销售单号", "TBNo_")).display(0);
			findForm.addBlock(formStyle.getDate("单号起始", "TBDate_From")).display(0);
			findForm.addBlock(formStyle.getDate("单号截止", "TBDate_To")).display(0);

			findForm.addBlock(formStyle.getString("订单/料号", "OrdNo_")).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())).display(defaultDisplay);
			// 出货单状态
			SsrBlock statusBlock = findForm.addBlock(StatusField.get("Status_"));
			statusBlock.display(defaultDisplay);
			boolean workflow = AdminServices.TAppTBOptions.workflowEnabled
					.callLocal(this, DataRow.of("tb", TBType.BC.name())).getHeadOutElseThrow()
					.getBoolean("WorkFlowEnabled_");
			// The sign-off status option appears in the status filter only when workflow is
			// enabled for BC documents. The call throws if the option service returns no head.
			if (workflow) {
				statusBlock.toMap("2", "签核状态");
			}
			findForm.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())).display(defaultDisplay);
			findForm.addBlock(formStyle.getString("发货仓别", "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(defaultDisplay);

			Map<String, String> sortSet = new LinkedHashMap<>();
			sortSet.put("0", "默认排序");
			sortSet.put("1", "金额升序");
			sortSet.put("2", "金额降序");
			sortSet.put("3", "收款类别升序");
			sortSet.put("4", "收款类别降序");
			findForm.addBlock(formStyle.getString("排序选择", "Index_").toMap(sortSet)).display(defaultDisplay);

			Map<String, String> statusMap = new LinkedHashMap<>();
			statusMap.put("-1", "所有备货状态");
			statusMap.put("0", "不需备货");
			statusMap.put("1", "待备货");
			statusMap.put("2", "备货中");
			statusMap.put("3", "备货完成");
			statusMap.put("4", "备货结案");

			// Plugin search blocks are inserted here, so they sit before the stock-status block
			// and the payment checkboxes.
			impls.forEach(impl -> impl.execute_attachSearch(findForm));

			findForm.addBlock(formStyle.getString("备货状态", "ScanStatus_").toMap(statusMap)).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("现金收款", "CashAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("企业代收", "FastAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("银行付款", "BankAmount_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("后付款", "NoPay_")).display(defaultDisplay);
			findForm.addBlock(
					formStyle.getBoolean("包含赠品", "IncludeSpare")).display(defaultDisplay);

			findForm.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

			// loadConfig runs after every block is added and readAll runs last, so saved settings
			// and request values fill in the complete form.
			findForm.loadConfig(this);

			findForm.readAll(getRequest(), "submit", "search");

			// The service input is copied from dataIn after readAll, so it carries the request
			// values, and the code rewrites below never change what the search form shows.
			DataRow headIn = new DataRow();
			headIn.copyValues(dataIn);

			// The search service receives payment filters as codes rather than booleans: NoPay_
			// becomes 0, CashAmount_ 1, FastAmount_ 2 and BankAmount_ 3. Unchecked boxes are left
			// as they came in.
			if (headIn.getBoolean("NoPay_")) {
				headIn.setValue("NoPay_", 0);
			}
			if (headIn.getBoolean("CashAmount_")) {
				headIn.setValue("CashAmount_", 1);
			}
			if (headIn.getBoolean("FastAmount_")) {
				headIn.setValue("FastAmount_", 2);
			}
			if (headIn.getBoolean("BankAmount_")) {
				headIn.setValue("BankAmount_", 3);
			}

			// On failure the page is returned with only the message; the list, toolbar and totals
			// are not built.
			ServiceSign callLocal = TradeServices.TAppTranBC.search.callLocal(this, headIn);
			if (callLocal.isFail()) {
				jspPage.setMessage(callLocal.message());
				return jspPage;
			}

			DataSet ds = callLocal.dataOut();
			if (getClient().isPhone()) {
				// Only the phone list is re-sorted, newest document number first; the PC grid
				// keeps the service order.
				ds.setSort(new String[]{"TBNo_ DESC"});
			}

			UIForm listForm = new UIForm(jspPage.getContent());
			listForm.setId("form2");
			listForm.addHidden("tbNos", "");
			listForm.setAction("TWebTranBCConfig.saveInspectionAll");
			if (getClient().isPhone()) {
				VuiChunk chunkBlock = new VuiChunk(listForm);
				chunkBlock.dataSet(ds);
				chunkBlock.strict(false);
				SsrBlockStyleDefault style = chunkBlock.defaultStyle();
				SsrChunkStyleCommon come = new SsrChunkStyleCommon();

				VuiBlock310101 block310101 = new VuiBlock310101(chunkBlock);

				// 选择框
				impls.forEach(impl -> impl.execute_appendPhoneSelect(block310101, style, ds));
				// Plugins normally supply the row checkbox; with no plugin loaded, a plain
				// row-number slot is used so the slot is never left empty.
				if (impls.isEmpty()) {
					block310101.slot0(style.getIt());
				}
				// 订单号
				block310101.slot1(
						come.getTBNo(
								ds,
								"",
								"TBNo_",
								"Status_",
								() -> {
									UrlRecord url = new UrlRecord();
									url.setSite("TFrmTranBC.modify").putParam("tbNo", ds.getString("TBNo_"));
									return url.getUrl();
								}
						)
				);
				// 内部备注
				block310101.slot2(
						come.getCustomString("", "opera",
								() -> String.format("<a href=\"javascript:void(0)\" onclick=\"javascript:updatePayRemark(this,'%s')\" data-value=\"%s\">内部备注</a>", ds.getString("TBNo_"), htmlAttr(ds.getString("PayRemark_")))
						)
				);
				// 客户简称
				VuiBlock1101 block1101 = new VuiBlock1101(chunkBlock);
				block1101.slot0(style.getRowString2("客户简称", "CusName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("CusInfo").putParam("code", ds.getString("CusCode_"))
									.putParam("url", this.getClass().getSimpleName());
							return url.getUrl();
						})
				);
				// 日期
				VuiBlock3201 block3201 = new VuiBlock3201(chunkBlock);
				block3201.slot0(style.getString2("出货日期", "TBDate_"));
				// 人员
				block3201.slot1(
						come.getCustomString("业务人员", "SalesName_",
								() -> {
									UrlRecord url = new UrlRecord();
									url.setSite("UserInfo").putParam("code", ds.getString("SalesCode_")).putParam("bgu", this.getClass().getSimpleName()).putParam("bgn", "销售单");
									return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), ds.getString("SalesName_"));
								}
						)
				);
				// 仓别
				block3201.slot2(style.getString2("仓别", "WHCode_"));
				// 印数
				VuiBlock3201 block3201_1 = new VuiBlock3201(chunkBlock);
				block3201_1.slot0(
						come.getCustomString("印数", "PrintTimes_", () -> ds.getDouble("PrintTimes_", -2) + "")
				);
				// 建档人员
				block3201_1.slot1(style.getString2("建档人员", "AppName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("UserInfo").putParam("code", ds.getString("AppUser_"))
									.putParam("bgu", this.getClass().getSimpleName())
									.putParam("bgn", "销售单");
							return url.getUrl();
						})
				);
				// 更新人员
				block3201_1.slot2(style.getString2("更新人员", "UpdateName").url(
						() -> {
							UrlRecord url = new UrlRecord();
							url.setSite("UserInfo").putParam("code", ds.getString("UpdateUser_"))
									.putParam("bgu", this.getClass().getSimpleName())
									.putParam("bgn", "销售单");
							return url.getUrl();
						})
				);
				// 税金
				VuiBlock3201 block3201_2 = new VuiBlock3201(chunkBlock);
				block3201_2.slot0(come.getCustomString("税金", "Tax_", () -> ds.getDouble("Tax_", -2) + ""));
				// The sorting-list status is shown on phone only for this corporation; the PC grid
				// always has the column.
				if ("131001".equals(getCorpNo())) {
					block3201_2.slot1(come.getCustomString("分拣单", "CWSortingCount_",
							() -> ds.getInt("CWSortingCount_") > 0 ? "已生成" : "未生成"
					));
				}
				// 总金额
				if (showWholesaleUP) {
					VuiBlock1101 block1101_1 = new VuiBlock1101(chunkBlock);
					block1101_1.slot0(
							come.getCustomRowString(
									"总金额",
									"TOriAmount_",
									() -> ds.getDouble("TOriAmount_", -2) + ""
							)
					);
				}
				if (allowViewProfit) {
					// 毛利
					VuiBlock1101 block1101_2 = new VuiBlock1101(chunkBlock);
					block1101_2.slot0(
							come.getCustomRowString(
									"毛利",
									"Profit_",
									() -> ds.getDouble("Profit_", -2) + ""
							)
					);
				}
				// 内部备注
				VuiBlock1101 block1101_3 = new VuiBlock1101(chunkBlock);
				block1101_3.slot0(style.getRowString2("企业内部备注", "PayRemark_")).setCssClass("payRemark");

			} else {
				DataGrid grid = new DataGrid(listForm);
				grid.setDataSet(ds);
				grid.setId("grid");
				// 选择
				AbstractField ids = null;
				ids = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
				// The checkbox value joins number, status and customer code with backticks; the
				// client script splits on that character, and the phone plugin default uses the
				// same format.
				ids.createText((ds1, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
						ds1.getString("TBNo_"), ds1.getInt("Status_"), ds1.getString("CusCode_")));

				new ItField(grid);
				// 单号
				AbstractField tbNoField = new TBNoField(grid, "销售单号", "TBNo_", "Status_").setShortName("");
				tbNoField.createUrl((ds1, url) -> {
					url.setSite("TFrmTranBC.modify").putParam("tbNo", ds1.getString("TBNo_"));
				});

				// 出货日期
				new DateField(grid, "出货日期", "TBDate_");

				// 客户代码
				AbstractField cusCode = new StringField(grid, "客户代码", "CusCode_", 4);
				// 客户简称
				CusField fd_CusName = new CusField(grid, "客户简称", "CusCode_", "CusName");
				fd_CusName.createUrl((ds1, url) -> {
					url.setSite("CusInfo").putParam("code", ds1.getString("CusCode_"))
							.putParam("url", this.getClass().getSimpleName());
				});

				// 收货客户
				AbstractField recCode = new CusField(grid, "收货客户", "RecCode_", "RecName");
				recCode.createUrl((ds1, url) -> {
					url.setSite("CusInfo").putParam("code", ds1.getString("RecCode_"))
							.putParam("url", this.getClass().getSimpleName());
				});

				// 业务人员
				AbstractField fd_SalesName = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
				fd_SalesName.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("SalesCode_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});

				// 仓别
				new StringField(grid, "仓别", "WHCode_", 4);

				// 总金额
				AbstractField fd_CashAmount = null;
				AbstractField fd_BankAmount = null;
				AbstractField fd_FastAmount = null;
				if (showWholesaleUP) {
					new DoubleField(grid, "总金额", "TOriAmount_", 4);
					fd_CashAmount = new DoubleField(grid, "现金", "CashAmount_", 3);
					fd_BankAmount = new DoubleField(grid, "刷卡", "BankAmount_", 3);
					fd_FastAmount = new DoubleField(grid, "代收", "FastAmount_", 3);
				}
				// 毛利
				if (allowViewProfit) {
					new DoubleField(grid, "毛利", "Profit_", 4);
				}
				// 税金
				new DoubleField(grid, "税金", "Tax_", 4);

				// 印数
				new DoubleField(grid, "印数", "PrintTimes_", 3);

				// 备货状态
				RadioField fd_ScanStatus = new RadioField(grid, "备货状态", "ScanStatus_", 4);
				fd_ScanStatus.add("不需备货", "待备货", "备货中", "备货完成", "备货结案");

				// 更新时间
				DateTimeField fd_UpdateTime = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
				// 分拣单
				AbstractField fdSortingCount = new StringField(grid, "分拣单", "CWSortingCount_", 4);
				fdSortingCount.createText(((dataSet, output) -> {
					if (dataSet.getInt("CWSortingCount_") > 0) {
						output.print("已生成");
					} else {
						output.print("未生成");
					}
				}));
				// 物流单号
				StringField fastMail = new StringField(grid, "物流单号", "FastMail_", 6);
				fastMail.createUrl((ds1, url) -> {
					url.setSite("https://www.baidu.com/s");
					url.putParam("wd", ds1.getString("FastMail_"));
					url.setTarget("_blank");
				});
				// 物流公司
				AbstractField logisticsName = new StringField(grid, "物流公司", "Logistics_", 4);
				// 管理编号
				AbstractField manageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
				// 合计数量
				AbstractField f_sumQty = new DoubleField(grid, "合计数量", "SumNum_", 4);
				// 建档人员
				UserField fd_AppName = new UserField(grid, "建档人员", "AppUser_", "AppName");
				fd_AppName.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("AppUser_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});
				// 更新人员
				UserField updateUser = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
				updateUser.createUrl((ds1, url) -> {
					url.setSite("UserInfo").putParam("code", ds1.getString("UpdateUser_"))
							.putParam("bgu", this.getClass().getSimpleName())
							.putParam("bgn", "销售单");
					url.setTarget("_blank");
				});
				AbstractGridLine comRemark = grid.getLine(1);
				new StringField(comRemark, "", "blank");
				StringField remark = new StringField(comRemark, "企业内部备注", "PayRemark_", 2);
				remark.setReadonly(false);

				AbstractGridLine bill = grid.getLine(2);
				new StringField(bill, "", "blank");
				new StringField(bill, "单据备注", "Remark_", 2).setReadonly(true);
				AbstractGridLine scheduleField = grid.getLine(3);
				new StringField(scheduleField, "", "blank");
				new StringField(scheduleField, "签核进度", "CheckRecord", 2).setReadonly(true);
				ButtonField updateBtn = new ButtonField(comRemark, "", "submit", "search");
				updateBtn.createText((dataSet, html) -> html.print("<button type='button' onclick=\"updateRemark(this,'%s')\">保存</button>", dataSet.getString("TBNo_")));
				// 操作
				OperaField fd_Opera = new OperaField(grid);
				fd_Opera.setWidth(5);
				fd_Opera.setField("opera2");
				fd_Opera.setShortName("");
				fd_Opera.createText((ds1, html) -> {
					// 企业内部备注
					String content = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">企业内部备注</a>", ds1.dataSet().recNo());
					html.print(content);
					if (ps.isPrint()) {
						html.print(" | ");

						// The service and key parameters are sent empty in this print URL.
						String url = String.format("TFrmTranBC.sendPrint?type=TranBC&tbNo=%s&status=%s&class=TExportTranBC&printClassName=TRptTranBC&service=%s&key=%s",
								ds1.getString("TBNo_"), ds1.getInt("Status_"), "", "");

						String tbNo = ds1.getString("TBNo_");
						int printimes = ds1.getInt("PrintTimes_");
						html.print("<a href=\"javascript:alertPrint(%d, '%s', '%s', true)\">",
								printimes, tbNo, url);
						html.print("<img src='%s'/>", ImageConfig.PRINT());
						html.print("</a>");
					}
				});

				List<AbstractField> showGrids = new ArrayList<AbstractField>();// 用于支持自取列显示
				showGrids.add(recCode);// 收货客户
				showGrids.add(fd_ScanStatus);// 备货状态
				showGrids.add(cusCode); // 客户代码
				showGrids.add(fd_UpdateTime); // 更新时间
				showGrids.add(fdSortingCount);// 分拣
				showGrids.add(fastMail);// 物流单号
				showGrids.add(logisticsName);
				showGrids.add(manageNo);
				showGrids.add(f_sumQty);
				showGrids.add(fd_AppName);// 建档人员
				showGrids.add(updateUser);// 更新人员

				// The payment columns exist only when wholesale prices are shown; outside this
				// branch the fields are null and must not be added to the custom column list.
				if (showWholesaleUP) {
					showGrids.add(fd_CashAmount);
					showGrids.add(fd_BankAmount);
					showGrids.add(fd_FastAmount);
				}

				GridColumnsManager gridColumnsManager = new GridColumnsManager(this, grid);
				// The last argument tells the column manager whether any rows came back, so an
				// empty result is loaded differently from a filled one.
				gridColumnsManager.loadFromMongo("TFrmTranBC", showGrids, grid.dataSet().size() > 0);

				// Each extra grid line is shown only when its text is non-empty. PayRemark_ is
				// tested before Remark_ because a field list naming PayRemark_ also contains the
				// text "Remark_"; reversing the checks would tie the internal-remark line to the
				// bill remark.
				grid.setBeforeOutput(t -> {
					if (t.getFields().toString().contains("PayRemark_")) {
						t.setVisible(!"".equals(t.dataSet().getString("PayRemark_")));
					} else if (t.getFields().toString().contains("Remark_")) {
						t.setVisible(!"".equals(t.dataSet().getString("Remark_")));
					} else {
						t.setVisible(!"".equals(t.dataSet().getString("CheckRecord")));
					}
				});
				int script = 2;
				for (ColumnDefine define : gridColumnsManager.getDefines()) {
					if (!define.isVisible()) {
						script += 1;
					}
				}
				// The master line has more fields than the remark row should span; 2 is subtracted
				// as a base and one more for each column the user hid, so with 20 master fields
				// and 3 hidden columns the remark cell spans 20 - 5 = 15.
				comRemark.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - script);
				bill.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
				scheduleField.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

				jspPage.add("grid", grid);
			}

			// 页末工具栏
			UIToolbar toolbar = jspPage.getToolBar(this);
			// 常用帮助
			PageHelp.get(toolbar, "TFrmTranBC");

			// 数据合计
			double total = 0.0d, profit = 0.0d, fdSumNum = 0.0d, fdTax = 0.0d;
			// The totals always cover every returned row, whatever sort the phone view applied; a
			// missing value counts as zero.
			for (ds.first(); ds.fetch(); ) {
				total += ds.getDouble("TOriAmount_");
				profit += ds.getDouble("Profit_");
				fdSumNum += ds.getDouble("SumNum_");
				fdTax += ds.getDouble("Tax_");
			}

			UISheetLine sumSheet = new UISheetLine(toolbar);
			sumSheet.setCaption("数据合计");
			if (showWholesaleUP) {
				new StrongItem(sumSheet).setName("总金额").setValue(total);
			}
			// Total profit needs the profit option and is also withheld for the corporations named
			// in that customer list.
			if (allowViewProfit && !CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
				new StrongItem(sumSheet).setName("总毛利").setValue(profit);
			}
			new StrongItem(sumSheet).setName("总数量").setValue(fdSumNum);
			new StrongItem(sumSheet).setName("总税金").setValue(fdTax);

			// 操作
			UISheetUrl sheetUrl = new UISheetUrl(toolbar);

			impls.forEach(impl -> impl.execute_attachSheetUrl(sheetUrl, this.getClient().isPhone()));
			sheetUrl.addUrl().setName("复查销售价").setSite("TFrmTranBC.checkBCUP");
			if (!this.getClient().isPhone())
				sheetUrl.addUrl().setName("表格自定义").setSite("TFrmTranBC.setExecuteCustomGrid");
			if ("194008".equals(getCorpNo()) && AllowViewProfit.isOn(this)) {
				sheetUrl.addUrl().setName("定制提成报表").setSite("TFrmTranBC.reportForm");
			}

			sheetUrl.addUrl().setName("销售数量明细变更查询").setSite("TFrmTranBC.saleLog");
			if (ps.isOutput()) {
				UISheetExportUrl sheetExportUrl = new UISheetExportUrl(toolbar);

				UrlRecord urlBatchModify = sheetExportUrl.addUrl();
				urlBatchModify.setName("导出所有的销售单明细").setSite("TFrmTranBC.exportDetail");
				// Both exports pass the search service id and its export key so the export runs
				// against the same query as this page.
				urlBatchModify.putParam("service", callLocal.id());
				urlBatchModify.putParam("exportKey", callLocal.getExportKey());

				UrlRecord urlLogisticModify = sheetExportUrl.addUrl();
				urlLogisticModify.setName("导出所有销售单清单").setSite("TFrmTranBC.exportList");
				urlLogisticModify.putParam("service", callLocal.id());
				urlLogisticModify.putParam("exportKey", callLocal.getExportKey());

				impls.forEach(impl -> impl.execute_attachExportSheetUrl(sheetExportUrl, callLocal));
			}

			// A message left in the user buffer by an earlier action is shown once and then
			// cleared, so it does not come back on reload.
			String err = jspPage.getValue(buff, "msg");
			if (!"".equals(err)) {
				jspPage.setMessage(err);
				buff.setValue("msg", "");
			}
		}

		return jspPage;
	}

	@SuppressWarnings("resource")
	public IPage exportDetail() throws WorkingException {
		return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranBC.getBatchExportData).export("TFrmTranBC",
				"TFrmTranBC.exportDetail");
	}

	@SuppressWarnings("resource")
	public IPage exportList() throws WorkingException {
		return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmTranBC.exportList");
	}

	@SuppressWarnings("resource")
	public IPage exportBC_131001() throws WorkingException, WorkingException {
		return new ExportExcelQueue(this).export("TFrmTranBC", "TFrm131001Export.exportBCProfit");
	}

	/**
	 * Escapes the five characters that can break out of an HTML attribute or element. The
	 * ampersand is replaced first so the entities added later are not escaped a second time. Null
	 * becomes an empty string.
	 */
	private static String htmlAttr(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Saves the internal remark and writes a success or failure ResultMessage to the response
	 * instead of returning a page.
	 */
	public void updataPayRemark() throws IOException {
		ResultMessage resultMessage = new ResultMessage();
		String tbNo = getRequest().getParameter("tbNo");
		String payRemark = getRequest().getParameter("payRemark");
		ServiceSign tSvr = TradeServices.TAppTranB1H.Updata_PayRemark
				.callLocal(this, DataRow.of("PayRemark_", payRemark, "TBNo_", tbNo));
		if (tSvr.isFail()) {
			resultMessage.setResult(false);
			resultMessage.setMessage(tSvr.message());
		} else {
			resultMessage.setResult(true);
			resultMessage.setMessage("保存成功！");
		}
		getResponse().getWriter().print(resultMessage);
	}

	/**
	 * Plugin hooks for the list page. Every method has a default, so a plugin overrides only the
	 * hooks it needs.
	 */
	public interface TFrmTranBC_executeImpl extends PluginsImpl {

		default void execute_attachSearch(VuiForm section) {

		}

		/**
		 * 手机端为页脚追加按钮
		 *
		 * @param footer 页脚部分
		 */
		default void execute_attachFooter(UIFooter footer) {

		}

		/**
		 * 手机端为数据明细设置选择框
		 *
		 * @param chunk      数据表单
		 * @param chunkStyle 样式
		 * @param dataOut    数据
		 */
		default void execute_appendPhoneSelect(VuiBlock310101 chunk, SsrBlockStyleDefault chunkStyle, DataSet dataOut) {
			chunk.slot0(
					chunkStyle.getCheckboxIt(
							"items",
							() -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("Status_"),
									dataOut.getString("CusCode_"))));
		}

		default void execute_attachSheetUrl(UISheetUrl sheetUrl, boolean isPhone) {

		}

		default void execute_attachExportSheetUrl(UISheetExportUrl urlBar, ServiceSign callLocal) {

		}
	}

	public interface TFrmTranBC_modifyImpl extends PluginsImpl {
		default void modify_attachPrint(UISheetUrl sheetUrl, String tbNo, ExportFile exportFile, String userPrintModel) {

		}

		default void modify_attachSheetUrl(UISheetUrl sheetUrl) {
		}
	}
}
