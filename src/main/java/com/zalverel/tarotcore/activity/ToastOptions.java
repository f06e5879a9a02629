package com.zalverel.tarotcore.activity;

/**
 * Toast options shared by the screens. With unstyled set, toasts keep the plain system look.
 */
public class ToastOptions {

    public static boolean unstyled = false;

}
