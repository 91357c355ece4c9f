/*
 * Static fields pass the selected servers, the class to open after login and a stack of titles
 * between screens, so every caller shares one copy.
 */
package com.velveza.ui.login;

import com.velveza.library.login.Server;

import java.util.Stack;

public class ParamHolder {
	public static Server selServer;
	public static Server mAiFotoSelServer;
	public static Class mTargetClass;
	public static Stack<String>mTitleStack = new Stack();
	
    public static void setServer(Server server){
        ParamHolder.selServer = server;
    }
    
    public static void setAiFotoServer(Server server){
        ParamHolder.mAiFotoSelServer = server;
    }
    
    public static void setTargetClass(Class targetClass){
    	ParamHolder.mTargetClass = targetClass;
    }
    
    public static void putStack(String title){
    	mTitleStack.push(title);
    }
    
    /**
     * Pops the top title, so each one is returned only once; an empty stack yields null.
     */
    public static String getTitle(){
    	if(!mTitleStack.isEmpty()){
    		return mTitleStack.pop();
    	}else{
    		return null;
    	}
    }
}
