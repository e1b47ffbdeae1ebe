/*
 * Three constants with no fields or methods, usable as switch labels.
 */
package com.tormetra.ebrowser.entity;

public enum WechatEnum {
    GETACCESS_TOKEN, GETOPNID, GETUNIONID
}
