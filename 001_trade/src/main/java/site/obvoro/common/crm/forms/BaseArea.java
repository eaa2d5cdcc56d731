package site.obvoro.common.crm.forms;

public class BaseArea {
}
