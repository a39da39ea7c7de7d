package com.viewpagerindicator;

/** Stand-in for the page indicator's title provider, under the short name the callers use: a(position) is a page's title. */
public interface c_2 {
    String a(int position);
}
