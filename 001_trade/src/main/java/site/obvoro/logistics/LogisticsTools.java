package site.obvoro.logistics;

public class LogisticsTools {
}
