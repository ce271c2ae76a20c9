/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.elvavia.livechat.activity;

public abstract class ActivityCollector {}
