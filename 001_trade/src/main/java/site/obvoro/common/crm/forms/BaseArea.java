/*
 * Serves the cascading administrative-area dropdowns from t_base_area. getBaseArea turns a
 * backtick-joined path of parent names into the next level's column and lists that column's
 * distinct non-empty values. downloadArea uses it to fill the city, county and town option fields
 * from the levels already stored in a record, stopping at the first empty level. execute answers a
 * page request with the same list as JSON, defaulting to provinces.
 */
package site.obvoro.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.ui.fields.OptionField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 行政区域（表 t_base_area：省 Area1_、市 Area2_、县 Area3_、镇 Area4_）的逐级选单
 */
@Component
@Scope("prototype")
public class BaseArea extends CustomForm {

    /**
     * 下级区域清单：key 为 Area1_ 时取全部省份，为“省”时取其城市，为“省`市”时取其县区，为“省`市`县”时取其乡镇
     */
    public List<String> getBaseArea(String key) {
        // split with limit -1 keeps trailing empty segments, so "P`" yields two parents ("P", "")
        // and selects Area3_; for example "P`C" gives two parents and field Area3_.
        String[] parents = "Area1_".equals(key) ? new String[0] : key.split("`", -1);
        String field = "Area" + (parents.length + 1) + "_";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct %s from %s", field, "t_base_area");
        var where = query.addWhere();
        // At most three parents become filters, matching Area1_ to Area3_ in order.
        for (int i = 0; i < parents.length && i < 3; i++)
            where.eq("Area" + (i + 1) + "_", parents[i]);
        where.build();
        query.add("order by %s", field);
        query.openReadonly();
        List<String> items = new ArrayList<>();
        while (query.fetch()) {
            // Rows whose value at this level is blank are skipped, so an empty option never
            // reaches the list.
            if (!Utils.isEmpty(query.getString(field)))
                items.add(query.getString(field));
        }
        return items;
    }

    /**
     * 依记录中已选的省、市、县，填入市、县、镇的选项
     */
    public void downloadArea(UIFormVertical form, DataRow record, BaseArea base, OptionField fdArea1,
            OptionField fdArea2, OptionField fdArea3, OptionField fdArea4) {
        String area1 = record.getString(fdArea1.getField());
        String area2 = record.getString(fdArea2.getField());
        String area3 = record.getString(fdArea3.getField());
        // Each level needs the one above it; returning early leaves the lower option fields as
        // they were.
        if (Utils.isEmpty(area1))
            return;
        for (String item : base.getBaseArea(area1))
            fdArea2.put(item, item);
        if (Utils.isEmpty(area2))
            return;
        for (String item : base.getBaseArea(area1 + "`" + area2))
            fdArea3.put(item, item);
        if (Utils.isEmpty(area3))
            return;
        for (String item : base.getBaseArea(area1 + "`" + area2 + "`" + area3))
            fdArea4.put(item, item);
    }

    /**
     * 供页面逐级选单取下级区域：参数 key 同 getBaseArea
     */
    @Override
    public IPage execute() {
        String key = getRequest().getParameter("key");
        // A missing or empty key falls back to the province list.
        return new JsonPage(this).setData(getBaseArea(Utils.isEmpty(key) ? "Area1_" : key));
    }
}
