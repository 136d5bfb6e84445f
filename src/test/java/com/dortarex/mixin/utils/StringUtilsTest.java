/*
 * Pins down StringUtils' format checks and length counting, which login, registration, nickname
 * and group-name input rely on. The nickname bound is compared against
 * UserConfig.maxNicknameLength rather than a fixed number.
 */
package com.dortarex.mixin.utils;

import com.dortarex.mixin.config.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void formatChecksOfLoginAndRegister() {
        assertTrue(StringUtils.isEmail("li.na+work@mail.example.cn"));
        // A domain with no dot, a space and null are all rejected; null has to give false, not an
        // exception.
        assertFalse(StringUtils.isEmail("li.na@localhost"));
        assertFalse(StringUtils.isEmail("li na@mail.cn"));
        assertFalse(StringUtils.isEmail(null));

        assertTrue(StringUtils.isMobile("13912345678"));
        // A mobile number needs exactly 11 digits, and a second digit of 2 is refused.
        assertFalse(StringUtils.isMobile("12912345678"));
        assertFalse(StringUtils.isMobile("1391234567"));
        assertFalse(StringUtils.isMobile("139123456789"));

        assertTrue(StringUtils.isValidAccount("user_01"));
        assertFalse(StringUtils.isValidAccount("user-01"));
        assertFalse(StringUtils.isValidAccount("用户01"));
        assertFalse(StringUtils.isValidAccount(""));
    }

    @Test
    public void lengthRules() {
        // nickname limit (InputNickNamePresenterImpl): a Chinese character counts 1, ASCII half, rounded
        assertEquals(2, StringUtils.calculateLength("汉字"));
        // 24 ASCII letters count 12 and must reach the limit exactly, so the limit is 12. 25
        // letters count 12.5, which rounds up past it.
        assertEquals(UserConfig.maxNicknameLength, StringUtils.calculateLength("abcdefghijklmnopqrstuvwx"));
        assertTrue(StringUtils.calculateLength("abcdefghijklmnopqrstuvwxy") > UserConfig.maxNicknameLength);
        assertEquals(0, StringUtils.calculateLength(null));

        // account and password bounds (RegisterPresenterImpl): ASCII counts 1, other characters 2
        assertEquals(5, StringUtils.getLength("abc汉"));
        assertEquals(4, StringUtils.getLength("汉字"));
        // group name cut (CreateGroupPresenterImpl) never splits a character
        assertEquals("ab汉", StringUtils.subString("ab汉字", 0, 5));
    }
}
