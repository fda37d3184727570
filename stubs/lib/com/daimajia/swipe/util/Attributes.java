// Stand-in for the AndroidSwipeLayout library's Attributes (not served).
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode { Single, Multiple }
}
