/*
 * Declares an empty public final class with no members.
 */
package com.draneren.iptv;

public final class Remote$$ExternalSyntheticApiModelOutline0 {}
