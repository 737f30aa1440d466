/*
 * Null-or-empty checks for strings and collections, so callers treat null and zero-length input
 * alike without a separate null test.
 */
package com.jaltevan.framework.agreement.central.util;

import java.util.Collection;

/**
 * 判断字符串、集合是否为空
 */
public class EmptyUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
