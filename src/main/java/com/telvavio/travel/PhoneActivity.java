package com.telvavio.travel;

/**
 * 紧急电话: the city's help page from the "url" extra, shown the way RaidersActivity shows a guide
 * page, with the same layout.
 */
public class PhoneActivity extends RaidersActivity {
}
