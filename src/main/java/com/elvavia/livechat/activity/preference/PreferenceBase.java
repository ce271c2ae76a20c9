/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package com.elvavia.livechat.activity.preference;

public abstract class PreferenceBase {
}
