/*
 * Loads the messages bundle for the default locale once, at class load, and flags whether that
 * locale's language is Chinese.
 */
package com.yy.pm.utils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 界面文字：按系统默认语言加载 messages 资源包
 */
public class i18nUtil {
    public static ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", Locale.getDefault());

    public static boolean isZh = "zh".equals(Locale.getDefault().getLanguage());
}
