/*
 * Loads the native library "sjanggi" when the class initialises and declares entry points that are
 * implemented in that library.
 */
package com.dalmelia.janggi3;

public class javanat 
{
    static
    {
    	System.loadLibrary("sjanggi");
    }
      
    public native int  Ndkini();
    public native void Ndkinput(String txt);
    public native void Ndkinput2(String txt);
    public native void Ndkrequest(String txt);
    public native String  Ndkresult(); 
    public native int  Ndkinputi(int n,int[] v);  
}
