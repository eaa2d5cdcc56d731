package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Stand-in for the framework's IPage (outside code): what a form returns; it writes the response.
 * execute() returns the HTML to send, or null when it has written the response itself (redirect,
 * JSON, file).
 */
public interface IPage {

    IForm getForm();

    String execute() throws ServletException, IOException;
}
