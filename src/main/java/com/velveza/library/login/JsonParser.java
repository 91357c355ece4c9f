/*
 * Declares login_result(path, content), whose empty body means calling it has no effect.
 */
package com.velveza.library.login;

public class JsonParser {
    public void login_result(String path, String content) {
    }

}
