package com.bravelin.driver.rent.utils;

/**
 * 验证码类型实体
 */
public class VerCodeTypeEntity {

    /**
     * Values run 0 to 8 with no gaps. Voice variants 6 to 8 pair with types 5, 1 and 3.
     */
    public static final int USER_REGISTER = 0;//用户注册

    public static final int USER_RESETPWD = 1;//用户重置密码

    public static final int THIRD_PARTY_REGISTER = 2;//第三方注册

    public static final int USER_BIND = 3;//用户绑定

    public static final int ORDER_PAY = 4;//订单支付

    public static final int USER_LOGIN = 5;//短息登录

    public static final int USER_LOGIN_VOICE = 6;//语音登录

    public static final int USER_RESET_PWD_VOICE = 7; //语音 重置密码

    public static final int USER_BIND_VOICE = 8; //语音 绑定

}
