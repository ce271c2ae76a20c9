/*
 * An abstract base type that declares no fields, constructors or methods.
 */
package com.elvavia.livechat.widgets;

public abstract class BaseDialog {
	
	
	
}
