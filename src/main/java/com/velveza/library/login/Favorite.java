package com.velveza.library.login;

/**
 * The servers marked as favourites, as the application object keeps them.
 */
public class Favorite {
}
