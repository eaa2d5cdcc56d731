package site.obvoro.stock.report;

public class SvrCardStockClassAnalysis {
}
