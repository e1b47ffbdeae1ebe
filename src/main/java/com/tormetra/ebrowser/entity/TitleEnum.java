/*
 * Five named constants with no fields or methods; their ordinals follow the declared order.
 */
package com.tormetra.ebrowser.entity;

public enum TitleEnum {
    INDEX, INPUTURL, WEBSITE, SEARCH, HOME
}
