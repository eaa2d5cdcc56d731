package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;

import site.obvoro.TestProgram;

/** A browser (HtmlUnit) signed in as the test user, and the clicks that a bill page's buttons take. */
class BillPageClicks implements AutoCloseable {
    final WebClient web = new WebClient(BrowserVersion.CHROME);
    final List<String> confirms = new ArrayList<>();

    BillPageClicks() throws Exception {
        TestProgram.start();
        web.getOptions().setCssEnabled(false);
        // A script error on a page fails the test instead of being ignored.
        web.getOptions().setThrowExceptionOnScriptError(true);
        // Ajax calls started from the page are made synchronous, so a click returns after the
        // server has answered.
        web.setAjaxController(new NicelyResynchronizingAjaxController());
        // List.add returns true, so every confirm dialog is accepted and its text is recorded for
        // assertions.
        web.setConfirmHandler((page, message) -> confirms.add(message));
        WebRequest login = new WebRequest(new URL(TestProgram.url("/forms/Login")), HttpMethod.POST);
        login.setRequestParameters(List.of(new NameValuePair("CorpNo_", TestProgram.CORP),
                new NameValuePair("UserCode_", TestProgram.USER), new NameValuePair("Password_", "pw")));
        web.getPage(login);
    }

    HtmlPage open(String path) throws Exception {
        return web.getPage(TestProgram.url("/forms/" + path));
    }

    /** The footer button or link of the caption, clicked; the page that follows. */
    HtmlPage click(HtmlPage page, String caption) throws Exception {
        // Buttons are searched before links, and the first element whose trimmed text equals the
        // caption is clicked.
        for (DomElement item : page.getElementsByTagName("button"))
            if (caption.equals(item.getTextContent().trim()))
                return after(page, ((HtmlElement) item).click());
        for (DomElement item : page.getElementsByTagName("a"))
            if (caption.equals(item.getTextContent().trim()))
                return after(page, ((HtmlElement) item).click());
        throw new AssertionError("no button " + caption + " in " + page.asXml());
    }

    private HtmlPage after(HtmlPage page, Object next) {
        // The wait lasts up to 5000 ms. The current window's page is returned because a click may
        // navigate away from the page passed in.
        web.waitForBackgroundJavaScript(5000);
        HtmlPage current = (HtmlPage) web.getCurrentWindow().getEnclosedPage();
        return current != null ? current : page;
    }

    /** On a product picker: ticks the parts, gives their quantities and clicks the button of the caption. */
    HtmlPage pick(HtmlPage picker, String caption, String... partsAndNums) throws Exception {
        for (int i = 0; i < partsAndNums.length; i += 2) {
            // For example, ("P001","3") ticks the partCode box with value P001 and sets num_P001
            // to 3. The num_ input must exist, or get(0) throws.
            for (DomElement box : picker.getElementsByName("partCode"))
                if (partsAndNums[i].equals(box.getAttribute("value")))
                    ((HtmlCheckBoxInput) box).setChecked(true);
            ((HtmlInput) picker.getElementsByName("num_" + partsAndNums[i]).get(0)).setValue(partsAndNums[i + 1]);
        }
        return click(picker, caption);
    }

    /** A new bill of the page (appendHead with its query), with the parts added by 增加 and the picker; the bill page. */
    HtmlPage newBill(String append, String... partsAndNums) throws Exception {
        HtmlPage page = open(append);
        // The appendHead address must lead to the bill's .modify page before 增加 opens the picker.
        assertTrue(page.getUrl().toString().contains(".modify"), page.asNormalizedText());
        return pick(click(page, "增加"), "加入单据", partsAndNums);
    }

    /** The grid input of the field on the line of the bill page: in the row whose data-row has that It_ (it_), else at that place (data-rec). */
    HtmlInput cell(HtmlPage page, String field, int line) {
        for (DomElement item : page.getElementsByName(field)) {
            DomElement row = ((HtmlElement) item).getEnclosingElement("tr");
            Matcher it = Pattern.compile("\"[Ii]t_\":(\\d+)[,}]").matcher(row == null ? "" : row.getAttribute("data-row"));
            if (String.valueOf(line).equals(it.find() ? it.group(1) : item.getAttribute("data-rec")))
                return (HtmlInput) item;
        }
        throw new AssertionError("no input " + field + " on line " + line);
    }

    /** The head input of the field. */
    HtmlInput head(HtmlPage page, String field) {
        HtmlInput input = (HtmlInput) page.getElementById(field);
        assertNotNull(input, field);
        return input;
    }

    /** Clicks the delete link of the line whose delete script names the line number. */
    HtmlPage deleteLine(HtmlPage page, int it) throws Exception {
        for (DomElement item : page.getElementsByTagName("a")) {
            String href = item.getAttribute("href");
            if (href.contains("eleteBody") && href.matches(".*deleteBody',\\s*" + it + "\\b.*"))
                return after(page, ((HtmlElement) item).click());
        }
        throw new AssertionError("no delete link of line " + it + " in " + page.asXml());
    }

    String message(HtmlPage page) {
        DomElement box = page.getElementById("message");
        // A page with no message box reads as an empty message.
        return box == null ? "" : box.getTextContent().trim();
    }

    static void assertNumber(double expected, String sql, Object... params) throws Exception {
        // The tolerance is 0.001, and a query that returns no row counts as 0.
        assertEquals(expected, TestProgram.number(sql, params), 0.001, sql);
    }

    @Override
    public void close() {
        web.close();
    }
}
