package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** Stand-in for the framework's SumRecord (outside code): a row holding the totals of chosen fields of a DataSet. */
public class SumRecord extends DataRow {
    private static final long serialVersionUID = 1L;
    private final transient DataSet dataSet;
    private final Map<String, Double> fieldsMap = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            fieldsMap.put(field, 0d);
        return this;
    }

    /** Adds up every chosen field over all rows. */
    public SumRecord run() {
        for (String field : fieldsMap.keySet())
            fieldsMap.put(field, 0d);
        for (DataRow row : dataSet.records()) {
            for (Map.Entry<String, Double> entry : fieldsMap.entrySet())
                entry.setValue(entry.getValue() + row.getDouble(entry.getKey()));
        }
        for (Map.Entry<String, Double> entry : fieldsMap.entrySet())
            setValue(entry.getKey(), entry.getValue());
        return this;
    }

    /** Adds up every chosen field over all rows; with appendRow the totals are also appended as the set's last row. */
    public SumRecord run(boolean appendRow) {
        run();
        if (appendRow) {
            dataSet.append();
            for (Map.Entry<String, Double> entry : fieldsMap.entrySet())
                dataSet.setValue(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /** The totals by field. */
    public Map<String, Double> getFieldsMap() {
        return fieldsMap;
    }

}
