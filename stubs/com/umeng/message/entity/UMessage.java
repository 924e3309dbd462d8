// Stand-in for the Umeng push message: the fields the app reads.
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
    public String alias;
}
