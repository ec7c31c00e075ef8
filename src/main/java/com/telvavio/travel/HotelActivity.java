package com.telvavio.travel;

/**
 * 预订: a partner channel's page from the "url" extra, shown the way RaidersActivity shows a
 * guide page.
 */
public class HotelActivity extends RaidersActivity {
}
