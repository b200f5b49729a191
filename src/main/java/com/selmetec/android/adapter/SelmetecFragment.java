package com.selmetec.android.adapter;

/**
 * Empty class with no members.
 */
public class SelmetecFragment {
}
