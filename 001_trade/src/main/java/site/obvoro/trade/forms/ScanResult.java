/*
 * Builds a scan reply as one flat, insertion-ordered map that the chained setters fill in, and
 * toString serialises the whole map to JSON with Gson.
 */
package site.obvoro.trade.forms;

import java.util.LinkedHashMap;

import com.google.gson.Gson;

/**
 * 手机扫描的 JSON 回应：result（是否成功）、message（提示）与扫描所得的其它资料（如 barcode、Num_、descSpec），
 * 平铺为同一层的键值
 */
public class ScanResult extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Both keys are put first so they lead the JSON output; LinkedHashMap keeps insertion order,
     * and a later put on an existing key does not move that key.
     */
    public ScanResult() {
        put("result", false);
        put("message", "");
    }

    public ScanResult add(String key, Object value) {
        put(key, value);
        return this;
    }

    public ScanResult setResult(boolean result) {
        put("result", result);
        return this;
    }

    public ScanResult setMessage(String message) {
        put("message", message);
        return this;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
