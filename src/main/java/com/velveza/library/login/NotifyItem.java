package com.velveza.library.login;

/**
 * One notification from a box, as the application object lists them.
 */
public class NotifyItem {
}
