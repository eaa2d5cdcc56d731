package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** Stand-in for the framework's CountRecord (outside code): counts the rows of a DataSet by a key taken from each row. */
public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> items = new LinkedHashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public CountRecord run(Function<DataRow, String> keyOf) {
        items.clear();
        for (DataRow row : dataSet.records())
            items.merge(keyOf.apply(row), 1, Integer::sum);
        return this;
    }

    /** The number of rows with that key (0 when none). */
    public int getCount(String key) {
        return items.getOrDefault(key, 0);
    }

}
