/*
 * Renders a dashboard of report cards. execute collects the groups to show: the @Webform module
 * and, in manufacturing mode, TMake. It scans the Spring context for beans annotated @CardGroup
 * that implement IVuiReport and calls each matching bean as a local service. Each card then
 * appends a titled section with the result as an HTML table or its error message.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.core.annotation.AnnotationUtils;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;

/**
 * 数据看板：列出本页菜单模组（@Webform 的 module）的各报表卡片服务（@CardGroup），逐一执行并以表格显示其数据；
 * 制造模式另含生产（TMake）的卡片
 */
public abstract class KanbanForm extends CustomForm {

    /**
     * 是否为制造模式的看板
     */
    protected boolean isManufacturing() {
        // Subclasses override to add the TMake cards.
        return false;
    }

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        Webform webform = this.getClass().getAnnotation(Webform.class);
        // Without @Webform the title falls back to getName and no module group is added.
        page.getHeader().setPageTitle(webform != null ? webform.name() : getName());

        // Without @Webform and outside manufacturing this list stays empty, so no card matches and
        // the page has only its title.
        List<String> groups = new ArrayList<>();
        if (webform != null)
            groups.add(webform.module());
        if (isManufacturing())
            groups.add("TMake");

        ApplicationContext context = Application.getContext();
        // Before the context exists the page returns with only a message.
        if (context == null)
            return page.setMessage("系统尚未启动完成");
        for (String beanName : context.getBeanNamesForAnnotation(CardGroup.class)) {
            Class<?> clazz = context.getType(beanName);
            // Skips beans whose type cannot be resolved or that are not IVuiReport.
            if (clazz == null || !IVuiReport.class.isAssignableFrom(clazz))
                continue;
            CardGroup group = AnnotationUtils.findAnnotation(clazz, CardGroup.class);
            // findAnnotation also finds @CardGroup on superclasses and interfaces, not just the
            // bean class.
            if (group == null || !groups.contains(group.value()))
                continue;
            Description description = AnnotationUtils.findAnnotation(clazz, Description.class);
            // Card title is the @Description text, else the bean name.
            String title = description != null ? description.value() : beanName;
            // Each card is called with an empty input set; a failed call yields an error message
            // in the card instead of stopping the page.
            DataSet dataOut = LocalService.call(this, beanName, new DataSet());
            page.appendContent(html -> {
                html.println("<section class=\"card\">");
                html.println("<h3>%s</h3>", UIComponent.escape(title));
                if (!dataOut.isOk()) {
                    html.println("<div class=\"message\">%s</div>", UIComponent.escape(dataOut.message()));
                } else {
                    html.print("<table class=\"dbgrid\"><tr>");
                    for (FieldMeta meta : dataOut.fields())
                        html.print("<th>%s</th>", UIComponent.escape(meta.name() != null ? meta.name() : meta.code()));
                    html.println("</tr>");
                    for (DataRow row : dataOut.records()) {
                        html.print("<tr>");
                        for (FieldMeta meta : dataOut.fields())
                            html.print("<td>%s</td>", UIComponent.escape(row.getString(meta.code())));
                        html.println("</tr>");
                    }
                    html.println("</table>");
                }
                html.println("</section>");
            });
        }
        return page;
    }

}
