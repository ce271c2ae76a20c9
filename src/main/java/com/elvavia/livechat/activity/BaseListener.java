/*
 * Empty abstract base type; it declares no members for subclasses to inherit.
 */
package com.elvavia.livechat.activity;

public abstract class BaseListener {
}
