/*
 * Finds the bill number, bill type and print class in the FrmSendPrint buffer and its params JSON.
 * If an IRemotePrinter bean handles the print class, it streams that printer's data as a PDF.
 * Otherwise it lists one row for each bill and each layout of the type's report page, and each row
 * links to that layout method in a new window.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.reports.UpdateReportPrintTimes;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.IRemotePrinter;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * 发送单据打印：单据页面先在缓存 FrmSendPrint 中写入单别 tb、单号 tbNo、打印类别 printClassName、返回页面 lastUrl
 * 及 params（JSON：type、tbno、className、service、exportKey 等），再转向本页。
 * <p>
 * 本页是打印客户端（打印设备）的简单替身：此处没有打印设备，本页把 PDF 交给浏览器。有 IRemotePrinter 承接此打印类别时
 * （如 PrinterTRptTranBackOD 之于 TRptTranBackOD），直接输出其打印资料的 PDF 并记录打印次数；否则列出该单别报表页面
 * （Frm&lt;单别&gt;Report，如 FrmBCReport）的各打印格式，选定后由该报表页面输出单号 tbNo 的 PDF。
 */
@Webform(module = "TOrd", name = "发送打印", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws IOException, DocumentException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String text = buff.getString("params");
            // Empty params text is read as an empty object, so path lookups return "" instead of
            // failing.
            JsonNode params = new ObjectMapper().readTree("".equals(text) ? "{}" : text);
            String tbNo = buff.getString("tbNo");
            // The bill number comes from tbNo, then from tbNos, then from the params' tbno.
            if ("".equals(tbNo))
                tbNo = buff.getString("tbNos");
            if ("".equals(tbNo))
                tbNo = params.path("tbno").asText();
            String tb = buff.getString("tb");
            String type = params.path("type").asText();
            // Example: a params type of "TranBC" gives tb "BC" when no tb was stored.
            if ("".equals(tb) && type.startsWith("Tran"))
                tb = type.substring(4);

            // Takes the first IRemotePrinter bean found whose getRptClass equals the stored
            // printClassName.
            IRemotePrinter printer = Application.getContext().getBeansOfType(IRemotePrinter.class).values().stream()
                    .filter(item -> item.getRptClass().equals(buff.getString("printClassName"))).findFirst()
                    .orElse(null);
            if (printer != null) {
                print(printer, tbNo);
                // The PDF has already been written to the response, so no page is returned.
                return null;
            }

            UIHeader header = jspPage.getHeader();
            if (!"".equals(buff.getString("lastUrl")))
                header.addLeftMenu(buff.getString("lastUrl"), "返回");
            header.setPageTitle("打印单据");

            String reportId = String.format("Frm%sReport", tb);
            // Example: tb "BC" looks up "FrmBCReport". When that bean is missing or is not an
            // IForm, only a message is shown.
            if (!(Application.findBean(reportId) instanceof IForm)) {
                jspPage.setMessage(String.format("单别 %s 没有可选的打印格式", tb));
                return jspPage;
            }
            // 一次打印多张单据时 tbNo 以逗号分隔，每项可带有序号（单号`序号）
            List<String> bills = Arrays.stream(tbNo.split(",")).map(item -> item.split("`")[0]).distinct()
                    .collect(Collectors.toList());
            // Layouts are the public no-argument methods declared on the report class, other than
            // execute, sorted by name. For FrmBGReport these are its four exportPdf methods, and
            // _call is excluded because it takes a parameter.
            List<String> layouts = Arrays.stream(Application.findBean(reportId).getClass().getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == 0
                            && !"execute".equals(method.getName()))
                    .map(Method::getName).sorted().collect(Collectors.toList());
            DataSet dataSet = new DataSet();
            // Every bill is paired with every layout, so 2 bills and 4 layouts give 8 rows.
            for (String bill : bills) {
                for (String layout : layouts)
                    dataSet.append().setValue("TBNo_", bill).setValue("Layout_", layout);
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, "单号", "TBNo_", 5);
            new StringField(grid, "打印格式", "Layout_", 8);
            OperaField opera = new OperaField(grid);
            opera.setValue("打印").setShortName("");
            opera.createUrl((row, url) -> {
                // Example: the site is FrmBGReport.exportPdf_131001 with the row's bill as tbNo.
                url.setSite(String.format("%s.%s", reportId, row.getString("Layout_")));
                url.putParam("tbNo", row.getString("TBNo_"));
                url.setTarget("_blank");
            });
        }
        return jspPage;
    }

    /**
     * 输出打印资料（单头与单身）的 PDF，并为单据记录一次打印
     */
    private void print(IRemotePrinter printer, String tbNo) throws IOException, DocumentException {
        DataSet dataSet = printer.getPrintData(this, DataRow.of("TBNo_", tbNo));
        PrintTemplate template = new PrintTemplate();
        template.setFileName(String.format("%s %s", printer.getRptName(), tbNo));
        template.setBroadwise(true);
        // Every field of the print data becomes a column of width 4 under its own name.
        for (String field : dataSet.fields().names())
            template.addColumn(new StringColumn(field, field, 4));
        template.setDataSet(dataSet);
        // The print count is recorded only for printers that implement UpdateReportPrintTimes, and
        // it is recorded before the PDF is written.
        if (printer instanceof UpdateReportPrintTimes)
            ((UpdateReportPrintTimes) printer).updatePrintTimes(this, tbNo);
        getResponse().setContentType("application/pdf");
        template.write(getResponse().getOutputStream());
    }

}
