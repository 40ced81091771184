/*
 * Stand-in for the HTTP DNS library's result type (com.yy.gslbsdk), which no registry serves.
 */
package com.yy.gslbsdk;

public class DnsResultInfo {
    public String[] mIps = new String[0];
}
