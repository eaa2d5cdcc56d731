/*
 * Parses backtick-separated strings into SPItem entries holding order number, line number and part
 * code. The entries keep input order and can be iterated and counted.
 */
package site.obvoro.trade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SPParts implements Iterable<SPParts.SPItem> {

    private List<SPItem> items = new ArrayList<>();

    public SPParts(String[] values) {
        for (String arr : values) {
            // Each value needs at least three fields: "A`1`P" gives tbNo A, tbIt 1, partCode P.
            // Extra fields are ignored. Since split drops trailing empty strings, "A`1`" yields
            // two fields and item[2] throws ArrayIndexOutOfBoundsException.
            String[] item = arr.split("`");
            items.add(new SPItem(item[0], item[1], item[2]));
        }
    }

    @Override
    public Iterator<SPItem> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public static class SPItem {
        private String tbNo;
        private String tbIt;
        private String partCode;

        public SPItem(String tbNo, String tbIt, String partCode) {
            this.tbNo = tbNo;
            this.tbIt = tbIt;
            this.partCode = partCode;
        }

        public String getTbNo() {
            return tbNo;
        }

        public String getTbIt() {
            return tbIt;
        }

        public String getPartCode() {
            return partCode;
        }
    }
}
