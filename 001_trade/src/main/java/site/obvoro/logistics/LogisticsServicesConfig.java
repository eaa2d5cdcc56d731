package site.obvoro.logistics;

public class LogisticsServicesConfig {
}
