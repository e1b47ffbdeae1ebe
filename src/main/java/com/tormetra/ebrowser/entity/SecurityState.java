/*
 * Four security levels, stored in PageState's securityState field.
 */
package com.tormetra.ebrowser.entity;

public enum SecurityState {
    SECURITY_STATE_NOT_SECURE, 
    SECURITY_STATE_SECURE, 
    SECURITY_STATE_MIXED, 
    SECURITY_STATE_BAD_CERTIFICATE
}
