package site.obvoro.stock.forms;

public class StockCWListCache {
}
