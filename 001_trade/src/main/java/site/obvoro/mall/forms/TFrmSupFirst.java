package site.obvoro.mall.forms;

public class TFrmSupFirst {
}
