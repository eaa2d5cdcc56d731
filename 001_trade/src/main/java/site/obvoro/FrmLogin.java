/*
 * Serves the sign-in page. execute reads company, user and password from the request and, only on
 * a POST, asks findUser for the user's name. A match signs the session in through
 * FormServlet.signIn. Every outcome is rendered by a LoginPage, which holds the form, the company
 * to show and a message, and writes the HTML when its own execute is called.
 */
package site.obvoro;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

/**
 * Stand-in sign-in page (/forms/Login): checks company, user and password against the user table
 * s_userinfo (CorpNo_, Code_, Name_, Password_; the password as stored) and opens the session.
 */
@Component(FrmLogin.ID)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmLogin extends AbstractForm {
    public static final String ID = "Login";

    @Override
    public IPage execute() throws SQLException {
        // Company and user are trimmed but the password is not, so spaces around a password count
        // as part of it.
        String corpNo = getParam("CorpNo_", "").trim();
        String userCode = getParam("UserCode_", "").trim();
        String password = getParam("Password_", "");
        // Stays empty on a GET, so the first visit shows the form without a message.
        String message = "";
        if ("POST".equals(getRequest().getMethod())) {
            String userName = findUser(corpNo, userCode, password);
            if (userName != null) {
                FormServlet.signIn(getRequest(), corpNo, userCode, userName);
                // A null company tells LoginPage to leave the form out, so after signing in the
                // page shows only this greeting.
                return new LoginPage(this, null, "登录成功：" + corpNo + " / " + userName);
            }
            message = "公司别、帐号或密码不正确";
        }
        // After a failed POST, the typed company is kept in the form while the user and password
        // fields start blank again.
        return new LoginPage(this, corpNo, message);
    }

    /** The user's name when company, user and password match a row of s_userinfo, else null. */
    private String findUser(String corpNo, String userCode, String password) throws SQLException {
        try (Connection conn = DriverManager.getConnection(ServerConfig.getDbUrl(), ServerConfig.getDbUser(),
                ServerConfig.getDbPassword());
                PreparedStatement ps = conn.prepareStatement(
                        "select Name_,Password_ from s_userinfo where CorpNo_=? and Code_=?")) {
            ps.setString(1, corpNo);
            ps.setString(2, userCode);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row returned is checked. A null stored password compares as the
                // empty string, so an empty typed password matches it.
                if (rs.next() && password.equals(rs.getString("Password_") == null ? "" : rs.getString("Password_")))
                    return rs.getString("Name_");
            }
        }
        return null;
    }

    private static class LoginPage implements IPage {
        private final IForm form;
        private final String corpNo;
        private final String message;

        LoginPage(IForm form, String corpNo, String message) {
            this.form = form;
            this.corpNo = corpNo;
            this.message = message;
        }

        @Override
        public IForm getForm() {
            return form;
        }

        @Override
        public String execute() throws ServletException, IOException {
            HtmlWriter html = new HtmlWriter();
            html.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>");
            html.println("<h3>登录</h3>");
            if (!message.isEmpty())
                html.println("<p>%s</p>", escape(message));
            // corpNo is null only on the success page, which drops the form.
            if (corpNo != null) {
                html.println("<form method=\"post\" action=\"%s\">", ID);
                html.println("<p>公司别 <input name=\"CorpNo_\" value=\"%s\"></p>", escape(corpNo));
                html.println("<p>帐号 <input name=\"UserCode_\"></p>");
                html.println("<p>密码 <input name=\"Password_\" type=\"password\"></p>");
                html.println("<p><button type=\"submit\">登录</button></p>");
                html.println("</form>");
            }
            html.println("</body></html>");
            return html.toString();
        }

        private static String escape(String text) {
            // Ampersands are replaced first so that the entities made for the other characters are
            // not escaped again, e.g. a<b becomes a&lt;b rather than a&amp;lt;b.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
