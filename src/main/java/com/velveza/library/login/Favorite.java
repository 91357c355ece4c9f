package com.velveza.library.login;

import java.util.ArrayList;

/**
 * The servers marked as favourites, as the application object keeps them.
 */
public class Favorite {

    public ArrayList<Server> servers = new ArrayList<Server>();
}
