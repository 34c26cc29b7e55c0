package com.bravelin.driver.rent;

import com.bravelin.driver.rent.utils.VerCodeTypeEntity;

/**
 * 找回密码: the register screen with the reset code type and request.
 */
public class ResetPasswordActivity extends RegisterAccountActivity {
    {
        verCodeType = VerCodeTypeEntity.USER_RESETPWD;
        submitPath = "user/kbUser/resetPwd.json";
        headerTitle = "找回密码";
        successMsg = "密码重置成功";
    }
}
