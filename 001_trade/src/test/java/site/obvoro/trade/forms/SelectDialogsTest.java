package site.obvoro.trade.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestProgram;

/** The dialogs that a search page opens from its fields, clicked in a browser: a row chosen fills the field. */
class SelectDialogsTest {
    static BillPageClicks browser;

    @BeforeAll
    static void start() throws Exception {
        browser = new BillPageClicks();
    }

    @AfterAll
    static void stop() {
        browser.close();
    }

    /** Clicks the field's dialog link, searches the picker for the text and clicks 选择 on the row whose cell is code. */
    static void choose(HtmlPage page, String call, String search, String code) throws Exception {
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:" + call))
                ((HtmlElement) link).click();
        browser.web.waitForBackgroundJavaScript(5000);
        HtmlInlineFrame frame = (HtmlInlineFrame) page.getElementsByTagName("iframe").get(0);
        HtmlPage picker = (HtmlPage) frame.getEnclosedPage();
        ((HtmlInput) picker.getElementById("SearchText_")).setValue(search);
        browser.click(picker, "查询");
        picker = (HtmlPage) frame.getEnclosedPage();
        for (DomElement row : picker.getElementsByTagName("tr"))
            for (DomElement cell : row.getElementsByTagName("td"))
                if (code.equals(cell.getTextContent().trim()))
                    for (DomElement opera : row.getElementsByTagName("td"))
                        if ("选择".equals(opera.getTextContent().trim()))
                            ((HtmlElement) opera).click();
    }

    @Test
    void customerAndUserDialogsFillCodeAndName() throws Exception {
        String corp = TestProgram.CORP;
        TestProgram.sql("delete from cusinfo where CorpNo_=? and Code_ like 'W2C%'", corp);
        TestProgram.sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,'W2C1','二号商行有限公司','二号商行',0)",
                corp);
        TestProgram.sql("delete from s_userinfo where CorpNo_=? and Code_ like 'W2U%'", corp);
        TestProgram.sql("insert into s_userinfo (CorpNo_,Code_,Name_) values (?,'W2U1','二号业务')", corp);
        HtmlPage page = browser.open("FrmCusYearSale");
        choose(page, "showCusDialog('ObjCode_,", "二号", "W2C1");
        choose(page, "showUserDialog('SalesCode_,", "W2U", "W2U1");
        assertEquals("W2C1", browser.head(page, "ObjCode_").getValue());
        assertEquals("二号商行", browser.head(page, "ObjCode__name").getValue());
        assertEquals("W2U1", browser.head(page, "SalesCode_").getValue());
        assertEquals("二号业务", browser.head(page, "SalesCode__name").getValue());
    }

    @Test
    void areaDialogFillsTheLevelsChosen() throws Exception {
        TestProgram.sql("delete from t_base_area where Area1_='二号省'");
        TestProgram.sql("insert into t_base_area (Area1_,Area2_,Area3_) values ('二号省','甲市','子县'),('二号省','乙市','丑县')");
        HtmlPage page = browser.open("FrmCusYearSale");
        choose(page, "showAreaDialog('searchArea'", "二号省", "二号省->乙市");
        assertEquals("二号省/乙市", browser.head(page, "searchArea").getValue());
    }

    @Test
    void yearMonthDialogFillsYyyyMM() throws Exception {
        HtmlPage page = browser.open("FrmCostTotal");
        for (DomElement link : page.getElementsByTagName("a"))
            if (link.getAttribute("href").startsWith("javascript:showYMDialog('ym_'"))
                ((HtmlElement) link).click();
        HtmlInput month = (HtmlInput) page.querySelector("input[type=month]");
        month.setValue("2031-05");
        month.fireEvent("change");
        assertEquals("203105", browser.head(page, "ym_").getValue());
    }
}
