package cn.cerc.mis.print;

import com.itextpdf.text.pdf.PdfPageEventHelper;

/**
 * Stand-in for the framework's ReportHeaderFooter (outside code): the page event of a print layout, where a
 * layout draws its page header and footer (onStartPage / onEndPage / onCloseDocument).
 */
public class ReportHeaderFooter extends PdfPageEventHelper {

}
