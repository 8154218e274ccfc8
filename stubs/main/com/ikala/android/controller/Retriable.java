// Stand-in for the maker's controller library (not to be had here).
package com.ikala.android.controller;

public interface Retriable {

    void retry();
}
