/*
 * Abstract base declaring Router, leaving all its methods to concrete subclasses.
 */
package com.bytedance.sdk.component.channel.router;

public abstract class Packet implements Router {

}
