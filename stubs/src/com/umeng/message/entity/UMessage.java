package com.umeng.message.entity;

/**
 * Stand-in for Umeng's push message: its title and text.
 */
public class UMessage {
    public String title;
    public String text;
}
