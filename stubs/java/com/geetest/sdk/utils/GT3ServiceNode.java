/*
 * Stand-in for the captcha SDK's service nodes (com.geetest.sdk), which can't be had here.
 */
package com.geetest.sdk.utils;

public enum GT3ServiceNode {
    NODE_CHINA,
    NODE_NORTH_AMERICA
}
