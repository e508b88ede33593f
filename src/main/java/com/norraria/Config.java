/*
 * Build-time switch that reports whether update support is turned on.
 */
package com.norraria;

public class Config {
    public static final boolean SUPPORT_UPDATE = true;
}
