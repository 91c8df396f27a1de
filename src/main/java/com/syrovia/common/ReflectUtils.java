/*
 * Reflection helpers that search a class and its superclasses for a declared method or field, make
 * it accessible, and hand back null or false on any failure instead of throwing.
 */
package com.syrovia.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射访问方法与字段（含非公开的），失败时返回 null 或 false 而不抛出。
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /** The method declared by cls or a superclass, made accessible; null if there is none. */
    public static Method getMethod(Class<?> cls, String name, Class<?>[] paramTypes) {
        // Walks from cls up through its superclasses; the first declaration found wins, so a
        // subclass's method hides its parent's. Interfaces are not searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, paramTypes);
                m.setAccessible(true);
                return m;
            } catch (Exception e) {
                // 继续在父类中查找
            }
        }
        return null;
    }

    private static Field getField(Object obj, String name) {
        // A null obj skips the loop and yields null.
        for (Class<?> c = obj == null ? null : obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception e) {
                // 继续在父类中查找
            }
        }
        return null;
    }

    public static Object getFieldValue(Object obj, String name) {
        Field f = getField(obj, name);
        try {
            // A missing field and a failed read both give null, so null also stands for a field
            // whose value is null.
            return f == null ? null : f.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBooleanField(Object obj, String name) {
        Object v = getFieldValue(obj, name);
        // False when the field is missing, unreadable, null or not a Boolean.
        return v instanceof Boolean && (Boolean) v;
    }
}
