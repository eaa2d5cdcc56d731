/*
 * Keeps, for each company, user and page key, which grid fields the user wants shown, in the table
 * named by TABLE. loadFromMongo reads the stored flags through load, registers fields not seen
 * before as visible, and can hide the fields the user turned off. getDefines then returns the
 * resulting list.
 */
package site.obvoro.common.pdm.bo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * 用户自定义表格栏位：每个页面、每个用户记住哪些栏位显示（表 t_grid_columns）
 */
public class GridColumnsManager {
    static final String TABLE = "t_grid_columns";
    private final IHandle handle;
    private final DataGrid grid;
    private final List<ColumnDefine> defines = new ArrayList<>();

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /**
     * 读取用户在页面 pageKey 的栏位设置；新栏位登记为显示。apply 为 true 时隐藏用户设为不显示的栏位。
     * items 可为 null，其中也可有 null（未建立的栏位），均略过
     */
    public void loadFromMongo(String pageKey, List<AbstractField> items, boolean apply) {
        Map<String, Boolean> stored = load(handle, pageKey);
        MysqlQuery query = null;
        // New fields are numbered after the stored ones, so with 3 stored fields the first new
        // field gets It_ 4.
        int it = stored.size();
        // The list is rebuilt on every call, so it follows the latest items.
        defines.clear();
        for (AbstractField item : items == null ? List.<AbstractField>of() : items) {
            if (item == null)
                continue;
            String field = item.getField();
            Boolean visible = stored.get(field);
            if (visible == null) {
                visible = true;
                // The insert query opens lazily and fetches no rows, and only when some field is
                // new. A page with no new fields writes nothing.
                if (query == null) {
                    query = new MysqlQuery(handle);
                    query.add("select * from %s", TABLE);
                    query.setMaximum(0);
                    query.open();
                }
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("UserCode_", handle.getUserCode());
                query.setValue("PageKey_", pageKey);
                query.setValue("Field_", field);
                query.setValue("Name_", item.getName());
                query.setValue("Visible_", true);
                query.setValue("It_", ++it);
                query.post();
            }
            defines.add(new ColumnDefine(field, item.getName(), visible));
            // Hiding needs both apply and a grid. The define still records the stored flag either
            // way.
            if (apply && !visible && grid != null)
                item.setHidden(true);
        }
    }

    public List<ColumnDefine> getDefines() {
        return defines;
    }

    /**
     * 用户在页面 pageKey 已登记的栏位及是否显示，按登记顺序
     */
    static Map<String, Boolean> load(IHandle handle, String pageKey) {
        // A LinkedHashMap keeps the It_ order of the query.
        Map<String, Boolean> result = new LinkedHashMap<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Field_,Visible_ from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                .eq("PageKey_", pageKey).build();
        query.add("order by It_");
        query.openReadonly();
        while (query.fetch())
            result.put(query.getString("Field_"), query.getBoolean("Visible_"));
        return result;
    }
}
